/*
 * Stand-in for the Google Maps SDK's UiSettings: no controls are drawn (see GoogleMap).
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
