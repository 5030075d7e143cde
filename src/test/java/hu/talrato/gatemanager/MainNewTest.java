package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.bluetooth;
import static hu.talrato.gatemanager.TestSupport.broadcast;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ListView;

import hu.talrato.gatemanager.stubs.GateController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14 (besides its web login): ActivityMainNew's theme switch, help and Bluetooth lists. */
@RunWith(RobolectricTestRunner.class)
public class MainNewTest {
    private GateController gate;
    private GateController speaker;

    @Before
    public void setUp() {
        CClass.BTAdapter = null;
        CClass.darklight = false;
        gate = new GateController("Combo Programer", "A1:B2:C3:D4:E5:F6");
        speaker = new GateController("Speaker", "11:22:33:44:55:66");
    }

    private static ActivityMainNew start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ActivityMainNew.class, launcher).setup().get();
    }

    private static int primaryColour(ActivityMainNew activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void buttonAndMenuItemSwitchTheThemeAndRestart() throws Exception {
        ActivityMainNew light = start();
        assertEquals(light.getColor(R.color.MyBlue), primaryColour(light));

        ActivityMainNew dark = open(click(light, R.id.btnSetting));
        assertTrue(light.isFinishing());
        assertEquals(light.getColor(R.color.background_dark), primaryColour(dark));

        shadowOf(dark).clickMenuItem(R.id.darklight);
        assertTrue(dark.isFinishing());
        ActivityMainNew again = open(shadowOf(dark).getNextStartedActivity());
        assertEquals(light.getColor(R.color.MyBlue), primaryColour(again));

        assertEquals(ActivityHelp.class.getName(), click(again, R.id.btnHelp).getComponent().getClassName());

        shadowOf(again).clickMenuItem(R.id.help);
        assertEquals(ActivityHelp.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(again.isFinishing());
        shadowOf(again).clickMenuItem(R.id.exit);
        assertTrue(again.isFinishing());
    }

    @Test
    public void pairedListsOnlyTheBondedControllers() {
        bluetooth(true, gate, speaker);
        ActivityMainNew main = start();
        main.findViewById(R.id.btnPairedBT).performClick();
        ListView lv = main.findViewById(R.id.lv);
        assertEquals(1, lv.getCount());
        assertEquals("Combo Programer\nA1:B2:C3:D4:E5:F6", lv.getItemAtPosition(0));
    }

    @Test
    public void discoveryListsAFoundControllerAndIgnoresOtherDevices() {
        bluetooth(true);
        ActivityMainNew main = start();
        main.findViewById(R.id.btnNewBT).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker.device));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, gate.device));
        ListView lv = main.findViewById(R.id.lv);
        assertEquals(1, lv.getCount());
        assertEquals("Combo Programer\nA1:B2:C3:D4:E5:F6", lv.getItemAtPosition(0));
    }
}
