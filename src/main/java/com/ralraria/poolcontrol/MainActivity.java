package com.ralraria.poolcontrol;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ralraria.udp.UdpNativePlugin;

/**
 * The main activity class that registers the plugin for the BridgeActivity.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Overrides onCreate to register the custom UdpNativePlugin.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes any saved state on so the base activity can restore it.
        super.onCreate(savedInstanceState);
        // Register the UDP plugin
        registerPlugin(UdpNativePlugin.class);
    }
}
