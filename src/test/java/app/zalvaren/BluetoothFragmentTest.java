/*
 * Drives the printer screen through Robolectric as a user would: pair a shadow device, tap DETECT,
 * tap a list row, then check discovery, the enable request, the list contents, the published
 * PrinterOutput stream and the saved device name. The helpers open, detect, connectPrinter and
 * awaitToast are static so other tests reuse them to reach a connected printer. Connecting runs
 * off the main thread, so each check on its outcome first resets ShadowToast and then waits for a
 * toast.
 */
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
import android.bluetooth.BluetoothSocket;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFragmentTest {
    /**
     * The Serial Port Profile UUID; the shadow device hands out one socket, so fetching with it
     * yields the socket the fragment connected.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * JUnit builds a new instance per test, so each test starts with a freshly created and resumed
     * activity; the adapter is the shared default one the fragment also uses.
     */
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Taps a drawer item as the user would. */
    static void open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the work the tap posted, such as the fragment transaction, before the caller looks
        // at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs a printer, opens the Printer screen and taps DETECT. */
    static BluetoothDevice detect(MainActivity activity, boolean bluetoothOn) {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // Listing the printer as bonded is what makes DETECT show it without discovery; the
        // enabled flag picks between discovering at once and asking to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        open(activity, R.id.nav_detect);
        activity.findViewById(R.id.btnDetect).performClick();
        return printer;
    }

    /** Connects the printer as the user would: DETECT, then a tap on it. */
    static BluetoothDevice connectPrinter(MainActivity activity) throws InterruptedException {
        BluetoothDevice printer = detect(activity, true);
        // Clearing the last toast stops awaitToast from returning one left by an earlier step.
        ShadowToast.reset();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
        awaitToast();
        return printer;
    }

    /** Runs the main looper until a toast shows, as connecting reports from another thread. */
    static String awaitToast() throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s, and returns null if no toast came; idling
        // the looper delivers toasts posted from the connecting thread.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    String savedDevice() {
        // Null when no connection has saved a name, or after a test removes it.
        return activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("device", null);
    }

    ListView list() {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void detectWithBluetoothOnDiscoversAndListsPairedDevices() {
        detect(activity, true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof BluetoothFragment);
        assertTrue(adapter.isDiscovering());
        // Only the bonded printer is listed, shown by name alone.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Printer58", list().getAdapter().getItem(0));
    }

    @Test
    public void detectWithBluetoothOffAsksToEnableAndDiscoversOnResult() {
        detect(activity, false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The support library packs the fragment's index into the high bits of the code, so the
        // low 16 bits hold the fragment's own code, 1.
        assertEquals(1, request.requestCode & 0xffff);
        assertFalse(adapter.isDiscovering());
        // Answering OK is what starts discovery; until then it stays off.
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
        // Two rows, not three: the paired printer's broadcast adds nothing, while the unpaired
        // device is appended as name, newline, address.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Nearby\n66:77:88:99:AA:BB", list().getAdapter().getItem(1));
    }

    @Test
    public void tappingPairedDeviceConnectsOffTheUiThreadPublishesStreamAndSavesName() throws Exception {
        // The field is static and outlives earlier tests, so it is cleared for the check that the
        // tap has not yet published a stream.
        PrinterOutput.outputStream = null;
        final BluetoothSocket socket = detect(activity, true).createRfcommSocketToServiceRecord(SERIAL_PORT);
        shadowOf(socket).blockConnect();
        // Lets a tap that waits for the link return after 3 s, so that the check below fails.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                shadowOf(socket).unblockConnect();
            }
        }, 3000);
        ShadowToast.reset();
        list().performItemClick(null, 0, 0);
        // Had the tap connected on the UI thread, it would have waited for the timer and published
        // the stream, failing this check.
        assertNull(PrinterOutput.outputStream);
        shadowOf(socket).unblockConnect();
        assertEquals("Connected To Printer58", awaitToast());
        assertSame(socket.getOutputStream(), PrinterOutput.outputStream);
        assertEquals("Printer58", savedDevice());
    }

    @Test
    public void connectingAgainClosesTheOldSocketAndAFailureSavesAndPublishesNothing() throws Exception {
        BluetoothDevice printer = connectPrinter(activity);
        // The socket of the first connection, kept to check later that reconnecting closes it.
        BluetoothSocket first = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // Removing the saved name lets the last check show the failed attempt saved nothing.
        activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("device").apply();
        // The shadow hands out one socket; a device gives a new one for each connection.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // The printer is off, so this connection fails.
        printer.createRfcommSocketToServiceRecord(SERIAL_PORT).close();
        ShadowToast.reset();
        list().performItemClick(null, 0, 0);
        assertEquals("Could Not Connect To Printer58", awaitToast());
        assertFalse(first.isConnected());
        // Null although the first connection had published a stream.
        assertNull(PrinterOutput.outputStream);
        assertNull(savedDevice());
    }
}
