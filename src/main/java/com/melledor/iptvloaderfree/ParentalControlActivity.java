/*
 * Lets the user mark channel groups and single channels of the playlist given by playlistId as
 * protected, behind a four-digit PIN kept in the "my_pin_Parental" preferences. onCreate applies
 * the theme, wires the protection switch and the home button, then opens a PIN entry dialog when a
 * non-empty PIN is stored, or a PIN setting dialog otherwise. A correct or newly confirmed PIN
 * calls showChannelList, which fills the expandable list from AppState. Child clicks and the
 * context menu toggle a channel in the database, in the static blockedChannels list and in the
 * ServerParcel's switch flag. GroupBlockTask toggles a whole group the same way, and the cancelled
 * flag picks result code 1 or 0 whenever control returns to MainActivity.
 */
package com.melledor.iptvloaderfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.adapters.ParentalControlAdapter;
import app.evsavo.IptvDatabase;
import app.config.AppState;
import app.config.LocaleWrapper;
import vpn.config.ServerParcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParentalControlActivity extends AppCompatActivity {
    /**
     * Holds the activity itself; the preference lookups use it, and so does the ProgressDialog in
     * GroupBlockTask, which needs an activity context to show a window.
     */
    private Context appContext = this;
    //variabili per contenere i dati degli expandablelistview
    List<String> groupNames;
    //indexed by group name
    Map<String, List<ServerParcel>> groupChannels;

    /**
     * Public and static, so each database call reads whatever value it holds at that moment; it
     * defaults to 0.
     */
    public static int playlistId = 0;

    /**
     * Group names protected for playlistId; onContextItemSelected reloads it from the database and
     * GroupBlockTask adds or removes entries.
     */
    public static ArrayList<String> blockedGroups;

    /**
     * Channel names protected for playlistId. contains and remove work on exact string equality,
     * so a channel is matched only by its name, not by its group or position.
     */
    public static ArrayList<String> blockedChannels;

    ExpandableListView channelList;

    private String[] pinlista = new String[4];
    private String[] pinlistabackup = new String[4];
    /**
     * newPinInput and confirmPinInput belong to the setting dialog and pinInput to the entry
     * dialog; only the fields of the dialog actually built are assigned, and
     * PinDialogClickListener reads the set that matches its mode.
     */
    private EditText newPinInput, pinInput, confirmPinInput;
    /**
     * Group position passed from onContextItemSelected to GroupBlockTask; it is set before
     * execute() so the background thread reads the chosen index.
     */
    public int group;
    /**
     * Last PIN dialog created; onPause dismisses it and finishes the activity whenever it is
     * non-null.
     */
    AlertDialog dialog;
    private Typeface typeface;
    SharedPreferences store;
    private SharedPreferences preferenzeApp;
    /**
     * locked decides what showChannelList does: true builds the list, false sends the user back to
     * MainActivity. Both PIN paths set it to true right before that call.
     */
    private boolean locked = true, abilitato = true;
    /**
     * Static; assigned in onCreate and cleared in onDestroy.
     */
    public static FrameLayout frame;
    /**
     * Static; created by GroupBlockTask, dismissed in onPostExecute and onPause, cleared in
     * onDestroy.
     */
    public static ProgressDialog pDialog;
    /**
     * Becomes true when a PIN dialog is cancelled or the protection switch changes. Every path
     * back to MainActivity passes result code 1 when it is true and 0 when it is false.
     */
    private boolean cancelled = false;

    /**
     * Maps each name in groupNames to its list from AppState.groupedChannels, so loadGroupNames
     * must run first. A name with no entry there maps to null. The LinkedHashMap keeps the order
     * of groupNames: categoryNames ["News","Sport"] gives keys News, then Sport.
     */
    private void buildGroupMap() {
        groupChannels = new LinkedHashMap<String, List<ServerParcel>>();
        for (String group : groupNames) {
            groupChannels.put(group, AppState.groupedChannels.get(group));
        }
    }

    /**
     * Assigns the same list object that AppState holds, not a copy.
     */
    private void loadGroupNames() {
        groupNames = AppState.categoryNames;
    }

    /**
     * Keeps only uiMode from the requested override and copies every other setting from the base
     * context's current configuration. Locale and the other fields therefore come from the context
     * that attachBaseContext installed.
     */
    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        if (configuration != null) {
            int uiMode = configuration.uiMode;
            configuration.setTo(getBaseContext().getResources().getConfiguration());
            configuration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(configuration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources are resolved against the context that LocaleWrapper.wrap returns rather than
        // the raw one.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /**
     * Does nothing for a null field. Otherwise it re-enables the field, focuses it and selects its
     * content on focus, so the next digits typed replace the old ones.
     */
    private void setupPinField(final EditText field) {
        if (field != null) {
            field.setRawInputType(Configuration.KEYBOARD_12KEY);
            field.setEnabled(true);
            field.requestFocus();
            field.setSelectAllOnFocus(true);
        }
    }

    /**
     * Builds the PIN prompt. When isSettingPin is false, the PIN is checked as soon as four
     * characters are typed, and the positive button checks it again on demand.
     */
    private void showPinEntryDialog(final boolean isSettingPin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        final LayoutInflater inflater = LayoutInflater.from(this);//prendiamo l'inflater
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes a single back press call onBackPressed once, not
                // once for the down event and again for the up event.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }

                // Returning false leaves the key unconsumed, so the dialog's default key handling
                // still runs.
                return false;
            }
        });
        View view = inflater.inflate(R.layout.layout_pin, null);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");
        TextView intestazione = view.findViewById(R.id.titolo_pin);
        intestazione.setTypeface(typeface);
        builder.setView(view);

        dialog = builder.create();

        intestazione.setText(isSettingPin ? R.string.setta_pin : R.string.titolo_richiesta_pin);

        // The positive button gets an empty listener here. After show(), its view listener is
        // replaced by PinDialogClickListener, so a wrong PIN does not close the dialog the way
        // AlertDialog's own button handling would. setCancelable(false) stops outside touches from
        // dismissing it.
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Marks the visit as cancelled so result code 1 is used, then leaves through
                // onBackPressed.
                cancelled = true;
                onBackPressed();
            }
        });
        // The dialog is built again after the buttons are added. This later instance is the one
        // shown and handed to the listeners, and it replaces the earlier one held in the dialog
        // field.
        dialog = builder.create();

        pinInput = view.findViewById(R.id.passwordRead);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with "1234" stored, typing "123" does nothing and "1234" unlocks and
                // dismisses. "1235" clears the field, which fires this watcher again at length 0
                // with no effect, then refocuses and shows the error.
                if (s != null && s.length() == 4) {

                    // When isSettingPin is true, reaching four characters does nothing here; only
                    // the positive button acts.
                    if (!isSettingPin) {
                        //controlliamo se è corretto
                        SharedPreferences pref = getSharedPreferences("my_pin_Parental", MODE_PRIVATE);
                        String pin = pref.getString("pin", "");
                        String sbb = s.toString();

                        if (sbb.equals(pin)) {
                            locked = true;
                            showChannelList();
                            dialog.dismiss();

                        } else {
                            pinInput.setText("");
                            setupPinField(pinInput);
                            pinInput.setError(getResources().getString(R.string.errorCodiceMfragmento));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dialog.show();

        // getButton returns null until the dialog is shown, so the listener can only be attached
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(isSettingPin ? new PinDialogClickListener(dialog, true) : new PinDialogClickListener(dialog, false));
    }

    /**
     * Builds the dialog that creates a PIN, with a new-PIN field, a confirm field and the layout's
     * own confirm and cancel buttons. The confirm button runs PinDialogClickListener in the mode
     * given by isSetPin.
     */
    private void showSetPinDialog(final boolean isSetPin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        final LayoutInflater inflater = LayoutInflater.from(this);//prendiamo l'inflater
        View view = inflater.inflate(R.layout.layout_setting_pin, null);

        TextView intestazione = view.findViewById(R.id.titolo_pin);

        // Final so the confirm watcher below can move focus to it.
        final AppCompatButton confirmButton = view.findViewById(R.id.confermaSettingPin);
        AppCompatButton cancelButton = view.findViewById(R.id.cancellaSettingPin);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as the negative button: marks the visit cancelled and leaves through
                // onBackPressed.
                cancelled = true;
                onBackPressed();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }

                return false;
            }
        });
        // Title is setta_pin when setting a PIN, titolo_richiesta_pin otherwise.
        intestazione.setText(isSetPin ? R.string.setta_pin : R.string.titolo_richiesta_pin);

        builder.setView(view);

        newPinInput = view.findViewById(R.id.password);
        confirmPinInput = view.findViewById(R.id.password_confirm);

        dialog = builder.create();

        builder.setCancelable(false)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                cancelled = true;
                onBackPressed();

            }
        });
        // Built again after the buttons are added; this instance is shown and handed to
        // PinDialogClickListener.
        dialog = builder.create();

        // Digits only, masked as a password.
        newPinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        confirmPinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        newPinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s != null && s.length() == 4) {/*controlliamo se è valido per farlo continuare a digitare*/

                        // Once four digits are typed, directional navigation down goes to the
                        // confirm field.
                        newPinInput.setNextFocusDownId(R.id.password_confirm);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {

                    if (s != null && s.length() == 4) {/*controlliamo se è valido per farlo nascondere*/
                        if (confirmButton != null) {


                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // hideSoftInputFromWindow hides the keyboard if it is showing, so the fourth
                            // confirm digit hands focus to the confirm button.
                            if (imm.isActive()) {
                                imm.hideSoftInputFromWindow(confirmPinInput.getWindowToken(), 0);
                            }

                            // In touch mode requestFocus succeeds only on a view that is focusable
                            // in touch mode, so both flags are set first.
                            confirmButton.setFocusable(true);
                            confirmButton.setFocusableInTouchMode(true);
                            confirmButton.requestFocus();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });


        dialog.show();

        // Attached to the layout's button, not a dialog button, so the dialog stays open until the
        // listener dismisses it.
        confirmButton.setOnClickListener(isSetPin ? new PinDialogClickListener(dialog, true) : new PinDialogClickListener(dialog, false));

    }

    /**
     * When locked is true and AppState.channels is non-empty, rebuilds the group data and binds a
     * ParentalControlAdapter to the list. A null or empty channel list shows a toast instead.
     */
    private void showChannelList() {
        if (locked) {

            if (AppState.channels != null && AppState.channels.size() > 0) {
                loadGroupNames();
                buildGroupMap();
                channelList = findViewById(R.id.laptop_list);
                // Lets focusable row content take focus; the list itself gets focus only when no
                // descendant wants it.
                channelList.setItemsCanFocus(true);
                channelList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                ParentalControlAdapter adapter = new ParentalControlAdapter(this, groupNames, groupChannels);
                channelList.setAdapter(adapter);
                // Long presses on groups and channels open the menu built in onCreateContextMenu.
                registerForContextMenu(channelList);
                channelList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition, long id) {
                        // Looks up the clicked channel by group and child position, then walks the
                        // whole group. Each entry whose name equals the clicked name is toggled
                        // against blockedChannels as it is reached.
                        final String selected = groupNames.get(groupPosition);
                        List<ServerParcel> groupChannelList = groupChannels.get(selected);
                        ServerParcel temp = groupChannelList.get(childPosition);
                        //spostare i canali nei blocked-------------------------------------------------------------------------------------
                        IptvDatabase db = IptvDatabase.getInstance(getBaseContext());
                        for (ServerParcel canale : groupChannelList) {
                            if (temp.getName().equals(canale.getName())) {
                                // A name not yet blocked gets a protected-channel row for
                                // playlistId, joins blockedChannels and has its switch flag set to
                                // true, which the adapter shows after notifyDataSetChanged.
                                if (!blockedChannels.contains(canale.getName())) {
                                    //inseriamo in lista dei canali bloccati
                                    try {
                                        db.insertProtectedChannel(playlistId, canale.getName(),
                                                true, false);
                                    } catch (Exception e) {
                                    }
                                    blockedChannels.add(canale.getName());
                                    canale.setSwitchVpn(true);
                                } else {
                                    //togliamo dalla lista
                                    try {
                                        // In this branch the list and flag change only when
                                        // deleteProtectedChannel returns without throwing.
                                        db.deleteProtectedChannel(playlistId, canale.getName());

                                        blockedChannels.remove(canale.getName());
                                        canale.setSwitchVpn(false);

                                    } catch (Exception e) {
                                    }
                                    ((ParentalControlAdapter) channelList.getExpandableListAdapter()).notifyDataSetChanged();
                                }
                            }
                            ((ParentalControlAdapter) channelList.getExpandableListAdapter()).notifyDataSetChanged();
                        }

                        // Returning false reports the click as not consumed.
                        return false;
                    }

                });

            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.playlistVuotaGruppoPersonalizzato), Toast.LENGTH_LONG).show();

            }


        } else {
            // Reached when locked is false: goes to MainActivity with result code 0.
            Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
            setResult(0, intent);
            startActivity(intent);
        }

    }


    /**
     * Packed position type 0 is a group row. A group gets the menu_parentalcontrol entries and a
     * channel gets the single BloccaCanaleParental entry. Item ids are the array indices, but
     * onContextItemSelected dispatches by title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        String[] menuItems;
        if (type == 0) {
            menuItems = getResources().getStringArray(R.array.menu_parentalcontrol);

        } else {
            menuItems = new String[1];
            menuItems[0] = getResources().getString(R.string.BloccaCanaleParental);

        }


        for (int i = 0; i < menuItems.length; i++) {
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }


    }


    /**
     * Reloads both blocked lists from the database for playlistId first, so each toggle starts
     * from stored state; if loading throws, the previous lists stay. The action is picked by
     * comparing the item's title with string resources, so a menu_parentalcontrol entry triggers
     * group blocking only when its text equals BloccaGruppoParental.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        super.onContextItemSelected(item);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        String[] menuItems;
        String menuItemName;

        menuItems = getResources().getStringArray(R.array.menu_parentalcontrol);

        //prendiamo la lista del database
        IptvDatabase db = IptvDatabase.getInstance(getBaseContext());//apro Database
        try {
            blockedGroups = db.getProtectedSections(playlistId);
            blockedChannels = db.getProtectedChannels(playlistId);
        } catch (Exception e) {
        }

        menuItemName = (String) item.getTitle();

        if (menuItemName.equals(getResources().getString(R.string.BloccaGruppoParental))) {

            // Stored in the field before execute() because doInBackground reads group, not a
            // parameter.
            group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            new GroupBlockTask().execute();

            return true;
        } else if (menuItemName.equals(getResources().getString(R.string.BloccaCanaleParental))) {
            // Same toggle as a child click. Database errors are swallowed here, and the list and
            // the ServerParcel flag change either way.
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            final String selected = groupNames.get(groupPosition);
            List<ServerParcel> groupChannelList = groupChannels.get(selected);
            ServerParcel temp = groupChannelList.get(childPosition);
            //spostare i canali nei blocked-------------------------------------------------------------------------------------
            IptvDatabase channelDb = IptvDatabase.getInstance(getBaseContext());
            for (ServerParcel canale : groupChannelList) {
                if (temp.getName().equals(canale.getName())) {
                    if (!blockedChannels.contains(canale.getName())) {
                        //inseriamo in lista dei canali bloccati
                        try {
                            channelDb.insertProtectedChannel(playlistId, canale.getName(),
                                    true,false);
                        } catch (Exception e) {
                        }
                        blockedChannels.add(canale.getName());
                        canale.setSwitchVpn(true);
                    } else {
                        //togliamo dalla lista
                        try {
                            channelDb.deleteProtectedChannel(playlistId, canale.getName());
                        } catch (Exception e) {
                        }
                        blockedChannels.remove(canale.getName());
                        canale.setSwitchVpn(false);
                        ((ParentalControlAdapter) channelList.getExpandableListAdapter()).notifyDataSetChanged();
                    }
                }
                ((ParentalControlAdapter) channelList.getExpandableListAdapter()).notifyDataSetChanged();
            }


            return true;
        } else {
            // Any other title is reported as not handled.
            return false;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate and setContentView inflate views.
        // blacktheme defaults to false.
        preferenzeApp = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean blacktheme = preferenzeApp.getBoolean("blacktheme", false);
        if (blacktheme) {
            setTheme(R.style.Theme_Black);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);

        TextView mTitle = findViewById(R.id.titolo_activity);
        ImageButton home = findViewById(R.id.backHome);
        if (home != null) {
            home.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Result code 1 when the user cancelled a dialog or changed the switch, 0
                    // otherwise; MainActivity is then started.
                    if (cancelled) {

                        Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
                        setResult(1, intent);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
                        setResult(0, intent);
                        startActivity(intent);
                    }


                }
            });
        }

        final Switch s = findViewById(R.id.toggleservice);
        store = PreferenceManager.getDefaultSharedPreferences(appContext);


        // The stored state, defaulting to true, is applied before the listener is attached, so
        // this initial setChecked neither writes preferences nor sets cancelled.
        s.setChecked(store.getBoolean("protezioneAbilitata", true));


        if (store.getBoolean("protezioneAbilitata", true)) {
            s.setText(getResources().getString(R.string.abilitatoParental) + " ");
        } else {
            s.setText(getResources().getString(R.string.disabilitatoParental) + " ");
        }
        // Saves protezioneAbilitata with apply(), which writes in the background, refreshes the
        // label and sets cancelled so the next return to MainActivity reports code 1.
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                store = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = store.edit();
                editor.putBoolean("protezioneAbilitata", isChecked);
                editor.apply();
                if (isChecked) {
                    s.setText(getResources().getString(R.string.abilitatoParental) + " ");
                } else {
                    s.setText(getResources().getString(R.string.disabilitatoParental) + " ");
                }
                cancelled=true;

            }

        });


        final ActivityInfo activityInfo;
        try {
            // Shows the activity's manifest label as the title. labelRes 0 means no label
            // resource, so the layout's text stays; lookup errors are ignored.
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            if (activityInfo.labelRes > 0) {
                mTitle.setText(activityInfo.labelRes);
            }
        } catch (Exception e) {

        }


        frame = findViewById(R.id.progressBarHolder);


        //controlla se il pin è già stato impostato
        SharedPreferences pref = getSharedPreferences("my_pin_Parental", MODE_PRIVATE);
        // A PIN counts as set only when the key exists and holds a non-empty string; then the
        // entry dialog checks it. Otherwise the setting dialog asks for a new one.
        if (pref.contains("pin") && !pref.getString("pin", "").equals("")) { //contains a pre-existing key-value pair.

            showPinEntryDialog(false);

        } else {
            //ask the user to set a pin.

            showSetPinDialog(true);
        }


    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, and then MainActivity is started with result code 1 if
        // cancelled is true, or 0 if not.
        super.onBackPressed();
        if (cancelled) {
            Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
            setResult(1, intent);
            startActivity(intent);
        } else {
            Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
            setResult(0, intent);
            startActivity(intent);
        }
    }


    /**
     * Handles the confirm action of both dialogs. With isSettingPin true it validates and stores a
     * new PIN; with false it compares pinInput with the stored one.
     */
    class PinDialogClickListener implements View.OnClickListener {

        private final Dialog dialog;
        private boolean isSettingPin;

        public PinDialogClickListener(Dialog dialog, boolean isSettingPin) {
            this.dialog = dialog;
            this.isSettingPin = isSettingPin;
        }

        @Override
        public void onClick(View v) {
            if (isSettingPin) {

                String p2s = newPinInput.getText().toString();
                String p3s = confirmPinInput.getText().toString();
                // Values are trimmed only for checking. Example: "12" fails the length test and
                // shows insPinErrorParental; "1234" against "1243" has length 4 but differs, so
                // insPinErrorugualiParental is shown. Both fields are then cleared and focus
                // returns to the first.
                if (p2s.trim().length() != 4 || !p2s.trim().equals(p3s.trim())) {
                    if (p2s.trim().length() < 4) {
                        newPinInput.setError(getResources().getString(R.string.insPinErrorParental));
                    } else {
                        newPinInput.setError(getResources().getString(R.string.insPinErrorugualiParental));
                    }
                    newPinInput.setText("");
                    confirmPinInput.setText("");
                    newPinInput.requestFocus();
                } else {
                    //salvo in cache
                    SharedPreferences.Editor editor = getSharedPreferences("my_pin_Parental", MODE_PRIVATE).edit();
                    // The untrimmed text of newPinInput is what gets stored, and it becomes the
                    // value both entry checks compare against.
                    editor.putString("pin", p2s);
                    editor.apply();
                    locked = true;
                    showChannelList();
                    dialog.dismiss();

                }
            } else {

                String sa = "";
                sa = pinInput.getText().toString();

                //controlliamo se è corretto
                SharedPreferences pref = getSharedPreferences("my_pin_Parental", MODE_PRIVATE);
                String pin = pref.getString("pin", "");

                if (sa.equals(pin)) {
                    locked = true;
                    showChannelList();
                    dialog.dismiss();
                } else {
                    // Disabling and then calling setupPinField re-enables and refocuses the field.
                    // Unlike the automatic check, the wrong text is kept and selected rather than
                    // cleared.
                    pinInput.setEnabled(false);
                    setupPinField(pinInput);
                    pinInput.setError(getResources().getString(R.string.errorCodiceMfragmento));
                }
            }

        }
    }


    @Override
    public void onPause() {
        // Dismisses the progress spinner so it is not left showing a window of a paused activity.
        super.onPause();
        if (pDialog != null)
            pDialog.dismiss();
        // dialog is never cleared after unlocking, so any pause, such as leaving the app, finishes
        // the activity and the PIN is asked again on the next visit.
        if (dialog != null) {
            dialog.dismiss();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static references to this instance's views and dialog so they do not outlive
        // the destroyed activity.
        frame = null;
        pDialog = null;
    }


    //gestiamo i tasti
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here, and then onBackPressed runs through super. Other keys are passed
        // on to the default handling by the return below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cancelled) {

                Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
                setResult(1, intent);
                startActivity(intent);
                finish();
                super.onBackPressed();
            } else {
                Intent intent = new Intent(ParentalControlActivity.this, MainActivity.class);
                setResult(0, intent);
                startActivity(intent);
                finish();
                super.onBackPressed();
            }

            // Returning true marks the back key as handled, so the default handling in
            // super.onKeyDown is skipped.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }//fine onkeyevent

    /**
     * Toggles protection for the group at index group and all its channels off the UI thread.
     * onPreExecute shows a non-cancelable spinner first, and onPostExecute refreshes the list and
     * clears the spinner.
     */
    private class GroupBlockTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(appContext);
            pDialog.setMessage(getResources().getString(R.string.alertElaborazioneParental));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        protected Void doInBackground(Void... args) {
            // The whole body is wrapped, so a failure such as a bad index or a null list only
            // prints a stack trace, and onPostExecute still runs.
            try {
            final String selected = groupNames.get(group);
            List<ServerParcel> groupChannelList = groupChannels.get(selected);
            // Set from the group's presence in blockedGroups. Absent means block the group and
            // each of its channels; present means unblock all of them, including channels that
            // were blocked one by one before.
            boolean daBloccare=false;

                IptvDatabase db = IptvDatabase.getInstance(getBaseContext());
                if (!blockedGroups.contains(groupNames.get(group))) {
                    //il gruppo non è bloccato: lo aggiungo nel database e nella lista
                    try {
                        db.insertProtectedSection(playlistId, groupNames.get(group), true, false);
                    } catch (Exception e) {
                    }
                    blockedGroups.add(groupNames.get(group));
                    daBloccare=true;
                } else {
                    //il gruppo è bloccato: lo tolgo dal database e dalla lista
                    try {
                        db.deleteProtectedSection(playlistId, groupNames.get(group));
                    } catch (Exception e) {
                    }
                    blockedGroups.remove(groupNames.get(group));
                    daBloccare=false;
                }

            //applico lo stesso stato a ogni canale del gruppo
            for ( ServerParcel temp: groupChannelList) {

                if (daBloccare) {
                    try {
                        // An insert is attempted for every channel, even ones already stored;
                        // errors from it are swallowed.
                        db.insertProtectedChannel(playlistId, temp.getName(), true, false);
                    } catch (Exception e) {
                    }
                    // ArrayList.add does not check for duplicates, so the contains check keeps a
                    // channel already blocked on its own from being listed twice; the remove() in
                    // the unblock branch removes its one copy.
                    if (!blockedChannels.contains(temp.getName())) {
                        blockedChannels.add(temp.getName());
                    }
                    temp.setSwitchVpn(true);
                } else {
                    try {
                        db.deleteProtectedChannel(playlistId, temp.getName());
                    }catch (Exception e){}
                    blockedChannels.remove(temp.getName());
                    temp.setSwitchVpn(false);

                }

            }


            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        protected void onPostExecute(Void args) {

            super.onPostExecute(args);



            ((ParentalControlAdapter) channelList.getExpandableListAdapter()).notifyDataSetChanged();
            // Records isShouldReload as true in the "prefs" file. Only this group path sets it;
            // single-channel toggles do not.
            getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("isShouldReload", true).apply();


            // onPause may already have dismissed the spinner, so it is dismissed only while still
            // showing.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }




        }

    }

}
