/*
 * Lists Bluetooth controllers whose names match a fixed set of seven spellings and lets the user
 * pick one. The BluetoothPaired extra selects the mode. Paired mode shows bonded devices and opens
 * ActivityFuction on a tap. Otherwise discovery collects unbonded matches, a tap starts bonding,
 * and BTFind opens ActivityFuction and finishes once the bond completes. With the adapter off, the
 * receiver for the mode is registered before enable() and work resumes on STATE_ON. The chosen
 * device is stored in CClass.device, along with CClass.Mac and CClass.gsm_type.
 */
package hu.talrato.gatemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Set;

public class ActivityList extends AppCompatActivity
{
    private ProgressBar pbDiscovery;
    /**
     * True when the starting intent carried BluetoothPaired set to true; it stays false when there
     * are no extras.
     */
    private boolean paired;
    /**
     * These flags record which receivers are registered, so onDestroy unregisters only those.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean BluetoothSwitch_run;
    private boolean BTFind_run;
    private boolean BTUnpair_run;
    /**
     * This is set only on ACTION_DISCOVERY_STARTED, so the empty-result alert in BTFind fires only
     * after a discovery this screen actually saw start.
     */
    private boolean BTFind_discovery;

    /**
     * Holds the devices in the same order as the display strings in BTNameAdapter; both must be
     * added to and cleared together, or a tapped row picks the wrong device.
     */
    private ArrayAdapter<BluetoothDevice> BTAdapter;
    private ArrayAdapter<String> BTNameAdapter;

    /**
     * A snapshot from getBondedDevices, refreshed just before each call to BluetoothPaired, which
     * reads it.
     */
    private Set<BluetoothDevice> pairedDevices;

    private ProgressDialog pd = null;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (BluetoothSwitch_run) unregisterReceiver(BluetoothSwitch);
        if (BTFind_run) unregisterReceiver(BTFind);
        if (BTUnpair_run) unregisterReceiver(BTUnpair);
        // Discovery belongs to the adapter, not to this activity, so it is cancelled here rather
        // than left running.
        CClass.myBluetoothAdapter.cancelDiscovery();
        pbDiscovery.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        ListView BTDevices = findViewById(R.id.BTDevices);

        BTAdapter = new ArrayAdapter<>(ActivityList.this, android.R.layout.simple_list_item_1);
        BTNameAdapter = new ArrayAdapter<>(ActivityList.this, android.R.layout.simple_list_item_1);

        // Only the name strings are displayed; BTAdapter stays off-screen and is looked up by the
        // same row position.
        BTDevices.setAdapter(BTNameAdapter);

        pbDiscovery = findViewById(R.id.pbDiscovery);

        Button btnBack = findViewById(R.id.btnBack);
        pd= new ProgressDialog(this);

        BluetoothSwitch_run=false;
        BTFind_run=false;
        BTFind_discovery=false;

        BTDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Discovery is stopped first because an ongoing inquiry slows down bonding and
                // connections.
                CClass.myBluetoothAdapter.cancelDiscovery();

                CClass.device=BTAdapter.getItem(position);
                CClass.gsm_type=0;

                if (CClass.device !=null)
                {
                    // The lowercased MAC address, passed through CClass.noPoint, becomes
                    // CClass.Mac; for example AA:BB:CC:DD:EE:FF enters noPoint as
                    // aa:bb:cc:dd:ee:ff.
                    CClass.Mac=CClass.noPoint(CClass.device.getAddress().toLowerCase());

                    // A bonded device needs no pairing, so paired mode goes straight to the
                    // function menu and keeps this list on the back stack.
                    if(paired)
                    {
                        Intent myIntent = new Intent(ActivityList.this, ActivityFuction.class);
                        startActivity(myIntent);
                    }
                    else
                    {
                        // Unpaired mode shows the connecting dialog and starts bonding; the
                        // outcome arrives later as ACTION_BOND_STATE_CHANGED in BTFind, which
                        // dismisses the dialog.
                        pd.setMessage(getString(R.string.lbl_connecting)+"... \n");
                        pd.show();

                        try
                        {
                            // createBond is found by reflection and invoked with no arguments; if
                            // lookup or invocation throws, only the stack trace is printed.
                            Method m = CClass.device.getClass().getMethod("createBond", (Class[]) null);
                            m.invoke(CClass.device, (Object[]) null);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        BTDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // A long press asks for confirmation in a custom yes/cancel dialog before
                // unpairing the pressed device.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityList.this,R.style.AppThemeDialog);
                LayoutInflater adbInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                // Inflating against a throwaway LinearLayout with attachToRoot false gives the
                // root view layout params without adding it to any parent.
                @SuppressLint("InflateParams") View dialogLayout = adbInflater.inflate(R.layout.dialog_yescancel, new LinearLayout(ActivityList.this), false);
                alertDialog.setView(dialogLayout);

                final AlertDialog dialog = alertDialog.create();

                Button btnOK = dialogLayout.findViewById(R.id.btnOK);
                Button btnCancel = dialogLayout.findViewById(R.id.btnCancel);

                TextView tvTitle = dialogLayout.findViewById(R.id.tvTitle);

                tvTitle.setText(R.string.lbl_unpair);

                btnOK.setOnClickListener(v ->
                {
                    // The device is read at the captured position when OK is pressed, not when the
                    // dialog opened.
                    CClass.device = BTAdapter.getItem(position);

                    IntentFilter filter_bond_changed = new IntentFilter();
                    filter_bond_changed.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

                    // Registered before removeBond so the bond change cannot be missed. BTUnpair
                    // unregisters itself on its first event, else onDestroy does.
                    BTUnpair_run=true;
                    registerReceiver(BTUnpair,filter_bond_changed);

                    // unpairDevice returns at once; BTUnpair reloads the list when the first
                    // bond-state broadcast arrives, whichever device it concerns.
                    unpairDevice(CClass.device);

                    dialog.dismiss();
                });
                btnCancel.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // Returning true consumes the long press, so the item click listener does not also
                // run for this gesture.
                return true;
            }
        });

        // Tapping the spinning progress bar cancels discovery and hides the bar.
        pbDiscovery.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CClass.myBluetoothAdapter.cancelDiscovery();
                pbDiscovery.setVisibility(View.GONE);
            }
        });

        btnBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btnBack.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // finishAffinity closes this activity together with those below it in the task
                // that share its affinity.
                finishAffinity();
                return false;
            }
        });

        Bundle extras = getIntent().getExtras();
        if(extras != null) paired = extras.getBoolean("BluetoothPaired");

        // getBondedDevices and startDiscovery both need the adapter on, so with Bluetooth off a
        // receiver for ACTION_STATE_CHANGED is registered first and enable() is called last,
        // letting the work continue on STATE_ON.
        if (!CClass.myBluetoothAdapter.isEnabled())
        {
            IntentFilter Action_state_changed = new IntentFilter();
            Action_state_changed.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            if (paired)
            {
                BluetoothSwitch_run=true;
                registerReceiver(BluetoothSwitch,Action_state_changed);
            }
            else
            {
                BTFind_run=true;

                // BTFind receives the discovery and bond actions on the same filter as the state
                // change, so one receiver carries the flow from power-on through discovery to
                // bonding.
                Action_state_changed.addAction(BluetoothDevice.ACTION_FOUND);
                Action_state_changed.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                Action_state_changed.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                Action_state_changed.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

                registerReceiver(BTFind, Action_state_changed);
            }
            // enable() only requests the change; the STATE_ON broadcast arrives later and
            // asynchronously.
            CClass.myBluetoothAdapter.enable();
        }
        else
        {
            if (paired)
            {
                pairedDevices=CClass.myBluetoothAdapter.getBondedDevices();
                BluetoothPaired();
            }
            else
            {
                IntentFilter Action_found=new IntentFilter();

                Action_found.addAction(BluetoothDevice.ACTION_FOUND);
                Action_found.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                Action_found.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                Action_found.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

                BTFind_run=true;
                registerReceiver(BTFind,Action_found);
                // BTFind is registered before startDiscovery, so ACTION_DISCOVERY_STARTED is not
                // missed.
                CClass.myBluetoothAdapter.startDiscovery();
            }
        }

    }

    //-----------------------------------------------------------------------------------------------

    private final BroadcastReceiver BluetoothSwitch= new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // Intermediate states such as STATE_TURNING_ON are ignored. On STATE_ON the
                // receiver clears its flag before unregistering itself, so onDestroy will not
                // unregister it a second time, and then it lists the bonded devices.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
                {
                    BluetoothSwitch_run=false;
                    unregisterReceiver(BluetoothSwitch);

                    pairedDevices=CClass.myBluetoothAdapter.getBondedDevices();
                    BluetoothPaired();
                }
            }
        }
    };

    //-----------------------------------------------------------------------------------------------

    private final BroadcastReceiver BTFind = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each action string is mapped to a code from 0 to 4 and handled in the second switch;
            // an unlisted action leaves i at -1 and nothing happens.
            int i=-1;

            switch (action)
            {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    i=0;
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    i=1;
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    i=2;
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    i=3;
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    i=4;
                    break;
            }

            switch (i)
            {
                // STATE_ON starts discovery when BTFind was registered with the adapter off;
                // BTFind_discovery is reset so that only a discovery seen starting can raise the
                // empty alert.
                case 0: if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
                        {
                            CClass.myBluetoothAdapter.startDiscovery();
                            BTFind_discovery=false;
                        }
                        break;
                case 1: int BondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        int PrevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                        // Only a completed bond (BONDING to BONDED) moves on. A failed bond (BONDING
                        // to NONE) only closes the connecting dialog; unbonding is ignored.
                        if (BondState==BluetoothDevice.BOND_BONDED && PrevBondState==BluetoothDevice.BOND_BONDING)
                        {
                            pd.dismiss();

                            // The flag is cleared and the receiver unregisters itself here,
                            // because finish() leads to onDestroy, which unregisters only flagged
                            // receivers.
                            BTFind_run=false;
                            unregisterReceiver(BTFind);

                            Intent myIntent = new Intent(ActivityList.this, ActivityFuction.class);
                            startActivity(myIntent);

                            // Finishing removes this list, so Back from ActivityFuction does not
                            // return to discovery.
                            finish();
                        }
                        else if (BondState==BluetoothDevice.BOND_NONE && PrevBondState==BluetoothDevice.BOND_BONDING) pd.dismiss();
                        break;

                case 2: pbDiscovery.setVisibility(View.VISIBLE);
                        BTFind_discovery=true;
                        break;

                case 3: pbDiscovery.setVisibility(View.GONE);

                        // For example, if discovery finds no matching device, getCount() is 0 and
                        // the flag is true, so the no-new-device alert appears; with one WiFi_Gate
                        // found the count is 1 and nothing is shown. The flag is cleared so the
                        // alert appears only once.
                        boolean empty=BTAdapter.getCount() == 0;
                        if (BTFind_discovery & empty)
                        {
                            BTFind_discovery=false;
                            CClass.AlertFinish(getString(R.string.m_nonewbluetooth),ActivityList.this);
                        }
                        break;

                case 4: BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only unbonded devices are offered here, since bonded ones belong to
                        // paired mode.
                        if (device.getBondState() == BluetoothDevice.BOND_NONE)
                        {
                            try
                            {
                                // The name must match one of seven exact spellings. A device with
                                // no name makes getName() return null, and the resulting
                                // NullPointerException is caught, so that device is skipped.
                                if (device.getName().equals("WiFi_Gate") || device.getName().equals("WiFi/BT Controller") || device.getName().equals("WiFi/BT Programer") || device.getName().equals("Combo Programer")
                                        || device.getName().equals("Combo programer") || device.getName().equals("Combo_programer") || device.getName().equals("Combo_Programer"))
                                {
                                    // Discovery can report the same device more than once;
                                    // getPosition relies on BluetoothDevice.equals, which compares
                                    // addresses, so each address is listed once and both adapters
                                    // grow together.
                                    if (BTAdapter.isEmpty())
                                    {
                                        BTAdapter.add(device);
                                        BTNameAdapter.add(device.getName() + "\n" + device.getAddress());
                                    }
                                    else if (BTAdapter.getPosition(device) == -1)
                                    {
                                        BTAdapter.add(device);
                                        BTNameAdapter.add(device.getName() + "\n" + device.getAddress());
                                    }
                                    BTNameAdapter.notifyDataSetChanged();
                                }
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
            }
        }
    };

    //-----------------------------------------------------------------------------------------------

    private final BroadcastReceiver BTUnpair = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // The receiver drops its flag and unregisters itself on the first bond-state
                // broadcast, then reloads the bonded devices so an unpaired controller leaves the
                // list.
                BTUnpair_run=false;
                unregisterReceiver(BTUnpair);
                pairedDevices=CClass.myBluetoothAdapter.getBondedDevices();
                BluetoothPaired();
            }
        }
    };

    //-----------------------------------------------------------------------------------------------

    private void BluetoothPaired()
    {
        // Both adapters are emptied and refilled together to keep their positions aligned; here a
        // null name is checked before comparing.
        BTAdapter.clear();
        BTAdapter.notifyDataSetChanged();

        BTNameAdapter.clear();
        BTNameAdapter.notifyDataSetChanged();

        if (pairedDevices.size() > 0)
        {
            // Iteration follows the Set returned by getBondedDevices, so row order is not
            // guaranteed to stay the same between refreshes.
            for (BluetoothDevice device : pairedDevices)
            if (device.getName() != null && (device.getName().equals("WiFi_Gate") || device.getName().equals("WiFi/BT Controller") || device.getName().equals("WiFi/BT Programer") || device.getName().equals("Combo Programer")
                    || device.getName().equals("Combo programer") || device.getName().equals("Combo_programer") || device.getName().equals("Combo_Programer")))
            {
                BTAdapter.add(device);
                BTNameAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
        BTAdapter.notifyDataSetChanged();
        BTNameAdapter.notifyDataSetChanged();
    }


    //-----------------------------------------------------------------------------------------------

    private void unpairDevice(BluetoothDevice device)
    {
        try
        {
            // removeBond is called by reflection with no arguments; failures are only printed, and
            // the list refresh depends on BTUnpair receiving a bond-state broadcast.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) { e.printStackTrace(); }
    }
    
}
