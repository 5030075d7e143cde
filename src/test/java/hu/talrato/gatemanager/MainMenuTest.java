/*
 * Robolectric tests of ActivityMain and the ActivitySelect screen it opens. startMain builds the
 * main screen, and click returns the intent a view starts. setUp clears the static permission
 * flags and email that the main screen fills, since they outlive each test.
 */
package hu.talrato.gatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.open;
import static hu.talrato.gatemanager.TestSupport.startMain;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the main menu and the select screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        CClass.mySDPermisson = false;
        CClass.myBTPermisson = false;
        CClass.myEmail = "";
    }

    @Test
    public void mainMenuOpensEachScreenAndReadsTheSavedEmail() {
        // The preferences are written before the screen starts, so its startup code finds the
        // saved email.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("versionPref", 1).putString("myEmail", "user@gate.example").commit();
        ActivityMain main = startMain(null);

        assertEquals("user@gate.example", CClass.myEmail);
        assertEquals(ActivitySelect.class.getName(), click(main, R.id.btnSetting).getComponent().getClassName());
        assertEquals(ActivityHelp.class.getName(), click(main, R.id.btnHelp).getComponent().getClassName());
        click(main, R.id.btnExit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedPermissionsAreRememberedAndARefusedOneAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted, both flags must be set at startup.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain(null);
        assertTrue(CClass.mySDPermisson && CClass.myBTPermisson);

        CClass.mySDPermisson = false;
        CClass.myBTPermisson = false;
        // With storage denied, the screen must ask, and storage must come first in the request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = startMain(null);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Answering with storage denied and the second permission granted must raise m_nohelp and
        // set only the Bluetooth flag.
        main.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.m_nohelp), alert());
        assertFalse(CClass.mySDPermisson);
        assertTrue(CClass.myBTPermisson);
    }

    @Test
    public void selectOpensTheListsAndTheWebLogin() throws Exception {
        Intent selectIntent = click(startMain(null), R.id.btnSetting);
        ActivitySelect select = open(selectIntent);

        Intent paired = click(select, R.id.btnPairedBT);
        assertEquals(ActivityList.class.getName(), paired.getComponent().getClassName());
        // Each check uses the opposite default, so a missing extra fails.
        assertTrue(paired.getBooleanExtra("BluetoothPaired", false));

        Intent discovery = click(select, R.id.btnNewBT);
        assertEquals(ActivityList.class.getName(), discovery.getComponent().getClassName());
        assertFalse(discovery.getBooleanExtra("BluetoothPaired", true));

        assertEquals(ActivityWeb.class.getName(), click(select, R.id.btnWeb).getComponent().getClassName());
        click(select, R.id.btnBack);
        assertTrue(select.isFinishing());
    }
}
