/*
 * Lets the user create a home-screen shortcut that opens ActivityMain with a stored control
 * command, in a Bluetooth mode or a web mode chosen by the noBluetooth launch extra. In Bluetooth
 * mode, when CClass.gsm_type is 0, it first connects through BluetoothService, sends a query and
 * resends it on a timer until a reply sets gsm_type. That value then sets how many outputs the
 * spinner offers and whether a control time can be entered. The save button packs the chosen
 * output, time, security type and code into intent extras, along with an icon picked from the
 * grid. On Android 8.0 and later the shortcut is pinned through ShortcutManager; on older versions
 * it is installed with the launcher broadcast, and a registered receiver turns that broadcast into
 * a toast.
 */
package hu.talrato.gatemanager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySettingIcon extends AppCompatActivity {

    private EditText etPlace;
    private Intent shortcutIntent;
    private BluetoothService mBTService = null;
    private EditText etControlTime;
    private TextView tvControlTime;
    private EditText etSecCode;
    private Spinner spSecType;
    private Spinner spOut;
    private Timer timer;
    private TimerTask timerTask;
    private ProgressDialog pd = null;
    /**
     * Text shown in the progress dialog, rebuilt for each connection stage.
     */
    private String progress = "";
    /**
     * Stays true until the dialog is cancelled; MESSAGE_UNABLE reads it to choose between the two
     * alerts.
     */
    private boolean pdcancel = true;
    /**
     * Number of query writes since the last reply; the write handler cancels the dialog when it
     * reaches 3.
     */
    int counter = 0;
    /**
     * Query sent right after the connection reports the device name, and resent by the timer; a
     * reply with arg1 of 6 carries the device type in byte 3.
     */
    byte[] commandByte = {0x00, 0x00, (byte) 0xFF, 0x00, 0x01, (byte) 0xFE};
    /**
     * Backs spOut with list, so outputs added to list show up after notifyDataSetChanged.
     */
    ArrayAdapter<String> outputAdapter;

    /**
     * Grid positions index this array directly, so reordering it changes which icon a saved
     * selection index refers to.
     */
    private final Integer[] imageIDs = {
            R.drawable.i2, R.drawable.i3, R.drawable.i6, R.drawable.i7, R.drawable.i8,
            R.drawable.i9, R.drawable.i10, R.drawable.i11, R.drawable.i12, R.drawable.i13,
            R.drawable.i14, R.drawable.i15, R.drawable.i100, R.drawable.i101, R.drawable.i102,
            R.drawable.i103, R.drawable.i106, R.drawable.i200, R.drawable.i214, R.drawable.i213,
            R.drawable.i212, R.drawable.i201, R.drawable.i202, R.drawable.i203, R.drawable.i204,
            R.drawable.i222, R.drawable.i223, R.drawable.i224, R.drawable.i225, R.drawable.i226,
            R.drawable.i237, R.drawable.i238, R.drawable.i216, R.drawable.i211, R.drawable.i215,
            R.drawable.i235, R.drawable.i218, R.drawable.i220, R.drawable.i230, R.drawable.i232,
            R.drawable.i206, R.drawable.i205, R.drawable.i207, R.drawable.i208, R.drawable.i209,
            R.drawable.i236, R.drawable.i219, R.drawable.i227, R.drawable.i228, R.drawable.i231,
            R.drawable.i210, R.drawable.i217, R.drawable.i229, R.drawable.i233, R.drawable.i234,
            R.drawable.i301, R.drawable.i303, R.drawable.i306, R.drawable.i302, R.drawable.i304,
            R.drawable.i305, R.drawable.i307, R.drawable.i308,
            R.drawable.i402, R.drawable.i403, R.drawable.i408, R.drawable.i409, R.drawable.i410,
            R.drawable.i405, R.drawable.i406, R.drawable.i404, R.drawable.i411,R.drawable.i412,
            R.drawable.i413, R.drawable.i419, R.drawable.i423, R.drawable.i420, R.drawable.i407,
            R.drawable.i414, R.drawable.i415, R.drawable.i416, R.drawable.i417, R.drawable.i418,
            R.drawable.i421, R.drawable.i422, R.drawable.i424, R.drawable.i425, R.drawable.i426,
            R.drawable.i427, R.drawable.i401,
            R.drawable.i453, R.drawable.i455, R.drawable.i456, R.drawable.i451, R.drawable.i452,
            R.drawable.i454, R.drawable.i457
    };
    private GridView gridView;
    private ImageView icon;
    private ImageAdapter adapter;

    /**
     * Read from the launch extras; true selects the web branch in onCreate and in the save
     * handler.
     */
    private Boolean noBluetooth = false;
    ArrayList<String> list = new ArrayList<>();

    /**
     * Upper limit for the control time; 0 means the device takes no time and the field is hidden.
     */
    private int maxtime = 0;
    private int controlTime = 0;

    /**
     * Receives the legacy install broadcast, including the one this activity sends on pre-8.0
     * devices. Only the first of the three filtered actions produces the toast.
     */
    private final BroadcastReceiver iconCreate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(action)) {
                Toast.makeText(context, R.string.m_shortcutcreate, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Set just before registerReceiver, so onDestroy unregisters only a receiver that was
     * registered; unregistering one that never was throws IllegalArgumentException.
     */
    private boolean iconCreate_run = false;

    Bundle extras;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iconCreate_run) unregisterReceiver(iconCreate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_icon);

        ImageButton btnSave = findViewById(R.id.btnSave);
        ImageButton btnBack = findViewById(R.id.btnBack);
        etPlace = findViewById(R.id.etPlace);
        TextView tvIconTitle = findViewById(R.id.tvIconTitle);
        spOut = findViewById(R.id.spOut);
        tvControlTime = findViewById(R.id.tvControlTime);
        etControlTime = findViewById(R.id.etControlTime);
        spSecType = findViewById(R.id.spSecType);
        etSecCode = findViewById(R.id.etSecCode);
        gridView = findViewById(R.id.gvIcons);

        adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);
        pd = new ProgressDialog(this);

        // Runs on pd.cancel(), which the write handler calls after the third unanswered query;
        // counter is 3 then, so the activity ends with the no-connection alert.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cleared so that a later MESSAGE_UNABLE reports the command as dropped instead of a
                // failed connection. This dialog is only shown from connectToDevice, so mBTService
                // is set whenever it can be cancelled.
                pdcancel = false;
                mBTService.stop();
                if (counter > 2)
                    CClass.AlertFinish(getString(R.string.m_noconnect), ActivitySettingIcon.this);
            }
        });

        // The list starts empty and is filled later, either from localname in web mode or by
        // setOutputSpiner.
        outputAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        outputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOut.setAdapter(outputAdapter);
        spOut.setSelection(0);

        extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so a missing extra selects
            // Bluetooth mode.
            noBluetooth = extras.getBoolean("noBluetooth");
            if (noBluetooth) {
                tvIconTitle.setText(getText(R.string.tv_webcontrol));
                etPlace.setText(extras.getString("localname"));
                list.add(extras.getString("localname"));
                outputAdapter.notifyDataSetChanged();
                // In web mode the time limit comes from the caller rather than from a device type.
                maxtime = extras.getInt("setmaxtime");
                if (maxtime == 0) {
                    etControlTime.setText("0");
                    tvControlTime.setVisibility(View.GONE);
                    etControlTime.setVisibility(View.GONE);
                } else {
                    etControlTime.setText("3");
                    tvControlTime.setVisibility(View.VISIBLE);
                    etControlTime.setVisibility(View.VISIBLE);
                }
            } else {
                tvIconTitle.setText(getText(R.string.tv_btcontrol));
                // With gsm_type 0 the device is queried first, and the spinner is filled only when
                // the reply sets gsm_type; any other value fills it at once.
                if (CClass.gsm_type == 0) {
                    connectToDevice();
                } else {
                    setOutputSpiner();
                    // Runs after setOutputSpiner, so a non-empty stored name replaces the default
                    // output label that setOutputSpiner writes into etPlace.
                    if (!extras.getString("localname").equals(""))
                        etPlace.setText(extras.getString("localname"));
                }
            }
        }
        String[] security_array = getResources().getStringArray(R.array.security_array);
        ArrayAdapter<String> security_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, security_array);
        security_adapter.setDropDownViewResource(R.layout.spiner_drop);
        spSecType.setAdapter(security_adapter);
        // Losing focus commits the typed time through setControlTime, which clamps it.
        etControlTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) setControlTime();
            }
        });
        // Returning false leaves the touch unconsumed, so the spinner still opens; the call
        // commits a typed time even while the field keeps focus.
        spSecType.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setControlTime();
                return false;
            }
        });
        spSecType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the third security entry, position 2, needs a code. Save refuses an empty
                // code in that case and moves focus back to the field.
                if (position == 2) {
                    etSecCode.setVisibility(View.VISIBLE);
                    etSecCode.requestFocus();
                } else {
                    etSecCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same as the security spinner: commits the time field without consuming the touch.
        spOut.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setControlTime();
                return false;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                setControlTime();
                // On the first click no view has been tracked yet, so the first child is taken as
                // the one highlighted at start, since selected starts at 0.
                if (icon == null) {
                    icon = (ImageView) gridView.getChildAt(0);
                }
                icon.setBackgroundColor(getResources().getColor(R.color.background_dark));
                // Recording the position lets getView keep the highlight on the chosen icon when
                // views are recycled during scrolling.
                adapter.setSelected(position);

                icon = (ImageView) v;
                icon.setBackgroundColor(getResources().getColor(R.color.Yellow));
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes controlTime from the field, so the extras below use the clamped value.
                setControlTime();
                if ((spSecType.getSelectedItemPosition() == 2) && (etSecCode.getText().length() == 0)) {
                    CClass.AlertOK(getString(R.string.m_nopassforicon), ActivitySettingIcon.this);
                    etSecCode.requestFocus();
                } else {
                    String place = etPlace.getText().toString();

                    // This intent is used for a pinned shortcut on 8.0 and later, and
                    // shortcutIntent for the legacy broadcast; both receive the same extras.
                    final Intent intent = new Intent(ActivitySettingIcon.this, ActivityMain.class);
                    // ShortcutInfo.Builder.setIntent requires the intent to have an action.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (!noBluetooth) {
                        // An empty name falls back to a fixed label, which is used as the extra
                        // and as the shortcut label.
                        if (place.equals("")) place = "Wifi/BT";
                        // Six-byte command: output number (1-based), command code, time, one zero
                        // byte and a check pair.
                        byte[] comS = new byte[6];
                        comS[0] = (byte) (spOut.getSelectedItemPosition() + 1); // pIO
                        comS[1] = (byte) 0xF3; // command
                        comS[2] = (byte) (controlTime & 0xFF); // time
                        comS[3] = 0x00; // reserve1
                        comS[4] = 0x00; // reserve2
                        comS[5] = (byte) ((comS[0] + comS[1] + comS[2] + comS[3] - 1) & 0xFF); // sum - 1
                        // comS[4] is filled only after comS[5] is computed, so it is not part of
                        // the sum. It makes comS[4] + comS[5] equal 0xFF modulo 256. Example:
                        // output 1, time 3 gives 1 + 0xF3 + 3 + 0 - 1 = 0xF6, and comS[4] = 0x09,
                        // since 0x09 + 0xF6 = 0xFF.
                        comS[4] = (byte) (255 - comS[5]);
                        // For a Byte, %X adds 256 to negative values, so 0xF3 prints as F3. The
                        // example above gives "01F3030009F6".
                        final String command = String.format("%02X%02X%02X%02X%02X%02X", comS[0], comS[1], comS[2], comS[3], comS[4], comS[5]);

                        shortcutIntent = new Intent(getApplicationContext(), ActivityMain.class);
                        shortcutIntent.putExtra("type", "bluetooth");
                        shortcutIntent.putExtra("command", command);   // bluetooth
                        shortcutIntent.putExtra("BTAddress", CClass.device.getAddress());
                        shortcutIntent.putExtra("iconName", place);
                        // The Bluetooth branch stores the time minus one, and the web branch
                        // stores it unchanged. With maxtime 0 this stores -1 here.
                        shortcutIntent.putExtra("timer", (controlTime - 1));
                        shortcutIntent.putExtra("secType", spSecType.getSelectedItemPosition());
                        shortcutIntent.putExtra("secCode", etSecCode.getText().toString());

                        intent.putExtra("type", "bluetooth");
                        intent.putExtra("command", command);   // bluetooth
                        intent.putExtra("BTAddress", CClass.device.getAddress());
                        intent.putExtra("iconName", place);
                        intent.putExtra("timer", (controlTime - 1));
                        intent.putExtra("secType", spSecType.getSelectedItemPosition());
                        intent.putExtra("secCode", etSecCode.getText().toString());
                    } else { //noBluetooth
                        if (place.equals("")) place = "WEB Remote";
                        shortcutIntent = new Intent(getApplicationContext(), ActivityMain.class);
                        shortcutIntent.putExtra("type", "websslpio");
                        shortcutIntent.putExtra("command", "command");
                        shortcutIntent.putExtra("url", CClass.CONTROLPHP);
                        shortcutIntent.putExtra("email", CClass.myEmail);
                        // The first four characters of Mac are parsed as hex, for example "00A1"
                        // becomes 161. A non-hex prefix throws NumberFormatException, and a
                        // shorter Mac throws StringIndexOutOfBoundsException.
                        shortcutIntent.putExtra("pass", CClass.salencode(Integer.parseInt(CClass.Mac.substring(0, 4), 16), CClass.Password));
                        shortcutIntent.putExtra("Mac", CClass.Mac);
                        shortcutIntent.putExtra("iconName", place);
                        shortcutIntent.putExtra("timer", controlTime);
                        shortcutIntent.putExtra("secType", spSecType.getSelectedItemPosition());
                        shortcutIntent.putExtra("secCode", etSecCode.getText().toString());
                        // Bundle.getLong returns 0 when the key is absent.
                        shortcutIntent.putExtra("pID", extras.getLong("pID"));
                        shortcutIntent.putExtra("pIO", extras.getLong("pIO"));

                        intent.putExtra("type", "websslpio");
                        intent.putExtra("command", "command");
                        intent.putExtra("url", CClass.CONTROLPHP);
                        intent.putExtra("email", CClass.myEmail);
                        intent.putExtra("pass", CClass.salencode(Integer.parseInt(CClass.Mac.substring(0, 4), 16), CClass.Password));
                        intent.putExtra("Mac", CClass.Mac);
                        intent.putExtra("iconName", place);
                        intent.putExtra("timer", controlTime);
                        intent.putExtra("secType", spSecType.getSelectedItemPosition());
                        intent.putExtra("secCode", etSecCode.getText().toString());
                        intent.putExtra("pID", extras.getLong("pID"));
                        intent.putExtra("pIO", extras.getLong("pIO"));
                    }
                    // ShortcutManager exists from API 25, so below that the variable stays null.
                    ShortcutManager mShortcutManager = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        mShortcutManager = getSystemService(ShortcutManager.class);
                    }
                    final Context context = ActivitySettingIcon.this;
                    // On 8.0 and later the launcher is asked to pin the shortcut; older versions
                    // fall back to the install broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (null != mShortcutManager) {
                            if (mShortcutManager.isRequestPinShortcutSupported()) {
                                Date c = Calendar.getInstance().getTime();
                                // The id ends with the current time in milliseconds, so each save
                                // requests a new shortcut rather than updating one with the same
                                // id.
                                ShortcutInfo pinShortcutInfo =
                                        new ShortcutInfo.Builder(context, "WiFiBT" + c.getTime())
                                                .setShortLabel(place)
                                                .setLongLabel("Wifi/BT Manager")
                                                .setIcon(Icon.createWithResource(context, adapter.getSelectedIcon()))
                                                .setIntent(intent)
                                                .build();
                                // A null callback means no result comes back; the launcher handles
                                // confirmation with the user.
                                mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
                            } else {
                                // Pinning shortcuts is not supported, only inform the user.
                                Toast.makeText(context, R.string.m_pinned, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Each press of save on a pre-8.0 device registers the receiver again
                        // before sending the broadcast.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        filter.addAction("general.intent.action.INSTALL_SHORTCUT");
                        filter.addAction("general.intent.action.SHORTCUT_ADDED");
                        iconCreate_run = true;
                        registerReceiver(iconCreate, filter);
                        Intent response = new Intent();
                        // The legacy broadcast carries shortcutIntent, which has no explicit
                        // action, unlike the pinned intent.
                        response.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        response.putExtra(Intent.EXTRA_SHORTCUT_NAME, place);
                        response.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(context, adapter.getSelectedIcon()));
                        response.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        context.sendBroadcast(response);
                    }
                    etPlace.requestFocus();
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySettingIcon.this.finish();
            }
        });
        // Returning false leaves the long press unconsumed, so the click listener's finish also
        // runs on release.
        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ActivitySettingIcon.this.finishAffinity();
                return false;
            }
        });
    }

    /**
     * Clamps the typed time into range and writes it back. With maxtime 250, 300 becomes 250 and 0
     * becomes 1. With maxtime 0, any positive value becomes 0. An empty field counts as 0. It is
     * called before every touch, click and save, so controlTime matches the field.
     */
    private void setControlTime() {
        controlTime = etControlTime.length() == 0 ? 0 : Integer.parseInt(etControlTime.getText().toString());
        if (controlTime > maxtime) {
            controlTime = maxtime;
        }
        // This check follows the upper clamp, so with maxtime 0 the value stays 0 and no minimum
        // is applied.
        if ((maxtime != 0) && (controlTime == 0)) {
            controlTime = 1;
        }
        etControlTime.setText(String.valueOf(controlTime));
    }

    private void connectToDevice() {
        // Each call creates a new service bound to mHandler; the handler below drives the rest of
        // the query.
        mBTService = new BluetoothService(this, mHandler);
        mBTService.connect(CClass.device);
        progress = getString(R.string.lbl_connecting) + "... \n" + CClass.device.getName();
        pd.setMessage(progress);
        // The back key cannot dismiss the dialog. It closes only through the handler: dismiss on a
        // reply or failure, or cancel after three writes.
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * Connection flow: DEVICE_NAME sends the query, WRITE arms a resend timer, and READ stops
     * retries and applies the reply. UNABLE and DEVICE_LOST show alerts.
     */
    private final Handler mHandler = new Handler() {
        String readMessage = "";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CClass.MESSAGE_READ:
                    // Any reply resets the retry count and stops resending, even one that is not
                    // the six-unit device-type answer.
                    counter = 0;
                    stopTimer();
                    byte[] readBuf = (byte[]) msg.obj;
                    // answer to the device type query
                    if (msg.arg1 == 6) {
                        // Only the device type is kept; the connection is then closed, because
                        // this screen needs nothing more from the device.
                        CClass.gsm_type = readBuf[3];
                        pd.dismiss();
                        mBTService.stop();
                        setOutputSpiner();
                    }
                    break;
                case CClass.MESSAGE_WRITE:
                    // Each write restarts the timer. Trace: write 1 sets counter 1 and arms the
                    // timer; the resend at 5 s sets counter 2 and re-arms it; the resend at 10 s
                    // sets counter 3 and cancels the dialog.
                    stopTimer();
                    counter++;
                    if (counter < 3) {
                        startTimer();
                    } else {
                        pd.cancel();
                    }
                    break;
                // The query is sent as soon as the connection reports the device name.
                case CClass.MESSAGE_DEVICE_NAME:
                    progress = getString(R.string.lbl_datasend) + "... \n" + CClass.device.getName();
                    pd.setMessage(progress);
                    readMessage = "";
                    mBTService.write(commandByte);
                    break;
                case CClass.MESSAGE_UNABLE:
                    // After a user or retry-limit cancel, pdcancel is false and only a short
                    // notice appears. Otherwise the dialog closes and the activity ends with the
                    // no-connection alert.
                    if (pdcancel) {
                        pd.dismiss();
                        CClass.AlertFinish(getString(R.string.m_noconnect), ActivitySettingIcon.this);
                    } else {
                        CClass.AlertOK(getString(R.string.m_commanddeleted), ActivitySettingIcon.this);
                    }
                    break;
                case CClass.MESSAGE_DEVICE_LOST:
                    // The timer is stopped as well, so the resend task does not keep writing to a
                    // stopped service.
                    CClass.AlertFinish(getString(R.string.m_devicelost), ActivitySettingIcon.this);
                    stopTimer();
                    mBTService.stop();
                    break;
            }
        }
    };
    /**
     * Runs writes on the Timer's background thread. The first resend comes 5 s after arming and
     * repeats every 5 s, but each resulting WRITE message replaces the timer.
     */
    private void startTimer() {
        //set a new Timer
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                mBTService.write(commandByte);
            }
        };

        timer.schedule(timerTask, 5000, 5000);
    }

    /**
     * Does nothing when no timer is running; clearing timer makes a second call a no-op.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            timerTask.cancel();
        }
    }

    /**
     * Maps gsm_type to an output count (i) and a time limit. Types 72, 74 and 78 give 4 outputs,
     * 75 gives 2 and 73 gives 1, all with no time. Type 101 gives 2 outputs with times up to 250,
     * and 100 or any other type gives 1 output with times up to 250.
     */
    public void setOutputSpiner() {
        int i;
        switch (CClass.gsm_type) {
            default:
                maxtime = 250;
                // Timed types start the field at 3, which lies within the 1 to 250 range that
                // setControlTime enforces.
                etControlTime.setText("3");
                tvControlTime.setVisibility(View.VISIBLE);
                etControlTime.setVisibility(View.VISIBLE);
                i = 1;
                break;

            case 72:
            case 74:
                i = 4;
                maxtime = 0;
                etControlTime.setText("0");
                tvControlTime.setVisibility(View.GONE);
                etControlTime.setVisibility(View.GONE);
                break;

            case 73:
                maxtime = 0;
                etControlTime.setText("0");
                tvControlTime.setVisibility(View.GONE);
                etControlTime.setVisibility(View.GONE);
                i = 1;
                break;

            case 75:
                maxtime = 0;
                etControlTime.setText("0");
                tvControlTime.setVisibility(View.GONE);
                etControlTime.setVisibility(View.GONE);
                i = 2;
                break;

            case 78:
                i = 4;
                maxtime = 0;
                etControlTime.setText("0");
                tvControlTime.setVisibility(View.GONE);
                etControlTime.setVisibility(View.GONE);
                break;
            case 100:
                i = 1;
                maxtime = 250;
                etControlTime.setText("3");
                tvControlTime.setVisibility(View.VISIBLE);
                etControlTime.setVisibility(View.VISIBLE);
                break;
            case 101:
                i = 2;
                maxtime = 250;
                etControlTime.setText("3");
                tvControlTime.setVisibility(View.VISIBLE);
                etControlTime.setVisibility(View.VISIBLE);
                break;
        }
        // Appends without clearing list, so a second call would add duplicate entries.
        for (int j = 0; j < i; j++) {
            list.add(getResources().getString(R.string.lbl_output) + " " + (j + 1));
        }
        // The default shortcut name matches the first output label, which the spinner shows
        // selected.
        etPlace.setText(String.format("%s 1", getResources().getString(R.string.lbl_output)));
        outputAdapter.notifyDataSetChanged();
    }

    // adapters
    class ImageAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Index into imageIDs of the highlighted icon; starts at 0, so the first icon is used if
         * none is clicked.
         */
        private int selected = 0;

        ImageAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // One grid cell for each entry in imageIDs.
            return imageIDs.length;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Returns the drawable resource at the given grid position.
         */
        public Integer getIcon(int position) {
            return imageIDs[position];
        }
        Integer getSelectedIcon() {
            return imageIDs[selected];
        }
        int getSelected() {
            return selected;
        }
        void setSelected(int position) {
            selected = position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                // Density is truncated to an int before scaling, so a density of 2.75 gives 120 px
                // cells instead of 165.
                int density = (int) context.getResources().getDisplayMetrics().density;

                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(density * 60, density * 60));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(5, 5, 5, 5);
                // The background is set in both branches, so a recycled view does not keep the
                // highlight of the position it last showed.
                if (position == getSelected())
                    imageView.setBackgroundColor(getResources().getColor(R.color.Yellow));
                else
                    imageView.setBackgroundColor(getResources().getColor(R.color.background_dark));
            } else {
                imageView = (ImageView) convertView;
                if (position == getSelected())
                    imageView.setBackgroundColor(getResources().getColor(R.color.Yellow));
                else
                    imageView.setBackgroundColor(getResources().getColor(R.color.background_dark));
            }
            // Loads each icon without disk or memory caching, so Glide decodes the drawable every
            // time a cell is bound.
            Glide.with(context).load(imageIDs[position]).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
            return imageView;
        }
    }

}
