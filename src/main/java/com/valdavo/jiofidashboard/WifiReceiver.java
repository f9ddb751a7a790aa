/*
 * Shows or clears an ongoing notification as the phone's Wi-Fi connection changes. On a connected
 * state change it reads the current BSSID and SSID, and when the BSSID's first three octets match
 * a listed prefix it posts notification 1, which opens MainActivity. A disconnect or any exception
 * cancels that same notification id.
 */
package com.valdavo.jiofidashboard;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Rebuilt on each matching connect; being static, the latest pair persists between broadcasts.
     */
    private static Intent mainActivityIntent;
    private static PendingIntent notificationIntent;
    /**
     * Set at the start of every onReceive, since each broadcast may come with a different context.
     */
    private Context context;


    // matches the vendor prefix of the access point's BSSID
    private boolean isJioFiBssid(String bssid){

        // Expects an uppercase "XX:XX:XX" prefix; the switch compares exact strings, so lowercase
        // text or a full BSSID would not match. A null prefix returns false.
        if(bssid != null) {
            switch (bssid) {

                case "BC:8A:E8":
                case "C8:D7:79":
                case "B0:A3:7E":
                case "DC:33:0D":
                case "A8:6B:AD":
                case "90:CD:B6":
                case "28:56:5A":
                    return true;
            }
        }
        return false;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // Broadcasts with any other action, or none, are ignored.
        if(intent.getAction()!=null) {
            if(intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                try {

                    // A missing network info extra makes isConnected throw, which lands in the
                    // catch and cancels the notification.
                    NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if(mNetworkInfo.isConnected()){

                        WifiManager wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        String bssid = wifiInfo.getBSSID();
                        String ssid  = wifiInfo.getSSID();

                        // Both tests must pass: an SSID of <unknown ssid> or a non-matching prefix
                        // posts nothing. The BSSID is upper-cased and cut to its first eight
                        // characters, e.g. "bc:8a:e8:01:02:03" becomes "BC:8A:E8". A null BSSID or
                        // SSID throws and is caught below.
                        if(!ssid.equals("<unknown ssid>") && isJioFiBssid(bssid.toUpperCase().substring(0, 8))) {

                            mainActivityIntent = new Intent(context, MainActivity.class);
                            // Together the flags bring an existing MainActivity to the front
                            // instead of stacking a new one.
                            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request
                            // code 0 and refreshes its extras.
                            notificationIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0, mainActivityIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // setOngoing keeps the notification from being swiped away, and
                            // setWhen(0L) sets its timestamp to the epoch.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_stat_status)
                                    .setContentTitle(this.context.getApplicationContext().getString(R.string.app_name))
                                    .setContentText("Online")
                                    .setOngoing(true)
                                    .setWhen(0L)
                                    .setColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
                                    .setContentIntent(notificationIntent);

                            NotificationManager mNotificationManager = (NotificationManager)this.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            // Id 1 is the same id cancelled on disconnect and on error, so
                            // repeated connects replace one notification rather than adding more.
                            mNotificationManager.notify(1, builder.build());
                        }



                    }
                    else{
                        NotificationManager mNotificationManager = (NotificationManager)this.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(1);
                    }

                } catch (Exception e) {
                    NotificationManager mNotificationManager = (NotificationManager)this.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(1);
                }

            }

        }
    }
}
