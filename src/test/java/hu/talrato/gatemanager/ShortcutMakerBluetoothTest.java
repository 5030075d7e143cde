package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.bluetooth;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.open;
import static hu.talrato.gatemanager.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bumptech.glide.Glide;

import hu.talrato.gatemanager.stubs.GateController;

import java.lang.reflect.Method;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the shortcut maker over Bluetooth, and the shortcut it pins run as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutMakerBluetoothTest {
    private GateController gate;

    @Before
    public void setUp() throws Exception {
        // Glide keeps the application of an earlier test in its singleton
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        ShadowBluetoothDevice.reset();
        gate = new GateController("WiFi_Gate", "A1:B2:C3:D4:E5:F6").start();
        bluetooth(true, gate);
        CClass.device = gate.device;
        CClass.gsm_type = 0;
        waitUntil(gate::isReady);
    }

    @After
    public void tearDown() throws InterruptedException {
        gate.stop();
    }

    private ActivitySettingIcon maker() throws Exception {
        ActivityFuction menu = Robolectric.buildActivity(ActivityFuction.class).setup().get();
        ActivitySettingIcon icon = open(click(menu, R.id.btnIconSetting));
        Spinner outputs = icon.findViewById(R.id.spOut);
        waitUntil(() -> outputs.getCount() > 0);
        return icon;
    }

    private static List<android.content.pm.ShortcutInfo> pinned(Activity activity) {
        return activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void typeQueryFillsTheOutputs() throws Exception {
        gate.type = 72;
        ActivitySettingIcon four = maker();
        assertEquals(4, ((Spinner) four.findViewById(R.id.spOut)).getCount());
        assertEquals(View.GONE, four.findViewById(R.id.etControlTime).getVisibility());
        four.finish();
        waitUntil(gate::isReady);

        CClass.gsm_type = 0;
        gate.type = 100;
        ActivitySettingIcon one = maker();
        assertEquals(1, ((Spinner) one.findViewById(R.id.spOut)).getCount());
        assertEquals(View.VISIBLE, one.findViewById(R.id.etControlTime).getVisibility());
        assertEquals("Output 1", ((EditText) one.findViewById(R.id.etPlace)).getText().toString());
    }

    @Test
    public void savePinsTheCommandFrameAndThePinnedIntentOpensTheGate() throws Exception {
        ActivitySettingIcon icon = maker();
        GridView grid = icon.findViewById(R.id.gvIcons);
        waitUntil(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() != null);

        EditText time = icon.findViewById(R.id.etControlTime);
        time.setText("300");
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("250", time.getText().toString());
        time.setText("");
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("1", time.getText().toString());
        time.setText("3");
        ((Spinner) icon.findViewById(R.id.spSecType)).setSelection(1);
        icon.findViewById(R.id.btnSave).performClick();

        List<android.content.pm.ShortcutInfo> shortcuts = pinned(icon);
        assertEquals(1, shortcuts.size());
        Intent intent = shortcuts.get(0).getIntent();
        assertEquals("bluetooth", intent.getStringExtra("type"));
        assertEquals("01F3030009F6", intent.getStringExtra("command"));
        assertEquals("A1:B2:C3:D4:E5:F6", intent.getStringExtra("BTAddress"));
        assertEquals("Output 1", intent.getStringExtra("iconName"));
        assertEquals(2, intent.getIntExtra("timer", -1));
        assertEquals(1, intent.getIntExtra("secType", -1));
        waitUntil(gate::isReady);

        intent.setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        click(main, R.id.btnAccess);
        waitUntil(main::isFinishing);
        assertEquals(main.getString(R.string.m_commandsuccess), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{1, 3}, gate.switched.get(0));
    }

    @Test
    public void codeSecurityWithoutACodeAlertsAndPinsNothing() throws Exception {
        ActivitySettingIcon icon = maker();
        ((Spinner) icon.findViewById(R.id.spSecType)).setSelection(2);
        icon.findViewById(R.id.btnSave).performClick();
        assertEquals(icon.getString(R.string.m_nopassforicon), alert());
        assertTrue(pinned(icon).isEmpty());
    }
}
