/*
 * Screen for editing the place name, Wi-Fi network and web login of a device reached over
 * Bluetooth; it reads these from static fields of CClass and writes them back there. Reading and
 * sending work the same way. A list of text commands is built in commandPlus, connectToDevice
 * opens a new BluetoothService, and mHandler sends the commands one at a time as the device
 * answers, moving commandPointer forward on each two-character OK. Switching Wi-Fi on asks for
 * store info, a binary type frame and the visible networks, which fill the list view; Send queues
 * set commands after a confirmation dialog. A five-second Timer resends the current command, and
 * five write reports in a row without a reply cancel the progress dialog and the connection.
 */
package hu.talrato.gatemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingModul extends AppCompatActivity {

    /**
     * A new service is created for every connection attempt in connectToDevice; it reports back
     * only through mHandler.
     */
    private BluetoothService mBTService = null;
    private ProgressDialog pd = null;
    private String progress = "";
    /**
     * True while a connection started by connectToDevice has not been cancelled. It decides which
     * alert MESSAGE_UNABLE shows: the no-connection one, or the command-deleted one after a
     * cancel.
     */
    private boolean pdcancel = true;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts MESSAGE_WRITE reports since the last received data; every MESSAGE_READ resets it to
     * 0, and reaching 5 cancels the progress dialog.
     */
    int counter = 0;
    /**
     * Index into commandPlus of the command being sent; mHandler resets it to 0 on connect and
     * advances it on OK or after the type frame.
     */
    private int commandPointer;
    private ArrayList<String> commandPlus = new ArrayList<>();
    /**
     * The last command sent, or the marker "type" while the binary frame is outstanding. mHandler
     * uses it to pick how a longer reply is parsed, and the timer uses it to decide what to
     * resend.
     */
    private String actualCommand = "";
    /**
     * Binary frame written after the getstore reply; the byte at index 3 of the answer is stored
     * as CClass.gsm_type.
     */
    byte[] commandByte = {0x00, 0x00, (byte) 0xFF, 0x00, 0x01, (byte) 0xFE};
    /**
     * Rows for the network list, each with an SSID key and an RSSI key. It is emptied only when
     * the Wi-Fi checkbox is turned off.
     */
    private ArrayList<Map<String,Object>> itemDataList = new ArrayList<>();
    private ListView lv;
    private SimpleAdapter simpleAdapter;
    private EditText etPlace,etSSID, etPass, etEmail, etPassword, etPasswordAgain;

    private ImageButton imgVisibleSSID, imgVisibleUser;
    private CheckBox cbWifiOn;
    private ScrollView svData;
    /**
     * Client script path appended to the setweb command. It is set only when a getstore reply is
     * parsed, that is after Wi-Fi was switched on here.
     */
    private String CLIENT;
    /**
     * Set when the getstore reply contains WIFI_ON=1. Send then skips the setwifion=1 command.
     */
    boolean wifiseton = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_modul);

        ImageButton btnIcon = findViewById(R.id.btnIcon);
        ImageButton btnSend = findViewById(R.id.btnSend);
        ImageButton btnBack = findViewById(R.id.btnBack);
        imgVisibleSSID = findViewById(R.id.imgVisibleSSID);
        imgVisibleUser = findViewById(R.id.imgVisibleUser);
        cbWifiOn = findViewById(R.id.cbWifiOn);
        svData = findViewById(R.id.svData);

        etPlace = findViewById(R.id.etPlace);
        etSSID = findViewById(R.id.etSSID);
        lv = findViewById(R.id.lv);
        etPass = findViewById(R.id.etPass);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etPasswordAgain = findViewById(R.id.etPasswordAgain);

        etPlace.setText(CClass.Place);

        // Only the initial look is set here; the checkbox state itself is applied further down,
        // once its listener exists.
        if (CClass.wifion) {
            svData.setVisibility(View.VISIBLE);
            cbWifiOn.setText(R.string.lbl_wifi_on);
        }
        else {
            svData.setVisibility(View.GONE);
            cbWifiOn.setText(R.string.lbl_wifi_set_on);
        }

        etSSID.setText(CClass.SSID);
        etPass.setText(CClass.Pass);
        etEmail.setText(CClass.myEmail);
        etPassword.setText(CClass.Password);

        pd = new ProgressDialog(this);
        // Android calls this both for a back-press cancel and for the pd.cancel() done after five
        // unanswered writes. In both cases the timer and the link are stopped.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pdcancel = false;
                stopTimer();
                mBTService.stop();
                // Unchecking fires the checkbox listener, which sets CClass.wifion to false, hides
                // the data panel and clears the network list.
                cbWifiOn.setChecked(false);
                // Only the write-limit path gets here with counter at 5. A manual cancel with
                // fewer unanswered writes closes without this alert.
                if(counter > 4)
                    CClass.AlertFinish(getString(R.string.m_noconnect),ActivitySettingModul.this);
            }
        });

        cbWifiOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                CClass.wifion = bChecked;
                if(CClass.wifion){
                    svData.setVisibility(View.VISIBLE);
                    // The query list always starts fresh: getstore first, then getssid. The type
                    // frame is slipped in between by mHandler without being part of the list.
                    commandPlus.clear();
                    commandPointer = 0;
                    commandPlus.add("+++getstore=?;");
                    commandPlus.add("+++getssid=?;");
                    connectToDevice();
                }
                else{
                    cbWifiOn.setText(R.string.lbl_wifi_set_on);
                    svData.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);
                    itemDataList.clear();
                    if(simpleAdapter != null) {
                        simpleAdapter.notifyDataSetChanged();
                    }
                }

            }
        });

        // Set once the listener is in place, so that a screen opened with Wi-Fi on reads the
        // settings and networks as switching it on does.
        cbWifiOn.setChecked(CClass.wifion);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "none" row that mHandler always inserts first. Picking it
                // clears the SSID so the user can type one; any other row copies its SSID and
                // moves focus to the password.
                if (position != 0) {
                    // Rows are the maps from itemDataList; the SSID values put there are strings.
                    HashMap<String,String> hmap = (HashMap<String,String>) adapterView.getAdapter().getItem(position);
                    etSSID.setText(hmap.get("SSID"));
                    etSSID.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.GONE);
                    etPass.requestFocus();
                }
                else {
                    etSSID.setText("");
                    etSSID.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.GONE);
                    etSSID.requestFocus();
                }

            }
        });

        imgVisibleSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any input type other than exactly TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                // including the one from the layout, counts as hidden, so the first tap always
                // reveals.
                if(etPass.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){ //mindegyik lehet 129 is, 18 is, 1 is, 145 is !
                    etPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imgVisibleSSID.setImageResource(R.drawable.ic_invisibility);
                }
                else{
                    etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imgVisibleSSID.setImageResource(R.drawable.ic_visibility);
                }
                etPass.setSelection(etPass.getText().length());// sztem nincs a kezdő pozícióra állítás
            }
        });

        imgVisibleUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both password fields are switched together so they stay in the same visibility
                // state; the icon shows the state to switch to.
                if(etPassword.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){ //mindegyik lehet 129 is, 18 is, 1 is, 145 is !
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    etPasswordAgain.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imgVisibleUser.setImageResource(R.drawable.ic_invisibility);
                }
                else{
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etPasswordAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imgVisibleUser.setImageResource(R.drawable.ic_visibility);
                }
                etPassword.setSelection(etPassword.getText().length());// sztem nincs a kezdő pozícióra állítás
            }
        });

        btnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An email held in CClass.Email is copied to myEmail before
                // CClass.sharedPrefRefresh is called. With an empty Email, myEmail stays as it
                // was.
                if (!CClass.Email.equals("")) {
                    CClass.myEmail = CClass.Email;
                    CClass.sharedPrefRefresh(ActivitySettingModul.this);
                }
                Intent myIntent = new Intent(ActivitySettingModul.this, ActivitySettingIcon.class);
                Bundle extra = new Bundle();
                extra.putBoolean("noBluetooth", false);
                // Passes the place text as currently typed; CClass.Place itself is not updated by
                // this button.
                extra.putString("localname", etPlace.getText().toString());
                myIntent.putExtras(extra);
                startActivity(myIntent);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Field values are stored in CClass before any command is built, so the commands
                // below read from CClass and not from the views.
                CClass.Place = etPlace.getText().toString();
                CClass.SSID = etSSID.getText().toString();
                CClass.Pass = etPass.getText().toString();
                CClass.Email = etEmail.getText().toString();
                CClass.Password = etPassword.getText().toString();
                commandPlus.clear();
                commandPointer = 0;

                if(CClass.wifion){
                    final AlertDialog.Builder dialogBuilder =new AlertDialog.Builder(ActivitySettingModul.this,R.style.AppThemeDialog);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.dialog_yesno, new LinearLayout(ActivitySettingModul.this),false);
                    dialogBuilder.setView(dialogView);
                    dialogBuilder.setCancelable(false);
                    final AlertDialog alertDialog = dialogBuilder.create();
                    TextView
                            tvWifiSet = dialogView.findViewById(R.id.tv_wifiset_value),
                            tvWebSet = dialogView.findViewById(R.id.tv_web_set_value),
                            tvPlaceSet = dialogView.findViewById(R.id.tv_place_set_value);
                    Button btnYes = dialogView.findViewById(R.id.btnYes);
                    Button btnNo = dialogView.findViewById(R.id.btnNo);

                    // An SSID without a password shows the no-password note and queues no setwifi
                    // command, but the Yes button stays visible.
                    if (CClass.SSID.length() > 0) {
                        if(CClass.Pass.length() > 0) {
                            commandPlus.add("+++setwifi=" + CClass.SSID + ";" + CClass.Pass + ";");
                            tvWifiSet.setText(R.string.lbl_ok);
                        }else {
                            tvWifiSet.setText(R.string.lbl_nopass);
                        }
                    }else
                        tvWifiSet.setText("-");
                    if(CClass.Place.length() > 0) {
                        commandPlus.add("+++setplace=" + CClass.Place + ";");
                        tvPlaceSet.setText(R.string.lbl_ok);
                    }else
                        tvPlaceSet.setText("-");

                    if (CClass.Email.length() > 0) {
                        // Needs at least 6 characters: a 5-character password such as "abc12"
                        // shows the short-password note, and hiding Yes leaves only No to close
                        // the dialog.
                        if (CClass.Password.length() > 5) {
                            if (CClass.Password.equals(etPasswordAgain.getText().toString())) {
                                commandPlus.add("+++setwebuser=" + CClass.Email + ";" + CClass.Password + ";");
                                tvWebSet.setText(R.string.lbl_ok);
                            } else {
                                tvWebSet.setText(R.string.m_pass_nomatch);
                                btnYes.setVisibility(View.GONE);
                            }
                        } else {
                            tvWebSet.setText(R.string.lbl_shortpass);
                            btnYes.setVisibility(View.GONE);
                        }
                    }else
                        tvWebSet.setText("-");

                    // Always queued when Wi-Fi is on, so commandPlus is never empty when
                    // connectToDevice runs from this path.
                    commandPlus.add("+++setweb=" + CClass.SERVER + ";80;http://" + CClass.SERVER + CLIENT + ";");

                    if(!wifiseton)
                        commandPlus.add("+++setwifion=1;");

                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            connectToDevice();
                        }
                    });
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
                else{// letiltva WIFI
                    // With Wi-Fi off, only this single command is sent, and no confirmation dialog
                    // is shown.
                    commandPlus.add("+++setwifion=0;");
                    connectToDevice();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back keeps the typed values in CClass but always clears wifion, so the screen
                // next opens with Wi-Fi unchecked.
                CClass.Place = etPlace.getText().toString();
                CClass.SSID = etSSID.getText().toString();
                CClass.Pass = etPass.getText().toString();
                CClass.Email = etEmail.getText().toString();
                CClass.Password = etPassword.getText().toString();
                CClass.wifion = false;
                finish();
            }
        });

        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Closes this activity and those below it in the task. Returning false leaves the
                // press unconsumed, so the ordinary click handler can still run on release.
                ActivitySettingModul.this.finishAffinity();
                return false;
            }
        });

        // Keeps the keyboard closed when the screen opens, even though edit fields are present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Every caller fills commandPlus first: mHandler sends its first entry as soon as the
     * connection is reported. pdcancel is set back to true so a later MESSAGE_UNABLE is treated as
     * a failed connect.
     */
    private void connectToDevice() {
        pdcancel = true;
        mBTService = new BluetoothService(this,mHandler);
        mBTService.connect(CClass.device);
        progress = getString(R.string.lbl_connecting) + "... \n" + CClass.device.getName();
        pd.setMessage(progress);
        pd.show();

    }

    /**
     * Runs on the main thread, so the listeners, dialogs and views can be touched directly.
     * readMessage gathers incoming bytes across reads until a reply can be handled.
     */
    @SuppressLint({"HandlerLeak", "DefaultLocale"})
    private final Handler mHandler = new Handler() {
        String readMessage = "";

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CClass.MESSAGE_READ:
                    // Any incoming data counts as an answer: the unanswered-write counter and the
                    // resend timer are both reset before the reply is looked at.
                    counter = 0;
                    stopTimer();
                    byte[] readBuf = (byte[]) msg.obj;
                    readMessage +=  new String(readBuf, 0, msg.arg1);

                    // An exact length of 2 marks a status reply; anything longer is a data reply
                    // parsed according to actualCommand.
                    if(readMessage.length() == 2) { // OK válasz
                        switch (readMessage.substring(0, 2)) {
                            case "OK": //ok
                                readMessage = "";
                                commandPointer++;
                                // After the last command's OK, the link is closed and the success
                                // alert is shown. For example, three queued commands end after the
                                // third OK, when commandPointer reaches 3.
                                if (commandPointer < commandPlus.size()) {
                                    actualCommand = commandPlus.get(commandPointer);
                                    mBTService.write(actualCommand.getBytes());
                                } else {
                                    mBTService.stop();
                                    pd.dismiss();
                                    CClass.AlertOK(getString(R.string.m_settingok), ActivitySettingModul.this);
                                }
                                break;
                            // The entry at commandPointer is resent by the timer after 5 seconds,
                            // and then every 5 seconds until data arrives.
                            default:    //ha más érkezik, akkor próbálja újra az utolsó elküldött parancsot
                                readMessage = "";
                                actualCommand = commandPlus.get(commandPointer);
                                startTimer();
                                break;
                        }
                    }
                    else if(readMessage.length() > 2){
                        switch (actualCommand) {
                            // The store reply picks the client path: containing rogramer after its
                            // first character selects the /prog script, anything else the /gate
                            // one.
                            case "+++getstore=?;":
                                if(readMessage.indexOf("rogramer") > 0)
                                    CLIENT = "/prog/client_prog.php";
                                else
                                    CLIENT = "/gate/client_gate.php";

                                if (readMessage.indexOf("WIFI_ON=1") > 0 )
                                    wifiseton = true;

                                readMessage = "";
                                // The type frame is sent without moving commandPointer, so getssid
                                // at index 1 is still next.
                                actualCommand = "type";
                                mBTService.write(commandByte);
                                break;
                            case "type":
                                // Reads index 3 of the current chunk only, not of the accumulated
                                // readMessage.
                                CClass.gsm_type = readBuf[3];
                                readMessage = "";
                                commandPointer++;
                                actualCommand = commandPlus.get(commandPointer);
                                mBTService.write(actualCommand.getBytes());
                                break;
                            case "+++getssid=?;":
                                JSONObject jsonObj = null;
                                try {
                                    // The first three characters of the reply are skipped; the
                                    // rest must parse as a JSON object with a wifi array.
                                    jsonObj = new JSONObject(readMessage.substring(3));
                                } catch (JSONException e) {
                                    break;  // a list split over several reads is shown once its last part is in
                                }
                                pd.dismiss();
                                mBTService.stop();
                                try {
                                    JSONArray wifiList = jsonObj.getJSONArray("wifi");
                                    HashMap<String,Object> itemData = new HashMap<>();
                                    itemData.put("SSID", getString(R.string.lbl_none));
                                    itemData.put("RSSI", "");
                                    itemDataList.add(itemData);

                                    for (int i = 0; i < wifiList.length(); i++) {
                                        JSONObject c = wifiList.getJSONObject(i);
                                        itemData = new HashMap<>();
                                        itemData.put("SSID", c.getString("SSID"));
                                        // Maps RSSI in dBm to a percentage with integer division:
                                        // -50 gives (45 × 20) / 11 = 81, and -95 gives 0. Only the
                                        // upper end is capped, at 100, reached from about -40
                                        // upward.
                                        int percent = ((Integer.parseInt(c.getString("RSSI")) + 95) * 20) / 11;
                                        int actual = percent > 100 ? 100 : percent;
                                        itemData.put("RSSI", c.getString("RSSI") + " (" + actual + " %)");
                                        itemDataList.add(itemData);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A new adapter is built on each successful list reply; keeping it
                                // in the field lets the checkbox listener refresh it after
                                // clearing the rows.
                                simpleAdapter = new SimpleAdapter(ActivitySettingModul.this, itemDataList,
                                        android.R.layout.simple_list_item_2,
                                        new String[]{"SSID", "RSSI"},
                                        new int[]{android.R.id.text1, android.R.id.text2});
                                lv.setAdapter(simpleAdapter);
                                lv.setVisibility(View.VISIBLE);
                                lv.setBackgroundColor(ActivitySettingModul.this.getResources().getColor(R.color.MyBlue));
                                lv.setSelector(R.drawable.list_selector);

                                break;
                            default:
                                readMessage = "";
                                break;
                        }
                    }
                    break;

                // Each write report starts a fresh 5-second resend timer. The fifth report with no
                // data in between cancels the dialog instead, and that runs the cancel listener
                // with counter at 5.
                case CClass.MESSAGE_WRITE:
                    stopTimer();
                    counter++;
                    if (counter < 5) {
                        startTimer();
                    } else {
                        pd.cancel();
                    }
                    break;

                // The connection is up: the first queued command is sent and leftover text from an
                // earlier link is dropped.
                case CClass.MESSAGE_DEVICE_NAME: // connected
                    progress = getString(R.string.lbl_datasend) + "... \n"+ CClass.device.getName();
                    pd.setMessage(progress);
                    commandPointer = 0;
                    readMessage = "";
                    actualCommand = commandPlus.get(commandPointer);
                    mBTService.write(actualCommand.getBytes());
                    break;

                case CClass.MESSAGE_UNABLE:
                    // A failure while connecting ends the screen with an alert. After a cancel,
                    // the failure only reports that the commands were dropped.
                    if (pdcancel){
                        pd.dismiss();
                        CClass.AlertFinish(getString(R.string.m_noconnect),ActivitySettingModul.this);
                    }
                    else
                        CClass.AlertOK(getString(R.string.m_commanddeleted),ActivitySettingModul.this);

                    stopTimer();
                    break;

                case CClass.MESSAGE_DEVICE_LOST:
                    CClass.AlertFinish(getString(R.string.m_devicelost), ActivitySettingModul.this);
                    stopTimer();
                    mBTService.stop();
                    break;
            }
        }
    };

    /**
     * The task runs on the Timer's own thread, not the main thread. Both callers stop the previous
     * timer first, so only one resend timer is active at a time.
     */
    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if(actualCommand.equals("type"))
                    mBTService.write(commandByte);
                else
                    mBTService.write(actualCommand.getBytes());
            }
        };
        timer.schedule(timerTask, 5000, 5000);
        // Először van 5 mp. aztám elindul és utána - ismétlődően - 5 mp-enként.
    }

    /**
     * Does nothing when no timer is running. The field is nulled so a second call is also a no-op.
     */
    private void stopTimer(){
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
            timerTask.cancel();
        }
    }
}
