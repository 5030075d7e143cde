/*
 * Robolectric tests of the module setup, PIN and Wi-Fi, and service terminal screens, each opened
 * from the device menu. They talk to a running GateController, which answers the app's commands
 * and keeps the settings it receives in public fields. setUp starts the controller, registers it
 * with the adapter, resets the static CClass fields the screens read, builds the menu and waits
 * until the controller reports ready. Replies arrive on other threads, so every check that depends
 * on one polls with waitUntil. tearDown stops the controller after each test.
 */
package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.alertShows;
import static hu.talrato.gatemanager.TestSupport.bluetooth;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.dialog;
import static hu.talrato.gatemanager.TestSupport.open;
import static hu.talrato.gatemanager.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.talrato.gatemanager.stubs.GateController;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Jobs 6, 7 and 8: module setup, PIN and Wi-Fi, and the service terminal, against the stand-in controller. */
@RunWith(RobolectricTestRunner.class)
public class ControllerSetupTest {
    private GateController gate;
    private ActivityFuction menu;

    @Before
    public void setUp() throws Exception {
        // Clears state the device shadow class keeps from earlier tests.
        ShadowBluetoothDevice.reset();
        // start() returns the same controller, so it is already running when it is registered with
        // the adapter and when the menu is built.
        gate = new GateController("WiFi_Gate", "A1:B2:C3:D4:E5:F6").start();
        bluetooth(true, gate);
        CClass.device = gate.device;
        // These statics are changed by other tests, so they are reset here. SERVER reappears as
        // the first part of the expected web setting.
        CClass.myEmail = "";
        CClass.SERVER = "gate.example";
        CClass.wifion = false;
        menu = Robolectric.buildActivity(ActivityFuction.class).setup().get();
        // No test begins sending until the controller reports ready.
        waitUntil(gate::isReady);
    }

    @After
    public void tearDown() throws InterruptedException {
        gate.stop();
    }

    /**
     * Sets the text directly, without key events, so any TextView id works.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Joins each row map's "SSID" value with a ';' after each one, so three networks give three
     * names and three semicolons.
     */
    private static String ssids(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            sb.append(((Map<?, ?>) lv.getAdapter().getItem(i)).get("SSID")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void moduleSetupListsSsidsAndSendsTheQueuedSettings() throws Exception {
        ActivitySettingModul modul = open(click(menu, R.id.btnWifiSetting));
        ((CheckBox) modul.findViewById(R.id.cbWifiOn)).setChecked(true);
        // Ticking Wi-Fi on starts the network scan; the list turns visible once the reply has been
        // shown.
        ListView lv = modul.findViewById(R.id.lv);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals("None;Home;Garage;", ssids(lv));
        assertEquals(100, CClass.gsm_type);
        // The scan exchange must finish before the form is sent.
        waitUntil(gate::isReady);

        type(modul, R.id.etPlace, "Garage");
        type(modul, R.id.etSSID, "Home");
        type(modul, R.id.etPass, "secret12");
        type(modul, R.id.etEmail, "user@gate.example");
        type(modul, R.id.etPassword, "pass123");
        type(modul, R.id.etPasswordAgain, "pass123");
        // Send opens a confirmation dialog. Its text reads lbl_ok only when the web passwords pass
        // the checks, and Yes then sends every field.
        modul.findViewById(R.id.btnSend).performClick();
        Dialog confirm = dialog();
        assertEquals(modul.getString(R.string.lbl_ok), ((TextView) confirm.findViewById(R.id.tv_web_set_value)).getText().toString());
        confirm.findViewById(R.id.btnYes).performClick();
        waitUntil(() -> alertShows(modul.getString(R.string.m_settingok)));
        assertEquals("Garage", gate.place);
        assertEquals("Home", gate.ssid);
        assertEquals("secret12", gate.wifiPass);
        assertEquals("user@gate.example", gate.webUser);
        assertEquals("pass123", gate.webPass);
        // The web setting joins CClass.SERVER, a port and a client page on that server, separated
        // by semicolons.
        assertEquals("gate.example;80;http://gate.example/gate/client_gate.php", gate.web);
        assertTrue(gate.wifiOn);
    }

    @Test
    public void moduleOpenedWithWifiOnReadsTheSettingsAndANetworkListThatComesInParts() throws Exception {
        CClass.wifion = true;
        // gate.split names the command whose reply the controller sends in pieces; the network
        // list must still come out whole.
        gate.split = "getssid";
        ActivitySettingModul modul = open(click(menu, R.id.btnWifiSetting));
        ListView lv = modul.findViewById(R.id.lv);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals("None;Home;Garage;", ssids(lv));
        waitUntil(gate::isReady);

        // Nothing is typed here, so the form is sent with what the screen already holds, and the
        // web setting must still arrive.
        modul.findViewById(R.id.btnSend).performClick();
        dialog().findViewById(R.id.btnYes).performClick();
        waitUntil(() -> alertShows(modul.getString(R.string.m_settingok)));
        assertEquals("gate.example;80;http://gate.example/gate/client_gate.php", gate.web);
    }

    @Test
    public void shortOrMismatchedWebPasswordHidesYes() throws Exception {
        ActivitySettingModul modul = open(click(menu, R.id.btnWifiSetting));
        // The flag is set after the screen opens, so the Send check sees Wi-Fi as on.
        CClass.wifion = true;
        type(modul, R.id.etEmail, "user@gate.example");
        // Four characters is rejected as short while seven was accepted above. The exact minimum
        // is not pinned down here.
        type(modul, R.id.etPassword, "pass");
        modul.findViewById(R.id.btnSend).performClick();
        assertEquals(modul.getString(R.string.lbl_shortpass), ((TextView) dialog().findViewById(R.id.tv_web_set_value)).getText().toString());
        // Both faults hide Yes, leaving only No to close the dialog.
        assertEquals(View.GONE, dialog().findViewById(R.id.btnYes).getVisibility());
        dialog().findViewById(R.id.btnNo).performClick();

        type(modul, R.id.etPassword, "pass123");
        type(modul, R.id.etPasswordAgain, "pass124");
        modul.findViewById(R.id.btnSend).performClick();
        assertEquals(modul.getString(R.string.m_pass_nomatch), ((TextView) dialog().findViewById(R.id.tv_web_set_value)).getText().toString());
        assertEquals(View.GONE, dialog().findViewById(R.id.btnYes).getVisibility());
    }

    @Test
    public void moduleWifiOffSendsSetwifion0AndIconOpensTheShortcutMaker() throws Exception {
        // The controller starts with Wi-Fi on while the box stays unticked, so Send must switch it
        // off.
        gate.wifiOn = true;
        ActivitySettingModul modul = open(click(menu, R.id.btnWifiSetting));
        modul.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> alertShows(modul.getString(R.string.m_settingok)));
        assertFalse(gate.wifiOn);
        // received keeps the raw commands, so the exact text and terminator are checked.
        assertTrue(gate.received.contains("+++setwifion=0;"));

        type(modul, R.id.etPlace, "Gate");
        assertEquals(ActivitySettingIcon.class.getName(), click(modul, R.id.btnIcon).getComponent().getClassName());
    }

    @Test
    public void pinAndWifiReachTheControllerAndTheScanListsNetworks() throws Exception {
        ActivitySettingSecurity security = open(click(menu, R.id.btnPIN));
        // An empty form must give the m_nofill alert and send nothing.
        security.findViewById(R.id.btnSend).performClick();
        assertEquals(security.getString(R.string.m_nofill), alert());
        dialog().findViewById(R.id.btnOK).performClick();

        type(security, R.id.etPass, "4321");
        type(security, R.id.etSSID, "Office");
        type(security, R.id.etSSIDPass, "secret12");
        security.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> alertShows(security.getString(R.string.m_settingok)));
        assertEquals("4321", gate.pin);
        assertEquals("Office", gate.ssid);
        assertEquals("secret12", gate.wifiPass);
        // The PIN exchange must finish before the scan button sends its own command.
        waitUntil(gate::isReady);

        security.findViewById(R.id.btnSSID).performClick();
        ListView lv = security.findViewById(R.id.lv);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals("None;Home;Garage;", ssids(lv));
    }

    @Test
    public void serviceTerminalShowsSettingsRelayChainButtonsAndRawCommands() throws Exception {
        gate.place = "Garage";
        // These values come back formatted: 70000 and 300 appear as "Relay counter: 70000" and
        // "Operating hours: 300 h".
        gate.relayCounter = 70000;
        gate.operatingHours = 300;
        ActivityService service = open(click(menu, R.id.btnService));
        TextView terminal = service.findViewById(R.id.tvTerminal);
        waitUntil(() -> terminal.getText().toString().contains("Place: Garage"));
        assertTrue(terminal.getText().toString().contains("Modul name: WiFi_Gate\nMAC_ADDR: A1:B2:C3:D4:E5:F6\n"));

        service.findViewById(R.id.btn11).performClick();
        waitUntil(() -> terminal.getText().toString().contains("Operating hours"));
        // assertEquals on the whole text shows each reply replaces the terminal rather than adding
        // to it.
        assertEquals("Relay counter: 70000\nOperating hours: 300 h\n", terminal.getText().toString());

        service.findViewById(R.id.btn12).performClick();
        waitUntil(() -> terminal.getText().toString().startsWith("modul start: 1\nmodul restart: 0\n"));
        assertTrue(terminal.getText().toString().endsWith("push disconnect: 0\n"));

        ((LinearLayout) service.findViewById(R.id.lvButtons)).getChildAt(4).performClick();
        // The fifth button in lvButtons switches visibility off on the controller.
        waitUntil(() -> terminal.getText().toString().equals("Visibility off"));
        assertFalse(gate.discoverable);

        // A long press on btn13 shows the row for typing a raw command.
        service.findViewById(R.id.btn13).performLongClick();
        assertEquals(View.VISIBLE, service.findViewById(R.id.llCommand).getVisibility());
        type(service, R.id.etCommand, "+++getver=?");
        service.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> terminal.getText().toString().equals("Version: 2.7\n"));

        // A dropped link must raise the m_devicelost alert.
        gate.dropConnection();
        waitUntil(() -> alertShows(service.getString(R.string.m_devicelost)));
    }

    @Test
    public void serviceTerminalTakesRepliesThatComeUnaskedOrInParts() throws Exception {
        // An unasked reply sent before the screen opens must not stop the module name from being
        // shown.
        gate.send("OK"); // before the app has sent anything
        ActivityService service = open(click(menu, R.id.btnService));
        TextView terminal = service.findViewById(R.id.tvTerminal);
        waitUntil(() -> terminal.getText().toString().contains("Modul name: WiFi_Gate\n"));

        gate.split = "getstat";
        service.findViewById(R.id.btn12).performClick();
        // With getstat split, the start of the text is formatted while the tail is raw reply text;
        // both ends are checked.
        waitUntil(() -> terminal.getText().toString().endsWith("[s=1,rs=0,wc=0,pc=0,bc=1,"));
        assertTrue(terminal.getText().toString().startsWith("modul start: 1\nmodul restart: 0\n"));
    }

    @Test
    public void pinSentToASilentControllerIsTriedThreeTimesFiveSecondsApart() throws Exception {
        // The controller is stopped, so nothing answers the PIN.
        gate.stop();
        ActivitySettingSecurity security = open(click(menu, R.id.btnPIN));
        type(security, R.id.etPass, "4321");
        security.findViewById(R.id.btnSend).performClick();
        long start = System.currentTimeMillis();
        // With tries five seconds apart, 7.5 s falls after the second try and before the third, so
        // the progress dialog must still show. The m_noconnect alert comes after that.
        waitUntil(() -> System.currentTimeMillis() - start > 7500);
        assertTrue(dialog() instanceof android.app.ProgressDialog);
        waitUntil(() -> alertShows(security.getString(R.string.m_noconnect)));
    }
}
