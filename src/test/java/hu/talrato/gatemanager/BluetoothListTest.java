/*
 * Robolectric tests of ActivityList in both modes and of the ActivityFuction device menu.
 * TestSupport helpers prepare the adapter and its devices, send system broadcasts, read the dialog
 * on screen and click a view to get the intent it starts. Each GateController here only supplies a
 * BluetoothDevice with a name and an address. The screens and the tests share the static CClass
 * fields: setUp fills the adapter field, and the tests read back the device and MAC that a tapped
 * row leaves there.
 */
package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.bluetooth;
import static hu.talrato.gatemanager.TestSupport.broadcast;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import hu.talrato.gatemanager.stubs.GateController;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4 and 5: the paired and discovered controller lists and the device menu. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothListTest {
    private GateController gate;
    private GateController speaker;

    @Before
    public void setUp() {
        // CClass.myBluetoothAdapter is static and read by the screens, so each test points it at
        // the current default adapter before any screen is built.
        CClass.myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only the first device is expected in either list; the second, and a device with no name
        // below, show that other devices are left out.
        gate = new GateController("WiFi_Gate", "A1:B2:C3:D4:E5:F6");
        speaker = new GateController("Speaker", "11:22:33:44:55:66");
    }

    /**
     * setup() takes the activity through create, start and resume, so its receivers and list exist
     * when the test sends broadcasts.
     */
    private ActivityList list(boolean paired) {
        Intent intent = new Intent().putExtra("BluetoothPaired", paired);
        return Robolectric.buildActivity(ActivityList.class, intent).setup().get();
    }

    private static ListView rows(ActivityList list) {
        return list.findViewById(R.id.BTDevices);
    }

    /**
     * A row's text is its adapter item's toString, expected as the name, a newline, then the
     * address.
     */
    private static String row(ActivityList list, int position) {
        return rows(list).getAdapter().getItem(position).toString();
    }

    @Test
    public void pairedListSwitchesBluetoothOnListsControllersOpensAndUnpairs() {
        // The adapter starts from bluetooth(false, ...). The assertions after opening show the
        // paired list turns Bluetooth on itself but shows no rows until the STATE_ON broadcast
        // arrives.
        bluetooth(false, gate, speaker, new GateController(null, "22:33:44:55:66:77"));
        ActivityList list = list(true);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(0, rows(list).getCount());

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // One row out of three bonded devices: the unnamed device and the non-controller are both
        // dropped.
        assertEquals(1, rows(list).getCount());
        assertEquals("WiFi_Gate\nA1:B2:C3:D4:E5:F6", row(list, 0));

        // A tap must start ActivityFuction and store the device and its MAC in CClass. The MAC is
        // kept with colons removed and letters lower-cased, so a 17-character address becomes 12
        // hex digits.
        rows(list).performItemClick(null, 0, 0);
        assertEquals(ActivityFuction.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(gate.device, CClass.device);
        assertEquals("a1b2c3d4e5f6", CClass.Mac);

        // The shadow device is given a bond before the long press; choosing OK in the unpair
        // dialog must then leave it at BOND_NONE.
        shadowOf(gate.device).setCreatedBond(true);
        rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), null, 0, 0);
        assertEquals(list.getString(R.string.lbl_unpair), alert());
        dialog().findViewById(R.id.btnOK).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, gate.device.getBondState());
        // The bonded set is replaced before the bond-change broadcast so the list rereads it. Only
        // the non-controller remains, giving zero rows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(speaker.device));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, gate.device));
        assertEquals(0, rows(list).getCount());
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * This intent carries only the new and previous bond states, with no EXTRA_DEVICE.
     */
    private static Intent bondChange(int state, int previous) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
    }

    @Test
    public void discoveryListsEachControllerOnceAndTheFinishedBondOpensTheMenu() {
        bluetooth(true);
        ActivityList list = list(false);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(found(gate.device));
        broadcast(found(speaker.device));
        // The controller is found twice and still yields one row, so a repeated ACTION_FOUND is
        // ignored.
        broadcast(found(gate.device));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(1, rows(list).getCount());
        assertEquals("WiFi_Gate\nA1:B2:C3:D4:E5:F6", row(list, 0));

        // a refused pairing closes the connecting dialog and leaves the list open
        rows(list).performItemClick(null, 0, 0);
        // The newest dialog is the one the tap opened while pairing runs.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        broadcast(bondChange(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING));
        assertFalse(connecting.isShowing());
        assertFalse(list.isFinishing());

        // With a created bond, the second tap bonds at once. The BONDING to BONDED broadcast then
        // opens the menu and finishes the list.
        shadowOf(gate.device).setCreatedBond(true);
        rows(list).performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, gate.device.getBondState());
        broadcast(bondChange(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        assertEquals(ActivityFuction.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void discoveryThatFindsNoControllerAlertsAndCloses() {
        bluetooth(true);
        ActivityList list = list(false);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Discovery ends having found only a non-controller. The alert's OK must close the list.
        broadcast(found(speaker.device));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(list.getString(R.string.m_nonewbluetooth), alert());
        dialog().findViewById(R.id.btnOK).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void deviceMenuOpensEachScreen() {
        // The menu gets its device through the static CClass.device, just as a list tap leaves it.
        CClass.device = gate.device;
        ActivityFuction menu = Robolectric.buildActivity(ActivityFuction.class).setup().get();
        assertEquals(ActivitySettingModul.class.getName(), click(menu, R.id.btnWifiSetting).getComponent().getClassName());
        Intent icon = click(menu, R.id.btnIconSetting);
        assertEquals(ActivitySettingIcon.class.getName(), icon.getComponent().getClassName());
        // The default of true makes a missing extra fail this check.
        assertEquals(false, icon.getBooleanExtra("noBluetooth", true));
        assertEquals(ActivitySettingSecurity.class.getName(), click(menu, R.id.btnPIN).getComponent().getClassName());
        assertEquals(ActivityService.class.getName(), click(menu, R.id.btnService).getComponent().getClassName());
        click(menu, R.id.btnBack);
        assertTrue(menu.isFinishing());
    }
}
