/*
 * Runs a queue of text commands over a Bluetooth link to the selected device, to set a
 * four-character PIN and Wi-Fi credentials or to fetch a Wi-Fi network list. A button fills
 * commandPlus, and connectToDevice opens a new BluetoothService that reports back through
 * mHandler. The first command is written once MESSAGE_DEVICE_NAME arrives, and each two-character
 * "OK" reply writes the next one. A longer reply ends the session, and if it holds a network list,
 * that list is shown in lv for picking an SSID. A one-shot timer resends the current command while
 * no reply arrives, and the progress dialog's cancel listener decides whether the screen closes.
 */
package hu.talrato.gatemanager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingSecurity extends AppCompatActivity {
    /**
     * Replaced by a new instance on every connectToDevice call; the handler cases and the cancel
     * listener always act on whichever instance is current.
     */
    private BluetoothService mBTService = null;
    private ImageButton imgVisible;
    private EditText etPIN;
    private EditText etSSID;
    private EditText etSSIDPass;
    private ListView lv;
    private ProgressDialog pd = null;
    private String progress = "";
    /**
     * Set back to true by connectToDevice and read by the MESSAGE_UNABLE case.
     */
    private boolean pdcancel = true;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts MESSAGE_WRITE events since the last MESSAGE_READ. The values 1 and 2 arm a resend
     * timer, and 3 cancels the dialog.
     */
    int counter = 0;

    /**
     * Commands for the current connection, sent one at a time in list order. Each button clears
     * and refills the list before connecting.
     */
    private final ArrayList<String> commandPlus = new ArrayList<>();
    /**
     * Index in commandPlus of the command that is waiting for its OK.
     */
    private int commandPointer;
    /**
     * The last command written, which the resend timer writes again.
     */
    private String actualCommand = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_security);

        ImageButton btnSend = findViewById(R.id.btnSend);
        ImageButton btnBack = findViewById(R.id.btnBack);
        imgVisible = findViewById(R.id.imgVisible);
        etPIN = findViewById(R.id.etPass);
        Button btnSSID = findViewById(R.id.btnSSID);
        etSSID = findViewById(R.id.etSSID);
        etSSIDPass = findViewById(R.id.etSSIDPass);
        lv = findViewById(R.id.lv);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandPlus.clear();
                commandPointer = 0;
                // The PIN command is queued only for exactly four characters; any other length is
                // skipped without a message.
                if (etPIN.length() == 4){
                    commandPlus.add("+++setbtp="+etPIN.getText().toString()+";");
                }
                // Both SSID and password must be non-empty. They are also stored in CClass, and
                // the command carries them as SSID;password;.
                if (etSSID.length() > 0 & etSSIDPass.length() > 0 ) {
                    CClass.SSID = etSSID.getText().toString();
                    CClass.Pass = etSSIDPass.getText().toString();
                    commandPlus.add("+++setwifi="+CClass.SSID+";"+CClass.Pass+";");
                }
                // If nothing qualified, no connection is opened and the user is told the fields
                // are not filled.
                if (commandPlus.size() != 0) {
                    connectToDevice();
                } else {
                    CClass.AlertOK(getString(R.string.m_nofill),ActivitySettingSecurity.this);
                }
            }
        });

        btnSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandPlus.clear();
                commandPointer = 0;
                // A single query, whose reply is the JSON list handled in the
                // longer-than-two-characters branch of MESSAGE_READ.
                commandPlus.add("+++getssid=?;");
                connectToDevice();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the "none" entry added first when the list is built. It clears the SSID
                // so the user can type one, while any other row copies the network name and moves
                // focus to the password.
                if (position != 0) {
                    HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(position);
                    etSSID.setText(map.get("SSID"));
                    etSSID.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.GONE);
                    etSSIDPass.requestFocus();
                } else {
                    etSSID.setText("");
                    etSSID.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.GONE);
                    etSSID.requestFocus();
                }
            }
        });

        imgVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etSSIDPass.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etSSIDPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imgVisible.setImageResource(R.drawable.ic_invisibility);
                } else {
                    etSSIDPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imgVisible.setImageResource(R.drawable.ic_visibility);
                }
                // Puts the cursor back at the end of the text after the input type changes.
                etSSIDPass.setSelection(etSSIDPass.getText().length());
            }
        });

        pd = new ProgressDialog(this);
        // Cancelling marks the abort as user-driven, so a later MESSAGE_UNABLE shows "command
        // deleted" instead of closing the screen. counter > 2 means the cancel came from the third
        // timeout on MESSAGE_WRITE, and the screen is closed.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pdcancel = false;
                mBTService.stop();
                if (counter > 2) {
                    CClass.AlertFinish(getString(R.string.m_noconnect),ActivitySettingSecurity.this);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onLongClick(View view) {
                // Closes this activity and those below it in the task with the same affinity.
                // Returning false leaves the long press unconsumed.
                finishAffinity ();
                return false;
            }
        });
    }

    /**
     * A new service is created for every send. The first command is written only when
     * MESSAGE_DEVICE_NAME (connected) arrives.
     */
    private void connectToDevice(){
        // Reset before each attempt, so a failure counts as a connection error until the dialog is
        // cancelled.
        pdcancel = true;
        mBTService = new BluetoothService(this, mHandler);
        mBTService.connect(CClass.device);
        progress = getString(R.string.lbl_connecting) + "... \n" + CClass.device.getName();
        pd.setMessage(progress);
        pd.show();
    }

    /**
     * One-shot: after 5000 ms the Timer thread writes actualCommand again, unless stopTimer has
     * run first.
     */
    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mBTService.write(actualCommand.getBytes());
            }
        };
        timer.schedule(timerTask, 5000);
    }

    private void stopTimer()
    {
        // timer is null until the first startTimer, so a stop before any write does nothing.
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
        }
    }

    private final Handler mHandler = new Handler() {
        // Collects text across MESSAGE_READ events. It is cleared when a reply is used up or a new
        // connection starts.
        String readMessage = "";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // data received from the device
                case CClass.MESSAGE_READ:
                    // Any incoming data counts as an answer, so the resend count starts over.
                    counter = 0;
                    byte[] readBuf = (byte[]) msg.obj;
                    // msg.arg1 is the number of valid bytes in the buffer. Chunks are appended, so
                    // a reply split over several reads is still matched.
                    readMessage += new String(readBuf, 0, msg.arg1);
                    if (readMessage.length() == 2) {
                        switch (readMessage.substring(0, 2)) {
                            case "OK":
                                // Stops the pending resend before the next write. With two queued
                                // commands, the first OK moves the pointer to 1 and writes the
                                // Wi-Fi command. The second OK moves it to 2, which equals the
                                // size, so the link closes and success is shown.
                                stopTimer();
                                readMessage = "";
                                commandPointer++;
                                if (commandPointer < commandPlus.size()) {
                                    actualCommand = commandPlus.get(commandPointer);
                                    mBTService.write(actualCommand.getBytes());
                                } else {
                                    mBTService.stop();
                                    pd.dismiss();
                                    CClass.AlertOK(getString(R.string.m_settingok),ActivitySettingSecurity.this);
                                }
                                break;
                            default:
                                // A status other than OK does not stop the timer, so the armed
                                // resend writes the same command again after its delay.
                                readMessage = "";
                                actualCommand = commandPlus.get(commandPointer);
                                break;
                        }
                    } else if (readMessage.length() > 2) {
                        // Any reply longer than two characters ends the session before its content
                        // is checked.
                        pd.dismiss();
                        mBTService.stop();
                        // Only a reply that contains "wifi" after its first character is parsed as
                        // a network list; any other long reply is dropped.
                        if (readMessage.indexOf("wifi") > 0) {
                            ArrayList<Map<String,String>> list_data = new ArrayList<>();
                            try {
                                // The JSON starts three characters in. A malformed body is only
                                // logged, and the list keeps the rows added before the failure.
                                JSONObject object = new JSONObject(readMessage.substring(3));
                                JSONArray subArray = object.getJSONArray("wifi");
                                // The "none" row that the click listener treats as position 0.
                                Map<String, String> datum0 = new HashMap<>();
                                datum0.put("SSID", getString(R.string.lbl_none));
                                datum0.put("RSSI", "");
                                list_data.add(datum0);
                                for (int i=0;i<subArray.length(); i++){
                                    JSONObject subObj = subArray.getJSONObject(i);

                                    Map<String, String> datum = new HashMap<>();
                                    datum.put("SSID", subObj.getString("SSID"));
                                    // Turns dBm into a percentage using integer arithmetic. For
                                    // example, -70 gives 25*20/11 = 45, -40 gives 100, and -30
                                    // gives 118, which is clamped to 100. Only the upper bound is
                                    // clamped, so -100 gives -9.
                                    int rssi = (Integer.parseInt(subObj.getString("RSSI"))+95)*20/11;
                                    if (rssi > 100) rssi = 100;
                                    // The row shows the raw value followed by the percentage, for
                                    // example "-70 (45 %)".
                                    datum.put("RSSI", subObj.getString("RSSI")+" ("+rssi+" %)");


                                    list_data.add(datum);
                                }

                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                            String[] from = {"SSID", "RSSI"};
                            int[] views = {android.R.id.text1, android.R.id.text2};
                            // create the adapter
                            // first param - context
                            // second param - list of maps, each map contains key-value pairs for one row
                            // third param - resource that represents a single row in the list view
                            // fourth param - list of keys (from which we retrieve values)
                            // fifth param - list of views
                            SimpleAdapter adapter = new SimpleAdapter(ActivitySettingSecurity.this, list_data,
                                    android.R.layout.simple_list_item_2, from, views);
                            lv.setAdapter(adapter);
                            lv.setVisibility(View.VISIBLE);
                            lv.setBackgroundColor(getResources().getColor(R.color.MyBlue));
                            lv.setSelector(R.drawable.list_selector);
                        } else {
                            readMessage = "";
                        }
                    }
                    break;

                // connection failed or cancelled
                case CClass.MESSAGE_UNABLE:
                    if (pdcancel) {
                        pd.dismiss();
                        CClass.AlertFinish(getString(R.string.m_noconnect),ActivitySettingSecurity.this);
                    } else {
                        CClass.AlertOK(getString(R.string.m_commanddeleted),ActivitySettingSecurity.this);
                    }
                    break;

                // connection lost
                case CClass.MESSAGE_DEVICE_LOST:
                    CClass.AlertFinish(getString(R.string.m_devicelost),ActivitySettingSecurity.this);
                    mBTService.stop();
                    break;

                // connected, start sending the commands
                case CClass.MESSAGE_DEVICE_NAME:
                    progress = getString(R.string.lbl_datasend) +"... \n" + CClass.device.getName();
                    pd.setMessage(progress);
                    // Each connection replays the queue from its first command with an empty reply
                    // buffer.
                    commandPointer = 0;
                    readMessage = "";
                    actualCommand = commandPlus.get(commandPointer);
                    mBTService.write(actualCommand.getBytes());
                    break;

                // waiting for an answer, resend
                case CClass.MESSAGE_WRITE:
                    // Each write notice restarts the 5-second resend. The first write sets counter
                    // to 1 and arms the timer, the first resend sets it to 2 and arms it again,
                    // and the second resend sets it to 3, which calls pd.cancel().
                    stopTimer();
                    counter++;
                    if (counter <3 ) {
                        startTimer();
                    } else {
                        pd.cancel();
                    }
                    break;
            }
        }
    };
}
