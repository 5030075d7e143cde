/*
 * Drives a start screen that offers three ways to reach a controller: listing already bonded
 * Bluetooth devices, discovering unbonded ones, or logging in to a web server to fetch stored MAC
 * entries. Bluetooth results go into the shared CClass.BTAdapter and CClass.NameAdapter, which the
 * list view shows through connectAdapter, and two broadcast receivers fill them as adapter and
 * discovery events arrive. The web path sends the form data through webHTTPSPostTask and handles
 * the answer in onTaskComplette. There an AES= reply triggers a second request carrying the
 * encoded password, and a MAC list reply either opens ActivitySettingIcon or fills the list. The
 * _run flags record which receiver is registered, so each mode switch and onDestroy unregister
 * only those.
 */
package hu.talrato.gatemanager;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMainNew extends AppCompatActivity implements CClass.WebCompletteListener {

    Context context=this;
    ProgressBar pbDiscovery;
    Set<BluetoothDevice> pairedDevices;
    AdapterBtList connectAdapter;
    /**
     * url is built in connectToWeb and reused by the encoded-password request in onTaskComplette,
     * so it must be set before any AES= reply is handled.
     */
    String maclocal,url;
    /**
     * Counts AES= replies for one login. It is reset to 0 on each login click, and a fifth reply
     * ends the retries with the m_nouser alert.
     */
    int aes;
    EditText etEmail,etPassword;
    RelativeLayout llweb;
    ListView lv;
    /**
     * PlaceAdapter and MacAdapter hold the place and raw MAC of each entry from a P409/P410 reply
     * at the same index as its row in CClass.NameAdapter, so all three are cleared and filled
     * together.
     */
    private final ArrayList<String> PlaceAdapter = new ArrayList<>();
    private final ArrayList<String> MacAdapter = new ArrayList<>();
    /**
     * Each _run flag is set true just before its receiver is registered and false whenever it is
     * unregistered, so unregisterReceiver is only called for a registered receiver; otherwise it
     * would throw IllegalArgumentException. newBluetoothOn_discovery marks a scan under way, so
     * the empty-result alert fires once per scan.
     */
    boolean pairedBluetoothOn_run=false,newBluetoothOn_run=false,newBluetoothOn_discovery=false;
    /**
     * Created in connectToWeb; the listener methods below dismiss it, so they rely on a login
     * request having gone out.
     */
    ProgressDialog pd=null;

    /**
     * Waits for the adapter to reach STATE_ON after btnPairedBT switched Bluetooth on, ignoring
     * intermediate states such as turning on. It then unregisters itself, with the flag cleared
     * first so onDestroy does not unregister it again, and lists the bonded devices.
     */
    private final BroadcastReceiver pairedBluetoothOn = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        pairedBluetoothOn_run=false;
                        unregisterReceiver(pairedBluetoothOn);
                        pairedDevices = CClass.myBluetoothAdapter.getBondedDevices();
                        BluetoothPaired();
                        break;
                }
            }
        }
    };

    /**
     * Handles discovery and pairing events for the new-device mode. The action string is first
     * mapped to an index so the second switch works on ints; an unknown action gets -1 and has no
     * effect.
     */
    private final BroadcastReceiver newBluetoothOn = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final int i;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: i = 0; break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: i = 1; break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: i = 2; break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: i = 3; break;
                case BluetoothDevice.ACTION_FOUND:  i = 4; break;
                default: i = -1; break;
            }

            switch (i) {
                case 0: {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Once the adapter is on, discovery starts and the discovery flag is cleared;
                    // a following DISCOVERY_STARTED sets it again.
                    if (state == BluetoothAdapter.STATE_ON) {
                        CClass.myBluetoothAdapter.startDiscovery();
                        newBluetoothOn_discovery=false;
                    }
                    break;
                }
                case 1: {
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final int PrevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    // Only the BONDING to BONDED transition counts as a finished pairing; a failed
                    // or removed bond leaves the receiver running. On success the receiver is
                    // unregistered before this activity finishes, so it is not left registered.
                    if (bondState == BluetoothDevice.BOND_BONDED & PrevBondState == BluetoothDevice.BOND_BONDING) {
                        newBluetoothOn_run=false;
                        unregisterReceiver(newBluetoothOn);
                        Intent intent1 = new Intent(ActivityMainNew.this, ActivityFuction.class);
                        startActivity(intent1);
                        finish();
                    }
                    break;
                }
                case 2:
                    pbDiscovery.setVisibility(View.VISIBLE);
                    newBluetoothOn_discovery=true;
                    break;
                case 3:
                    pbDiscovery.setVisibility(View.GONE);
                    // ha nem talált semmi thingy sztringet akkor hiba
                    boolean empty = CClass.BTAdapter.getCount()==0;
                    // The alert fires only while a scan was marked under way and no matching
                    // device was added. For example, a scan that found three phones but no listed
                    // controller ends with a count of 0 and shows m_nonewbluetooth. The flag is
                    // cleared so a repeated FINISHED does not alert twice.
                    if (newBluetoothOn_discovery & empty){
                        newBluetoothOn_discovery=false;
                        CClass.AlertFinish(getString(R.string.m_nonewbluetooth),ActivityMainNew.this);
                    }
                    break;
                case 4:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only unbonded devices are offered here; bonded ones belong to the paired
                    // list.
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        try {
                            // For a device with no name, getName() returns null, so the equals
                            // call throws and the catch below skips that device. Matching is exact
                            // and case-sensitive, which is why several spellings are listed.
                            if (  device.getName().equals("WiFi_Gate") ||
                                    device.getName().equals("WiFi/BT Controller") ||
                                    device.getName().equals("WiFi/BT Programer") ||
                                    device.getName().equals("Combo Programer") ||
                                    device.getName().equals("Combo programer") ||
                                    device.getName().equals("Combo_programer") ||
                                    device.getName().equals("Combo_Programer")) {
                                CClass.BTAdapter.add(device);
                                CClass.NameAdapter.add(device.getName()+"\n"+device.getAddress());
                                // The shared adapters stay index-aligned, with a row's position in
                                // NameAdapter matching its device in BTAdapter; connectAdapter
                                // must also be notified so the list view redraws.
                                CClass.BTAdapter.notifyDataSetChanged();
                                connectAdapter.notifyDataSetChanged();
                            }

                        } catch (NullPointerException exception) {
                            exception.printStackTrace();
                        }
                    }
                    break;
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            // Flipping the theme flag and restarting with the same intent lets onCreate apply the
            // other theme, because setTheme only takes effect before the content view is built.
            case R.id.darklight:
                CClass.darklight = !CClass.darklight;
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                break;
            // Help and Exit reuse the button handlers through performClick, so the menu and the
            // buttons behave the same.
            case R.id.help:
                findViewById(R.id.btnHelp).performClick();
                break;
            case R.id.exit:
                findViewById(R.id.btnExit).performClick();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each receiver is unregistered only when its flag shows it is registered. Discovery is
        // cancelled here because it runs on the adapter and would otherwise outlast the activity.
        if (pairedBluetoothOn_run) unregisterReceiver(pairedBluetoothOn);
        pairedBluetoothOn_run=false;

        if (newBluetoothOn_run) unregisterReceiver(newBluetoothOn);
        newBluetoothOn_run=false;

        if (CClass.myBluetoothAdapter != null) CClass.myBluetoothAdapter.cancelDiscovery();
        pbDiscovery.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to apply to this
        // activity.
        if (CClass.darklight) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_new);

        CClass.myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Records whether Bluetooth was already on when the screen opened; with no adapter the
        // value is left unchanged.
        if (CClass.myBluetoothAdapter != null) CClass.BTisONatStart=CClass.myBluetoothAdapter.isEnabled();

        Button btnNewBT =   findViewById(R.id.btnNewBT);
        Button btnPairedBT =findViewById(R.id.btnPairedBT);
        Button btnWeb =     findViewById(R.id.btnWeb);
        Button btnSetting = findViewById(R.id.btnSetting);
        Button btnHelp =    findViewById(R.id.btnHelp);
        Button btnExit =    findViewById(R.id.btnExit);
        Button btnLogin =   findViewById(R.id.btnLogin);

        etEmail =           findViewById(R.id.etEmail);
        etPassword =        findViewById(R.id.etPassword);
        llweb =             findViewById(R.id.llweb);
        lv =                findViewById(R.id.lv);
        pbDiscovery =       findViewById(R.id.pbDiscovery);

        // The adapters are static on CClass, so they outlive this activity. They are built on
        // first creation; on a restart, such as the theme toggle, the old rows are kept and the
        // list is shown again.
        if (CClass.BTAdapter==null) {
            CClass.BTAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_1);
            CClass.NameAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
        }
        else lv.setVisibility(View.VISIBLE);

        // connectAdapter wraps CClass.NameAdapter, so every change to that adapter is followed by
        // connectAdapter.notifyDataSetChanged to redraw the list.
        connectAdapter =new AdapterBtList(this, CClass.NameAdapter);
        lv.setAdapter(connectAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContextThemeWrapper ctw;
                // The popup theme follows the same dark/light flag as the activity. The menu is
                // inflated and shown, with no item click handler set here.
                if (CClass.darklight) ctw = new ContextThemeWrapper( context, R.style.PopupDark);
                else                  ctw = new ContextThemeWrapper( context, R.style.PopupLight);
                PopupMenu lvpopup = new PopupMenu(ctw,view);

                MenuInflater inflater=lvpopup.getMenuInflater();
                inflater.inflate(R.menu.lv_menu,lvpopup.getMenu());
                lvpopup.setGravity(Gravity.END);

                lvpopup.show();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeypad();

                // Resetting the counter gives each login its own allowance of AES= rounds.
                aes=0;
                // internet kapcsolat ellenőrzése
                if (isNetworkAvailable()) connectToWeb();
                else CClass.AlertOK(getString(R.string.m_nointernet),ActivityMainNew.this);

            }
        });

        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // web connect
                lv.setVisibility(View.GONE);

                // Leaving Bluetooth mode: both receivers are dropped, discovery is stopped and the
                // shared lists are emptied before the web form is shown, so late Bluetooth events
                // cannot add rows.
                if (pairedBluetoothOn_run) unregisterReceiver(pairedBluetoothOn);
                pairedBluetoothOn_run=false;

                if (newBluetoothOn_run) unregisterReceiver(newBluetoothOn);
                newBluetoothOn_run=false;

                if (CClass.myBluetoothAdapter != null) CClass.myBluetoothAdapter.cancelDiscovery();
                pbDiscovery.setVisibility(View.GONE);
                CClass.BTAdapter.clear();
                CClass.NameAdapter.clear();
                CClass.BTAdapter.notifyDataSetChanged();
                CClass.NameAdapter.notifyDataSetChanged();
                connectAdapter.notifyDataSetChanged();
                llweb.setVisibility(View.VISIBLE);

            }
        });

        btnPairedBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // paried bluetooth
                llweb.setVisibility(View.GONE);

                // Only the new-device receiver is dropped here; the paired receiver is left as it
                // is.
                if (newBluetoothOn_run) unregisterReceiver(newBluetoothOn);
                newBluetoothOn_run=false;

                CClass.myBluetoothAdapter.cancelDiscovery();
                pbDiscovery.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
                CClass.BTAdapter.clear();
                CClass.NameAdapter.clear();
                CClass.BTAdapter.notifyDataSetChanged();
                CClass.NameAdapter.notifyDataSetChanged();
                connectAdapter.notifyDataSetChanged();

                // With Bluetooth on, the bonded set is read at once. Otherwise the receiver is
                // registered before enable(), so the STATE_ON broadcast cannot arrive before
                // anything listens.
                if (CClass.myBluetoothAdapter.isEnabled()) {
                    pairedDevices = CClass.myBluetoothAdapter.getBondedDevices();
                    BluetoothPaired();
                } else {
                    // BT OFF - bekapcsolás
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    pairedBluetoothOn_run=true;
                    registerReceiver(pairedBluetoothOn, intentFilter);
                    CClass.myBluetoothAdapter.enable();
                }

            }
        });

        btnNewBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // new bluetooth
                llweb.setVisibility(View.GONE);

                // Both branches below register the same four actions and set both flags. They
                // differ only in whether discovery starts now or the adapter is switched on first.
                if (pairedBluetoothOn_run) unregisterReceiver(pairedBluetoothOn);
                pairedBluetoothOn_run=false;

                lv.setVisibility(View.VISIBLE);
                CClass.BTAdapter.clear();
                CClass.NameAdapter.clear();
                CClass.BTAdapter.notifyDataSetChanged();
                CClass.NameAdapter.notifyDataSetChanged();
                connectAdapter.notifyDataSetChanged();

                if (CClass.myBluetoothAdapter.isEnabled()) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    newBluetoothOn_run=true;
                    // The flag is set before discovery, so a DISCOVERY_FINISHED with no match
                    // reports the empty result.
                    newBluetoothOn_discovery=true;
                    registerReceiver(newBluetoothOn, intentFilter);
                    CClass.myBluetoothAdapter.startDiscovery();
                } else {
                    // BT OFF - bekapcsolás
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    newBluetoothOn_run=true;
                    newBluetoothOn_discovery=true;
                    registerReceiver(newBluetoothOn, intentFilter);
                    CClass.myBluetoothAdapter.enable();
                }
            }
        });

        // Tapping the progress bar stops the scan by hand; the DISCOVERY_FINISHED broadcast that
        // follows still runs the empty-list check.
        pbDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CClass.myBluetoothAdapter.cancelDiscovery();
                pbDiscovery.setVisibility(View.GONE);
            }
        });


        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same theme toggle and restart as the darklight menu item.
                CClass.darklight = !CClass.darklight;
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent (ActivityMainNew.this,ActivityHelp.class);
                startActivity(intent);
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // finishAndRemoveTask exists only from API 21, so older versions close the task's
                // activities with finishAffinity instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finishAffinity();
                }

            }
        });

        // előző adatok betöltése
        CClass.sharedPrefRead(this);

    }

    //****************************************************************************************************
    //*                   BLUETOOTH FUNCTIONS                                                            *
    //****************************************************************************************************

    private void BluetoothPaired(){

        // Fills the shared adapters from pairedDevices, which each caller sets from
        // getBondedDevices just before calling. Names are matched against the same fixed list as
        // discovery, and null names are skipped up front. With an empty set, the adapters are
        // still notified so the cleared list redraws.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() == null) continue;
                if (  device.getName().equals("WiFi_Gate") ||
                        device.getName().equals("WiFi/BT Controller") ||
                        device.getName().equals("WiFi/BT Programer") ||
                        device.getName().equals("Combo Programer") ||
                        device.getName().equals("Combo programer") ||
                        device.getName().equals("Combo_programer") ||
                        device.getName().equals("Combo_Programer")) {
                    CClass.BTAdapter.add(device);
                    CClass.NameAdapter.add(device.getName()+"\n"+device.getAddress());
                }
            }
        }

        CClass.BTAdapter.notifyDataSetChanged();
        CClass.NameAdapter.notifyDataSetChanged();
        connectAdapter.notifyDataSetChanged();

    }

    //****************************************************************************************************
    //*                   WEB FUNCTIONS                                                                  *
    //****************************************************************************************************

    private boolean isNetworkAvailable() {
        // A network counts as available only when an active one exists and reports connected; with
        // no active network, getActiveNetworkInfo returns null.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void connectToWeb() {

        JSONObject jsonObj;

        // form data másolás
        jsonObj = new JSONObject();
        // The typed values go to CClass so that onTaskComplette can encode the password and resend
        // the email in the AES= round.
        CClass.Email = etEmail.getText().toString();
        CClass.Password = etPassword.getText().toString();
        // maclocal is the fixed "?" in both the first and the encoded request.
        maclocal = "?";

        url = CClass.URL + CClass.CONTROLPHP;

        // Both fields must be non-empty; otherwise no request is sent and no progress dialog is
        // created.
        if ( !CClass.Email.equals("") & !CClass.Password.equals("")) {
            try {
                // The first request carries the fixed string "<aes>" in the password field rather
                // than the typed password. The typed password is sent only in encoded form, after
                // the server answers with AES=.
                jsonObj.put("v","0.27");
                jsonObj.put("email", CClass.Email);
                jsonObj.put("password", "<aes>");
                jsonObj.put("macaddr",maclocal);

                // The certificate file is opened from the app assets and handed to the task
                // together with this activity as its listener, so the reply comes back through
                // onTaskComplette or onError.
                new webHTTPSPostTask(this,getAssets().open("load-der_gsm0.crt")).execute("https://" + url, CClass.getPostDataString(jsonObj),"");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dialog is shown after the task has been started, and it is dismissed by
            // onTaskComplette or onError.
            pd = new ProgressDialog(ActivityMainNew.this);
            pd.setMessage(getString(R.string.lbl_connecting) + "... " + "\n");
            pd.show();
        }
        else CClass.AlertOK(getString(R.string.m_nofill),ActivityMainNew.this);

    }

    @Override
    public void onTaskComplette(String s) {
        // kódok:
        // P161 email null
        // P401 mac store ok
        // P408 send command ok
        // P409, P410 mac lista
        // P505 nofind mac
        // P603 noConnect sql

        if (s==null || s.length()<4) {
            // Replies too short to hold a four-character code are dropped silently, only closing
            // the dialog.
            pd.dismiss();
            return;
        }

        // The first four characters select the action; everything after them is payload, such as
        // the seek number for AES= or the JSON for P409/P410.
        switch (s.substring(0,4)){
            case "AES=":
                aes++;
                // Up to four encoded rounds are sent for one login (aes 1 to 4); a fifth AES=
                // reply shows m_nouser instead.
                if (aes<5) {

                    // visszakódolandó string
                    StringBuilder encodeStringBuilder = new StringBuilder();
                    // szerverrõl kapott seek (36)
                    int seek = Integer.parseInt(s.substring(36));
                    // ahova a titkosítandó adatok kerülnek
                    byte b;
                    // wordB starts at 100 bytes and doubles when fewer than two free slots remain,
                    // since each loop pass writes two bytes.
                    byte[] wordB  = new byte[100];
                    byte[] seed   = new byte[1];

                    SecureRandom random = new SecureRandom();
                    random.nextBytes(seed);
                    b=seed[0];
                    // Byte 0 is a random key, and each password character is stored XORed with it.
                    wordB[0] = b;
                    int i=0,j=1;

                    // Each pass writes one random marker byte. If the marker's 0x02 bit is set,
                    // the next byte is the next password character XOR wordB[0]; otherwise it is a
                    // random filler and no character is used. A two-character password thus gives
                    // at least 1 + 2*2 = 5 bytes, plus two for every filler pass. Only the low 8
                    // bits of each char survive the byte cast.
                    while (i<CClass.Password.length()) {
                        if (j + 2 > wordB.length) wordB = Arrays.copyOf(wordB, wordB.length * 2);
                        random.nextBytes(seed);
                        b=seed[0];
                        wordB[j++] = b;

                        if ((b & 0x02) == 0x02) {
                            b = (byte)(CClass.Password.charAt(i++) ^ wordB[0]) ;
                            wordB[j++] = b;
                        }
                        else{
                            random.nextBytes(seed);
                            b=seed[0];
                            wordB[j++] = b;
                        }
                    }

                    // a seek 4 bájtja sorban ismétlődve XOR-olva a bájtokra
                    for (i=0 ; i < j ; i++) {
                        // The bytes of seek are applied lowest first. For seek 0x01020304, bytes 0
                        // to 3 are XORed with 0x04, 0x03, 0x02 and 0x01, and byte 4 starts again
                        // at 0x04. The shift binds looser than the multiply and tighter than the
                        // mask, so this reads (seek >> ((i%4)*8)) & 0xFF.
                        b= (byte)(seek >> (i % 4)* 8 & 0xFF);
                        // %02x on a byte prints its unsigned value, so each byte gives exactly two
                        // hex digits and the string is 2*j characters long.
                        encodeStringBuilder.append(String.format("%02x",(byte) (wordB[i] ^ b)));
                    }

                    JSONObject JsonObj = new JSONObject();
                    try {
                        JsonObj.put("v", "0.27");
                        JsonObj.put("email", CClass.Email);
                        JsonObj.put("password",encodeStringBuilder.toString());
                        JsonObj.put("macaddr", maclocal);
                        // The same url and certificate asset are used; only the password field
                        // differs from the first request. If building or sending fails, control
                        // reaches the break and the dialog is closed.
                        new webHTTPSPostTask(this, getAssets().open("load-der_gsm0.crt")).execute("https://" + url, CClass.getPostDataString(JsonObj));
                        // the dialog stays up until the server answers the encoded password
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else CClass.AlertOK(getString(R.string.m_nouser),ActivityMainNew.this);

                break;

            case "P401":
                CClass.AlertFinish(getString(R.string.m_commandstore),ActivityMainNew.this);
                break;

            case "P408":
                CClass.AlertFinish(getString(R.string.m_commandsend),ActivityMainNew.this);
                break;

            case "P409":
            case "P410":
                try {
                    // The email is saved as confirmed before parsing, so it is stored even if the
                    // JSON below fails.
                    CClass.myEmail = CClass.Email;
                    CClass.sharedPrefRefresh(this);

                    // The payload after the code is a JSON object whose MAC array holds entries
                    // with mac_place and mac_addr.
                    JSONObject jsonObj = new JSONObject(s.substring(4));
                    // NameAdapter is the same adapter the Bluetooth modes use, so these rows
                    // replace any device rows. The three lists are cleared together to keep them
                    // index-aligned.
                    CClass.NameAdapter.clear();
                    PlaceAdapter.clear();
                    MacAdapter.clear();

                    JSONArray jsonArray= jsonObj.getJSONArray("MAC");
                    // mac address listbe rendezése
                    for(int i=0;i< jsonArray.length();i++){
                        JSONObject json= jsonArray.getJSONObject(i);
                        // The shown text is the place, a newline and the upper-cased address
                        // passed through CClass.rePoint; MacAdapter keeps the address as received.
                        CClass.NameAdapter.add(json.getString("mac_place")+"\n"+CClass.rePoint(json.getString("mac_addr").toUpperCase()));
                        PlaceAdapter.add(json.getString("mac_place"));
                        MacAdapter.add(json.getString("mac_addr"));
                    }
                    // ha nincs mac, üzenet
                    if (jsonArray.length()==0) CClass.AlertOK(getString(R.string.m_nomac),ActivityMainNew.this);
                    else {
                        // With exactly one entry, the settings screen opens at once, with that
                        // entry's place and MAC set in CClass, noBluetooth true and an empty
                        // localname. With several entries, the user picks from the list.
                        if (jsonArray.length()==1){
                            // ha csak egy mac van akkor egyenesen a beállítás ablak
                            Intent intent = new Intent(this, ActivitySettingIcon.class);
                            CClass.Place=PlaceAdapter.get(0);
                            CClass.Mac=MacAdapter.get(0);
                            Bundle b = new Bundle();
                            b.putBoolean("noBluetooth",true);
                            b.putString("localname","");
                            intent.putExtras(b);
                            startActivity(intent);

                        }
                        else {
                            // mac adatok megjelenítése
                            llweb.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                            CClass.NameAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case "P161":
                CClass.AlertOK(getString(R.string.m_noemail),ActivityMainNew.this);
                break;

            case "P505":
                CClass.AlertOK(getString(R.string.m_nomac),ActivityMainNew.this);
                break;

            case "P603":
                CClass.AlertOK(getString(R.string.m_noconnect),ActivityMainNew.this);
                break;

            default:
                // ERROR
                CClass.AlertOK(s,ActivityMainNew.this);
        }

        // Every branch except a successfully sent AES round reaches this dismiss.
        pd.dismiss();
    }

    @Override
    public void onError(String error) {
        // A failed request closes the dialog and shows m_error through AlertFinish; no retry is
        // made.
        pd.dismiss();
        CClass.AlertFinish(getString(R.string.m_error),ActivityMainNew.this);
    }

    private void hideKeypad(){
        // Hiding the keypad for both fields covers whichever of them held focus.
        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
    }
}
