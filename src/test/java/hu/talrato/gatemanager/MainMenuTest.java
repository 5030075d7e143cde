package hu.talrato.gatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2: the main menu and the select screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        CClass.mySDPermisson = false;
        CClass.myBTPermisson = false;
        CClass.myEmail = "";
    }

    static ActivityMain startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
    }

    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void mainMenuOpensEachScreenAndReadsTheSavedEmail() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("versionPref", 1).putString("myEmail", "user@gate.example").commit();
        ActivityMain main = startMain();

        assertEquals("user@gate.example", CClass.myEmail);
        assertEquals(ActivitySelect.class.getName(), click(main, R.id.btnSetting).getComponent().getClassName());
        assertEquals(ActivityHelp.class.getName(), click(main, R.id.btnHelp).getComponent().getClassName());
        click(main, R.id.btnExit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedPermissionsAreRememberedAndARefusedOneAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain();
        assertTrue(CClass.mySDPermisson && CClass.myBTPermisson);

        CClass.mySDPermisson = false;
        CClass.myBTPermisson = false;
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = startMain();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        main.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.m_nohelp), dialogText());
        assertFalse(CClass.mySDPermisson);
        assertTrue(CClass.myBTPermisson);
    }

    @Test
    public void selectOpensTheListsAndTheWebLogin() {
        Intent selectIntent = click(startMain(), R.id.btnSetting);
        ActivitySelect select = Robolectric.buildActivity(ActivitySelect.class, selectIntent).setup().get();

        Intent paired = click(select, R.id.btnPairedBT);
        assertEquals(ActivityList.class.getName(), paired.getComponent().getClassName());
        assertTrue(paired.getBooleanExtra("BluetoothPaired", false));

        Intent discovery = click(select, R.id.btnNewBT);
        assertEquals(ActivityList.class.getName(), discovery.getComponent().getClassName());
        assertFalse(discovery.getBooleanExtra("BluetoothPaired", true));

        assertEquals(ActivityWeb.class.getName(), click(select, R.id.btnWeb).getComponent().getClassName());
        click(select, R.id.btnBack);
        assertTrue(select.isFinishing());
    }
}
