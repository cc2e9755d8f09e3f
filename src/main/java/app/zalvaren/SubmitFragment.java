/*
 * Runs a ticket entry screen: each added entry pairs a code of at least three characters with an
 * integer amount, marked Straight or Rambol, and joins a list of at most ten while a running total
 * is shown. Printing builds a compact SMS text from the list and writes the ticket to the printer
 * stream taken from PrinterOutput. Only if printing succeeds does it raise the ticket number kept
 * in the "Prefs" store and send the text to the number saved under "server". The items list and
 * totalAmount are shared by the add, print, clear and preference paths, and resetForm empties both
 * after a successful print or a clear. A preference listener, registered in onViewCreated and
 * removed in onDestroyView, lowers the total when "minus" changes.
 */
package app.zalvaren;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubmitFragment extends Fragment {

    private static String hexDigits = "0123456789ABCDEF";
    private static String[] binaryNibbles = new String[]{"0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111"};

    Button btnAddToList;
    Button btnPrint;
    Button btnSendSms;
    Button btnClear;
    Button btnBalance;

    RadioButton rdBtnStraight;
    RadioButton rdBtnRambol;

    EditText edtFirst;
    EditText edtSecond;

    ListView listView;
    TextView txtTotalAmount;
    TextView txtTime;
    TextView txtDate;
    TextView txtTicket;

    SharedPreferences prefs;

    String ticketNumber;

    List<String> items = new ArrayList<>();

    /**
     * Sent as the last byte of the config sequence that opens each printed ticket; as a field it
     * is zero unless assigned.
     */
    byte printMode;

    String pendingNote = "";

    /**
     * Applies a deduction when "minus" changes: with a total of 500, a stored "200" leaves 300,
     * while "500" or "600" sets the total to 0. The key is then written back as "0" and the label
     * refreshed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == "minus") {
                if (totalAmount > Integer.parseInt(sharedPreferences.getString(key, ""))) {
                    totalAmount -= Integer.parseInt(sharedPreferences.getString(key, ""));
                } else {
                    totalAmount = 0;
                }
                Log.i("tagged", totalAmount + "");
                sharedPreferences.edit().putString("minus", "0").apply();
                txtTotalAmount.setText("Total Amount : " + totalAmount);
            }
        }
    };

    /**
     * Running sum that addEntry adds to, resetForm zeroes and the minus listener lowers;
     * printCurrentTicket prints it as text.
     */
    int totalAmount = 0;

    String SMS_SENT = "SMS_SENT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.submit_fragment, container, false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        getActivity().setTitle("Submit");

        // One private store holds the ticket number, teller details, server number, note and minus
        // deduction read throughout this screen.
        prefs = getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        txtTotalAmount = view.findViewById(R.id.txtTotalAmount);

        txtTicket = view.findViewById(R.id.txtTicket);
        txtDate = view.findViewById(R.id.txtDate);
        txtTime = view.findViewById(R.id.txtTime);

        listView = view.findViewById(R.id.listview);

        btnAddToList = view.findViewById(R.id.btnAddtoList);
        btnPrint = view.findViewById(R.id.btnPrint);

        btnSendSms = view.findViewById(R.id.btnSendSms);
        btnBalance = view.findViewById(R.id.btnBalance);
        btnClear = view.findViewById(R.id.btnClear);

        edtFirst = view.findViewById(R.id.edtFirst);
        edtSecond = view.findViewById(R.id.edtSecond);

        rdBtnRambol = view.findViewById(R.id.rdBtnRambol);
        rdBtnStraight = view.findViewById(R.id.rdBtnStraight);

        // The date label is set once here and set again by printCurrentTicket at each print.
        final DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
        txtDate.setText("Draw Date : " + df.format(new Date()));

        final DateFormat dfTime1 = new SimpleDateFormat("HH");

        // Hour of the device clock in 0 to 23, read once when the view is created.
        int hour = Integer.parseInt(dfTime1.format(new Date()));

        // Fixed at view creation; the balance button sends this value, while printCurrentTicket
        // works out its own draw time at print time.
        final String drawTime;

        // Hours before 11 give 11AM, 11 to 15 give 4PM, and 16 to 20 give 9PM. From 21 the next
        // draw is the 11AM one.
        if (hour < 11) {
            drawTime = "11AM";
        } else if (hour >= 11 && hour < 16) {
            drawTime = "4PM";
        } else if (hour >= 16 && hour < 21) {
            drawTime = "9PM";
        } else {
            drawTime = "11AM";
        }
        txtTime.setText("Draw Time : " + drawTime);

        // Kept as a string; the default "0" shows until the print path stores a new number.
        ticketNumber = prefs.getString("ticketNumber", "0");
        txtTicket.setText("Ticket #" + ticketNumber);

        // Each radio click sets the other button to the opposite state, so after a click on either
        // the two show opposite states.
        rdBtnStraight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdBtnRambol.setChecked(!rdBtnStraight.isChecked());
            }
        });
        rdBtnRambol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdBtnStraight.setChecked(!rdBtnRambol.isChecked());
            }
        });
        btnAddToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The size check comes first, so once ten entries exist a click shows the limit
                // toast without validating the inputs.
                if (items.size() < 10) {
                    if (edtFirst.getText().toString().length() < 3)
                        edtFirst.setError("Requires 3 digits");
                    else {
                        edtFirst.setError(null);
                        addEntry(edtFirst.getText().toString(), edtSecond.getText().toString(), rdBtnStraight.isChecked(), rdBtnRambol.isChecked());
                        // A new adapter over the same items list is set on each add so the list
                        // view redraws with the new entry.
                        ItemAdapter adapter = new ItemAdapter(getContext(), items);
                        listView.setAdapter(adapter);
                    }
                } else {
                    Toast.makeText(getContext(), "Maximum number of items is 10 !", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Registered here and removed in onDestroyView, so deductions update the total only while
        // this view exists.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Printing is refused from minute 50 of hours 10, 15 and 20, the ten minutes
                // before the 11AM, 4PM and 9PM draws. hour and minute are read at each click.
                int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
                int minute = Integer.parseInt(new SimpleDateFormat("mm").format(new Date()));
                if ((hour == 10 && minute >= 50) || (hour == 15 && minute >= 50) || (hour == 20 && minute >= 50)) {
                    Toast.makeText(getContext(), "Printing currently disabled", Toast.LENGTH_SHORT).show();
                } else {

                    if (items.size() != 0) {

                        // Nothing is printed or counted until the ticket's SMS can be sent.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The click ends after asking for the permission; Print must be
                            // pressed again once it is granted, since onRequestPermissionsResult
                            // does nothing beyond the default.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 0);
                            return;
                        }

                        // The message opens with "!" and the ticket number, then one line per
                        // entry; ticket 7 holding "123 - 50 Straight" gives "!7" then "123-s50".
                        String message = "!" + ticketNumber;

                        // Each entry is compacted on a local copy: "123 - 50 Straight" loses "
                        // Straight", has "-" turned into "-s" and its spaces removed, giving
                        // "123-s50"; "456 - 20 Rambol" gives "456-r20". Entries with neither word
                        // are added unchanged.
                        for (String x : items) {
                            if (x.contains("Straight")) {
                                x = x.replace(" Straight", "");
                                x = x.replace("-", "-s");
                                x = x.replace(" ", "");
                            } else if (x.contains("Rambol")) {
                                x = x.replace(" Rambol", "");
                                x = x.replace("-", "-r");
                                x = x.replace(" ", "");
                            }
                            message += "\n" + x;
                        }

                        // The message must be built before this call. printTicketText ends with
                        // resetForm, which clears items and totalAmount. A ticket that fails to
                        // print is neither counted nor sent.
                        if (!printCurrentTicket()) {
                            return;
                        }

                        // The next number is read from prefs, not from ticketNumber, and stored as
                        // text: ticket "7" becomes "8". apply updates the in-memory values at
                        // once, so the read below already sees it.
                        int newTicket = Integer.parseInt(prefs.getString("ticketNumber", "0")) + 1;
                        prefs.edit().putString("ticketNumber", String.valueOf(newTicket)).apply();
                        // A send failure only shows a toast; by then the ticket has been printed
                        // and its number advanced.
                        sendSms(message);

                        ticketNumber = prefs.getString("ticketNumber", "0");
                        txtTicket.setText("Ticket #" + ticketNumber);

                    } else {
                        Toast.makeText(getContext(), "Empty List", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
                Toast.makeText(getContext(), "Cleared", Toast.LENGTH_SHORT).show();
            }
        });

        btnBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBalanceSms(drawTime);
            }
        });

        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Empties both inputs, the total and the entry list, then sets a new adapter so the list view
     * shows the empty list.
     */
    private void resetForm() {

        edtSecond.setText("");
        edtFirst.setText("");
        txtTotalAmount.setText("Total Amount : 0");
        totalAmount = 0;
        items.clear();

        ItemAdapter adapter = new ItemAdapter(getContext(), items);
        listView.setAdapter(adapter);

    }

    /**
     * Gathers the printed values: the same hour bands as onViewCreated pick the draw time, teller,
     * company and location come from prefs, and the row count and total are captured before
     * printTicketText resets them.
     */
    private boolean printCurrentTicket() {
        final DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
        final DateFormat dfTimeAll = new SimpleDateFormat("HH:mm:ss");
        txtDate.setText("Draw Date : " + df.format(new Date()));
        String date = df.format(new Date());
        String drawTime;
        int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        if (hour < 11) {
            drawTime = "11AM";
        } else if (hour >= 11 && hour < 16) {
            drawTime = "4PM";
        } else if (hour >= 16 && hour < 21) {
            drawTime = "9PM";
        } else {
            drawTime = "11AM";
        }
        String teller = prefs.getString("name", "");
        String companyName = prefs.getString("company", "Company Name");
        String location = prefs.getString("location", "");

        String totalRows = String.valueOf(items.size());
        String totalAmount = String.valueOf(this.totalAmount);
        String note = prefs.getString("note", "");
        String time = dfTimeAll.format(new Date());
        return printTicketText(ticketNumber, drawTime, date, teller, companyName, location, totalRows, totalAmount, note, time);
    }

    /**
     * Printer stream shared by the write helpers; printTicketText assigns it before any write, so
     * the helpers rely on that call running first.
     */
    OutputStream mmOutputStream;

    /**
     * Writes one line: a size selector for size 0 to 3, an EscPosCommands alignment for align 0
     * left, 1 right or 2 center, the text in the platform default charset, then a 0x0A line end.
     * Any other size or align value writes no selector for that setting. An IOException is
     * rethrown as RuntimeException so printTicketText's catch sees it.
     */
    private void printText(String data, int size, int align) {

        byte[] smallSize = new byte[]{0x1b, 0x21, 0x03};
        byte[] regularSize = new byte[]{0x1b, 0x21, 0x08};
        byte[] bigSize = new byte[]{0x1b, 0x21, 0x20};
        byte[] reallyBigSize = new byte[]{0x1b, 0x21, 0x10};
        try {
            switch (size) {
                case 0:
                    mmOutputStream.write(smallSize);
                    break;
                case 1:
                    mmOutputStream.write(regularSize);
                    break;
                case 2:
                    mmOutputStream.write(bigSize);
                    break;
                case 3:
                    mmOutputStream.write(reallyBigSize);
            }

            switch (align) {
                case 0:
                    //left align
                    mmOutputStream.write(EscPosCommands.alignLeft);
                    break;
                case 1:
                    //right align
                    mmOutputStream.write(EscPosCommands.alignRight);
                    break;
                case 2:
                    //center align
                    mmOutputStream.write(EscPosCommands.alignCenter);
                    break;
            }
            mmOutputStream.write(data.getBytes());
            mmOutputStream.write(0x0A);

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds entries as "first - second Straight" or "first - second Rambol", the form that both
     * the SMS and print loops compact later; "123" and "50" with Straight give "123 - 50 Straight"
     * and raise the total by 50.
     */
    private void addEntry(String first, String second, boolean straight, boolean rambol) {
        // second must be an integer string, because it is added to the running total. It is
        // parsed first, so a missing or non-numeric amount adds no item.
        int amount;
        try {
            amount = Integer.parseInt(second);
        } catch (NumberFormatException ex) {
            edtSecond.setError("Requires a number");
            return;
        }
        if (straight)
            items.add(first + " - " + second + " Straight");
        else if (rambol)
            items.add(first + " - " + second + " Rambol");
        this.totalAmount += amount;

        txtTotalAmount.setText("Total Amount : " + this.totalAmount);
    }

    /**
     * Writes a block of bytes followed by a line feed; a write failure surfaces as
     * RuntimeException.
     */
    private void writeRaw(byte[] data) {

        try {
            mmOutputStream.write(data);
            feedLine();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void feedLine() {
        try {
            mmOutputStream.write(EscPosCommands.lineFeed);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Sends "balance2*" plus the draw time, for example "balance2*4PM", to the server number.
     * Without the permission it only requests it and sends nothing.
     */
    private void sendBalanceSms(String drawtime) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissions problem
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 0);

        } else {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                String finalMessage = "balance2*" + drawtime;
                // No sent or delivery intents are passed, so the success toast means only that the
                // message was handed to SmsManager.
                smsManager.sendTextMessage(prefs.getString("server", ""), null, finalMessage, null, null);


                Toast.makeText(getContext(), "Balance SMS Sent", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getContext(), "Balance SMS Not Sent", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same permission rule as the balance SMS; when permission is missing the ticket text is not
     * sent and is not kept for a later try.
     */
    private void sendSms(String message) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissions problem
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 0);

        } else {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(prefs.getString("server", ""), null, message, null, null);
            } catch (Exception e) {
                Toast.makeText(getContext(), "SMS Not Sent", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the PrinterOutput header bytes right-aligned with a trailing feed, at the top and the
     * bottom of each ticket. UnsupportedEncodingException, a kind of IOException, is only logged;
     * any other IOException becomes RuntimeException.
     */
    public void printHeaderLines() {
        try {

            mmOutputStream.write(EscPosCommands.alignRight);
            writeRaw(PrinterOutput.HEADER_BYTES);

        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    public boolean printTicketText(String ticket, String drawTime, String date, String teller, String companyName, String location, String totalRows, String totalAmount, String note, String time) {
        String stringItems = "";
        // Unlike the SMS loop, any entry without "Straight" is handled as Rambol here.
        for (String x : items) {
            if (x.contains("Straight")) {
                x = x.replace(" Straight", "");
                x = x.replace("-", "-s");
                x = x.replace(" ", "");
            } else {
                x = x.replace(" Rambol", "");
                x = x.replace("-", "-r");
                x = x.replace(" ", "");
            }
            stringItems += "\n" + x;
        }
        try {
            // Read at each print, as the printer may connect after this screen was created.
            mmOutputStream = PrinterOutput.outputStream;
            // The config sequence is the first thing written to the printer for each ticket.
            byte[] CONFIG = {0x1B, 0x00, printMode}; // config byte

            mmOutputStream.write(CONFIG);
            printHeaderLines();

            printText(companyName, 3, 1);
            feedLine();
            printText("Ticket Number: " + ticket + "   Time: " + time, 0, 0);
            printText("Draw Time:" + drawTime + "  Draw Date: " + date, 0, 0);

            // The compacted entries go out as one block at size 2; stringItems starts with a
            // newline, so the block opens with an empty line.
            printText(stringItems, 2, 0);


            feedLine();
            printText("Teller: " + teller + "   Location: " + location, 0, 0);
            feedLine();
            printText("Total Rows: " + totalRows + "   Total Amount: " + totalAmount, 0, 0);
            printText("Note: ", 0, 0);
            printText(note, 0, 0);

            printHeaderLines();
            feedLine();
            feedLine();
            mmOutputStream.flush();
            // The form is cleared only after every write and the flush succeed. On an exception
            // the entries stay, and the failure is shown.
            resetForm();
            Toast.makeText(getContext(), "Sent", Toast.LENGTH_SHORT).show();
            return true;

        } catch (Exception ex) {
            Toast.makeText(getContext(), "Printing Failed", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so the listener no longer updates
        // txtTotalAmount once the view is gone.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
}
