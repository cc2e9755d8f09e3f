package app.zalvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SubmitFragmentTest {
    static final String LINE = new String(PrinterOutput.HEADER_BYTES, StandardCharsets.ISO_8859_1);

    final TimeZone zone = TimeZone.getDefault();
    MainActivity activity;
    SharedPreferences prefs;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the wall clock reads hour:minute:00, leaving a minute to run. */
    static void clockAt(int hour, int minute) {
        long day = 24 * 3600_000L;
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "Teller"));
    }

    void start(int hour, int minute) {
        clockAt(hour, minute);
        activity = Robolectric.setupActivity(MainActivity.class);
        prefs = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("server", "5551234").apply();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ShadowToast.reset();
    }

    void add(String number, String amount, int betType) {
        ((EditText) activity.findViewById(R.id.edtFirst)).setText(number);
        ((EditText) activity.findViewById(R.id.edtSecond)).setText(amount);
        activity.findViewById(betType).performClick();
        activity.findViewById(R.id.btnAddtoList).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ListView list() {
        return activity.findViewById(R.id.listview);
    }

    ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    void grantSms() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /** Copies what reaches the printer on another thread, as the socket's pipe holds 1024 bytes. */
    static ByteArrayOutputStream drain(final InputStream sink) {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    printed.write(buffer, 0, n);
                }
            } catch (IOException ended) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return printed;
    }

    /** Waits until the ticket's foot, the header line and three line feeds, has arrived. */
    static String ticket(ByteArrayOutputStream printed) throws InterruptedException {
        for (int i = 0; i < 500 && !printed.toString(StandardCharsets.ISO_8859_1).endsWith(LINE + "\n\n\n"); i++) {
            Thread.sleep(10);
        }
        return printed.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void addListsEntriesAndTotalsThem() {
        start(13, 30);
        add("123", "50", R.id.rdBtnStraight);
        add("456", "20", R.id.rdBtnRambol);
        assertFalse(((RadioButton) activity.findViewById(R.id.rdBtnStraight)).isChecked());
        assertEquals("123 - 50 Straight", list().getAdapter().getItem(0));
        assertEquals("456 - 20 Rambol", list().getAdapter().getItem(1));
        assertEquals("Total Amount : 70", text(R.id.txtTotalAmount));

        add("12", "5", R.id.rdBtnStraight);
        assertEquals("Requires 3 digits", ((EditText) activity.findViewById(R.id.edtFirst)).getError());
        assertEquals(2, list().getAdapter().getCount());
        add("789", "", R.id.rdBtnStraight);
        assertEquals("Requires a number", ((EditText) activity.findViewById(R.id.edtSecond)).getError());
        assertEquals(2, list().getAdapter().getCount());

        for (int i = 0; i < 9; i++) {
            add("789", "1", R.id.rdBtnStraight);
        }
        assertEquals(10, list().getAdapter().getCount());
        assertEquals("Maximum number of items is 10 !", ShadowToast.getTextOfLatestToast());
        assertEquals("Total Amount : 78", text(R.id.txtTotalAmount));
    }

    @Test
    public void deleteLowersTotalNeverBelowZero() {
        start(13, 30);
        add("123", "50", R.id.rdBtnStraight);
        add("456", "20", R.id.rdBtnRambol);
        shadowOf(Looper.getMainLooper()).idle();
        list().getChildAt(0).findViewById(R.id.imgDelete).performClick();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("456 - 20 Rambol", list().getAdapter().getItem(0));
        assertEquals("Total Amount : 20", text(R.id.txtTotalAmount));

        shadowOf(Looper.getMainLooper()).idle();
        list().getChildAt(0).findViewById(R.id.imgDelete).performClick();
        assertEquals("Total Amount : 0", text(R.id.txtTotalAmount));

        // A "minus" above the total clamps it at 0.
        add("123", "30", R.id.rdBtnStraight);
        prefs.edit().putString("minus", "150").apply();
        assertEquals("Total Amount : 0", text(R.id.txtTotalAmount));
    }

    @Test
    public void printWritesTicketSendsSmsAndMovesCounter() throws Exception {
        start(13, 30);
        prefs.edit().putString("name", "Ana").putString("location", "Cebu").putString("company", "Lucky")
                .putString("note", "Good luck").apply();
        BluetoothDevice printer = BluetoothFragmentTest.connectPrinter(activity);
        ByteArrayOutputStream printed = drain(shadowOf(printer.createRfcommSocketToServiceRecord(
                BluetoothFragmentTest.SERIAL_PORT)).getOutputStreamSink());
        BluetoothFragmentTest.open(activity, R.id.nav_send);
        add("123", "50", R.id.rdBtnStraight);
        add("456", "20", R.id.rdBtnRambol);
        // Without SEND_SMS nothing is printed or counted, and the permission is asked for.
        activity.findViewById(R.id.btnPrint).performClick();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(prefs.getString("ticketNumber", null));
        assertEquals(2, list().getAdapter().getCount());

        grantSms();
        activity.findViewById(R.id.btnPrint).performClick();
        String ticket = ticket(printed);
        String date = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        assertTrue(ticket, ticket.startsWith("\u001b\u0000\u0000\u001ba\u0002" + LINE + "\n\u001b!\u0010\u001ba\u0002Lucky\n\n"));
        assertTrue(ticket, ticket.contains("\u001b!\u0003\u001ba\u0000Ticket Number: 0   Time: 13:30:"));
        assertTrue(ticket, ticket.contains("Draw Time:4PM  Draw Date: " + date + "\n"));
        assertTrue(ticket, ticket.contains("\u001b!\u0020\u001ba\u0000\n123-s50\n456-r20\n\n"));
        assertTrue(ticket, ticket.contains("Teller: Ana   Location: Cebu\n\n"));
        assertTrue(ticket, ticket.endsWith("Total Rows: 2   Total Amount: 70\n\u001b!\u0003\u001ba\u0000Note: \n"
                + "\u001b!\u0003\u001ba\u0000Good luck\n\u001ba\u0002" + LINE + "\n\n\n"));

        assertEquals("5551234", lastSms().getDestinationAddress());
        assertEquals("!0\n123-s50\n456-r20", lastSms().getText());
        assertEquals("1", prefs.getString("ticketNumber", null));
        assertEquals("Ticket #1", text(R.id.txtTicket));
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("Total Amount : 0", text(R.id.txtTotalAmount));
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnPrint).performClick();
        assertEquals("Empty List", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printIsRefusedInTheTenMinutesBeforeEachDraw() {
        // {hour, minute, 1 when refused}: minute 50 of an hour with no draw after it, and minute 49, print.
        int[][] times = {{10, 50, 1}, {15, 55, 1}, {20, 59, 1}, {10, 49, 0}, {21, 50, 0}};
        for (int[] time : times) {
            start(time[0], time[1]);
            grantSms();
            add("123", "50", R.id.rdBtnStraight);
            activity.findViewById(R.id.btnPrint).performClick();
            assertEquals(time[2] == 1, "Printing currently disabled".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(time[2] == 0, lastSms() != null);
        }
        // The time is read at the click: a screen opened at 10:40 refuses at 10:55.
        start(10, 40);
        grantSms();
        add("123", "50", R.id.rdBtnStraight);
        clockAt(10, 55);
        activity.findViewById(R.id.btnPrint).performClick();
        assertEquals("Printing currently disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPrintIsShownNotCountedNorSentAndFailedSmsIsShown() {
        start(13, 30);
        grantSms();
        add("123", "50", R.id.rdBtnStraight);
        // The printer stops after the ticket's top line.
        PrinterOutput.outputStream = new OutputStream() {
            int left = 40;

            @Override
            public void write(int b) throws IOException {
                if (--left < 0) {
                    throw new IOException("Printer off");
                }
            }
        };
        activity.findViewById(R.id.btnPrint).performClick();
        assertEquals("Printing Failed", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
        assertNull(prefs.getString("ticketNumber", null));
        assertEquals(1, list().getAdapter().getCount());

        PrinterOutput.outputStream = new ByteArrayOutputStream();
        prefs.edit().remove("server").apply();
        activity.findViewById(R.id.btnPrint).performClick();
        assertEquals("SMS Not Sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesEntriesFieldsAndTotal() {
        start(13, 30);
        add("123", "50", R.id.rdBtnStraight);
        ((EditText) activity.findViewById(R.id.edtFirst)).setText("999");
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("", text(R.id.edtFirst));
        assertEquals("", text(R.id.edtSecond));
        assertEquals("Total Amount : 0", text(R.id.txtTotalAmount));
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balanceSendsDrawTimeOrAsksForSmsPermission() {
        start(13, 30);
        activity.findViewById(R.id.btnBalance).performClick();
        assertNull(lastSms());
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grantSms();
        activity.findViewById(R.id.btnBalance).performClick();
        assertEquals("5551234", lastSms().getDestinationAddress());
        assertEquals("balance2*4PM", lastSms().getText());
        assertEquals("Balance SMS Sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenShowsDrawDateTicketAndDrawTimeByHour() {
        start(13, 30);
        assertEquals("Draw Date : " + new SimpleDateFormat("MM-dd-yyyy").format(new Date()), text(R.id.txtDate));
        assertEquals("Ticket #0", text(R.id.txtTicket));
        String[][] drawByHour = {{"10", "11AM"}, {"11", "4PM"}, {"15", "4PM"}, {"16", "9PM"}, {"20", "9PM"}, {"21", "11AM"}};
        for (String[] row : drawByHour) {
            clockAt(Integer.parseInt(row[0]), 30);
            BluetoothFragmentTest.open(activity, R.id.nav_send);
            assertEquals("Draw Time : " + row[1], text(R.id.txtTime));
        }
    }
}
