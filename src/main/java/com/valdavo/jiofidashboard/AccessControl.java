/*
 * Lets the user view and edit the router's MAC address filter. onCreate shows a login dialog, and
 * the credentials go to DataService with a request for the filter document. The activity then
 * waits for DataService's local broadcasts. When the document arrives, statusReceiver parses the
 * mode and the device entries into a MacListAdapter and selects the matching spinner item, whose
 * listener redraws the rows and the explanatory labels. Adding, editing, deleting and toggling
 * devices change only the adapter's in-memory list and reveal the apply controls. Nothing is sent
 * back until applyPolicy packs the mode and at most ten entries into form fields for DataService.
 */
package com.valdavo.jiofidashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class AccessControl extends AppCompatActivity {


    /**
     * Built in onCreate with the login and MAC filter actions and used by onResume to register
     * statusReceiver. onCreate always runs before the first onResume, so the filter is set by the
     * time it is needed.
     */
    static IntentFilter receiverFilter;
    /**
     * Keys into the "AccessControl" shared preferences. The save flag is read with a default of
     * true, so on a first launch the login fields are pre-filled with the fixed default
     * credentials.
     */
    static String prefKeySaveLogin = "SAVE_LOGIN_DETAILS";
    static String prefKeyUsername = "SAVED_USERNAME";
    static String prefKeyPassword = "SAVED_PASSWORD";
    /**
     * Hidden until the filter document has been parsed. It also anchors the login result snackbars
     * and the delayed finish after a failed login.
     */
    View mainView;
    /**
     * Shown once the login dialog is submitted and hidden again when the MAC filter broadcast has
     * been parsed into the list.
     */
    View loadingView;
    /**
     * Stays null until the first successful MAC filter broadcast, which is why the spinner
     * listener checks it before calling setMode.
     */
    MacListAdapter macAdapter;
    RecyclerView macList;
    Spinner filterSpinner;
    /**
     * Holds the apply and discard buttons. It is made visible after a real edit: a second or later
     * setMode call, or any checkbox click.
     */
    View controlsView;
    /**
     * Credentials captured when the login dialog is accepted, so applyPolicy can send them again
     * with the new filter.
     */
    String username;
    String password;
    Boolean isPremium;
    /**
     * Shared by the device dialog's two text watchers. The positive button is enabled only while
     * both are true, and each watcher re-evaluates the button whenever its own field changes.
     */
    boolean macValid = false;
    boolean commentValid = false;

    /**
     * Handles the two DataService actions. A login result only shows a message, or closes the
     * activity on failure. A successful MAC filter result replaces the adapter and reveals the
     * list.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DataService.loginUpdateAction)) {

                if (intent.getBooleanExtra(DataService.loginExtraStatus, false)) {
                    Snackbar.make(mainView, "Successful logged in your JioFi...", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar mySnackbar = Snackbar.make(mainView, "Failed to login your JioFi...", Snackbar.LENGTH_LONG);
                    // Scheduling finish one second later lets the failure snackbar appear before
                    // the activity closes. Any exception from finish is swallowed.
                    mainView.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                finish();
                            } catch (Exception ignored) {
                            }
                        }
                    }, 1000);
                    mySnackbar.show();
                }
            } else if (intent.getAction().equals(DataService.macFilterUpdateAction)) {

                // The document is parsed only when the status extra is true and the document extra
                // is present. Otherwise the loading view stays on screen.
                if (intent.getBooleanExtra(DataService.macFilterExtraStatus, false)) {
                    String data = intent.getStringExtra(DataService.macFilterExtraDoc);

                    if (data != null) {
                        // The mode is read from the whole document before it is cut down to the
                        // device block below.
                        String mode = DataService.extractTagValue(data, "mode");
                        Log.d("data", data);
                        Log.d("mode", mode);
                        // Requires at least one mac_addr element. substring stops before the last
                        // closing tag, so the tag is appended again, giving a block that starts at
                        // the first opening tag and ends with the last closing tag.
                        data = data.substring(data.indexOf("<mac_addr>"), data.lastIndexOf("</mac_addr>")) + "</mac_addr>";
                        // Each line of the trimmed block is treated as one entry, and its mac,
                        // comment and enabled values are read from that line's tags.
                        String[] macXMLs = data.split("\n");
                        ArrayList<DeviceRecord> entries = new ArrayList<>();
                        DeviceRecord record;
                        for (String xml : macXMLs) {
                            // DeviceRecord keeps the MAC in first, the comment in second and the
                            // enabled flag in third. The rest of this class treats "1" in third as
                            // checked.
                            record = new DeviceRecord(DataService.extractTagValue(xml, "mac"), DataService.extractTagValue(xml, "comment"), DataService.extractTagValue(xml, "enabled"));
                            // Drops lines whose mac tag is missing or has three characters or
                            // fewer, so only real-looking addresses become rows.
                            if (record.first != null && record.first.length() > 3) {
                                entries.add(record);
                                Log.d("macXMLs", xml);
                            }
                        }
                        // The fresh adapter starts at mode 0 with an update count of zero. The
                        // first setMode call, such as one the spinner selection below can trigger,
                        // therefore returns false and keeps the apply controls hidden.
                        macAdapter = new MacListAdapter(entries, 0);
                        macList.setAdapter(macAdapter);
                        macList.refreshDrawableState();
                        loadingView.setVisibility(View.GONE);
                        mainView.setVisibility(View.VISIBLE);
                        // Mode values "0", "1" and "2" map directly to spinner positions 0 to 2.
                        // Any other value leaves the spinner where it was.
                        switch (mode) {
                            case "0":
                                filterSpinner.setSelection(0, true);
                                break;
                            case "1":
                                filterSpinner.setSelection(1, true);
                                break;
                            case "2":
                                filterSpinner.setSelection(2, true);
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Shows the add or edit dialog for one device. A negative position means add, with a Select
     * button that picks from MainActivity.users. Zero or more edits the entry at that index and
     * adds a Delete button. Confirmed changes touch only macAdapter's list, posted to macList's
     * queue.
     */
    void showDeviceDialog(final int position, String mac, String comment, boolean status) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final View dialogLayout = getLayoutInflater().inflate(R.layout.add_device_layout, null);
        final TextView macText = (TextView) dialogLayout.findViewById(R.id.mac);
        final TextView commentText = (TextView) dialogLayout.findViewById(R.id.comment);
        final Button selectButton = (Button) dialogLayout.findViewById(R.id.select);
        alertDialogBuilder.setView(dialogLayout);
        String positive;
        if (position < 0) {
            alertDialogBuilder.setTitle("Add Device");
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds one label per connected device. Dashes in the MAC are turned into
                    // colons, so "AA-BB" shows as "AA:BB".
                    ArrayList<String> users = new ArrayList<>();
                    if (MainActivity.users != null)
                        for (ConnectedDevice tmpUser : MainActivity.users) {
                            users.add("MAC : " + tmpUser.mac.replace("-", ":") + "\nIP : " + tmpUser.ip + "\nNAME : " + tmpUser.name + "\n");
                        }
                    // If MainActivity.users is null the list stays empty and the picker opens with
                    // no items.
                    final CharSequence[] items = users.toArray(new CharSequence[users.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccessControl.this);
                    builder.setTitle("Select Device");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the tapped label, and the labels were built in
                            // the same order as MainActivity.users, so it selects the same device.
                            macText.setText(MainActivity.users.get(which).mac.replace("-", ":"));
                            // Every character other than letters, digits, space and underscore
                            // becomes an underscore, for example "Tab-2" becomes "Tab_2", so the
                            // filled-in comment passes the comment check below.
                            String text = MainActivity.users.get(which).name.replaceAll("[^a-zA-Z0-9 _]", "_");
                            commentText.setText(text);
                        }
                    });
                    builder.create().show();
                }
            });
            positive = "Add";
        } else {
            alertDialogBuilder.setTitle("Edit Device");
            selectButton.setVisibility(View.GONE);
            alertDialogBuilder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The removal runs as a posted task on macList instead of inside the dialog
                    // callback. Any exception from it is swallowed.
                    macList.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                macAdapter.removeEntry(position);
                                // Calling setMode with the unchanged mode rebinds every row and
                                // counts as an edit, so the apply controls appear when it returns
                                // true.
                                if (macAdapter.setMode(macAdapter.mode)) {
                                    controlsView.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    dialog.dismiss();
                }
            });
            positive = "Modify";
        }
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                macList.post(new Runnable() {
                    public void run() {
                        try {
                            if (position < 0) {
                                // New devices start enabled ("1") and go to the end of the list.
                                DeviceRecord record = new DeviceRecord(macText.getText().toString(), commentText.getText().toString(), "1");
                                macAdapter.entries.add(record);
                                if (macAdapter.setMode(macAdapter.mode)) {
                                    controlsView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Editing overwrites the comment and MAC in place. The enabled
                                // flag keeps its current value.
                                macAdapter.entries.get(position).second = commentText.getText().toString();
                                macAdapter.entries.get(position).first = macText.getText().toString();
                                if (macAdapter.setMode(macAdapter.mode)) {
                                    controlsView.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns the button only after show has built the dialog, so this lookup must
        // follow alertDialog.show().
        final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts disabled and is enabled only by the watchers below once both
        // fields validate.
        positiveButton.setEnabled(false);
        macText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty MAC clears the error marker but still counts as invalid, so Add or
                // Modify stays disabled without showing an error.
                if (macText.getText().toString().length() == 0) {
                    macText.setError(null);
                    macValid = false;
                } else if (MacAddressValidator.isValid(macText.getText().toString())) {
                    macText.setError(null);
                    macValid = true;
                } else {
                    macText.setError("Invalid MAC Address Format");
                    macValid = false;
                }
                positiveButton.setEnabled((macValid && commentValid));
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newString = commentText.getText().toString();
                // Every disallowed character is replaced and the result compared with the input.
                // "Tab 2" is unchanged and valid, while "Tab-2" becomes "Tab:2", differs, and is
                // rejected.
                String oldString = newString.replaceAll("[^a-zA-Z0-9 _]", ":");
                if (newString.equals(oldString)) {
                    commentText.setError(null);
                    commentValid = true;
                } else {
                    commentText.setError("Invalid Characters detected");
                    commentValid = false;
                }
                positiveButton.setEnabled((macValid && commentValid));
            }
        });

        // The fields are filled only after both watchers are attached, so the watchers validate
        // the pre-filled values and set the button state for an edit.
        macText.setText(mac);
        // The incoming comment gets the same character replacement as a picked device name, so an
        // existing comment is valid when the dialog opens.
        commentText.setText(comment.replaceAll("[^a-zA-Z0-9 _]", "_"));
    }

    /**
     * Sends the current list to DataService as two parallel lists: form field names in rawData1
     * and their values, at the same index, in rawData2. The first pair is the mode.
     */
    void applyPolicy() {
        ArrayList<String> rawData1 = new ArrayList<>();
        ArrayList<String> rawData2 = new ArrayList<>();
        rawData1.add("mode");
        rawData2.add(Integer.toString(macAdapter.mode));
        // Always writes exactly ten slots, each with mac, sw and dsc fields. With two entries,
        // slots 0 and 1 carry data and slots 2 to 9 are empty strings, giving 31 names in all.
        // Entries past the tenth are not sent.
        for (int i = 0; i < 10; i++) {
            if (i < macAdapter.entries.size()) {
                rawData1.add("mac" + Integer.toString(i));
                rawData2.add(macAdapter.entries.get(i).first);
                rawData1.add("sw" + Integer.toString(i));
                rawData2.add(macAdapter.entries.get(i).third);
                rawData1.add("dsc" + Integer.toString(i));
                rawData2.add(macAdapter.entries.get(i).second);
            } else {
                rawData1.add("mac" + Integer.toString(i));
                rawData2.add("");
                rawData1.add("sw" + Integer.toString(i));
                rawData2.add("");
                rawData1.add("dsc" + Integer.toString(i));
                rawData2.add("");
            }
        }
        Intent dataServiceIntent = new Intent(getApplicationContext(), DataService.class)
                .setAction(DataService.applyMacFilterAction)
                .putExtra("username", username)
                .putExtra("password", password)
                .putExtra("formData1", rawData1)
                .putExtra("formData2", rawData2);
        getApplicationContext().startService(dataServiceIntent);
        // The activity closes right after handing the work to DataService and does not wait for
        // its outcome.
        finish();
    }

    /**
     * Wires the views and buttons and shows the login dialog. It then builds the receiver filter
     * and the spinner listener, and loads an ad unless the premium extra is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_control);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Button discardButton = (Button) findViewById(R.id.discard);
        final Button applyButton = (Button) findViewById(R.id.apply);
        final Button addButton = (Button) findViewById(R.id.add_device);
        final TextView filterTypeText = (TextView) findViewById(R.id.tvFilterType);
        final TextView noteText = (TextView) findViewById(R.id.tvNote);
        final ImageView listDevicesIcon = (ImageView) findViewById(R.id.ivListDevices);
        final ImageView otherDevicesIcon = (ImageView) findViewById(R.id.ivOtherDevices);
        final TextView listDevicesText = (TextView) findViewById(R.id.tvListDevices);
        final TextView listDevicesStatus = (TextView) findViewById(R.id.tvListDevicesStatus);
        final TextView otherDevicesStatus = (TextView) findViewById(R.id.tvOtherDevicesStatus);
        final TableRow otherDevicesRow = (TableRow) findViewById(R.id.trOtherDevices);
        final View devicesView = findViewById(R.id.viewDevices);
        controlsView = findViewById(R.id.controls);
        mainView = findViewById(R.id.mainView);
        loadingView = findViewById(R.id.loadingView);
        // Both views start hidden. Loading appears when the login is submitted, and the main view
        // appears once the list has been parsed.
        mainView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        filterSpinner = (Spinner) findViewById(R.id.spinner);
        macList = (RecyclerView) findViewById(R.id.mac_list);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each spinner position shows its own confirmation text. Only the dialog's
                // positive button calls applyPolicy.
                if (filterSpinner.getSelectedItemPosition() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccessControl.this);
                    builder.setTitle("Kindly Note!!");
                    builder.setMessage("You will lose connection momentarily.");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyPolicy();
                        }
                    });
                    builder.create().show();
                }
                // Position 1 is the deny-list mode and position 2 the allow-list mode, matching
                // the labels the spinner listener sets.
                if (filterSpinner.getSelectedItemPosition() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccessControl.this);
                    builder.setTitle("Warning!!");
                    builder.setMessage("If you have your MAC address registered on Deny Devices list, you can't connect to your router.\nIf you really want to change the policy status to Deny, please make sure your device is not in the list.\n\nAre you sure you want to change?\nDevices will lose connection momentarily.");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyPolicy();
                        }
                    });
                    builder.create().show();
                }
                if (filterSpinner.getSelectedItemPosition() == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccessControl.this);
                    builder.setTitle("Warning!!");
                    builder.setMessage("If you do not have your MAC address registered on Allow Devices list, you can't connect to your router.\nIf you really want to change the policy status to Allow, please make sure your device is in the list.\n\nAre you sure you want to change?\nDevices will lose connection momentarily.");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyPolicy();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A position of -1 opens the dialog in add mode with empty MAC and comment fields.
                showDeviceDialog(-1, "", "", true);
            }
        });
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(macList.getContext(), DividerItemDecoration.VERTICAL);
        macList.addItemDecoration(dividerItemDecoration);

        AlertDialog.Builder loginBuilder = new AlertDialog.Builder(AccessControl.this);
        final View loginView = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final SharedPreferences prefs = getSharedPreferences("AccessControl", Context.MODE_PRIVATE);
        // When the flag is absent it counts as true, which fills the fields with the fixed
        // defaults.
        final Boolean prefSaveLogin = prefs.getBoolean(prefKeySaveLogin, true);
        if(prefSaveLogin){
            ((CheckBox) loginView .findViewById(R.id.saveLogin)).setChecked(true);
            ((EditText) loginView .findViewById(R.id.username)).setText(prefs.getString(prefKeyUsername, "administrator"));
            ((EditText) loginView .findViewById(R.id.password)).setText(prefs.getString(prefKeyPassword, "administrator"));
        }else{
            ((CheckBox) loginView .findViewById(R.id.saveLogin)).setChecked(false);
            ((EditText) loginView .findViewById(R.id.username)).setText("");
            ((EditText) loginView .findViewById(R.id.password)).setText("");
        }
        loginBuilder.setTitle("JioFi Admin Login");
        loginBuilder.setView(loginView)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final AlertDialog loginDialog = (AlertDialog) dialog;

                        EditText usernameText = (EditText) loginDialog.findViewById(R.id.username);
                        EditText passwordText = (EditText) loginDialog.findViewById(R.id.password);
                        CheckBox saveLoginCheckBox = (CheckBox) loginDialog.findViewById(R.id.saveLogin);

                        // A checked box stores the entered credentials. An unchecked box stores
                        // false and blanks both stored values, so they are not pre-filled next
                        // time.
                        if (saveLoginCheckBox.isChecked()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(prefKeySaveLogin, true);
                            editor.putString(prefKeyUsername, usernameText.getText().toString());
                            editor.putString(prefKeyPassword, passwordText.getText().toString());
                            // commit writes synchronously, so the preferences are saved before the
                            // request is started.
                            editor.commit();
                        }else{
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(prefKeySaveLogin, false);
                            editor.putString(prefKeyUsername, "");
                            editor.putString(prefKeyPassword, "");
                            editor.commit();
                        }

                        // Asks DataService for the filter document. The same credentials are kept
                        // in fields so applyPolicy can reuse them.
                        Intent dataServiceIntent = new Intent(getApplicationContext(), DataService.class)
                                .setAction(DataService.getMacFilterAction)
                                .putExtra("username", usernameText.getText().toString())
                                .putExtra("password", passwordText.getText().toString());
                        username = usernameText.getText().toString();
                        password = passwordText.getText().toString();
                        getApplicationContext().startService(dataServiceIntent);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }).setNeutralButton("Defaults", null).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Dismissing the dialog by cancelling, or pressing its Cancel button, closes the
            // activity, because nothing can load without a login.
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        final AlertDialog loginDialog = loginBuilder.create();
        // The neutral button exists only once the dialog is shown, so its click handler is
        // attached from this show listener.
        loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // The neutral button fills in the default credentials without closing the dialog
                loginDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The dialog passed to onShow is the same loginDialog, so these lookups
                        // reach the login layout's fields.
                        AlertDialog loginDialog = (AlertDialog) dialog;
                        EditText usernameText = (EditText) loginDialog.findViewById(R.id.username);
                        EditText passwordText = (EditText) loginDialog.findViewById(R.id.password);
                        CheckBox saveLoginCheckBox = (CheckBox) loginDialog.findViewById(R.id.saveLogin);

                        usernameText.setText("administrator");
                        passwordText.setText("administrator");
                        saveLoginCheckBox.setChecked(true);
                    }
                });
            }
        });
        loginDialog.show();

        // The filter is built here and registered in onResume, which runs after onCreate.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction(DataService.loginUpdateAction);
        receiverFilter.addAction(DataService.macFilterUpdateAction);
        // Reconfigures the labels and icons for the chosen mode and, when an adapter exists,
        // passes the mode to it so the row checkboxes change.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 lets all devices connect and hides the device list. Position 1 blocks
                // the listed devices and position 2 lets only the listed devices connect.
                switch (position) {
                    case 0:
                        if (macAdapter != null) {
                            if (macAdapter.setMode(0)) {
                                controlsView.setVisibility(View.VISIBLE);
                            }
                        }
                        filterTypeText.setText("");
                        otherDevicesRow.setVisibility(View.GONE);
                        listDevicesText.setText("All Devices");
                        listDevicesStatus.setText("Allow");
                        listDevicesIcon.setImageResource(R.mipmap.allow);
                        noteText.setText("Note : Devices will still require the JioFi's wifi password to connect");
                        devicesView.setVisibility(View.GONE);
                        break;
                    case 1:
                        if (macAdapter != null) {
                            if (macAdapter.setMode(1)) {
                                controlsView.setVisibility(View.VISIBLE);
                            }
                        }
                        filterTypeText.setText("DENY DEVICES");
                        filterTypeText.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlock));
                        otherDevicesRow.setVisibility(View.VISIBLE);
                        listDevicesText.setText("Deny Devices");
                        listDevicesStatus.setText("Block Connection");
                        listDevicesIcon.setImageResource(R.mipmap.deny);
                        otherDevicesStatus.setText("Accept Connection");
                        otherDevicesIcon.setImageResource(R.mipmap.allow);
                        noteText.setText("Note : Devices will still require the JioFi's wifi password to connect");
                        devicesView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        if (macAdapter != null) {
                            if (macAdapter.setMode(2)) {
                                controlsView.setVisibility(View.VISIBLE);
                            }
                        }
                        filterTypeText.setText("ALLOW DEVICES");
                        filterTypeText.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAllow));
                        otherDevicesRow.setVisibility(View.VISIBLE);
                        listDevicesText.setText("Allow Devices");
                        listDevicesStatus.setText("Accept Connection");
                        listDevicesIcon.setImageResource(R.mipmap.allow);
                        otherDevicesStatus.setText("Block Connection");
                        otherDevicesIcon.setImageResource(R.mipmap.deny);
                        noteText.setText("Note : Devices will still require the JioFi's wifi password to connect");
                        devicesView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Intent intent = getIntent();
        // Without the extra the value is false, so ads are loaded.
        boolean premium = intent.getBooleanExtra("mIsPremium", false);


        final AdView adView = (AdView) findViewById(R.id.adView);

        isPremium = premium;

        // Non-premium users get an ad request that registers the two listed test devices. Premium
        // users have the ad view removed from the layout.
        if (!isPremium) {
            adView.loadAd(new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("778154489E5EEBBE12251517A408D693")
                    .build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume limits broadcast handling to when the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, receiverFilter);
    }

    /**
     * Owns the editable device list. mode decides which row checkbox is visible, and updateCount
     * counts setMode calls so the first one does not reveal the apply controls.
     */
    public class MacListAdapter extends RecyclerView.Adapter {

        ArrayList<DeviceRecord> entries;
        int mode = 0;
        int updateCount = 0;

        MacListAdapter(ArrayList<DeviceRecord> entries, int mode) {
            super();
            this.entries = entries;
            this.mode = mode;
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDeviceViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((MacFilterViewHolder) holder, position);
        }

        /**
         * Binds one row and re-creates its click listeners on every bind, so each listener
         * captures the row's current position.
         */
        public void bindViewHolder(final MacFilterViewHolder holder, final int position) {

            // An empty comment hides the comment line instead of leaving a blank gap.
            if (entries.get(position).second.length() == 0) {
                holder.commentView.setText("");
                holder.commentView.setVisibility(View.GONE);
            } else {
                holder.commentView.setText(entries.get(position).second);
                holder.commentView.setVisibility(View.VISIBLE);
            }
            // The position is stored on the holder so the edit button can pass it to
            // showDeviceDialog.
            holder.position = position;
            holder.macView.setText(entries.get(position).first);

            // Mode 0 hides both checkboxes, mode 1 shows only block and mode 2 shows only allow.
            // INVISIBLE keeps their space, so the row layout does not shift between modes.
            switch (mode) {
                case 0:
                    holder.allowCheckBox.setVisibility(View.INVISIBLE);
                    holder.blockCheckBox.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.allowCheckBox.setVisibility(View.INVISIBLE);
                    holder.blockCheckBox.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.allowCheckBox.setVisibility(View.VISIBLE);
                    holder.blockCheckBox.setVisibility(View.INVISIBLE);
                    break;
            }

            // Both checkboxes mirror the same enabled flag. Only one is visible per mode, so a
            // single flag serves the deny list and the allow list.
            holder.allowCheckBox.setChecked(entries.get(position).third.equals("1"));
            holder.blockCheckBox.setChecked(entries.get(position).third.equals("1"));

            // A click reveals the apply controls through a posted task and writes the new checked
            // state back as "1" or "0".
            holder.allowCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.post(new Runnable() {
                        public void run() {
                            try {
                                controlsView.setVisibility(View.VISIBLE);
                            } catch (Exception ignored) {

                            }
                        }

                    });
                    boolean checked = ((CheckBox) view).isChecked();
                    entries.get(position).third = (checked ? "1" : "0");
                }
            });
            holder.blockCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.post(new Runnable() {
                        public void run() {
                            try {
                                controlsView.setVisibility(View.VISIBLE);
                            } catch (Exception ignored) {

                            }
                        }

                    });
                    boolean checked = ((CheckBox) view).isChecked();
                    entries.get(position).third = (checked ? "1" : "0");
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the holder's stored position and the text currently shown, so the
                    // dialog edits the entry this row displays.
                    showDeviceDialog(holder.position, holder.macView.getText().toString(), holder.commentView.getText().toString(), holder.allowCheckBox.isChecked());
                }
            });
        }

        /**
         * Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
         */
        public MacFilterViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.macfilter_list_layout, parent, false);

            MacFilterViewHolder holder = new MacFilterViewHolder(v);
            return holder;
        }


        // Refreshes every row for the new mode; returns true from the second call on
        boolean setMode(int mode) {
            // Counting every call, including ones made during loading, lets the caller treat only
            // the second and later calls as user edits.
            updateCount++;
            this.mode = mode;
            for (int i = 0; i < entries.size(); i++) {
                notifyItemChanged(i);
            }
            if (updateCount > 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Removes the entry, then notifies the removal and rebinds the rows from the removed index
         * on, so they pick up their shifted positions in their listeners.
         */
        public void removeEntry(int index) {
            entries.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, entries.size());
        }
    }
}
