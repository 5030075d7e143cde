package hu.talrato.gatemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashSet;
import java.util.function.BooleanSupplier;

import hu.talrato.gatemanager.stubs.GateController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts screens as the app does and waits for what its background threads hand back. */
final class TestSupport {
    private TestSupport() {
    }

    static ActivityMain startMain(Intent extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
        if (extras != null) launcher.putExtras(extras);
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
    }

    /** Clicks the view and returns the intent of the activity it started, if any. */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity that the intent opens, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of the showing CClass alert. */
    static String alert() {
        return ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Whether the showing dialog is a CClass alert with this text. */
    static boolean alertShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null || !d.isShowing() ? null : d.findViewById(R.id.tvTitle);
        return title != null && text.equals(title.getText().toString());
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth switched on with these devices bonded. */
    static void bluetooth(boolean on, GateController... bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        HashSet<BluetoothDevice> devices = new HashSet<>();
        for (GateController c : bonded) {
            shadowOf(c.device).setBondState(BluetoothDevice.BOND_BONDED);
            devices.add(c.device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }
}
