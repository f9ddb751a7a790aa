/*
 * Runs the dashboard against a RouterStandIn through AppHost and checks each status line, the
 * device list, and the switch between the unreachable and status views as the router stops and
 * returns. It also checks battery labels for several seeded states and the intent behind the
 * Access Control button. setup() takes the activity through onResume, so polling starts as soon as
 * start returns.
 */
package com.valdavo.jiofidashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private RouterStandIn router;

    /**
     * Tests that restart the router reassign this field, so the last router started is the one
     * stopped.
     */
    @After
    public void stopRouter() {
        router.stop();
    }

    private MainActivity start(String... state) throws Exception {
        router = AppHost.startRouter(state);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLiveStatusFromBothPolls() throws Exception {
        MainActivity activity = start();
        // The wait covers three lines so that replies from both polls have arrived.
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.wifi).length() > 0
                && text(activity, R.id.battery).length() > 0 && text(activity, R.id.speed).length() > 0, 8000));
        assertEquals("Battery: 80% Full Charged", text(activity, R.id.battery));
        // The regexes let the connected time's last digit and the data totals' decimals vary
        // between runs.
        assertTrue(text(activity, R.id.connection), text(activity, R.id.connection).matches("Connected: 00:00:0\\d  Signal: -60"));
        assertEquals("Speed up: 8 kbps  down: 16 kbps", text(activity, R.id.speed));
        assertTrue(text(activity, R.id.data), text(activity, R.id.data).matches("Data up: 1\\.\\d\\d MB  down: 2\\.\\d\\d MB"));
        assertEquals("SSID: TestNet  Channel: 11  Users: 2", text(activity, R.id.wifi));
    }

    @Test
    public void listsConnectedDevicesWithColonMacs() throws Exception {
        MainActivity activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.devices);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2, 8000));
        // Index 1 of the parsed list is the second device the router lists.
        assertEquals("TV", MainActivity.users.get(1).name);
        assertEquals("192.168.1.6", MainActivity.users.get(1).ip);
        View row = list.getChildAt(1);
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(R.id.mac)).getText().toString());
        assertEquals("192.168.1.6", ((TextView) row.findViewById(R.id.ip)).getText().toString());
    }

    @Test
    public void showsUnreachableRouterAndRecovers() throws Exception {
        MainActivity activity = start();
        View unreachable = activity.findViewById(R.id.unreachable);
        View status = activity.findViewById(R.id.status);
        // A page must have been read before the router stops, so the unreachable view that follows
        // comes from losing the router.
        assertTrue(AppHost.runUntil(() -> DataService.landingPage != null, 8000));
        router.stop();
        assertTrue(AppHost.runUntil(() -> unreachable.getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, status.getVisibility());
        router = AppHost.startRouter();
        assertTrue(AppHost.runUntil(() -> status.getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, unreachable.getVisibility());
    }

    @Test
    public void batteryStateFollowsTheChargeBits() throws Exception {
        String[][] cases = {{"discharging", "80", "Discharging"}, {"charging", "80", "Charging"},
                {"full", "0", "No Battery"}, {"full", "many", "Battery"}};
        for (String[] battery : cases) {
            MainActivity activity = start("battery.state=" + battery[0], "battery.percent=" + battery[1]);
            assertTrue(battery[2], AppHost.runUntil(() -> text(activity, R.id.battery).endsWith(" " + battery[2]), 8000));
            // Each case stops its router before the next case starts its own.
            router.stop();
        }
        // Leaves a running router for stopRouter to stop after the loop.
        router = AppHost.startRouter();
    }

    @Test
    public void opensAccessControlWithoutPremium() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.accessControl).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessControl.class.getName(), started.getComponent().getClassName());
        // Without the extra, AccessControl loads its banner.
        assertFalse(started.hasExtra("mIsPremium"));
    }
}
