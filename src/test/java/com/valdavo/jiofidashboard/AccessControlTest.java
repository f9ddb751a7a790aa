/*
 * Drives the Access Control screen under Robolectric, reaching it the way a user does. The
 * dashboard runs against a RouterStandIn until it has listed two devices, then its button is
 * clicked, and the started intent opens AccessControl with its login dialog showing. Helpers press
 * dialog buttons and idle the main looper, wait through AppHost.runUntil for network replies, and
 * pick the apply intent out from among the dashboard's poll intents. The tests read the filter
 * loaded from the router, edit it through rows and dialogs, and check both what Apply sends and
 * what the router serves afterwards.
 */
package com.valdavo.jiofidashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.ads.AdRequest;

import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AccessControlTest {

    private RouterStandIn router;

    @After
    public void stopRouter() {
        router.stop();
    }

    /** Opens the screen from the dashboard once the dashboard has listed the connected devices. */
    private AccessControl open(String... state) throws Exception {
        router = AppHost.startRouter(state);
        // users is static and so outlives any activity; clearing it makes the wait below see this
        // test's own wifi update.
        MainActivity.users = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait needs the router's two devices, which the add dialog's picker later reads from
        // users.
        assertTrue(AppHost.runUntil(() -> MainActivity.users != null && MainActivity.users.size() == 2, 8000));
        main.findViewById(R.id.accessControl).performClick();
        // The intent the click started is replayed into a new AccessControl, so its extras are
        // exactly what the dashboard sent.
        return Robolectric.buildActivity(AccessControl.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog dialog() {
        // Always returns the newest dialog, so once a picker opens over the add dialog, this
        // returns the picker.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AccessControl loggedIn(AccessControl screen) throws Exception {
        // Positive with the dialog's prefilled values logs in; runUntil lets the request reach the
        // router and the reply show mainView.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> screen.mainView.getVisibility() == View.VISIBLE, 8000));
        // A further idle runs any work the reply posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Takes the apply intent from the started services, passing over the dashboard's polls. */
    private static Intent startedApply() {
        Intent intent;
        do {
            // getNextStartedService hands intents back in start order and removes each one, so
            // poll intents are dropped; the loop expects an apply intent among them.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!DataService.applyMacFilterAction.equals(intent.getAction()));
        return intent;
    }

    private static String snackbar(AccessControl screen) {
        return ((TextView) screen.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void loginWithDefaultsShowsTheRoutersFilter() throws Exception {
        AccessControl screen = loggedIn(open());
        assertTrue(snackbar(screen).startsWith("Successful logged in"));
        // Position 2 is the mode the seeded router returns; with it the header reads ALLOW DEVICES
        // and only the allow boxes show.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItemPosition());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.mac_list);
        assertEquals(2, screen.macAdapter.getItemCount());
        // Row 0 comes back allowed and row 1 does not, so both check states are covered.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cbAllow)).isChecked());
        View row = list.getChildAt(1);
        assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) row.findViewById(R.id.mac)).getText().toString());
        assertEquals("Old TV", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.cbAllow).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.cbBlock).getVisibility());
        assertFalse(((CheckBox) row.findViewById(R.id.cbAllow)).isChecked());
        assertEquals("ALLOW DEVICES", ((TextView) screen.findViewById(R.id.tvFilterType)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void wrongPasswordShowsFailureAndCloses() throws Exception {
        AccessControl screen = open();
        ((EditText) dialog().findViewById(R.id.password)).setText("wrong");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A failed login closes the screen, but the snackbar text stays readable from the
        // finishing activity.
        assertTrue(AppHost.runUntil(screen::isFinishing, 8000));
        assertTrue(snackbar(screen).startsWith("Failed to login"));
    }

    @Test
    public void loginDialogDefaultsSaveBoxAndCancel() throws Exception {
        AccessControl screen = open();
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.username)).setText("someone");
        // Neutral refills the default credentials over the typed username and leaves the dialog
        // open.
        press(login, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(login.isShowing());
        assertEquals("administrator", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("administrator", ((EditText) login.findViewById(R.id.password)).getText().toString());
        ((CheckBox) login.findViewById(R.id.saveLogin)).setChecked(false);
        loggedIn(screen);
        SharedPreferences prefs = screen.getSharedPreferences("AccessControl", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(AccessControl.prefKeySaveLogin, true));
        assertEquals("", prefs.getString(AccessControl.prefKeyPassword, null));

        // A second screen built without an intent reads those preferences back: an empty username
        // and an unchecked box. Cancel then finishes it.
        AccessControl again = Robolectric.buildActivity(AccessControl.class).setup().get();
        assertEquals("", ((EditText) dialog().findViewById(R.id.username)).getText().toString());
        assertFalse(((CheckBox) dialog().findViewById(R.id.saveLogin)).isChecked());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void addDeviceChecksMacAndCommentOrPicksAConnectedDevice() throws Exception {
        AccessControl screen = loggedIn(open());
        screen.findViewById(R.id.add_device).performClick();
        AlertDialog add = dialog();
        EditText mac = (EditText) add.findViewById(R.id.mac);
        EditText comment = (EditText) add.findViewById(R.id.comment);
        View addButton = add.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(addButton.isEnabled());
        // Five pairs fail MacAddressValidator; the six mixed-case pairs on the next line pass.
        mac.setText("12:34:56:78:9A");
        assertEquals("Invalid MAC Address Format", mac.getError().toString());
        mac.setText("12:34:56:78:9a:BC");
        // A hyphen is refused in comments while a space is accepted, and Add stays disabled while
        // either field shows an error.
        comment.setText("my-phone");
        assertEquals("Invalid Characters detected", comment.getError().toString());
        assertFalse(addButton.isEnabled());
        comment.setText("Kid tablet");
        assertTrue(addButton.isEnabled());
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, screen.macAdapter.getItemCount());
        assertEquals("12:34:56:78:9a:BC", screen.macAdapter.entries.get(2).first);
        // A new entry gets its third field set to "1", and any change reveals the controls.
        assertEquals("1", screen.macAdapter.entries.get(2).third);
        assertEquals(View.VISIBLE, screen.controlsView.getVisibility());

        screen.findViewById(R.id.add_device).performClick();
        add = dialog();
        add.findViewById(R.id.select).performClick();
        // dialog() now returns the picker list. Position 1 is the second connected device, whose
        // MAC and name fill the add dialog still held in add.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("AA:BB:CC:DD:EE:01", ((EditText) add.findViewById(R.id.mac)).getText().toString());
        assertEquals("TV", ((EditText) add.findViewById(R.id.comment)).getText().toString());
        assertTrue(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void editDeleteToggleAndModeChangeShowTheControls() throws Exception {
        AccessControl screen = loggedIn(open());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.mac_list);
        // Clicking the box flips the entry's third field to "1" at once, but the controls appear
        // only after the looper idles.
        list.getChildAt(1).findViewById(R.id.cbAllow).performClick();
        assertEquals("1", screen.macAdapter.entries.get(1).third);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.controlsView.getVisibility());

        list.getChildAt(1).findViewById(R.id.editButton).performClick();
        ((EditText) dialog().findViewById(R.id.comment)).setText("New TV");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("New TV", screen.macAdapter.entries.get(1).second);
        list.getChildAt(0).findViewById(R.id.editButton).performClick();
        // Neutral in the edit dialog deletes the entry, so the former row 1 moves to index 0.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, screen.macAdapter.getItemCount());
        assertEquals("AA:BB:CC:DD:EE:FF", screen.macAdapter.entries.get(0).first);

        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.macAdapter.mode);
        assertEquals("DENY DEVICES", ((TextView) screen.findViewById(R.id.tvFilterType)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.cbBlock).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.cbAllow).getVisibility());
    }

    @Test
    public void applySendsTheFilterAndTheRouterServesIt() throws Exception {
        // The override seeds the router with mode 0, so switching to position 1 counts as a
        // change.
        AccessControl screen = loggedIn(open("filter.mode=0"));
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.controlsView.getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.mac_list);
        list.getChildAt(1).findViewById(R.id.cbBlock).performClick();
        screen.findViewById(R.id.apply).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        Intent apply = startedApply();
        // 31 values are one leading value plus ten slots of three, with slot k at indexes 1+3k to
        // 3+3k. With only two entries, slot 9 at indexes 28 to 30 is empty, so its last value is
        // "".
        assertEquals(31, apply.getStringArrayListExtra("formData1").size());
        assertEquals("dsc9", apply.getStringArrayListExtra("formData1").get(30));
        assertEquals("", apply.getStringArrayListExtra("formData2").get(30));
        // startedApply took the intent off the started list, so runUntil would never run it;
        // running it here sends the filter to the router.
        Robolectric.buildIntentService(DataService.class, apply).create().handleIntent();

        // A new screen logs in and reads back position 1 and the blocked flag from the router.
        AccessControl again = loggedIn(Robolectric.buildActivity(AccessControl.class).setup().get());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(2, again.macAdapter.getItemCount());
        assertEquals("1", again.macAdapter.entries.get(1).third);
    }

    @Test
    public void applyPolicySendsOnlyTenSlots() throws Exception {
        AccessControl screen = loggedIn(open());
        for (int i = 0; i < 9; i++) {
            // Nine more entries make eleven, one more than the ten slots that are sent.
            screen.macAdapter.entries.add(new DeviceRecord("00:00:00:00:00:0" + i, "n" + i, "1"));
        }
        screen.applyPolicy();
        Intent apply = startedApply();
        assertEquals(31, apply.getStringArrayListExtra("formData1").size());
        // Index 0 holds the mode, still the seeded 2. Index 28 is slot 9's MAC, which is entry 9,
        // the eighth one added, "00:00:00:00:00:07". The eleventh entry is not sent.
        assertEquals("2", apply.getStringArrayListExtra("formData2").get(0));
        assertEquals("00:00:00:00:00:07", apply.getStringArrayListExtra("formData2").get(28));
    }

    @Test
    public void discardCloses() throws Exception {
        AccessControl screen = loggedIn(open());
        screen.findViewById(R.id.discard).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerLoadsUnlessPremium() throws Exception {
        AccessControl screen = open();
        // The banner's AdRequest is read back from the ad view's tag.
        assertTrue(screen.findViewById(R.id.adView).getTag() instanceof AdRequest);
        AccessControl premium = Robolectric.buildActivity(AccessControl.class,
                new Intent().putExtra("mIsPremium", true)).setup().get();
        assertEquals(View.GONE, premium.findViewById(R.id.adView).getVisibility());
        assertEquals(null, premium.findViewById(R.id.adView).getTag());
    }
}
