package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.alertShows;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.open;
import static hu.talrato.gatemanager.TestSupport.startMain;
import static hu.talrato.gatemanager.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hu.talrato.gatemanager.stubs.GateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11, 14 (web login) and the web cases of 12, against the gate server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private GateServer server;

    @Before
    public void setUp() throws Exception {
        server = new GateServer().start();
        CClass.URL = "";
        CClass.myEmail = "";
        CClass.BTAdapter = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ActivityWeb login(String email, String password) throws Exception {
        ActivitySelect select = Robolectric.buildActivity(ActivitySelect.class).setup().get();
        ActivityWeb web = open(click(select, R.id.btnWeb));
        ((TextView) web.findViewById(R.id.etEmail)).setText(email);
        ((TextView) web.findViewById(R.id.etPassword)).setText(password);
        web.findViewById(R.id.btnLogin).performClick();
        return web;
    }

    private static ActivityMainNew loginNew(String email, String password) {
        ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
        main.findViewById(R.id.btnWeb).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llweb).getVisibility());
        ((TextView) main.findViewById(R.id.etEmail)).setText(email);
        ((TextView) main.findViewById(R.id.etPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
        return main;
    }

    private static Intent pinnedIntent(Activity activity) {
        return activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent()
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
    }

    @Test
    public void loginListsSeveralDevicesAndATapOpensTheShortcutMaker() throws Exception {
        ActivityWeb web = login("many@gate.example", "pass456");
        ListView lv = web.findViewById(R.id.BTDevices);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web.findViewById(R.id.llweb).getVisibility());
        assertEquals(3, lv.getCount());
        assertEquals("Barn - Gate\nC1:B2:C3:D4:E5:F6", lv.getItemAtPosition(2));
        assertEquals("many@gate.example", CClass.myEmail);

        lv.performItemClick(null, 2, 2);
        Intent maker = shadowOf(web).getNextStartedActivity();
        assertEquals(ActivitySettingIcon.class.getName(), maker.getComponent().getClassName());
        assertEquals(31, maker.getLongExtra("pID", 0));
        assertEquals(30, maker.getIntExtra("setmaxtime", 0));
    }

    @Test
    public void oneDeviceOpensTheShortcutMakerWhosePinnedShortcutOpensTheGate() throws Exception {
        ActivityWeb web = login("one@gate.example", "pass123");
        waitUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent makerIntent = shadowOf(web).getNextStartedActivity();
        assertTrue(makerIntent.getBooleanExtra("noBluetooth", false));
        assertEquals(11, makerIntent.getLongExtra("pID", 0));
        assertEquals(1, makerIntent.getLongExtra("pIO", 0));
        assertEquals("Gate", makerIntent.getStringExtra("localname"));
        assertEquals(250, makerIntent.getIntExtra("setmaxtime", 0));

        ActivitySettingIcon maker = open(makerIntent);
        maker.findViewById(R.id.btnSave).performClick();
        Intent shortcut = pinnedIntent(maker);
        assertEquals("websslpio", shortcut.getStringExtra("type"));
        assertEquals("pass123", CClass.saldecode(0xa1b2, shortcut.getStringExtra("pass")));
        assertEquals("one@gate.example", shortcut.getStringExtra("email"));
        assertEquals(11, shortcut.getLongExtra("pID", 0));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shortcut).setup().get();
        waitUntil(main::isFinishing);
        assertEquals(main.getString(R.string.m_commandsuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(server.switched.contains("a1b2c3d4e5f6;1;3"));
    }

    private static Intent webShortcut(String type, String url, String pass) {
        return new Intent().putExtra("type", type).putExtra("command", "01F3030009F6").putExtra("url", url)
                .putExtra("email", "one@gate.example").putExtra("pass", pass).putExtra("Mac", "a1b2c3d4e5f6")
                .putExtra("pID", "11").putExtra("iconName", "Gate");
    }

    @Test
    public void websslAndWebShortcutsSendTheCommand() throws Exception {
        ActivityMain ssl = startMain(webShortcut("webssl", CClass.CONTROLPHP, CClass.salencode(0xa1b2, "pass123")));
        waitUntil(ssl::isFinishing);
        assertEquals(ssl.getString(R.string.m_commandsuccess), ShadowToast.getTextOfLatestToast());

        server.switched.clear();
        ActivityMain plain = startMain(webShortcut("web", "http://" + CClass.CONTROLPHP, "pass123"));
        waitUntil(plain::isFinishing);
        assertEquals("a1b2c3d4e5f6;01F3030009F6", server.switched.get(0));
    }

    @Test
    public void serverErrorCodeAlerts() throws Exception {
        Intent unknownDevice = webShortcut("websslpio", CClass.CONTROLPHP, CClass.salencode(0xa1b2, "pass123"))
                .putExtra("pID", 99L).putExtra("pIO", 1L);
        ActivityMain main = startMain(unknownDevice);
        waitUntil(() -> alertShows(main.getString(R.string.m_nopermission)));
    }

    @Test
    public void wrongPasswordEndsInTheNoUserAlert() throws Exception {
        ActivityWeb web = login("one@gate.example", "wrong1");
        waitUntil(() -> alertShows(web.getString(R.string.m_nouser)));
    }

    @Test
    public void emptyFieldsOrNoNetworkAlert() throws Exception {
        ActivityWeb web = login("", "");
        assertEquals(web.getString(R.string.m_nofill), alert());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityWeb offline = login("one@gate.example", "pass123");
        assertEquals(offline.getString(R.string.m_nointernet), alert());
    }

    @Test
    public void mainNewLoginListsTheDevices() throws Exception {
        ActivityMainNew main = loginNew("many@gate.example", "pass456");
        ListView lv = main.findViewById(R.id.lv);
        waitUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getCount() == 3);
        assertEquals("Yard\nB1:B2:C3:D4:E5:F6", lv.getItemAtPosition(0));
    }

    @Test
    public void mainNewLoginWithALongPasswordOpensTheShortcutMaker() throws Exception {
        ActivityMainNew main = loginNew("long@gate.example", "a long pass phrase for the gate server, sixty characters long");
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivitySettingIcon.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void salencodeAndSaldecodeRoundTrip() {
        for (int key : new int[]{0, 0xa1b2, 123456789, -7}) {
            String encoded = CClass.salencode(key, "pass word!");
            assertTrue(encoded.matches("([0-9a-f]{2})+"));
            assertEquals("pass word!", CClass.saldecode(key, encoded));
        }
    }
}
