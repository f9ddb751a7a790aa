/*
 * Checks how the app reacts to Wi-Fi network state broadcasts. An ongoing notification with id 1
 * reading Online appears only for the accepted connection and goes away on disconnect. Other
 * BSSIDs, an unknown SSID, or a broadcast without network info leave no notification.
 */
package com.valdavo.jiofidashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the Wi-Fi state broadcast for the given connection; a null SSID stays unknown. */
    private Notification broadcast(boolean connected, String bssid, String ssid, boolean withInfo) {
        // The shadowed WifiManager returns this info to any code that asks for the connection
        // during the broadcast.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        // Leaving the SSID unset keeps WifiInfo's own unknown value.
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (withInfo) {
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, connected));
        }
        app.sendBroadcast(intent);
        // Idling runs the broadcast's receivers before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only id 1 is looked at; null means no notification is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void showsOnlineOnTheRoutersWifiAndCancelsOnDisconnect() {
        Notification online = broadcast(true, "bc:8a:e8:01:02:03", "\"Hotspot\"", true);
        assertEquals("Online", shadowOf(online).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(online).getContentTitle().toString());
        // The notification is ongoing, tinted colorPrimary, and opens MainActivity when touched.
        assertTrue((online.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), online.color);
        assertEquals(MainActivity.class.getName(),
                shadowOf(online.contentIntent).getSavedIntent().getComponent().getClassName());
        // The same network disconnecting removes the notification.
        assertNull(broadcast(false, "bc:8a:e8:01:02:03", "\"Hotspot\"", true));
    }

    @Test
    public void otherMakersUnknownSsidOrMissingInfoShowNothing() {
        // Only the BSSID differs from the online case.
        assertNull(broadcast(true, "00:11:22:33:44:55", "\"Hotspot\"", true));
        assertNull(broadcast(true, "28:56:5A:01:02:03", null, true));
        // This broadcast is not asserted; it makes the next check follow a broadcast with a known
        // SSID for the same BSSID.
        broadcast(true, "28:56:5A:01:02:03", "\"Hotspot\"", true);
        assertNull(broadcast(true, "28:56:5A:01:02:03", "\"Hotspot\"", false));
    }
}
