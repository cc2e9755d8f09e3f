package app.zalvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFragmentTest {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Taps a drawer item as the user would. */
    static void open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs a printer, opens the Printer screen and taps DETECT. */
    static BluetoothDevice detect(MainActivity activity, boolean bluetoothOn) {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        open(activity, R.id.nav_detect);
        activity.findViewById(R.id.btnDetect).performClick();
        return printer;
    }

    /** Connects the printer as the user would: DETECT, then a tap on it. */
    static BluetoothDevice connectPrinter(MainActivity activity) {
        BluetoothDevice printer = detect(activity, true);
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
        return printer;
    }

    ListView list() {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void detectWithBluetoothOnDiscoversAndListsPairedDevices() {
        detect(activity, true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof BluetoothFragment);
        assertTrue(adapter.isDiscovering());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Printer58", list().getAdapter().getItem(0));
    }

    @Test
    public void detectWithBluetoothOffAsksToEnableAndDiscoversOnResult() {
        detect(activity, false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode & 0xffff);
        assertFalse(adapter.isDiscovering());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void foundDeviceIsListedUnlessPaired() {
        BluetoothDevice printer = detect(activity, true);
        BluetoothDevice nearby = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(nearby).setName("Nearby");
        for (BluetoothDevice found : new BluetoothDevice[]{nearby, printer}) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Nearby\n66:77:88:99:AA:BB", list().getAdapter().getItem(1));
    }

    @Test
    public void tappingPairedDeviceConnectsPublishesStreamAndSavesName() throws IOException {
        PrinterOutput.outputStream = null;
        BluetoothDevice printer = connectPrinter(activity);
        assertSame(printer.createRfcommSocketToServiceRecord(SERIAL_PORT).getOutputStream(), PrinterOutput.outputStream);
        assertEquals("Connected To Printer58", ShadowToast.getTextOfLatestToast());
        assertEquals("Printer58", activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("device", null));

        // A connection that fails (here on a closed socket) keeps the published stream and shows no toast.
        OutputStream before = PrinterOutput.outputStream;
        ShadowToast.reset();
        printer.createRfcommSocketToServiceRecord(SERIAL_PORT).close();
        list().performItemClick(null, 0, 0);
        assertSame(before, PrinterOutput.outputStream);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
