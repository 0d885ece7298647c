package com.ralraria.udp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * The Capacitor plugin that hands the web page's calls to UdpNative and sends its network status
 * and the master's frames back to the page as the events "status" and "data".
 */
@CapacitorPlugin(name = "UdpNative")
public class UdpNativePlugin extends Plugin {
    /**
     * Resolves once the network is requested; the outcome arrives later as status events.
     */
    @PluginMethod
    public void connectToAccessPoint(PluginCall call) {
        String ssid = call.getString("ssid");
        if (ssid == null) {
            call.reject("ssid is required");
            return;
        }
        UdpNative.connectToAccessPoint(getContext(), ssid, call.getString("password"), this);
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        UdpNative.disconnect(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getLocalIP(PluginCall call) {
        call.resolve(new JSObject().put("ip", UdpNative.getLocalIP(getContext())));
    }

    @PluginMethod
    public void getSSID(PluginCall call) {
        call.resolve(new JSObject().put("ssid", UdpNative.getSSID()));
    }

    /**
     * Without seq, UdpNative numbers the frame itself.
     */
    @PluginMethod
    public void sendCommand(PluginCall call) {
        Integer cmd = call.getInt("cmd");
        Integer value = call.getInt("value");
        Integer seq = call.getInt("seq");
        if (cmd == null || value == null) {
            call.reject("cmd and value are required");
            return;
        }
        boolean sent = seq == null
                ? UdpNative.sendCommand(getContext(), cmd, value)
                : UdpNative.sendCommand(getContext(), cmd, value, seq);
        call.resolve(new JSObject().put("sent", sent));
    }

    @PluginMethod
    public void sendHello(PluginCall call) {
        call.resolve(new JSObject().put("sent", UdpNative.sendHello(getContext())));
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        UdpNative.startListening(getContext(), this);
        call.resolve();
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        UdpNative.stopListening();
        call.resolve();
    }

    public void notifyStatus(String status) {
        notifyListeners("status", new JSObject().put("status", status));
    }

    public void notifyData(JSONArray frame) {
        notifyListeners("data", new JSObject().put("data", frame));
    }
}
