package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.bluetooth;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.startMain;
import static hu.talrato.gatemanager.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import hu.talrato.gatemanager.stubs.GateController;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Job 12, "bluetooth": a pinned Bluetooth shortcut started as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutRunBluetoothTest {
    private GateController gate;

    @Before
    public void setUp() {
        ShadowBluetoothDevice.reset();
        CClass.device = null;
        gate = new GateController("WiFi_Gate", "A1:B2:C3:D4:E5:F6");
        bluetooth(true, gate);
    }

    @After
    public void tearDown() throws InterruptedException {
        gate.stop();
    }

    private Intent shortcut(String address, int secType, String secCode) {
        return new Intent().putExtra("type", "bluetooth").putExtra("command", "01F3030009F6")
                .putExtra("BTAddress", address).putExtra("iconName", "Garage").putExtra("timer", 2)
                .putExtra("secType", secType).putExtra("secCode", secCode);
    }

    @Test
    public void frameReachesTheControllerAndItsReplyGivesTheSuccessToast() throws Exception {
        gate.start();
        ActivityMain main = startMain(shortcut(gate.device.getAddress(), 0, ""));
        waitUntil(() -> main.isFinishing());
        assertEquals(main.getString(R.string.m_commandsuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, gate.switched.size());
        assertArrayEquals(new int[]{1, 3}, gate.switched.get(0));
    }

    @Test
    public void securityCodeMustMatch() throws Exception {
        gate.start();
        ActivityMain main = startMain(shortcut(gate.device.getAddress(), 2, "1234"));
        ((EditText) main.findViewById(R.id.etAccess)).setText("9999");
        click(main, R.id.btnAccess);
        assertTrue(main.isFinishing());
        assertTrue(gate.received.isEmpty());
    }

    @Test
    public void addressThatIsNotBondedAlerts() {
        CClass.device = gate.device; // the controller an earlier run used
        ActivityMain main = startMain(shortcut("00:11:22:33:44:55", 0, ""));
        assertEquals(main.getString(R.string.m_nobluetooth), alert());
    }

    @Test
    public void controllerThatDoesNotAnswerEndsInTheNotSuccessfulAlert() throws Exception {
        // no controller behind the socket: the connection opens but nothing answers
        ActivityMain main = startMain(shortcut(gate.device.getAddress(), 0, ""));
        waitUntil(() -> main.getString(R.string.m_commandsend).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(main.getString(R.string.m_commandnosuccess), alert());
    }

    @Test
    public void failedConnectionAlerts() throws Exception {
        // the shadow socket refuses to connect once closed
        BluetoothSocket socket = gate.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        ActivityMain main = startMain(shortcut(gate.device.getAddress(), 0, ""));
        waitUntil(() -> {
            try {
                return main.getString(R.string.m_noconnect).equals(alert());
            } catch (Throwable e) {
                return false;
            }
        });
    }
}
