/*
 * Starts MainActivity under Robolectric and checks that its Capacitor bridge has registered the
 * plugin named UdpNative, backed by a UdpNativePlugin instance, which every page call needs.
 */
package com.ralraria.poolcontrol;

import static org.junit.Assert.assertTrue;

import com.ralraria.udp.UdpNativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheBridgeHoldingUdpNative() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getBridge().getPlugin("UdpNative").getInstance() instanceof UdpNativePlugin);
    }
}
