/*
 * One static stream is shared by every screen, so whichever code assigns it last decides where
 * tickets print.
 */
package app.zalvaren;

import java.io.OutputStream;

/**
 * The connected printer's stream, published by BluetoothFragment for the printing code, and the
 * line printed at the top and the foot of each ticket.
 */
public class PrinterOutput {
    public static OutputStream outputStream;

    public static final byte[] HEADER_BYTES = "--------------------------------".getBytes();
}
