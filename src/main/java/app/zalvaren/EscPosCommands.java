/*
 * Groups fixed printer command byte sequences as public static arrays, with no methods or other
 * state.
 */
package app.zalvaren;

public class EscPosCommands {

    public static final byte[] initPrinter = {0x1B, 0x40};
    /**
     * Not final, so any class can point this field at another array. For the final fields, final
     * fixes only the reference: their elements can still be changed, and a change affects every
     * later user of that command.
     */
    public static byte[] lineFeed = {0x0A};
    public static byte[] printMode = {0x14, 0x21, 0x00};
    public static byte[] barcodeHeight = {0x1D, 0x68, 100};
    public static byte[] barcodeType = {0x1D, 0x6B, 0x02};
    public static byte[] nullByte = {0x00};
    public static byte[] paperSensor = {0x1b, 0x63, 0x30, 0x02};
    public static byte[] cutPaper = new byte[]{0x1D, 0x56, 0X42, 0x00};
    public static byte[] codePageSelect = {0x1B, 0x74, 0x11};
    /**
     * 128 is outside byte's range of -128 to 127, so this literal needs a narrowing cast and is
     * stored as -128. The 100 in barcodeHeight fits and needs no cast.
     */
    public static byte[] bitImage = {0x1B, 0x2A, 0x21
            , (byte) 128, 0x00};
    public static byte[] lineSpacing = {0x1B, 0x33, 0x18};
    public static byte[] lineSpacingAlt = {0x1B, 0x33, 0x1E};

    /**
     * The four status arrays share their first two bytes and differ only in the last one, 1 to 4.
     */
    public static byte[] statusPrinter = new byte[]{0x10, 0x04, 0x01};
    public static byte[] statusOffline = new byte[]{0x10, 0x04, 0x02};
    public static byte[] statusError = new byte[]{0x10, 0x04, 0x03};
    public static byte[] statusPaper = new byte[]{0x10, 0x04, 0x04};

    //******************************************Font Styles*******************************************
    public static final byte[] charsetUsa = new byte[]{
            0x1b, 0x72,
            0x00};

    public static final byte[] doubleSize = new byte[]{
            0x1c,0x21,0x01,
            0x1b,0x21,0x01
    };
    //************************************************************************************************

    //**************************************Alignment*************************************************
    public static final byte[] alignLeft = new byte[]{
            0x1b, 0x61,
            0x00};

    public static final byte[] alignCenter = new byte[]{
            0x1b, 0x61,
            0x01};

    public static final byte[] alignRight = new byte[]{
            0x1b, 0x61,
            0x02};
    //************************************************************************************************

    //****************************************Bold****************************************************
    public static final byte[] boldOff = new byte[]{
            0x1b, 0x45,
            0x00};

    public static final byte[] tabStops = new byte[]{
            0x1b, 0x44, 0x14, 0x1C, 0x00};

    public static final byte[] clearTabs = new byte[]{
            0x1b, 0x44, 0x00};

    public static final byte[] feedPaper = new byte[]{
            0x1b, 0x4a, 0x40};

    public static final byte[] qrCodeSelect = new byte[]{0x1D, 0x28, 0x41};
}
