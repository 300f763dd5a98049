/*
 * Callback contract reporting a change of airplane mode as a boolean.
 */
package com.valbetec.saywhat.app;

public interface AirplaneModeListener {
    void onAirplaneModeChanged(boolean enabled);
}
