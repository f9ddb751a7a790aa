/*
 * Drives the dashboard by asking DataService, through startService, for a fast poll every second
 * and a slower one every five seconds while the activity is resumed, then paints the replies that
 * DataService sends back as local broadcasts. The two self-reposting runnables share one
 * main-thread Handler. onResume registers the receiver and posts both polls, and onPause removes
 * both and unregisters, so nothing polls or listens while the screen is hidden. A wifi update also
 * parses the device list into the static users list and rebinds the device RecyclerView. The page
 * broadcast switches between the status view and the unreachable view.
 */
package com.valdavo.jiofidashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import java.util.ArrayList;

/**
 * The dashboard. While shown it asks DataService for the status pages every second and every five
 * seconds and shows what the service broadcasts back.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The devices of the last wifi update. AccessControl's device picker reads them.
     */
    static ArrayList<ConnectedDevice> users;

    /**
     * Created along with the activity on the main thread, so both polls and their reposts run
     * there beside the UI.
     */
    private final Handler handler = new Handler();
    private TextView batteryText;
    private TextView connectionText;
    private TextView speedText;
    private TextView dataText;
    private TextView wifiText;
    private View unreachableView;
    private View statusView;
    private RecyclerView deviceList;

    private final Runnable everySecond = new Runnable() {
        @Override
        public void run() {
            refresh(DataService.refreshEverySecondAction);
            // Reposting from inside run() keeps the chain going until onPause removes it; the next
            // poll is timed from when this request was started, not from its reply.
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable everyFiveSeconds = new Runnable() {
        @Override
        public void run() {
            refresh(DataService.refreshFiveSecondAction);
            handler.postDelayed(this, 5000);
        }
    };

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter built in onResume admits only these six actions, so the chain needs no
            // fallback branch.
            String action = intent.getAction();
            if (action.equals(DataService.batteryUpdateAction)) {
                batteryText.setText("Battery: " + intent.getStringExtra(DataService.batteryExtraPercentage)
                        + "% " + intent.getStringExtra(DataService.batteryExtraStatus));
            } else if (action.equals(DataService.connectionUpdateAction)) {
                connectionText.setText("Connected: " + intent.getStringExtra(DataService.connectionExtraTime)
                        + "  Signal: " + intent.getStringExtra(DataService.connectionExtraSignal));
            } else if (action.equals(DataService.speedUpdateAction)) {
                speedText.setText("Speed up: " + intent.getStringExtra(DataService.speedExtraUpload)
                        + "  down: " + intent.getStringExtra(DataService.speedExtraDownload));
            } else if (action.equals(DataService.dataUpdateAction)) {
                dataText.setText("Data up: " + intent.getStringExtra(DataService.dataExtraUpload)
                        + "  down: " + intent.getStringExtra(DataService.dataExtraDownload));
            } else if (action.equals(DataService.wifiUpdateAction)) {
                wifiText.setText("SSID: " + intent.getStringExtra(DataService.wifiExtraSsid)
                        + "  Channel: " + intent.getStringExtra(DataService.wifiExtraChannel)
                        + "  Users: " + intent.getStringExtra(DataService.wifiExtraUsers));
                // users is replaced rather than updated on every wifi broadcast, and a new adapter
                // is bound to the new list.
                users = parseUsers(intent.getStringExtra(DataService.wifiExtraUserList));
                deviceList.setAdapter(new ConnectedDeviceAdapter(users));
            } else if (action.equals(DataService.pageAction)) {
                // This intent carries no extra; the state is read from DataService's static
                // landingPage, where null means unreachable.
                boolean unreachable = DataService.landingPage == null;
                unreachableView.setVisibility(unreachable ? View.VISIBLE : View.GONE);
                statusView.setVisibility(unreachable ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Each child of the user-list root is one device, its fields in the order name, ip, mac and
     * two more.
     */
    static ArrayList<ConnectedDevice> parseUsers(String list) {
        ArrayList<ConnectedDevice> devices = new ArrayList<>();
        // child(0) is the document's root element, so the list must have one; each child of the
        // root is one device.
        for (Element device : Jsoup.parse(list, "", Parser.xmlParser()).child(0).children()) {
            Elements fields = device.children();
            if (fields.size() >= 5) {
                devices.add(new ConnectedDevice(fields.get(0).text(), fields.get(1).text(),
                        fields.get(2).text(), fields.get(3).text(), fields.get(4).text()));
            }
        }
        return devices;
    }

    private void refresh(String action) {
        // Only the action is sent; DataService does the request and answers with the update
        // broadcasts handled above.
        startService(new Intent(this, DataService.class).setAction(action));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        batteryText = (TextView) findViewById(R.id.battery);
        connectionText = (TextView) findViewById(R.id.connection);
        speedText = (TextView) findViewById(R.id.speed);
        dataText = (TextView) findViewById(R.id.data);
        wifiText = (TextView) findViewById(R.id.wifi);
        unreachableView = findViewById(R.id.unreachable);
        statusView = findViewById(R.id.status);
        deviceList = (RecyclerView) findViewById(R.id.devices);
        // The intent carries no extras, so AccessControl starts without mIsPremium.
        findViewById(R.id.accessControl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AccessControl.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DataService.batteryUpdateAction);
        filter.addAction(DataService.connectionUpdateAction);
        filter.addAction(DataService.speedUpdateAction);
        filter.addAction(DataService.dataUpdateAction);
        filter.addAction(DataService.wifiUpdateAction);
        filter.addAction(DataService.pageAction);
        // Registered before the polls are posted, so replies to the very first requests find the
        // receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, filter);
        // post runs each poll on the next loop turn, so the first requests go out at once rather
        // than after one and five seconds.
        handler.post(everySecond);
        handler.post(everyFiveSeconds);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callbacks ends both chains, since each runnable is only ever reposted from
        // its own run().
        handler.removeCallbacks(everySecond);
        handler.removeCallbacks(everyFiveSeconds);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
    }
}
