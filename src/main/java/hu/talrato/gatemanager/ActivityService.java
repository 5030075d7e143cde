/*
 * Runs a service screen for a module reached over Bluetooth. onCreate wires the views and buttons,
 * then connectToDevice opens a BluetoothService that reports back through mHandler. Text commands
 * of the form "+++name=value;" and raw byte frames are written through mBTService. Each reply
 * arrives as MESSAGE_READ and is decoded according to writeMessage, the text of the last written
 * buffer, which is cleared once a reply is handled. The relay readout is a chain: one button sends
 * the first frame, and each six-byte reply selects the next frame until four counter bytes and
 * four more bytes are gathered. Results are written into the tvTerminal text view.
 */
package hu.talrato.gatemanager;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityService extends AppCompatActivity {

    private LinearLayout lvButtons;

    private EditText etLimitRelay;
    private EditText etLimitCounter;
    private EditText etCommand;
    private TextView tvTerminal;
    private LinearLayout lllimitRelay;
    private LinearLayout lllimitCounter;
    private LinearLayout llCommand;

    /**
     * Stays null until connectToDevice, the last step of onCreate. Listeners and the handler only
     * run after onCreate returns, so by then this is assigned.
     */
    private BluetoothService mBTService = null;
    /**
     * Created after mBTService.connect in connectToDevice. Messages posted during the connect are
     * queued and handled only after onCreate returns, so pd is set when the handler dismisses it.
     */
    private ProgressDialog pd = null;

    private String actualCommand = "";
    /**
     * Static, so one list is shared by every instance of the screen. createButtons clears it
     * before refilling, so re-creating the activity does not duplicate entries.
     */
    private static final ArrayList<CClass.buttonArray> buttons = new ArrayList<>();

    /**
     * Holds the last binary frame sent. The default case of the relay branch writes it again when
     * a reply's selector byte is not recognised.
     */
    private byte[] command_byte;

    /**
     * Write index into relayCounter. btn11 and case 16 reset it to 0, and cases 17–19 and 49–51
     * advance it after storing a byte.
     */
    private Integer relayCounterPointer = 0;
    /**
     * Four-byte buffer read as an unsigned big-endian number by BigInteger(1, ...). For example,
     * bytes 00 01 02 03 give 0x00010203 = 66051.
     */
    private byte[] relayCounter;
    /**
     * True while the relay chain runs, so six-byte replies go to the relay branch instead of the
     * text parser. Case 48 sets it back to false.
     */
    private boolean relay = false;

    //Handler kezelese
    private final Handler mHandler = new Handler() {
        // These are fields of the handler, not locals, so their values survive from one message to
        // the next. writeMessage set on MESSAGE_WRITE is read on the following MESSAGE_READ, and
        // relayCounterValue from case 16 is printed later by case 48.
        String readMessage = "";
        BigInteger relayCounterValue;
        BigInteger operatingHours;
        byte[] writeBuf;
        Integer startPos;
        Integer endPos;
        String writeMessage = "";
        int rssi;

        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the event. For reads, msg.arg1 is the number of valid bytes in
            // msg.obj.
            switch (msg.what) {
                //KIJOVO UZENET
                case CClass.MESSAGE_WRITE:
                    // The written bytes are kept as text in writeMessage. Raw relay frames also
                    // land here, but they never equal any "+++" command string, so they do not
                    // match a parser case.
                    writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    writeMessage = new String(writeBuf);
                    // Any write hides the manual command row, including the write made by btnSend
                    // from that row.
                    llCommand.setVisibility(View.GONE);
                    break;
                //BEJOVO UZENET
                case CClass.MESSAGE_READ:
                    //BEC buffer olvasasa
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    readMessage = new String(readBuf, 0, msg.arg1);

                    // A two-byte reply is matched against the last set-command, and that command's
                    // label replaces the terminal text. Any other two-byte reply is appended as
                    // received.
                    if (msg.arg1 == 2) {

                        //Wifi ON/OFF string miatt
                        switch (writeMessage) {
                            case "+++setdiscovery=1;":
                                tvTerminal.setText("Visibility on");
                                break;
                            case "+++setdiscovery=0;":
                                tvTerminal.setText("Visibility off");
                                break;
                            case "+++setwifion=1;":
                                tvTerminal.setText("Wifi on");
                                break;
                            case "+++setwifion=0;":
                                tvTerminal.setText("Wifi off");
                                break;
                            default:
                                tvTerminal.append(readMessage);
                                break;
                        }

                    } else if (relay && (msg.arg1 == 6)) {

                        //RELE szamlalo tomb feltoltese
                        switch (readBuf[2]) {
                            // Selector byte readBuf[2] = 16 stores the last of the first four
                            // bytes at the current index. It converts them to relayCounterValue,
                            // then resets the pointer so the second group starts at index 0 before
                            // sending the next frame.
                            case 16:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterValue = new BigInteger(1, relayCounter);

                                relayCounterPointer = 0;

                                command_byte = new byte[]{0x00, 0x00, 0x33, 0x00, (byte) 0xCD, 0x32};
                                mBTService.write(command_byte);
                                break;
                            // Cases 17–19 each store one byte, advance the index and send the next
                            // frame. Three of them before case 16 fill indices 0–2, and case 16
                            // fills index 3.
                            case 17:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterPointer++;

                                command_byte = new byte[]{0x00, 0x00, 0x10, 0x00, (byte) 0xF0, 0x0F};
                                mBTService.write(command_byte);
                                break;
                            case 18:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterPointer++;

                                command_byte = new byte[]{0x00, 0x00, 0x11, 0x00, (byte) 0xEF, 0x10};
                                mBTService.write(command_byte);
                                break;
                            case 19:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterPointer++;

                                command_byte = new byte[]{0x00, 0x00, 0x12, 0x00, (byte) 0xEE, 0x11};
                                mBTService.write(command_byte);
                                break;
                            // Case 48 stores the final byte without advancing and reads all four
                            // bytes as operatingHours. It prints both values and clears relay,
                            // ending the chain.
                            case 48:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                operatingHours = new BigInteger(1, relayCounter);

                                tvTerminal.setText(String.format("Relay counter: %d\n", relayCounterValue));
                                tvTerminal.append(String.format("Operating hours: %d h\n", operatingHours));

                                relay = false;
                                break;
                            // Cases 49–51 fill indices 0–2 of the second group the same way cases
                            // 17–19 do for the first.
                            case 49:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterPointer++;

                                command_byte = new byte[]{0x00, 0x00, 0x30, 0x00, (byte) 0xD0, 0x2F};
                                mBTService.write(command_byte);
                                break;
                            case 50:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterPointer++;

                                command_byte = new byte[]{0x00, 0x00, 0x31, 0x00, (byte) 0xCF, 0x30};
                                mBTService.write(command_byte);
                                break;
                            case 51:
                                relayCounter[relayCounterPointer] = readBuf[3];
                                relayCounterPointer++;

                                command_byte = new byte[]{0x00, 0x00, 0x32, 0x00, (byte) 0xCE, 0x31};
                                mBTService.write(command_byte);
                                break;
                            // An unrecognised selector byte repeats the last frame instead of
                            // advancing the chain.
                            default:
                                mBTService.write(command_byte);
                        }

                    } else try {

                        //Parancs feldolgozasa
                        switch (writeMessage) {
                            // Drops the first eleven characters of the reply. A shorter reply
                            // makes substring throw StringIndexOutOfBoundsException, which the
                            // outer IndexOutOfBoundsException catch handles.
                            case "+++getver=?;":    //Verzio
                                tvTerminal.setText(String.format("Version: %s\n", readMessage.substring(11)));
                                break;
                            case "+++getstat=?;":   //Status
                                // Each field starts a fixed distance after the previous comma. If
                                // "[" is at index 5, the first field starts at 8 and ends at the
                                // next comma; if that comma is at 20, the next field starts at 24.
                                // A missing comma gives endPos -1 and substring throws.
                                startPos = readMessage.indexOf("[") + 3;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.setText(String.format("modul start: %s\n", readMessage.substring(startPos, endPos)));

                                // The same step of +4 past the previous comma repeats for all ten
                                // fields, so every field must be followed by a comma, including
                                // the last.
                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("modul restart: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("wifi connect: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("push connect: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("bluetooth connect: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("push command: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("bluetooth command: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("server command: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("wifi disconnect: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = endPos + 4;
                                endPos = readMessage.indexOf(",", startPos);
                                tvTerminal.append(String.format("push disconnect: %s\n", readMessage.substring(startPos, endPos)));
                                break;
                            case "+++getstore=?;":  //Beallitasok
                                // Each offset is the key length plus one, skipping the key and one
                                // separator character. "BT_NAME" has 7 characters, so +8. MAC_ADDR
                                // is +9, VERSION +8, WIFI_SSID and ESP_PLACE +10. Each value ends
                                // at the next ";".
                                startPos = readMessage.indexOf("BT_NAME") + 8;
                                endPos = readMessage.indexOf(";", startPos);
                                tvTerminal.setText(String.format("Modul name: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = readMessage.indexOf("MAC_ADDR") + 9;
                                endPos = readMessage.indexOf(";", startPos);
                                tvTerminal.append(String.format("MAC_ADDR: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = readMessage.indexOf("VERSION") + 8;
                                endPos = readMessage.indexOf(";", startPos);
                                tvTerminal.append(String.format("Version: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = readMessage.indexOf("WIFI_SSID") + 10;
                                endPos = readMessage.indexOf(";", startPos);
                                tvTerminal.append(String.format("WiFi: %s\n", readMessage.substring(startPos, endPos)));

                                // This line is fixed text, not taken from the reply.
                                tvTerminal.append("URL: gate-server.example\n");

                                startPos = readMessage.indexOf("ESP_PLACE") + 10;
                                endPos = readMessage.indexOf(";", startPos);
                                tvTerminal.append(String.format("Place: %s\n", readMessage.substring(startPos, endPos)));

                                // startPos is a character index in readMessage but is used to
                                // index the raw byte buffer. The two line up only while every
                                // preceding character decodes from one byte. 49 is the ASCII code
                                // of '1'.
                                startPos = readMessage.indexOf("ESP_STAT") + 9;
                                tvTerminal.append(String.format("Wifi: %s\n", (readBuf[startPos] == 49) ? "ON" : "off"));
                                tvTerminal.append(String.format("Wifi connect: %s\n", (readBuf[startPos + 1] == 49) ? "OK" : "not OK"));
                                tvTerminal.append(String.format("Server connect: %s\n", (readBuf[startPos + 2] == 49) ? "OK" : "not OK"));
                                tvTerminal.append(String.format("Push ready: %s\n", (readBuf[startPos + 3] == 49) ? "OK" : "not OK"));
                                // The flag offsets are 0, 1, 2, 3 and 5 after the ESP_STAT value
                                // start; offset 4 is not read.
                                tvTerminal.append(String.format("Wifi set good: %s\n", (readBuf[startPos + 5] == 49) ? "YES" : "no"));
                                break;
                            case "+++getstatus=?;":
                                // Fixed byte positions 12–15 and 17 of the reply, each compared
                                // with ASCII '1'.
                                tvTerminal.setText(String.format("Wifi: %s\n", (readBuf[12] == 49) ? "ON" : "off"));
                                tvTerminal.append(String.format("Wifi connect: %s\n", (readBuf[13] == 49) ? "OK" : "not OK"));
                                tvTerminal.append(String.format("Server connect: %s\n", (readBuf[14] == 49) ? "OK" : "not OK"));
                                tvTerminal.append(String.format("Push ready: %s\n", (readBuf[15] == 49) ? "OK" : "not OK"));
                                tvTerminal.append(String.format("Wifi set good: %s\n", (readBuf[17] == 49) ? "YES" : "no"));
                                break;
                            case "+++getlimits=?;":
                                // "LIMIT_RELAY" and "LIMIT_COUNT" both have 11 characters, so +12
                                // skips the key and one separator. The counter value is read to
                                // the end of the reply. Both lines are appended, not replacing
                                // earlier text.
                                startPos = readMessage.indexOf("LIMIT_RELAY") + 12;
                                endPos = readMessage.indexOf(";", startPos);
                                tvTerminal.append(String.format("Limit relay: %s\n", readMessage.substring(startPos, endPos)));

                                startPos = readMessage.indexOf("LIMIT_COUNT") + 12;
                                tvTerminal.append(String.format("Limit counter: %s\n", readMessage.substring(startPos)));
                                break;
                            case "+++getrssi=?;":   //RSSI
                                try {
                                    // The first three characters of the reply are dropped before
                                    // JSON parsing. A missing "rssi" key or malformed JSON throws
                                    // JSONException, and the raw reply is then appended.
                                    JSONObject obj1 = new JSONObject(readMessage.substring(3));
                                    JSONArray jArray1 = obj1.getJSONArray("rssi");
                                    // An empty "rssi" array prints a dash. Otherwise the value
                                    // comes from raw byte 14 of the buffer, not from the JSON
                                    // array.
                                    if (jArray1.length() == 0) {
                                        tvTerminal.setText("RSSI: -\n");
                                    } else {
                                        // Maps a signed dBm byte to a percentage with integer
                                        // division truncating toward zero. -40 gives (55·20)/11 =
                                        // 100, -73 gives 440/11 = 40, -95 gives 0, and -100 gives
                                        // -100/11 = -9.
                                        rssi = ((readBuf[14] + 95) * 20) / 11;

                                        // Only the upper end is capped. Readings stronger than -40
                                        // would exceed 100, for example -30 gives 118, and become
                                        // 100.
                                        if (rssi > 100) {
                                            rssi = 100;
                                        }
                                        tvTerminal.append(String.format("RSSI: %s (%d %%)\n\n", readBuf[14], rssi));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    tvTerminal.append(readMessage);
                                }
                                break;
                            case "+++getssid=?;":   //SSID
                                try {

                                    JSONObject obj = new JSONObject(readMessage.substring(3));
                                    JSONArray jArray = obj.getJSONArray("wifi");
                                    // Every entry of the "wifi" array is appended with its SSID
                                    // and the same percentage mapping. The handler field rssi is
                                    // reused for each entry.
                                    for (int i = 0; i < jArray.length(); i++) {

                                        JSONObject obj2 = jArray.getJSONObject(i);
                                        tvTerminal.append(String.format("SSID: %s\n", obj2.getString("SSID")));

                                        String rssiString = obj2.getString("RSSI");
                                        // The RSSI value comes as a string and is parsed to int
                                        // before mapping; -73 again gives 40 %.
                                        rssi = ((Integer.parseInt(rssiString) + 95) * 20) / 11;

                                        if (rssi > 100) {
                                            rssi = 100;
                                        }
                                        tvTerminal.append(String.format(" RSSI: %s (%d %%)\n\n", rssiString, rssi));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    tvTerminal.append(readMessage);
                                }
                                break;
                            case "+++getwifi=?;":
                                try {

                                    JSONObject obj = new JSONObject(readMessage.substring(3));
                                    // The terminal is cleared with a header, then only entries
                                    // whose SET_GOOD is above zero are listed with SSID, RSSI and
                                    // priority.
                                    JSONArray jArray = obj.getJSONArray("getwifi");
                                    tvTerminal.setText("SET WIFIS:\n");
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject obj2 = jArray.getJSONObject(i);
                                        if (obj2.getInt("SET_GOOD") > 0) {
                                            tvTerminal.append(String.format("SSID: %s\n", obj2.getString("SSID")));

                                            String rssiString = obj2.getString("RSSI");

                                            // This local rssi shadows the handler field of the
                                            // same name within the loop body.
                                            int rssi = ((Integer.parseInt(rssiString) + 95) * 20) / 11;
                                            if (rssi > 100) {
                                                rssi = 100;
                                            }

                                            tvTerminal.append(String.format(" RSSI: %s (%d %%)\n", rssiString, rssi));
                                            tvTerminal.append(String.format("Priority: %s\n\n", obj2.getString("priority")));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    tvTerminal.append(readMessage);
                                }
                                break;
                            default:
                                // When no command is pending, writeMessage is empty and the reply
                                // is dropped. Extra chunks that arrive after a reply was handled
                                // are therefore not shown.
                                if (writeMessage.length() > 0) {
                                    tvTerminal.append(readMessage);
                                }
                                break;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // A reply that is cut short or lacks a separator is shown as it came.
                        tvTerminal.append(readMessage);
                    }
                    // Clearing writeMessage after every read, relay replies included, means each
                    // sent command is matched to at most one reply.
                    writeMessage = "";
                    break;
                // On loss of the link, an alert is shown and the service is stopped. AlertFinish
                // receives this activity as its context.
                case CClass.MESSAGE_DEVICE_LOST: //Kapcsolat megszunt
                    CClass.AlertFinish(getString(R.string.m_devicelost), ActivityService.this);
                    mBTService.stop();
                    break;
                case CClass.MESSAGE_UNABLE: //Kapcsolodas nem sikerult
                    // The connect attempt has ended, so the progress dialog is closed before the
                    // failure alert.
                    pd.dismiss();
                    CClass.AlertFinish(getString(R.string.m_noconnect), ActivityService.this);
                    break;
                case CClass.MESSAGE_DEVICE_NAME: //Sikeres kapcsolat
                    pd.dismiss();
                    tvTerminal.setText("Connecting\n");

                    // The Handler was built without a Looper on the thread that constructs the
                    // activity, so this 500 ms sleep pauses that thread's message handling and UI.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //Beallitasok lekerese
                    actualCommand = "+++getstore=?;";
                    // Each successful connection starts by asking for the stored settings. The
                    // reply is parsed by the "+++getstore=?;" case once MESSAGE_WRITE has set
                    // writeMessage.
                    mBTService.write(actualCommand.getBytes());
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the Bluetooth service when the screen is destroyed.
        mBTService.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service);

        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btn11 = findViewById(R.id.btn11);
        ImageButton btn12 = findViewById(R.id.btn12);
        ImageButton btn13 = findViewById(R.id.btn13);
        ImageButton btnLeft = findViewById(R.id.btnLeft);
        ImageButton btnRight = findViewById(R.id.btnRight);
        final HorizontalScrollView hsvBtn = findViewById(R.id.hsvBtn);

        lvButtons = findViewById(R.id.lvButtons);
        tvTerminal = findViewById(R.id.tvTerminal);
        // Lets tvTerminal scroll, since the parsers keep appending lines to it.
        tvTerminal.setMovementMethod(new ScrollingMovementMethod());

        etLimitRelay = findViewById(R.id.etLimitRelay);
        etLimitCounter = findViewById(R.id.etLimitCounter);
        etCommand = findViewById(R.id.etCommand);

        ImageButton btnSendLimitRelay = findViewById(R.id.btnSendLimitRelay);
        ImageButton btnSendLimitCounter = findViewById(R.id.btnSendLimitCounter);
        ImageButton btnSend = findViewById(R.id.btnSend);

        lllimitRelay = findViewById(R.id.lllimitRelay);
        lllimitCounter = findViewById(R.id.lllimitCounter);
        llCommand = findViewById(R.id.llCommand);

        //Gombok eloallitasa
        createButtons();

        //Rele figyeles
        btn11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lllimitCounter.setVisibility(View.GONE);
                lllimitRelay.setVisibility(View.GONE);

                // Starts the relay chain: relay mode on, index at 0 and a zeroed four-byte buffer,
                // so bytes from an earlier run do not mix into this one. Then the first frame is
                // sent.
                relay = true;
                relayCounterPointer = 0;
                relayCounter = new byte[]{0, 0, 0, 0};
                command_byte = new byte[]{0x00, 0x00, 0x13, 0x00, (byte) 0xED, 0x12};
                mBTService.write(command_byte);
            }
        });

        //Allapot
        btn12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lllimitCounter.setVisibility(View.GONE);
                lllimitRelay.setVisibility(View.GONE);

                // actualCommand is set for reference, but replies are matched against
                // writeMessage, which MESSAGE_WRITE fills from the bytes actually written.
                actualCommand = "+++getstat=?;";
                mBTService.write(actualCommand.getBytes());
            }
        });

        //Beallitasok
        btn13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lllimitCounter.setVisibility(View.GONE);
                lllimitRelay.setVisibility(View.GONE);

                actualCommand = "+++getstore=?;";
                mBTService.write(actualCommand.getBytes());
            }
        });

        // A long press on the settings button reveals the manual command row. It returns true so
        // the press is consumed and no settings request is sent.
        btn13.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                lllimitCounter.setVisibility(View.GONE);
                lllimitRelay.setVisibility(View.GONE);

                llCommand.setVisibility(View.VISIBLE);

                return true;
            }
        });

        //Gomb sav bal
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow buttons jump the horizontal button strip fully to one end.
                hsvBtn.fullScroll(View.FOCUS_LEFT);
            }
        });

        //Gomb sav jobb
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hsvBtn.fullScroll(View.FOCUS_RIGHT);
            }
        });

        //Vissza gomb
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Vissza gomb vege
        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press closes this activity and the ones below it in the task. It returns
                // false, so the press is not consumed and the click listener's finish() can also
                // run.
                finishAffinity();
                return false;
            }
        });

        //Limit rele gomb
        btnSendLimitRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTerminal.setText("");
                // The typed value is inserted as is between "+++setlimitr=" and ";". An empty
                // field gives "+++setlimitr=;".
                actualCommand = "+++setlimitr=" + etLimitRelay.getText().toString() + ";";
                mBTService.write(actualCommand.getBytes());

                lllimitCounter.setVisibility(View.GONE);
                lllimitRelay.setVisibility(View.GONE);
            }
        });

        //Limit counter gomb
        btnSendLimitCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTerminal.setText("");

                actualCommand = "+++setlimitc=" + etLimitCounter.getText().toString() + ";";
                mBTService.write(actualCommand.getBytes());

                lllimitCounter.setVisibility(View.GONE);
                lllimitRelay.setVisibility(View.GONE);
            }
        });

        //Parancs kijuldes gomb
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTerminal.setText("");

                // Only a trailing ";" is added, so the typed text must carry its own "+++" prefix
                // and name. It is matched by the parser's default case, which appends the raw
                // reply.
                actualCommand = etCommand.getText().toString() + ";";
                mBTService.write(actualCommand.getBytes());
            }
        });

        // Connecting last means every view field and listener is in place before any handler
        // message can be processed.
        connectToDevice();
    }

    //Gombok feltoltese
    private void createButtons() {
        // The first entry added, TEST, carries raw bytes. The twelve hex digits form six bytes,
        // and since the leading byte 01 is below 0x80, toByteArray adds no sign byte. The other
        // entries carry "+++" text commands.
        buttons.clear();

        //TESZT
        buttons.add(new CClass.buttonArray("TEST", "byte", new BigInteger("01F300000CF3", 16).toByteArray()));

        //KIJUVANDO GOMBOK
        buttons.add(new CClass.buttonArray("RSSI", "+++getrssi=?;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("SSID", "+++getssid=?;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("WIFI", "+++getwifi=?;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("visibility off", "+++setdiscovery=0;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("visibility on", "+++setdiscovery=1;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("restart", "+++setrestart=1;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("wifi off", "+++setwifion=0;", 1, Color.GRAY));
        buttons.add(new CClass.buttonArray("wifi on", "+++setwifion=1;", 1, Color.GRAY));

        // Old views are removed so repeated calls do not stack buttons.
        lvButtons.removeAllViews();
        Button[] b = new Button[buttons.size()];

        for (int i = 0; i < buttons.size(); i++) {
            b[i] = new Button(this);
            b[i].setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
            );
            b[i].setText(buttons.get(i).title);
            // Each view id is the button's index in the list.
            b[i].setId(i);
            // The loop index is copied to a final local so each click listener reads its own list
            // entry.
            final int Index = i;

            b[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A non-null byte array is sent raw. Otherwise the command string is sent as
                    // bytes, which the parser can then match by its text.
                    if (buttons.get(Index).getCommandByte() != null) {
                        mBTService.write(buttons.get(Index).commandbyte);
                    } else {
                        mBTService.write(buttons.get(Index).command.getBytes());
                    }
                    lllimitCounter.setVisibility(View.GONE);
                    lllimitRelay.setVisibility(View.GONE);
                }
            });
            lvButtons.addView(b[i]);
        }
    }

    //BT modullal valo kapcsolat letrehozasa
    private void connectToDevice() {
        // The service is given mHandler, so all connection and data events come back through
        // handleMessage on this activity's thread.
        mBTService = new BluetoothService(this, mHandler);
        mBTService.connect(CClass.device);

        pd = new ProgressDialog(this);
        // The dialog names the device being connected; it stays up until MESSAGE_DEVICE_NAME or
        // MESSAGE_UNABLE dismisses it.
        pd.setMessage(getString(R.string.lbl_connecting) + "... \n" + CClass.device.getName());
        pd.show();
    }
}
