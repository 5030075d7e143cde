/*
 * Runs a gate-control command, either from a launcher shortcut or as the app's home screen. When
 * the launching Intent carries a "command" extra, onCreate builds the shortcut screen and may wait
 * for a button press or a typed code. switchGate then uses the "type" extra to choose a Bluetooth
 * connection or one of three HTTPS post variants. Bluetooth progress arrives as messages on
 * mHandler from BluetoothService, and web replies come back through onTaskComplette and onError
 * from webHTTPSPostTask. The ProgressDialog pd is created only in the shortcut branch, which is
 * also the only caller of switchGate. Without a command, the main screen offers settings, help and
 * exit, requests permissions and reads stored preferences.
 */
package hu.talrato.gatemanager;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.Set;

import org.json.JSONObject;

public class ActivityMain extends AppCompatActivity implements CClass.WebCompletteListener {

    /**
     * Stays null until connectToDevice creates it, so the cancel listener checks for null before
     * stopping it.
     */
    private BluetoothService mBTService = null;

    /**
     * The launching Intent is kept so the connect methods can read their extras later, after
     * onCreate has returned.
     */
    private Intent addIntent;
    /**
     * Filled in by switchGate from the "BTAddress" extra before connectToDevice compares it with
     * each bonded device's address.
     */
    private String BTAddress;
    private ProgressDialog pd = null;
    private String progress;
    /**
     * A hex string: for Bluetooth it is turned into bytes and written to the device, and for web
     * posts it is sent as the "c" parameter.
     */
    private String command;
    /**
     * Holds the password that is later salted when the server replies "AES=". connectToWeb keeps
     * the extra as it arrives, while the SSL variants first pass it through CClass.saldecode.
     */
    private String password;
    /**
     * The reply timeout, created only when a MESSAGE_WRITE arrives, so it is null before the first
     * write.
     */
    private CountDownTimer cdt;
    private EditText etAccess;
    private String type;
    private String secCode;
    /**
     * 0 means no lock, 1 needs a button press, and 2 needs the typed code to equal secCode.
     */
    private Integer secType;
    private String email;
    private String url;
    private String mac;
    /**
     * Counts "AES=" replies in onTaskComplette, so the salted-password retry ends after the fifth
     * one.
     */
    private Integer tried = 0;
    private String passwordsal;
    /**
     * Kept across requests so the retry and follow-up posts resend the same parameters, changing
     * only the password or dropping keys.
     */
    JSONObject postDataParams;
    private Vibrator vibrator;
    /**
     * Starts true and turns false once the user cancels the dialog. After that the Bluetooth write
     * is skipped and an "AES=" reply ends the activity instead of retrying.
     */
    private boolean pdcancel = true;
    /**
     * True only while BluetoothSwitch is registered, so that onDestroy unregisters the receiver
     * only when it is still registered.
     */
    private boolean BluetoothSwitch_run = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BluetoothSwitch_run) unregisterReceiver(BluetoothSwitch);
        // Turns Bluetooth back off only if it was off when onCreate started, which restores the
        // user's earlier adapter state.
        if (CClass.myBluetoothAdapter != null) {
            if (!CClass.BTisONatStart) {
                CClass.myBluetoothAdapter.disable();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the adapter state before anything can enable it, because both switchGate and
        // onDestroy depend on BTisONatStart.
        CClass.myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (CClass.myBluetoothAdapter != null) {
            CClass.BTisONatStart = CClass.myBluetoothAdapter.isEnabled();
        }

        addIntent = this.getIntent();
        //Shortcutból hívjuk meg a furatot
        command = addIntent.getStringExtra("command");
        // A missing, empty or literal "null" command all select the main screen instead of the
        // shortcut screen.
        if (command != null && !command.isEmpty() && !command.equals("null")) {
            setContentView(R.layout.activity_shortcut);
            LinearLayout llCommand = findViewById(R.id.llCommand);
            TextView tvData = findViewById(R.id.tvData);
            etAccess = findViewById(R.id.etAccess);
            ImageButton btnAccess = findViewById(R.id.btnAccess);
            ImageButton btnExit2 = findViewById(R.id.btnExit2);
            ImageView imageLogo = findViewById(R.id.imageLogo);
            tvData.setText("");

            String iconName = addIntent.getStringExtra("iconName");
            if (iconName != null) {
                tvData.append(getString(R.string.tv_title) + iconName+"\n");
            }

            // -1 marks a missing "timer" extra. In that case the time is read from the command
            // itself.
            int timerVal=addIntent.getIntExtra("timer", -1);
            if (timerVal != -1) {
                tvData.append(getString(R.string.tv_controltime)+": " + timerVal + "\n");
            } else {
                // Characters 4 and 5 of the command are parsed as hex, so "A1B20A..." gives "0A",
                // which is 10. "00" gives 0, which is then shown as 3.
                timerVal = Integer.parseInt(command.substring(4, 6), 16);
                if (timerVal == 0) {timerVal=3;}
                tvData.append(getString(R.string.tv_controltime)+": " + timerVal + "\n");
            }

            // A missing secType defaults to 0, so the command fires at once without any user
            // action.
            secType = addIntent.getIntExtra("secType", 0);
            secCode = addIntent.getStringExtra("secCode");
            type = addIntent.getStringExtra("type");
            tvData.append(getString(R.string.tv_controltype) + type+"\n");

            // Created before the secType switch, because case 0 calls switchGate right away and
            // every connect path calls pd.setMessage and pd.show.
            pd = new ProgressDialog(this);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Cancelling the dialog stops any Bluetooth session, blocks later writes and retries
            // through pdcancel, and closes the task.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pdcancel = false;
                    if (mBTService != null) mBTService.stop();
                    Toast.makeText(ActivityMain.this, R.string.m_commanddeleted, Toast.LENGTH_SHORT).show();
                    // finishAndRemoveTask requires API 21, so older devices fall back to
                    // finishAffinity. The same check appears at every exit point below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finishAffinity();
                    }
                }
            });

            // Állítsuk be a kulcszár típusát, beállításit (0,1,2)
            switch (secType) {
                // With no lock, the command is dispatched straight from onCreate.
                case 0: //Ha ne van kulcsszár
                    switchGate(type);
                    break;

                // Only the access button is shown. A weight sum of 2 lets it share the row with
                // the exit button.
                case 1:
                    btnAccess.setVisibility(View.VISIBLE);
                    llCommand.setWeightSum(2f);
                    break;

                // Shows the code field and forces the soft keyboard open so the code can be typed
                // at once.
                case 2:
                    btnAccess.setVisibility(View.VISIBLE);
                    etAccess.setVisibility(View.VISIBLE);
                    llCommand.setWeightSum(2f);
                    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    break;
            }

            btnAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (secType) {
                        case 0: //Ha ne van kulcsszár
                            break;

                        case 1:
                            switchGate(type);
                            break;

                        case 2:
                            // A wrong code closes the activity without a message and without
                            // sending anything.
                            if (secCode.equals(etAccess.getText().toString())) {
                                switchGate(type);
                            } else {
                                finish();
                            }
                            break;
                    }
                }
            });

            // The exit button and the logo both end the whole task, not just this activity.
            btnExit2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ha a gombot nyomjuk meg
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finishAffinity();
                    }
                }
            });

            imageLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ha a képre nyomjunk rá
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finishAffinity();
                    }
                }
            });

            // ha nem shortcutból indítjuk el az activityt
        } else {
            // Main-screen branch: pd is never created here, which is safe because switchGate is
            // not reachable from this path.
            setContentView(R.layout.activity_main);

            Button btnSetting = findViewById(R.id.btnSetting);
            Button btnHelp = findViewById(R.id.btnHelp);
            Button btnExit = findViewById(R.id.btnExit);

            // Resets the shared CClass.wifion flag each time the main screen opens.
            CClass.wifion=false;

            //kattintási lehetőség a gombokikra
            btnSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(ActivityMain.this, ActivitySelect.class));
                }
            });

            btnHelp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(ActivityMain.this, ActivityHelp.class));
                }
            });

            btnExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finishAffinity();
                    }
                }
            });

            //Ellenőrizzük a SD kártya jogosultságokat
            permissonControl();

            //SharedPreference kiolvasása
            CClass.sharedPrefRead(this);
        }
    }

    /**
     * From Android 6 (API 23) on, storage and coarse location are requested together under request
     * code 1, and onRequestPermissionsResult handles the answer. On older versions the permissions
     * are granted at install, so both flags are set directly.
     */
    private void permissonControl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            } else {
                CClass.mySDPermisson =true;
                CClass.myBTPermisson =true;
            }
        } else {
            CClass.mySDPermisson =true;
            CClass.myBTPermisson =true;
        }
    }

    /**
     * Returns true when the context or list is null or the API is below 23. Otherwise it returns
     * false at the first permission that is not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // The result indexes follow the PERMISSIONS array: 0 is storage and 1 is location.
                // A shorter result, for example an interrupted request, is ignored. A denial only
                // shows an alert and never clears a flag.
                if (grantResults.length < 2) break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CClass.mySDPermisson = true;
                } else {
                    CClass.AlertOK(getString(R.string.m_nohelp), ActivityMain.this);
                }
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    CClass.myBTPermisson = true;
                } else {
                    CClass.AlertOK(getString(R.string.m_nobtshortcut), ActivityMain.this);
                }
            }
        }
    }

    /**
     * Looks up the bonded device whose address exactly equals BTAddress, then starts
     * BluetoothService, which reports back through mHandler. It runs either directly from
     * switchGate or from BluetoothSwitch once the adapter reaches STATE_ON.
     */
    private void connectToDevice() {
        Set<BluetoothDevice> pairedDevices = CClass.myBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            // Cleared first so a device found on an earlier run is never reused when no bonded
            // device matches now.
            CClass.device = null;
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(BTAddress)) {
                    CClass.device = device;
                    break;
                }
            }

            if (CClass.device != null) {
                progress = getString(R.string.lbl_connecting) + "... \n" + CClass.device.getName();
                pd.setMessage(progress);
                // The dialog is cancelable so the user can abandon the connection, which fires the
                // cancel listener set in onCreate.
                pd.setCancelable(true);
                pd.show();
                //Set up the BluetoothService to be ready
                mBTService = new BluetoothService(this, mHandler);
                mBTService.connect(CClass.device);
            } else {
                CClass.AlertFinish(getString(R.string.m_nobluetooth), ActivityMain.this);
            }
        } else {
            CClass.AlertFinish(getString(R.string.m_nobluetooth), ActivityMain.this);
        }
    }

    /**
     * The plain web variant sends the MAC address and the command. The reply flows into
     * onTaskComplette.
     */
    private void connectToWeb() {
        progress = getString(R.string.lbl_connecting) + "... \n" + getString(R.string.lbl_tointernet);
        pd.setMessage(progress);
        pd.show();
         postDataParams = new JSONObject();

        email = addIntent.getStringExtra("email");
        password = addIntent.getStringExtra("pass");

        mac = addIntent.getStringExtra("Mac");
        // http->https
        url = addIntent.getStringExtra("url");
        url = url.substring(0, 4) + "s" + url.substring(4);

        try {
            // The first post always carries the fixed literal in "password". The real salted value
            // replaces it only after the server answers "AES=".
            postDataParams.put("v","0.27");
            postDataParams.put("email", email);
            postDataParams.put("password", "<aes>");
            postDataParams.put("macaddr",mac);
            postDataParams.put("c",command);
            // The certificate file from the app assets is handed to the task along with the URL
            // and the form-encoded parameters.
            new webHTTPSPostTask(ActivityMain.this, getAssets().open("load-der_gsm0.crt")).execute(url, CClass.getPostDataString(postDataParams));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectToWebSSL() {
        progress = getString(R.string.lbl_connecting) + "... \n" + getString(R.string.lbl_tointernet);
        pd.setMessage(progress);
        pd.show();
        postDataParams = new JSONObject();

        mac = addIntent.getStringExtra("Mac");
        // Stored in the shared CClass field as well as sent, so other code reading CClass.pID sees
        // this shortcut's value.
        CClass.pID = addIntent.getStringExtra("pID");

        email = addIntent.getStringExtra("email");
        password = addIntent.getStringExtra("pass");
        // The first four MAC characters are parsed as hex to form the saldecode key, so a MAC
        // starting "1A2B" gives 0x1A2B, which is 6699.
        password=CClass.saldecode(Integer.parseInt(mac.substring(0, 4), 16),password);

        url =  "https://" + addIntent.getStringExtra("url");

        try {
            postDataParams.put("v","0.27");
            postDataParams.put("email", email);
            postDataParams.put("password", "<aes>");
            postDataParams.put("pID",CClass.pID);
            postDataParams.put("c",command);
            new webHTTPSPostTask(ActivityMain.this, getAssets().open("load-der_gsm0.crt")).execute(url, CClass.getPostDataString(postDataParams));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends pID and pIO as long extras plus a timer, defaulting to 3, instead of a "c" command,
     * and decodes the password the same way as connectToWebSSL.
     */
    private void connectToWebSSLPIO() {
        progress = getString(R.string.lbl_connecting) + "... \n" + getString(R.string.lbl_tointernet);
        pd.setMessage(progress);
        pd.show();
        postDataParams = new JSONObject();

        mac = addIntent.getStringExtra("Mac");

        email = addIntent.getStringExtra("email");
        password = addIntent.getStringExtra("pass");
        password=CClass.saldecode(Integer.parseInt(mac.substring(0, 4), 16),password);

        url =  "https://" + addIntent.getStringExtra("url");

        try {
            postDataParams.put("v","0.27");
            postDataParams.put("email", email);
            postDataParams.put("password", "<aes>");
            postDataParams.put("pID",addIntent.getLongExtra("pID",0));
            postDataParams.put("pIO",addIntent.getLongExtra("pIO",0));
            postDataParams.put("timer",addIntent.getIntExtra("timer", 3));
            new webHTTPSPostTask(ActivityMain.this, getAssets().open("load-der_gsm0.crt")).execute(url, CClass.getPostDataString(postDataParams));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Follow-up request after a P408 reply: it resends the same parameters, including the already
     * salted password, but without "c" and "timer". It pauses the calling thread for one second
     * before posting.
     */
    private void connectToWebAnswer(){

        try {
            postDataParams.remove("c");
            postDataParams.remove("timer");
            Thread.sleep(1000);
            new webHTTPSPostTask(this, getAssets().open("load-der_gsm0.crt")).execute(url, CClass.getPostDataString(postDataParams));

        } catch (Exception e) {
            e.printStackTrace();
        }
        pd.setMessage(getString(R.string.lbl_connecting) + "... \n");
    }

    /**
     * Matches type strings case-sensitively. Any unknown value maps to -1, which falls to the
     * default case and does nothing, leaving the screen open.
     */
    private void switchGate(String type) {
        final int T_BLUETOOTH = 0;
        final int T_WEB = 1;
        final int T_WEB_SSL = 2;
        final int T_WEBSSLPIO = 3;

        int connectionType;
        switch (type) {
            case "bluetooth":
                connectionType = T_BLUETOOTH;
                break;
            case "web":
                connectionType = T_WEB;
                break;
            case "webssl":
                connectionType = T_WEB_SSL;
                break;
            case "websslpio":
                connectionType = T_WEBSSLPIO;
                break;
            default:
                connectionType = -1;
                break;
        }

        switch (connectionType) {
            // bluetooth kommunikáció esetén
            case T_BLUETOOTH:

                //beolvassuk az eszköz Mac címét
                BTAddress = addIntent.getStringExtra("BTAddress");

                // On a device with no Bluetooth adapter this branch does nothing and shows no
                // message.
                if (CClass.myBluetoothAdapter != null) {
                    //Ha Bluetooth a telefonban még nincs bekapcsolva
                    if (!CClass.BTisONatStart) {
                        //bekapcsoljuk a Bluetootht
                        IntentFilter filter = new IntentFilter();
                        // The receiver is registered before enable() is called so the STATE_ON
                        // broadcast cannot be missed. connectToDevice runs from the receiver once
                        // the broadcast arrives.
                        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        BluetoothSwitch_run = true;
                        registerReceiver(BluetoothSwitch, filter);
                        CClass.myBluetoothAdapter.enable();

                        //Ha Bluetooth a telefonban már be van kapcsolva
                    } else {
                        //Ellenőrizzük, hogy van e ilyen eszköz a telefonban
                        connectToDevice();
                    }
                }
                break;

            //http kommunikáció esetén
            case T_WEB:
                // Each web variant first checks for an active connected network and closes with an
                // alert when there is none.
                if (isNetworkAvailable()){
                    connectToWeb();
                }else {
                    CClass.AlertFinish(getString(R.string.m_nointernet), ActivityMain.this);
                }
                break;

            case T_WEB_SSL:
                if (isNetworkAvailable()){
                    connectToWebSSL();
                }else {
                    CClass.AlertFinish(getString(R.string.m_nointernet), ActivityMain.this);
                }
                break;


            case T_WEBSSLPIO:
                if (isNetworkAvailable()){
                    connectToWebSSLPIO();
                }else {
                    CClass.AlertFinish(getString(R.string.m_nointernet), ActivityMain.this);
                }
                break;

            default:
                break;
        }
    }


    // <editor-fold desc="BT Kommunikáció kezelése" defaultstate="collapsed">
        private final Handler mHandler = new Handler() {
        // The expected order is DEVICE_NAME once connected, which sends the command, then WRITE,
        // which starts the reply timer, then READ on success. UNABLE and DEVICE_LOST end the
        // attempt early.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CClass.MESSAGE_DEVICE_NAME: // adatküldés
                    progress = getString(R.string.lbl_datasend) + "... \n" + CClass.device.getName();
                    pd.setMessage(progress);
                    // BigInteger drops leading zero bytes and adds a sign byte when the top bit is
                    // set, so "0001" becomes {0x01} and "FF" becomes {0x00, 0xFF}.
                    byte[] send = new BigInteger(command, 16).toByteArray();
                    // If the user already cancelled the dialog, the connection still completes but
                    // nothing is written.
                    if (pdcancel) {
                        mBTService.write(send);
                        Toast.makeText(ActivityMain.this, getString(R.string.m_commandsend), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case CClass.MESSAGE_WRITE: // várakozás a válaszra
                    // Waits five seconds for a reply and shows the remaining seconds on each
                    // one-second tick. If no READ arrives first, onFinish stops the service and
                    // reports failure.
                    cdt = new CountDownTimer(5000, 1000) { // 5000 = 5 sec, 1000 = 1 sec Visszaszámlálás
                        public void onTick(long millisUntilFinished) {
                            pd.setMessage(getString(R.string.m_wait) + (millisUntilFinished / 1000));
                        }

                        public void onFinish() {
                            pd.dismiss();
                            mBTService.stop();
                            CClass.AlertFinish(getString(R.string.m_commandnosuccess), ActivityMain.this);
                        }
                    };
                    cdt.start();
                    break;

                case CClass.MESSAGE_UNABLE: // csatlakozási hiba
                    // cdt is null if the connection fails before any write, hence the check.
                    if (cdt != null) {cdt.cancel();}
                    pd.dismiss();
                    CClass.AlertFinish(getString(R.string.m_noconnect), ActivityMain.this);
                    //Rezgessünk
                    vibrator.vibrate(100);
                    break;

                // Any received data counts as success: the reply content is not inspected here.
                case CClass.MESSAGE_READ: // sikeres válasz
                    //Állítsuk le az időzitőt
                    cdt.cancel();

                    //Zárjuk be az ablakot
                    pd.dismiss();

                    //Állítsuk le a BT szolgáltatást
                    mBTService.stop();

                    Toast.makeText(ActivityMain.this, getString(R.string.m_commandsuccess), Toast.LENGTH_SHORT).show();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finishAffinity();
                    }
                 break;
                // Stops the timer and the service but leaves the dialog showing.
                case CClass.MESSAGE_DEVICE_LOST:
                    cdt.cancel();
                    mBTService.stop();
                    break;
            }
        }
    };
    // </editor-fold>


    // <editor-fold desc="BT bekapcsolás" defaultstate="collapsed">
    private final BroadcastReceiver BluetoothSwitch = new BroadcastReceiver() {
        // Acts only on STATE_ON. It unregisters itself and clears BluetoothSwitch_run before
        // connecting, so onDestroy does not unregister it a second time.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_ON) {
                        BluetoothSwitch_run = false;
                        unregisterReceiver(this);
                        connectToDevice();
                    }
                }
            }
        }
    };
  // </editor-fold>

    @Override
    public void onTaskComplette(String result) {
        // The first four characters select the outcome. A null result is ignored and leaves the
        // dialog open, and a result shorter than four characters is shown as an error.
        if (result != null) {
            //Ha nincs timeout
            if (result.length()>=4) {
                switch (result.substring(0,4)) {
                    // Success is reported only when characters 4 to 7 are "ABAC". Otherwise
                    // nothing happens and the dialog stays up.
                    case "P400":
                        //Válasszuk le a sikert és lépjünk ki
                        if (result.substring(4,8).equals("ABAC")) {
                            Toast.makeText(ActivityMain.this, getString(R.string.m_commandsuccess), Toast.LENGTH_SHORT).show();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask();
                            } else {
                                finishAffinity();
                            }
                        }
                        break;
                    case "P401":
                        CClass.AlertFinish(getString(R.string.m_commandstore), ActivityMain.this);
                        //Rezgessünk 1dtm
                        vibrator.vibrate(100);
                        break;
                    // Sends the command-free follow-up through connectToWebAnswer, whose reply
                    // returns to this same method.
                    case "P408":
                        Toast.makeText(ActivityMain.this, getString(R.string.m_commandsend), Toast.LENGTH_SHORT).show();
                        //Kapcsolódjunk vissza
                        connectToWebAnswer();
                        pd.dismiss();
                        break;
                    case "P412":
                        Toast.makeText(ActivityMain.this, getString(R.string.m_commandsuccess), Toast.LENGTH_SHORT).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            finishAndRemoveTask();
                        } else {
                            finishAffinity();
                        }
                        break;

                    // Characters from index 36 on are parsed as a decimal key for salencode, and
                    // the request is resent with the salted password. The first four replies
                    // retry. On the fifth, tried becomes 5, which is greater than 4, so an alert
                    // ends the flow.
                    case "AES=":
                        tried++;
                        if (!pdcancel){
                            CClass.AlertFinish(getString(R.string.m_commanddeleted), ActivityMain.this);
                        }else {
                            if(tried > 4){
                                CClass.AlertFinish(getString(R.string.m_nouser), ActivityMain.this);
                            }else{
                                passwordsal=CClass.salencode(Integer.parseInt(result.substring(36)), password);
                                try {
                                    postDataParams.put("password",passwordsal);
                                    new webHTTPSPostTask(ActivityMain.this, getAssets().open("load-der_gsm0.crt")).execute(url, CClass.getPostDataString(postDataParams));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;

                    case "P507":
                        CClass.AlertFinish(getString(R.string.m_unexp), ActivityMain.this);
                        //Rezgessünk 1dtm
                        vibrator.vibrate(100);
                        break;

                    case "P602":
                        CClass.AlertFinish(getString(R.string.m_commandnosuccess), ActivityMain.this);
                        //Rezgessünk 1dtm
                        vibrator.vibrate(100);
                        break;

                    case "P603":
                        // Unlike the other failure codes, this one uses AlertOK rather than
                        // AlertFinish.
                        CClass.AlertOK(getString(R.string.m_noconnect), ActivityMain.this);
                        //Rezgessünk 1dtm
                        vibrator.vibrate(100);
                        break;

                    // Both codes share the same alert and vibration.
                    case "P611":
                    case "P614":
                        CClass.AlertFinish(getString(R.string.m_nopermission), ActivityMain.this);
                        //Rezgessünk 1dtm
                        vibrator.vibrate(100);
                        break;

                    case "P612":
                        CClass.AlertFinish(getString(R.string.m_IPAES), ActivityMain.this);
                        //Rezgessünk 1dtm
                        vibrator.vibrate(100);
                        break;

                    // Any other four-character prefix is shown in full after the generic error
                    // text.
                    default:
                        CClass.AlertFinish(getString(R.string.m_error) + result, ActivityMain.this);
                        break;
                }
            }else{
                CClass.AlertFinish(getString(R.string.m_error) + result, ActivityMain.this);
            }
        }
    }


    /**
     * Dismisses the dialog before showing the error, so no progress dialog stays behind the alert.
     */
    @Override
    public void onError(String error) {
        pd.dismiss();
        CClass.AlertFinish(getString(R.string.m_error) + error, ActivityMain.this);
    }


    /**
     * Returns false when there is no active network or it is not connected. Reachability of the
     * server itself is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
