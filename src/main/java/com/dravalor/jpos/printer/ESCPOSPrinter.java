/*
 * Turns print requests into ESC/POS byte sequences and queues them on a RequestQueue, and reads
 * replies back for status queries and for pass-through exchanges with an attached card reader.
 * Text goes out through OLEPOSCommand or String.getBytes under the chosen charset. Images are
 * loaded by ImageLoader, packed into raster bytes by MobileImageConverter, and sent as GS v 0 in
 * one of three ways: as 4096-byte pieces, as one request, or as SpeedJNI-encoded strips of up to
 * 500 rows, chosen by connection type and the compress setting. Reads go through readByteData,
 * whose path depends on whether a DeviceConnection was given and of which kind. Instance fields
 * carry the charset, dither and compress modes, ASB state and read timeout across calls, while the
 * block-protocol sequence bytes are static and so shared by every instance.
 */
package com.dravalor.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.image.ImageLoader;
import com.dravalor.jpos.image.MobileImageConverter;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ESCPOSPrinter {

    /**
     * Encoder for the strip-encoded image path. It is created on first use by divideBitmapCompress
     * or by setCompress, and is protected so a subclass can supply its own before printing.
     */
    protected SpeedJNI speedjni;
    /**
     * A single line-feed byte. lineFeed queues this same array once per requested line.
     */
    private final byte[] LF = { 0x0A };

    /**
     * Prefix byte of the GS commands built by hand in this class: GS v 0, GS a, GS ( H and GS ( k.
     */
    private static final byte GS = 0x1d;
    /**
     * Used when no charset is given, and also in VISCII mode. In that mode text bytes come from
     * OLEPOSCommand's own conversion rather than from String.getBytes.
     */
    private static final String defaultCharset = "ISO-8859-1";

    /**
     * True routes printNormal, printString and printText through olepos's VISCII conversion
     * instead of charSet encoding. The constructors and setCharSet set it.
     */
    private boolean bViscii;
    /**
     * Set by asbOn and cleared by asbOff. While it is true, every status read below returns -1 at
     * once, so pushed status blocks are never mixed into their replies.
     */
    private boolean asbMode;
    /**
     * Read timeout in milliseconds. It is given to BlockingReadStatus, to USB setDevTimeout and to
     * the TimeOutChecker threads. printerCheck, printerResults and ZEPE_SetTimeOut all overwrite
     * it, so the last caller wins; the Wi-Fi read path does not consult it.
     */
    private int blockingTimeout = 5000;

    protected ESCPOS escpos;
    protected RequestQueue requestQueue;

    /**
     * Last status byte from printerCheck, exposed through status(). It is reset to 0 at the start
     * of each check, so a failed read leaves 0 behind.
     */
    private int statusVal;

    /**
     * Charset used for every String.getBytes in this class: plain text, barcode data and 2D code
     * data.
     */
    private String charSet;

    private final String TAG = "ESC/POS";
    /**
     * Parser and encoder for text commands. setCharSet replaces it for any charset other than
     * VISCII, so it always follows the latest non-VISCII charset name.
     */
    private OLEPOSCommand olepos;
    /**
     * Null when a constructor without a connection was used. In that case requests go to
     * RequestQueue.getInstance() and reads go through BlockingReadStatus; otherwise both the queue
     * and the reads come from this connection.
     */
    private DeviceConnection connection;

    /**
     * Uses ISO-8859-1 with the queue from RequestQueue.getInstance(). Like the other non-VISCII
     * setups, it queues ESC X 0 at once.
     */
    public ESCPOSPrinter() {
        this(defaultCharset);
    }

    /**
     * A name equal to "VISCII" (any case) stores ISO-8859-1 and builds an OLEPOSCommand with no
     * charset, and it queues nothing. Every other name is stored as given and queues ESC X with 1
     * for UTF-8 or 0 otherwise. That command is queued during construction, so it reaches the
     * printer before any text.
     */
    public ESCPOSPrinter(String charset) {
        if (charset.equalsIgnoreCase("VISCII")) {
            charSet = defaultCharset;

            escpos = new ESCPOS();
            requestQueue = RequestQueue.getInstance();
            olepos = new OLEPOSCommand(requestQueue);
            bViscii = true;
        } else {
            charSet = charset;

            escpos = new ESCPOS();
            requestQueue = RequestQueue.getInstance();
            olepos = new OLEPOSCommand(charset, requestQueue);
            setUTF8Mode(charset);
            bViscii = false;
        }
    }
    
    /**
     * Same as the charset constructor, but with ISO-8859-1 and the given connection.
     */
    public ESCPOSPrinter(DeviceConnection connection) {
    	this(defaultCharset, connection);
    }
    
    /**
     * Matches the charset-only constructor, except that the request queue is taken from
     * connection.getQueue(). Because the connection is kept, readByteData reads from it instead of
     * BlockingReadStatus; a null connection throws NullPointerException at getQueue.
     */
    public ESCPOSPrinter(String charset, DeviceConnection connection) {
        if (charset.equalsIgnoreCase("VISCII")) {
            charSet = defaultCharset;

            escpos = new ESCPOS();
            requestQueue = connection.getQueue();
            this.connection = connection;
            olepos = new OLEPOSCommand(requestQueue);
            bViscii = true;
        } else {
            charSet = charset;

            escpos = new ESCPOS();
            requestQueue = connection.getQueue();
            this.connection = connection;
            olepos = new OLEPOSCommand(charset, requestQueue);
            setUTF8Mode(charset);
            bViscii = false;
        }
    }

    /**
     * Central read used by every status and reply method. It returns the number of bytes placed in
     * buffer, or a negative value on failure. With no connection, a BlockingReadStatus bounded by
     * blockingTimeout does the read. A connection of any type other than Wi-Fi or USB yields -1
     * without reading, which every caller treats as a failed read.
     */
    private int readByteData(byte[] buffer) throws IOException, InterruptedException {
        int readData;
        if (connection == null) {
            BlockingReadStatus blockingReadStatus = new BlockingReadStatus(blockingTimeout);
            readData = blockingReadStatus.readData(buffer);
        } else if (connection instanceof WiFiPortConnection) {
            readData = connection.readData(buffer);
        } else if (connection instanceof USBPortConnection) {
            // The USB timeout is refreshed before every read, so a change to blockingTimeout takes
            // effect on the next call.
            connection.setDevTimeout(blockingTimeout);
            readData = connection.readData(buffer);
        } else {
            readData = -1;
        }
        return readData;
    }

    /**
     * Builds the three-byte ESC X n command. n is 1 only for "UTF-8" (any case) and 0 for every
     * other name. It is queued immediately, so its place in the queue decides which later text it
     * affects.
     */
    public void setUTF8Mode(String charSet){

        byte utf8Command[] = new byte[3];
        utf8Command[0] = 0x1b;
        utf8Command[1] = 'X';
        if(charSet.equalsIgnoreCase("UTF-8")) {
            utf8Command[2] = 0x01;
        }else{
            utf8Command[2] = 0x00;
        }

        requestQueue.addRequest(utf8Command);
    }

    /**
     * For VISCII only the flags change; olepos is left as it was and no command is queued. Any
     * other name rebuilds olepos with that charset. Only UTF-8 queues ESC X 1; other names queue
     * no ESC X at all, so the printer keeps whatever mode it already had.
     */
    public void setCharSet(String charSet){
        if (charSet.equalsIgnoreCase("VISCII")) {
            this.charSet = defaultCharset;
            bViscii = true;
        } else {
            this.charSet = charSet;
            olepos = new OLEPOSCommand(charSet, requestQueue);
            if(charSet.equalsIgnoreCase("UTF-8")) {
                setUTF8Mode(charSet);
            }
            bViscii = false;
        }
    }

    /**
     * Changes the charset as the one-argument form does, then also checks the code page, but only
     * for non-VISCII names. It returns 1 and queues nothing for a code page outside 0 to 58 or
     * inside 6 to 15 or 20 to 39. Otherwise it queues ESC t n and returns 0. For example, 17
     * queues ESC t 17 and returns 0, while 30 returns 1; VISCII returns 0 without checking.
     */
    public int setCharSet(String charSet, int iCodepage){
        int rValue =0;
        if (charSet.equalsIgnoreCase("VISCII")) {
            this.charSet = defaultCharset;
            bViscii = true;
        } else {
            this.charSet = charSet;
            olepos = new OLEPOSCommand(charSet, requestQueue);
            if(charSet.equalsIgnoreCase("UTF-8")) {
                setUTF8Mode(charSet);
            }
            bViscii = false;

            // The accepted values are 0 to 5, 16 to 19 and 40 to 58. Everything else is rejected
            // here before any byte is queued.
            if(iCodepage<0|| iCodepage>58){
                rValue = 1;
            }else if((iCodepage>=6 && iCodepage<=15) ||
                    (iCodepage>=20 && iCodepage<=39)) {
                rValue = 1;
            }else{
                // escpos.ESC_t receives the code page number unchanged.
                requestQueue.addRequest(escpos.ESC_t(iCodepage));
            }
        }
        return rValue;

    }

    /**
     * Applies the same accepted ranges as setCharSet(String, int) without touching the charset: 1
     * means rejected and nothing was queued, 0 means ESC t was queued.
     */
    public int setCodepage(int iCodepage){
        int rValue =0;
            if(iCodepage<0|| iCodepage>58){
                rValue = 1;
            }else if((iCodepage>=6 && iCodepage<=15) ||
                    (iCodepage>=20 && iCodepage<=39)) {
                rValue = 1;
            }else{
                requestQueue.addRequest(escpos.ESC_t(iCodepage));
            }
        return rValue;
    }

    /**
     * Forwarded to the current olepos. A later setCharSet that rebuilds olepos does not carry this
     * value over.
     */
    public void setWeb(int iWeb){
        olepos.setWeb(iWeb);
    }

    /**
     * Forwarded to the request queue's setRequest. The queue decides what the flag changes.
     */
    public void setAsync(boolean asyncMode){
        requestQueue.setRequest(asyncMode);
    }

    /**
     * Queues ESC a alone. The alignment stays in force until something else sends ESC a, and the
     * bitmap, barcode and 2D code methods all send ESC a 0 when they finish.
     */
    public void setAlignment(int alignment){
        requestQueue.addRequest(escpos.ESC_a(alignment));
    }

    /**
     * Always queues all five settings, so a bit that is clear switches its attribute off. Bit 0x01
     * picks ESC ! 1, bit 0x08 ESC E 1, bit 0x10 GS B 1, and bits 0x100 or 0x80 pick ESC - 2 or 1;
     * textSize goes to GS ! unchanged. For example, 0x188 queues ESC ! 0, GS ! textSize, ESC E 1,
     * GS B 0 and ESC - 2.
     */
    public void setText(int textSize, int Attribute){
        if((Attribute & 0x00000001) >0){
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x01));
        }else{
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x00));
        }

        requestQueue.addRequest(escpos.GS_EXCLAMATION(textSize));

        if((Attribute & 0x00000008) >0){
            requestQueue.addRequest(escpos.ESC_E(0x01));
        }else{
            requestQueue.addRequest(escpos.ESC_E(0x00));
        }

        if((Attribute & 0x00000010) >0){
            requestQueue.addRequest(escpos.GS_B(0x01));
        }else{
            requestQueue.addRequest(escpos.GS_B(0x00));

        }
        // When both underline bits are set, 0x100 wins and only ESC - 2 is sent.
        if(((Attribute & 0x00000100) >0)  || ((Attribute & 0x00000080) >0)){
            if((Attribute & 0x00000100) >0)
                requestQueue.addRequest(escpos.ESC_HYPHEN(0x02));
            else if((Attribute & 0x00000080) >0)
                requestQueue.addRequest(escpos.ESC_HYPHEN(0x01));
        }else{
            requestQueue.addRequest(escpos.ESC_HYPHEN(0x00));
        }

    }

    /**
     * Returns 1 without sending anything unless VISCII mode is on; in VISCII mode it returns
     * whatever parseVisciiCMD reports.
     */
    public int printNormalViscii(String data) throws UnsupportedEncodingException{
        int rValue = 1;

        if (bViscii) {
            rValue = olepos.parseVisciiCMD(data);
        }
        return rValue;
    }

    /**
     * Returns 1 without sending anything unless VISCII mode is on; in VISCII mode it returns
     * whatever convertSendViscii reports.
     */
    public int printStringViscii(String data) throws UnsupportedEncodingException{
        int rValue = 1;

        if (bViscii) {
            rValue = olepos.convertSendViscii(data);
        }
        return rValue;
    }

    /**
     * Hands the whole string to olepos: to its VISCII parser in VISCII mode, and to parseJposCMD
     * otherwise. Both results are discarded.
     */
    public void printNormal(String data) throws UnsupportedEncodingException{
        if (bViscii) {
            olepos.parseVisciiCMD(data);
        }else{

            olepos.parseJposCMD(data);
        }
    }

    /**
     * Outside VISCII mode the string is encoded with charSet and queued as a single request, with
     * no command parsing.
     */
    public void printString(String data) throws UnsupportedEncodingException{
        if (bViscii) {
            olepos.convertSendViscii(data);
        }else{
            requestQueue.addRequest(data.getBytes(charSet));
        }
    }

    /**
     * Queues the caller's array as is, with false as the second argument, the same form the status
     * queries use.
     */
    public void sendByte(byte[] dataBuffer) {
        requestQueue.addRequest(dataBuffer, false);
    }

    /**
     * Returns readByteData's count directly: bytes read, or a negative value when the read fails
     * or the connection type is not handled.
     */
    public int receiveByte(byte[] dataBuffer) throws IOException, InterruptedException {
        return readByteData(dataBuffer);
    }

    /**
     * Only attributes whose bits are set are switched on; nothing is switched off first, so an
     * attribute left on by setText stays on for this text. After the text, ESC ! 0, ESC E 0, GS B
     * 0, ESC - 0 and ESC a 0 are queued. GS ! is not reset, so textSize also applies to later
     * text.
     */
    public void printText(String data, int alignment, int Attribute, int textSize) throws UnsupportedEncodingException{

        requestQueue.addRequest(escpos.ESC_a(alignment));

        if((Attribute & 0x00000001) >0){
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x01));
        }

        requestQueue.addRequest(escpos.GS_EXCLAMATION(textSize));

        if((Attribute & 0x00000008) >0){
            requestQueue.addRequest(escpos.ESC_E(0x01));
        }

        if((Attribute & 0x00000010) >0){
            requestQueue.addRequest(escpos.GS_B(0x01));

        }
        if((Attribute & 0x00000100) >0){
            requestQueue.addRequest(escpos.ESC_HYPHEN(0x02));
        }else if((Attribute & 0x00000080) >0){
            requestQueue.addRequest(escpos.ESC_HYPHEN(0x01));
        }

        // In VISCII mode olepos converts and queues the text itself. Otherwise it is encoded with
        // charSet as one request.
        if (bViscii) {
            olepos.convertSendViscii(data);
        }else{
            requestQueue.addRequest(data.getBytes(charSet));
        }
        // This reset runs whether or not any attribute was switched on, so after this method the
        // printer is back at these defaults.
        requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x00));
        requestQueue.addRequest(escpos.ESC_E(0x00));
        requestQueue.addRequest(escpos.GS_B(0x00));
        requestQueue.addRequest(escpos.ESC_HYPHEN(0x00));
        requestQueue.addRequest(escpos.ESC_a(0x00));
    }

    /**
     * Largest piece divideBitmap queues as a single request. It is static, so every instance
     * shares it.
     */
    private static int blockingSize = 4096;

    /**
     * Queues the eight-byte GS v 0 header with mode m and the two-byte width and height, then the
     * raster bytes as separate requests of at most 4096 bytes each. For example, 10000 bytes go
     * out as 4096, 4096 and 1808. It always returns 0.
     */
    private int divideBitmap(int m, int xL, int xH, int yL, int yH, byte[] buf){

        byte command[] = new byte[8];
        command[0] = GS;
        command[1] = 'v';
        command[2] = 0x30;
        command[3] = (byte) m;
        command[4] = (byte)xL;
        command[5] = (byte)xH;
        command[6] = (byte)yL;
        command[7] = (byte)yH;

        // The header is its own request, queued before any data, so the data pieces follow it in
        // queue order.
        requestQueue.addRequest(command);
        
        int maxSize = 0;
        int sendedSize = 0;

        // maxSize is the smaller of 4096 and the buffer length, so a short buffer is never padded.
        if(buf.length> blockingSize)
           maxSize = blockingSize;
        else
           maxSize = buf.length;

        int totalSize = buf.length;
        int remainSize = totalSize;

        // A buffer that fits in one piece is queued as the caller's array itself, without copying;
        // longer ones are copied piece by piece.
        if(totalSize > maxSize){
            while(remainSize > 0){
                byte[] sendBuffer;

                if(remainSize > maxSize){
                    sendBuffer = new byte[maxSize];
                    System.arraycopy(buf, sendedSize, sendBuffer, 0 , maxSize);
                    requestQueue.addRequest(sendBuffer);
                    sendedSize = sendedSize + maxSize;
                    remainSize = totalSize - sendedSize;
                }else{
                    sendBuffer = new byte[remainSize];
                    System.arraycopy(buf, sendedSize, sendBuffer, 0 , remainSize);
                    requestQueue.addRequest(sendBuffer);
                    sendedSize = sendedSize + remainSize;
                    remainSize = totalSize - sendedSize;
                }
            }
        }else{
            // Only reached when the whole image is at most 4096 bytes.
            requestQueue.addRequest(buf);
        }
        return 0;
    }

    /**
     * Splits the raster into strips of at most 500 rows, encodes each strip with SpeedJNI and
     * queues each as its own GS v command built by escpos.GS_v with the encoded length. Height is
     * yH*256+yL rows, and xH*256+xL is used as the byte stride of one row in buf. The encoder is
     * created here on first use. For each strip CheckLength, CopyLength and ClearLength are called
     * in that order. It always returns 0.
     */
    private int divideBitmapCompress(int m, int xL, int xH, int yL, int yH, byte[] buf){
        int sendedHeight = 0;
        
        //line Height & width;
        int currentHeight= yH*256+yL;
        // For example, xL 48 and xH 0 give 48 bytes per row, and yL 176 and yH 4 give 1200 rows.
        int currentWidth = xH*256+xL;
        
        //set variable
        int maxHeightSize, yyL, yyH, remainHeight, totalHeight;

        //init blockcompress
        if (speedjni == null)
            speedjni = new SpeedJNI();

        //when you need to block-comp, get in here.                        
        if(currentHeight> 500){
            
            //max Height size
            maxHeightSize = 500*currentWidth;
             
            // totalHeight and remainHeight count rows, not bytes. For 1200 rows, three strips go
            // out: 500, 500 and 200 rows.
            totalHeight = currentHeight;
            remainHeight = currentHeight;
                        
            // Each pass takes up to 500 rows starting at sendedHeight, until no rows remain.
            while(remainHeight > 0){
                byte[] sendBuffer;
                byte[] sendCompBuffer;
                
                //block-comp D_TYPE
                //default set D_MODE(GS v)
                if(remainHeight > 500){
                    //send GS v m xL xH yL yH compbuf.lenght data.
                    
                    //block-comp D_TYPE strings
                    //value change
                    yyL = 244;
                    yyH = 1;
                    // Buffer for one full strip: 500 rows times the row stride.
                    sendBuffer = new byte[maxHeightSize];
                    // The source offset is rows already sent times the row stride. For example,
                    // the second strip of a 48-byte-wide image starts at 500*48 = 24000.
                    System.arraycopy(buf, sendedHeight*currentWidth, sendBuffer, 0 , 500*currentWidth);
                    // CheckLength takes the raw strip and returns the encoded length. CopyLength
                    // then fills the new buffer with that many bytes, and ClearLength runs before
                    // the next strip.
                    int Length = speedjni.CheckLength(sendBuffer, sendBuffer.length);
                    sendCompBuffer = new byte[Length];
                    speedjni.CopyLength(sendCompBuffer, Length);
                    speedjni.ClearLength();
                    // The height sent for a full strip is yyL 244 and yyH 1, which is 1*256+244 =
                    // 500 rows.
                    requestQueue.addRequest(escpos.GS_v(m, xL, xH, yyL, yyH, sendCompBuffer, Length));
                    // Advancing by whole rows keeps every strip aligned to a row boundary in buf.
                    sendedHeight = sendedHeight + 500;
                    remainHeight = totalHeight - sendedHeight;
                }else{
 
                    //send GS v m xL xH yL yH compbuf.lenght data.
                    //y value change                    
                    yyL = remainHeight%256;
                    // The last strip gives its own height. For example, 200 remaining rows give
                    // yyL 200 and yyH 0.
                    yyH = remainHeight/256;
                    
                    //block-comp D_TYPE strings
                    sendBuffer = new byte[remainHeight*currentWidth];
                    // Copies exactly the remaining rows, so the strip buffer never reads past buf.
                    System.arraycopy(buf, sendedHeight*currentWidth, sendBuffer, 0 , remainHeight*currentWidth);
                    // Same encode sequence as for a full strip, applied to the shorter buffer.
                    int Length = speedjni.CheckLength(sendBuffer, sendBuffer.length);
                    sendCompBuffer = new byte[Length];
                    speedjni.CopyLength(sendCompBuffer, Length);
                    speedjni.ClearLength();
                    requestQueue.addRequest(escpos.GS_v(m, xL, xH, yyL, yyH, sendCompBuffer, Length));
                    sendedHeight = sendedHeight + remainHeight;
                    remainHeight = totalHeight - sendedHeight;

                }                    
            }
        }else{
            //no need block-comp. get in here.
            int Length = speedjni.CheckLength(buf, buf.length);
            // An image of 500 rows or fewer is encoded whole and sent with the caller's original
            // yL and yH.
            byte[] sendCompBuffer = new byte[Length];
            speedjni.CopyLength(sendCompBuffer, Length);
            speedjni.ClearLength();
            requestQueue.addRequest(escpos.GS_v(m, xL, xH, yL, yH, sendCompBuffer, Length));
            
        }
        // Callers ignore this value.
        return 0;
    }

    /**
     * Calls the four-int overload with brightness 0 and reverse 0, that is printBitmap(String,
     * int, int, int), and not the size overload.
     */
    public int printBitmap(String bitmapName, int alignment) throws IOException
    {
        return printBitmap(bitmapName, alignment, 0, 0);
    }

    /**
     * The trailing 0 is the mode argument of printBitmapInternal.
     */
    public int printBitmap(String bitmapName, int alignment, int size) throws IOException
    {
        return printBitmapInternal(bitmapName, alignment, size, 0);
    }

    /**
     * Chooses how to print by size. A size of 4 or more that differs from the width rescales to
     * that width. Size 0 prints the file as loaded. Any other size decodes the full image and
     * stretches it: 1 doubles the width, 2 doubles the height, 3 doubles both, and other values,
     * such as a size equal to the width, rescale to that width. Scaled bitmaps go to
     * printBitmapBrightness with brightness 0.
     */
    private int printBitmapInternal(String bitmapName, int alignment, int size, int mode) throws IOException
    {
        byte bimg[];
        int status = 0;

        // First pass: with inJustDecodeBounds set, decodeFile allocates no pixels and only fills
        // outWidth and outHeight.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapName, options);

        // A file that cannot be decoded leaves outWidth at 0 or below, which the check just below
        // catches.
        int orgwidth = options.outWidth;
        int orgheight = options.outHeight;
        int scaledHeight;
        Bitmap orgbitmap;
        Bitmap bitmap;

        // A file that does not decode prints nothing.
        if (orgwidth <= 0) {
            return -1;
        }

        // A size of 1, 2 or 3 never reaches this branch, because those values pick stretch modes
        // instead of a width.
        if((orgwidth != size) && (size>=4)){
            // The aspect ratio is kept both ways. At size 384 a 1000x600 image gives
            // 600*384/1000 = 230, and a 200x100 one 100*384/200 = 192.
            scaledHeight = orgheight * size / orgwidth;

            // The sample size lets the decoder shrink large files while reading, before the exact
            // resize. Android applies it as a power of two.
            options.inSampleSize = calculateInSampleSize(options, size, scaledHeight );
            // The same options object is reused, so the flag must be cleared here or the second
            // decode would again return no pixels.
            options.inJustDecodeBounds = false;

            // A null result from this decode would make createScaledBitmap throw, since nothing
            // checks it.
            orgbitmap = BitmapFactory.decodeFile(bitmapName, options);

            // The last argument, false, turns filtering off for the resize, so pixels are sampled
            // without smoothing.
            bitmap = Bitmap.createScaledBitmap(orgbitmap, size, scaledHeight, false);
            // The result of printBitmapBrightness is not looked at, so this branch returns 0 even
            // if that call fails.
            printBitmapBrightness(bitmap, alignment, 0, 0, 0);

        } else if(size == 0){

            // Size 0 prints at the file's own resolution, with no Bitmap step in this method.
            ImageLoader loader = new ImageLoader();
            int img[][] = null;

            // Dither modes 1 and 2 load grayscale values and mode 0 loads the plain form. Any
            // other ditherVal leaves img null, and the method returns -1.
            switch (ditherVal){

                case 1 :
                case 2 :
                    img = loader.imageLoadGrayscale(bitmapName);

                    break;
                case 0 :
                    img = loader.imageLoad(bitmapName);
                    break;
            }

            // img is null either for an unknown dither mode or when ImageLoader could not load the
            // file.
            if(img != null) {
                MobileImageConverter mi = new MobileImageConverter();
                // Mode 0 uses the loader's computed threshold; modes 1 and 2 pass 0 and leave the
                // result to the converter's dither mode.
                bimg = mi.convertBitImage(img, ditherVal == 0 ? loader.getThresHoldValue() : 0, ditherVal);
                
                requestQueue.addRequest(escpos.ESC_a(alignment));
                
                // compressVal 0 sends raw raster data and any other value picks encoded strips.
                // USB always gets the 4096-byte pieces, in either case.
                switch(compressVal) {
                    case 0:
                        // With no connection or over USB the raw raster goes out in 4096-byte
                        // pieces. Any other connection type gets the whole image as a single GS v
                        // request.
                        if ((connection instanceof USBPortConnection) || (connection == null)) {
                            
                            /* use divideBitmap when use usb print mode */
                            divideBitmap(0, mi.getxL(), mi.getxH(),
                                            mi.getyL(), mi.getyH(), bimg);
                        } else {
                            /* use GS v print command when use tcp/ble print mode */
                            requestQueue.addRequest(escpos.GS_v(size, mi.getxL(), mi.getxH(),
                                            mi.getyL(), mi.getyH(), bimg));
                        }
                        break;
                        
                    // Encoded strips go to every connection except USB, including the case where
                    // no connection was given.
                    default:
                    
                        // block compression is not used over USB
                        if (connection instanceof  USBPortConnection) {
                            // Over USB the compress setting is overridden and the image is sent
                            // raw in 4096-byte pieces.
                            divideBitmap(0, mi.getxL(), mi.getxH(),
                                                                mi.getyL(), mi.getyH(), bimg);
                        } else {
                            divideBitmapCompress(0, mi.getxL(), mi.getxH(),
                                                                mi.getyL(), mi.getyH(), bimg);

                        }
                        break;
                }
                
                // Resets justification to ESC a 0 so that later text is not affected by this
                // image's alignment.
                requestQueue.addRequest(escpos.ESC_a(0));
				status = 0;

            } else {
                status= -1;
            }
        }else{
            // Sizes 1 to 3, negative sizes and a size of 4 or more equal to the width all arrive
            // here.
            bitmap = null;
            scaledHeight = orgheight;
            // The required size equals the image's own size, so calculateInSampleSize returns 1
            // and the full-resolution file is decoded.
            options.inSampleSize = calculateInSampleSize(options, orgwidth, scaledHeight );
            options.inJustDecodeBounds = false;
            orgbitmap = BitmapFactory.decodeFile(bitmapName, options);

            // Each case stretches the decoded bitmap and then prints it with brightness 0 and no
            // reverse.
            switch(size){
                case 1:
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, orgwidth*2, scaledHeight, false);
                    printBitmapBrightness(bitmap, alignment, 0, 0, 0);
                    break;
                case 2:
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, orgwidth, scaledHeight*2, false);
                    printBitmapBrightness(bitmap, alignment, 0, 0, 0);
                    break;
                case 3:
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, orgwidth*2, scaledHeight*2, false);
                    printBitmapBrightness(bitmap, alignment, 0, 0, 0);
                    break;
                default:
                    // For a size equal to the width, this gives back the original height, so the
                    // print is the image unchanged.
                    scaledHeight = orgheight * size / orgwidth;
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, size, scaledHeight, false);
                    printBitmapBrightness(bitmap, alignment, 0, 0, 0);
                    break;
            }
            // These branches return 0 whatever printBitmapBrightness reported.
            status = 0;
        }
        return status;
    }
    
    /**
     * Returns 1 when the image is no larger than requested in either direction. Otherwise it
     * returns the larger of the two rounded ratios. For example, a 1000x600 file requested at
     * 384x230 gives round(2.61)=3 and round(2.60)=3, so 3.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        int inSampleSize =1;
        
        final int height = options.outHeight;
        final int width = options.outWidth;
                        
        // If neither dimension exceeds the request, it returns 1. For example, when the request
        // equals the image's own size, the full image is decoded.
        if(height > reqHeight || width > reqWidth){            
            final int heightRatio =  Math.round((float)height /  (float)reqHeight);
            final int widthRatio = Math.round((float)width / (float)reqWidth);
            
            // Taking the larger ratio keeps the decoded image from dropping below the requested
            // size in the tighter direction before the exact resize.
            inSampleSize = heightRatio < widthRatio? widthRatio: heightRatio;            
        }
        
        return inSampleSize;
    }
    
    /**
     * Dither mode set by setDithering: 0 for plain, 1 and 2 for grayscale loading. The image
     * methods switch on it, and any other value makes them load nothing and return -1.
     */
    private int ditherVal = 0;
    /**
     * Compression flag set by setCompress. It is read by the methods that take no compress
     * argument; the printBitmapCompress overloads use their own argument instead.
     */
    private int compressVal =0;    

    /**
     * Same as printBitmap(String, int, int, int): file pixels at their own size, with brightness
     * and optional reverse.
     */
    public int printImageFile(String bitmapName, int alignment, int brightness, int reverseprint) throws IOException {
        return printBitmapBrightness(bitmapName, alignment, 0, brightness, reverseprint);
    }

	/*
     * @param reverseprint : 0 -> not reverse / 1-> reverse
     */
    public int printBitmap(String bitmapName, int alignment, int brightness, int reverseprint) throws IOException{
        // No scaling here; brightness shifts the threshold as explained in printBitmapBrightness.
        return printBitmapBrightness(bitmapName, alignment, 0, brightness, reverseprint);
    }

    /**
     * Forwards with compress 0, so for this overload the compressVal setting never applies.
     */
    public int printBitmap(String bitmapName, int alignment, int size, int brightness, int reverseprint) throws IOException{
        return printBitmapCompress(bitmapName, alignment, size, brightness, reverseprint, 0);
    }

    /**
     * The compress argument here replaces compressVal for this call only; the field is left
     * unchanged.
     */
    public int printBitmap(String bitmapName, int alignment, int size, int brightness, int reverseprint, int compress) throws IOException{
        return printBitmapCompress(bitmapName, alignment, size, brightness, reverseprint, compress);
    }

    /**
     * Loads the file at its own size and converts it using brightness. In dither modes 1 and 2,
     * bright is passed to the converter as it is. In mode 0 it moves the loader threshold:
     * threshold + 60 - bright. size is sent only as the GS v mode in the single-request branch,
     * and every caller passes 0.
     */
    private int printBitmapBrightness(String bitmapName, int alignment, int size, int bright, int reverse) throws IOException{
        byte bimg[];
        int status = 0;
        
        ImageLoader loader = new ImageLoader();
        int img[][] = null;

        // Any ditherVal other than 0, 1 or 2 matches no case and leaves img null, so the method
        // returns -1.
        switch (ditherVal){            
            case 1 :
            case 2 :
            img = loader.imageLoadGrayscale(bitmapName);

                break;
            case 0 :
                img = loader.imageLoad(bitmapName);
                break;
        }

        if(img != null){ 
            // mi keeps the width and height bytes from the conversion, and the send step reads
            // them through its getters.
            MobileImageConverter mi = new MobileImageConverter();            

            switch (ditherVal){

                case 1 :
                case 2 :
                    // reverse must be exactly 1 to use the reversed conversion; any other value
                    // prints normally.
                    if(reverse == 1)
                        bimg = mi.convertBitImageReverse(img, bright, ditherVal);
                    else
                        bimg = mi.convertBitImage(img, bright, ditherVal);
                    break;
                case 0 :
                    // For example, with a loader threshold of 128, bright 0 gives 188 and bright
                    // 60 gives 128, so a larger brightness lowers the threshold passed on.
                    if(reverse == 1)
                        bimg = mi.convertBitImageReverse(img, loader.getThresHoldValue() + 60 - bright, ditherVal);
                    else
                        bimg = mi.convertBitImage(img, loader.getThresHoldValue() + 60 - bright, ditherVal);
                break;

                default:
                    bimg = null;
                    break;
            }
                                    
            // Queued only after a successful load, so a failed load leaves the alignment
            // untouched.
            requestQueue.addRequest(escpos.ESC_a(alignment));
            switch(compressVal) {
                case 0:
                    // Chooses between pieces and one request in the same way as
                    // printBitmapInternal.
                    if ((connection instanceof USBPortConnection) || (connection == null)) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        requestQueue.addRequest(escpos.GS_v(size, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg));
                    }
                    break;
                // The encoded path uses mode 0 whatever size holds.
                default://block-comp added
                    if (connection instanceof USBPortConnection) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        divideBitmapCompress(0, mi.getxL(), mi.getxH(),
                                                        mi.getyL(), mi.getyH(), bimg);
                    }
                    break;
            }
                                    
            // Alignment goes back to ESC a 0 after every image sent from here.
            requestQueue.addRequest(escpos.ESC_a(0));
            status = 0;
        } else {
            status= -1;
        }
        return status;

    }

    /**
     * Works like printBitmapInternal, but with brightness, reverse and compress taken as
     * arguments. In the size-0 branch bright goes to the converter unchanged in every dither mode,
     * with no threshold + 60 offset. Scaled images are passed to the Bitmap overload with size 0,
     * so that overload does not scale them again.
     */
    private int printBitmapCompress(String bitmapName, int alignment, int size, int bright, int reverse, int compress) throws IOException{
        byte bimg[];                
        int status = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapName, options);

        int orgwidth = options.outWidth;
        int orgheight = options.outHeight;

        // A file that does not decode prints nothing.
        if (orgwidth <= 0) {
            return -1;
        }

        // A size of 4 or more that differs from the width sets the target width; the height
        // follows the aspect ratio.
        if((orgwidth != size)&&(size>=4)){
            
            Bitmap orgbitmap;
            Bitmap bitmap;
            
            // Integer division rounds down. For example, a 640x480 file at size 576 gives
            // 480*576/640 = 432.
            int scaledHeight = orgheight * size / orgwidth;
            
            // This only chooses the decode subsampling; the exact size comes from
            // createScaledBitmap below.
            options.inSampleSize = calculateInSampleSize(options, size, scaledHeight );
            options.inJustDecodeBounds = false;
            
            orgbitmap = BitmapFactory.decodeFile(bitmapName, options);
            bitmap = Bitmap.createScaledBitmap(orgbitmap, size, scaledHeight, false);        
            // Size 0 goes to the Bitmap overload so it prints the scaled bitmap as given; its
            // status is not returned.
            printBitmapCompress(bitmap, alignment, 0, bright, reverse, compress);
	        
            
        } else if(size == 0){
            // The file is loaded as it is, with no Bitmap decode in this method.
            ImageLoader loader = new ImageLoader();
            int img[][] = null;
            
            switch (ditherVal){
                case 1 :
                case 2 :
                    img = loader.imageLoadGrayscale(bitmapName);
                    break;
                case 0 :
                	img = loader.imageLoad(bitmapName);
                	break;
            }            
    
        	
        	// A null img means an unknown dither mode or a file the loader could not read; either
        	// way the method returns -1.
        	if(img != null) {
        		
        		MobileImageConverter mi = new MobileImageConverter();
        		
        		// bright is passed on as is, unlike printBitmapBrightness, which shifts the loader
        		// threshold in mode 0.
        		if(reverse == 1)
            		bimg = mi.convertBitImageReverse(img, bright, ditherVal);
        		else
        			bimg = mi.convertBitImage(img, bright, ditherVal);
        		    
        		requestQueue.addRequest(escpos.ESC_a(alignment));            	            	
                // Switches on the compress argument, not on the compressVal field.
                switch(compress) {
                case 0:
                	if ((connection instanceof USBPortConnection) || (connection == null)) {
           	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
    	       	 			     mi.getyL(), mi.getyH(), bimg);
                	} else {
                		// Only reached with size 0, so this GS v request always carries mode 0.
                		requestQueue.addRequest(escpos.GS_v(size, mi.getxL(), mi.getxH(), 
    	    	       	 			 mi.getyL(), mi.getyH(), bimg));
                	}
                break;
                // Any nonzero compress value picks encoded strips, except over USB.
                default://block-comp added
                if (connection instanceof USBPortConnection) {
           	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
    	       	 			     mi.getyL(), mi.getyH(), bimg);
                } else {
                	divideBitmapCompress(0, mi.getxL(), mi.getxH(), 
    	    	       	 			 mi.getyL(), mi.getyH(), bimg);
                }        		
                break;
                }
        		// Resets justification after the image, as the other image paths do.
        		requestQueue.addRequest(escpos.ESC_a(0));

        		status = 0;
        	} else {
        		status= -1;
        	}

        }else{            
            Bitmap bitmap;
            Bitmap orgbitmap;
            // Sizes 1 to 3, negative sizes and a size equal to the width land here, just as in
            // printBitmapInternal.
            int scaledHeight = orgheight;
            
            // The request equals the file's own size, so this returns 1 and the full image is
            // decoded.
            options.inSampleSize = calculateInSampleSize(options, orgwidth, scaledHeight );
            options.inJustDecodeBounds = false;
            
            orgbitmap = BitmapFactory.decodeFile(bitmapName, options);
            
            // Each case forwards the stretched bitmap with size 0, so the Bitmap overload prints
            // it without scaling again.
            switch(size){
                case 1:
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, orgwidth*2, scaledHeight, false);
                    printBitmapCompress(bitmap, alignment, 0, bright, reverse, compress);
                    break;
                case 2:            	
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, orgwidth, scaledHeight*2, false);
                    printBitmapCompress(bitmap, alignment, 0, bright, reverse, compress);
                    break;
                case 3:
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, orgwidth*2, scaledHeight*2, false);
                    printBitmapCompress(bitmap, alignment, 0, bright, reverse, compress);
                    break;
                default:
                    // For a size equal to the width this keeps the original height, so nothing is
                    // stretched.
                    scaledHeight = orgheight * size / orgwidth;
                    bitmap = Bitmap.createScaledBitmap(orgbitmap, size, scaledHeight, false);
                    printBitmapCompress(bitmap, alignment, 0, bright, reverse, compress);
                    break;
            }
            // Returns 0 regardless of what the forwarded call reported.
            status = 0;
        }      

        return status;
    }


    /**
     * A size of 0 takes the last branch of the three-argument overload, where case 0 prints a
     * same-size copy.
     */
    public int printBitmap(Bitmap bitmap, int alignment) throws IOException {
        return printBitmap(bitmap, alignment, 0);
    }

    /**
     * Follows printBitmapInternal's size rules for an in-memory Bitmap. Brightness is always 0 and
     * there is no reverse. Every branch except the middle one prints through printBitmapBrightness
     * and returns 0 without checking its result.
     */
    public int printBitmap(Bitmap bitmap, int alignment, int size) throws IOException
    {
        byte bimg[];
        int status = 0;

        int orgwidth = bitmap.getWidth();
        int orgheight = bitmap.getHeight();
        int scaledHeight;
        Bitmap outbitmap;

        // For example, a 200x100 bitmap at size 384 scales to 384 by 100*384/200 = 192.
        if((orgwidth != size) && (size >=4)){
            scaledHeight = orgheight * size / orgwidth;

            outbitmap = Bitmap.createScaledBitmap(bitmap, size, scaledHeight, false);
            // The status is not taken from this call, so the method returns the initial 0.
            printBitmapBrightness(outbitmap, alignment, 0, 0, 0);
            
        } else if( orgwidth == size && size == 0){

            // This branch converts the bitmap directly, with no copy.
            ImageLoader loader = new ImageLoader();
            MobileImageConverter mi = new MobileImageConverter();
            int img[][] = null;

            // Dither modes 1 and 2 read grayscale values and mode 0 reads the plain form; any
            // other value leaves img null and returns -1.
            switch (ditherVal){

                case 1 :
                case 2 :
                    img = loader.getByteArrayGrayscale(bitmap);
                    break;

                case 0 :
                    img = loader.getByteArray(bitmap);
                    break;
            }

            if(img != null) {                
                // Mode 0 uses the loader's threshold and modes 1 and 2 pass 0, as in
                // printBitmapInternal.
                bimg = mi.convertBitImage(img, ditherVal == 0 ? loader.getThresHoldValue() : 0, ditherVal);
                requestQueue.addRequest(escpos.ESC_a(alignment));
                
                // The compressVal field picks the route here, as it does in printBitmapInternal.
                switch(compressVal) {
                    case 0:
                        if ((connection instanceof USBPortConnection) || (connection == null)) {
                            divideBitmap(0, mi.getxL(), mi.getxH(),
                                            mi.getyL(), mi.getyH(), bimg);
                        } else {
                            requestQueue.addRequest(escpos.GS_v(size, mi.getxL(), mi.getxH(),
                                            mi.getyL(), mi.getyH(), bimg));
                        }
                        break;
                    default://block-comp added
                        if (connection instanceof USBPortConnection) {
                            divideBitmap(0, mi.getxL(), mi.getxH(),
                                            mi.getyL(), mi.getyH(), bimg);
                        } else {
                            divideBitmapCompress(0, mi.getxL(), mi.getxH(),
                                            mi.getyL(), mi.getyH(), bimg);
                        }
                        break;
                }            
                
                requestQueue.addRequest(escpos.ESC_a(0));
				status = 0;
                
            } else {
                status= -1;
            }
        }else{
            // A real bitmap always has a positive width, so a size of 0 lands here; case 0 makes a
            // same-size copy and prints it.
            switch(size){
                case 0:
                    outbitmap = Bitmap.createScaledBitmap(bitmap, orgwidth, orgheight, false);
                    printBitmapBrightness(outbitmap, alignment, 0, 0, 0);
                    break;
                case 1:
                    outbitmap = Bitmap.createScaledBitmap(bitmap, orgwidth*2, orgheight, false);
                    printBitmapBrightness(outbitmap, alignment, 0, 0, 0);
                    break;
                case 2:
                    outbitmap = Bitmap.createScaledBitmap(bitmap, orgwidth, orgheight*2, false);
                    printBitmapBrightness(outbitmap, alignment, 0, 0, 0);
                    break;
                case 3:
                    outbitmap = Bitmap.createScaledBitmap(bitmap, orgwidth*2, orgheight*2, false);
                    printBitmapBrightness(outbitmap, alignment, 0, 0, 0);
                    break;
                default:
                    // For a size equal to the width this keeps the original height.
                    scaledHeight = orgheight * size / orgwidth;
                    outbitmap = Bitmap.createScaledBitmap(bitmap, size, scaledHeight, false);
                    printBitmapBrightness(outbitmap, alignment, 0, 0, 0);
                    break;
            }
            // Returns 0 whatever printBitmapBrightness reported.
            status = 0;
        }

        return status;

    }

    /*
     * @param reverseprint : 0 -> not reverse / 1-> reverse
     */
    public int printBitmap(Bitmap bitmap, int alignment, int brightness, int reverseprint) throws IOException{
        // No scaling; brightness and reverseprint are applied as in printBitmapBrightness.
        return printBitmapBrightness(bitmap, alignment, 0, brightness, reverseprint);
    }

    /**
     * Forwards with compress 0, so the raw paths are used and compressVal is ignored.
     */
    public int printBitmap(Bitmap bitmap, int alignment, int size, int brightness, int reverseprint) throws IOException{
        return printBitmapCompress(bitmap, alignment, size, brightness, reverseprint, 0);
    }

    /**
     * compress overrides compressVal for this call only.
     */
    public int printBitmap(Bitmap bitmap, int alignment, int size, int brightness, int reverseprint, int compress) throws IOException{
        return printBitmapCompress(bitmap, alignment, size, brightness, reverseprint, compress);
    }

    /**
     * The in-memory counterpart of the file-based printBitmapBrightness. Pixels come from
     * getByteArray or getByteArrayGrayscale instead of a file. The brightness rules are the same:
     * in mode 0, threshold + 60 - bright; in modes 1 and 2, bright as is.
     */
    private int printBitmapBrightness(Bitmap bitmap, int alignment, int size, int bright, int reverse) throws IOException {        
        byte bimg[];        
        int status = 0;
        
        ImageLoader loader = new ImageLoader();
        MobileImageConverter mi = new MobileImageConverter();        
        int img[][] = null;        
        
        // Unknown dither modes leave img null, and the method then returns -1 without queuing
        // anything.
        switch (ditherVal){            
            case 1 :
            case 2 :
                img = loader.getByteArrayGrayscale(bitmap);
                break;
            case 0 :
                img = loader.getByteArray(bitmap);
                break;
        }
        
    	
    	if(img != null) {    		
    		
    		// This switch on ditherVal runs only after a successful load, so its default case,
    		// which sets bimg to null, cannot be reached.
    		switch (ditherVal){    			
    			case 1 :
    			case 2 :
    				if(reverse == 1)
    					bimg = mi.convertBitImageReverse(img, bright, ditherVal);
    				else
    					bimg = mi.convertBitImage(img, bright, ditherVal);
    				break;
    			case 0 :
    		        // For example, a loader threshold of 100 with bright 20 gives 140.
    		        if(reverse == 1)
    		    		bimg = mi.convertBitImageReverse(img, loader.getThresHoldValue() + 60 - bright, ditherVal);
    				else
    					bimg = mi.convertBitImage(img, loader.getThresHoldValue() + 60 - bright, ditherVal);
    			    break;
    			
    			default:
    				bimg = null;
    				break;
    		}    		
    		// Alignment is queued before the data and reset to 0 afterward.
    		requestQueue.addRequest(escpos.ESC_a(alignment));
            
            // Routed by the compressVal field, the same as printBitmapInternal.
            switch(compressVal) {
            case 0:
                if ((connection instanceof USBPortConnection) || (connection == null)) {
       	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
	       	 			     mi.getyL(), mi.getyH(), bimg);
            	} else {
            		// size is used as the GS v mode byte here; every caller passes 0.
            		requestQueue.addRequest(escpos.GS_v(size, mi.getxL(), mi.getxH(), 
	    	       	 			     mi.getyL(), mi.getyH(), bimg));
            	}
            	break;
            // Encoded strips go to every connection but USB.
            default://block-Comp added
                if (connection instanceof USBPortConnection) {
       	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
	       	 			     mi.getyL(), mi.getyH(), bimg);
                } else {
		    		divideBitmapCompress(0, mi.getxL(), mi.getxH(), 
	    	       	 			     mi.getyL(), mi.getyH(), bimg);
                }
            	break;
            }
            
    		// Justification returns to ESC a 0 so later output is not aligned like this image.
    		requestQueue.addRequest(escpos.ESC_a(0));		    		
    		status = 0;
    	} else {
    		status= -1;
    	}

        return status;
    }

    /**
     * A size of 4 or more, other than the bitmap width, rescales first. Any other size prints the
     * bitmap as given. Sizes 1 to 3 reach the printer only as the GS v mode byte on the
     * single-request path; the chunked and encoded paths, and a size equal to the width, send
     * mode 0.
     */
    private int printBitmapCompress(Bitmap bitmap, int alignment, int size, int bright, int reverse, int compress) throws IOException {                           
        // Stays 0 unless the pixel load gives nothing.
        int status = 0;

        int orgwidth = bitmap.getWidth();
        int orgheight = bitmap.getHeight();           

        // The rescale target must be at least 4 pixels wide, because sizes 1 to 3 are treated as
        // mode values.
        if((orgwidth != size) &&(size >=4)){
            // Height follows the width ratio with integer division. For example, 1000x600 at size
            // 384 gives 230.
            int scaledHeight = orgheight * size / orgwidth;
	        
	        // Nearest-pixel resize, with filtering off, to exactly size by scaledHeight.
	        Bitmap outbitmap = Bitmap.createScaledBitmap(bitmap, size, scaledHeight, false);
	        
	        ImageLoader loader = new ImageLoader();
	        MobileImageConverter mi = new MobileImageConverter();
	        int img[][] = null;
	        
	        // Only dither modes 0, 1 and 2 produce an img; any other value makes this branch
	        // return -1.
	        switch (ditherVal){
	            case 1 :
	            case 2 :
	            	img = loader.getByteArrayGrayscale(outbitmap);
	                break;
	            case 0 :
	            	img = loader.getByteArray(outbitmap);
	            	break;
	        }
	        
	    	byte bimg[];
	    	if(img != null) {
	    		// reverse 1 selects convertBitImageReverse; bright goes to the converter
	    		// unchanged.
	    		if(reverse == 1)
	        		bimg = mi.convertBitImageReverse(img, bright, ditherVal);
	    		else
	    			bimg = mi.convertBitImage(img, bright, ditherVal);
	    		    
	    		requestQueue.addRequest(escpos.ESC_a(alignment));            	            	
                // The compress argument, not compressVal, picks raw or encoded output.
                switch(compress) {
                case 0:
                	if ((connection instanceof USBPortConnection) || (connection == null)) {
           	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
    	       	 			     mi.getyL(), mi.getyH(), bimg);
                	} else {
                		// A rescaled image is always sent with mode 0.
                		requestQueue.addRequest(escpos.GS_v(0, mi.getxL(), mi.getxH(), 
	    	       	 			     mi.getyL(), mi.getyH(), bimg));
                	}
                	break;
                default://block-comp added
                if (connection instanceof USBPortConnection) {
           	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
    	       	 			     mi.getyL(), mi.getyH(), bimg);
                } else {
                	divideBitmapCompress(0, mi.getxL(), mi.getxH(), 
    	    	       	 			     mi.getyL(), mi.getyH(), bimg);
                }
                break;
                }
	    		requestQueue.addRequest(escpos.ESC_a(0));		    		
	    		status = 0;
	    	} else {
	    		status= -1;
	    	}

        }else{            
        	
	        // The bitmap is converted as given, without a resize.
	        ImageLoader loader = new ImageLoader();
	        MobileImageConverter mi = new MobileImageConverter();
	        int img[][] = null;
	        
	        switch (ditherVal){	            
	            case 1 :
	            case 2 :
	            	img = loader.getByteArrayGrayscale(bitmap);
	                break;
	            case 0 :
	            	img = loader.getByteArray(bitmap);
	            	break;
	        }
	        
	    	byte bimg[];
	    	
	    	// A null img here means only an unknown dither mode or a failed getByteArray.
	    	if(img != null) {
	    		// Same conversion as the rescale branch, on the original bitmap.
	    		if(reverse == 1)
	        		bimg = mi.convertBitImageReverse(img, bright, ditherVal);
	    		else
	    			bimg = mi.convertBitImage(img, bright, ditherVal);
	    		    
	    		requestQueue.addRequest(escpos.ESC_a(alignment));            	            	
                switch(compress) {
                case 0:
                	if ((connection instanceof USBPortConnection) || (connection == null)) {
           	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
    	       	 			     mi.getyL(), mi.getyH(), bimg);
                	} else {
                		// For example, size 2 over a TCP connection sends mode 2, while a size of
                		// 300 on a 300-pixel-wide bitmap sends mode 0.
                		requestQueue.addRequest(escpos.GS_v(size >= 4 ? 0 : size, mi.getxL(), mi.getxH(), 
	    	       	 			     mi.getyL(), mi.getyH(), bimg));
                	}
                	break;
                default://block-comp added
                if (connection instanceof USBPortConnection) {
           	   		divideBitmap(0, mi.getxL(), mi.getxH(), 
    	       	 			     mi.getyL(), mi.getyH(), bimg);
                } else {
                	divideBitmapCompress(0, mi.getxL(), mi.getxH(), 
    	    	       	 			     mi.getyL(), mi.getyH(), bimg);
                }
                break;
                
                }
	    		// Alignment is reset only after a successful conversion; the -1 path queues
	    		// nothing.
	    		requestQueue.addRequest(escpos.ESC_a(0));		    		
	    		status = 0;
	    	} else {
	    		status= -1;
	    	}
        }
		return status;
	}

    /**
     * Renders textString into a new bitmap printwidth pixels wide. StaticLayout wraps the text, so
     * the bitmap's height is whatever the wrapped lines need. Alignment 0, 1 and 2 select normal,
     * center and opposite. Any other value leaves mTextLayout null, and the getHeight call below
     * then throws NullPointerException.
     */
    private  Bitmap DravalorDrawText(String textString, int printwidth, int textsize, int alignment){
        // Create the text paint.
        TextPaint textPaint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // Solid black glyphs give the threshold converter clear dark pixels.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        // textsize is in pixels of the target bitmap, which is also the printer's dot grid once
        // the bitmap is converted.
        textPaint.setTextSize(textsize);        
        // Set TextLayout with textString and Paint setting.
        StaticLayout mTextLayout=null;
        
        // Alignment is applied inside the layout, so printAndroidFont queues no ESC a.
        switch(alignment){
            case 0:
	            // The 1.0 spacing multiplier and 0 extra spacing keep the font's own line height;
	            // false leaves out the font's extra top and bottom padding.
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_NORMAL,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
            case 1:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_CENTER,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
            case 2:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_OPPOSITE,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
        }
                
        // Create bitmap.
		Bitmap b = Bitmap.createBitmap(printwidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        // Create Canvas.
        Canvas c = new Canvas(b);
        // A second Paint just to fill the background.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Fills the whole bitmap white before drawing, so only the text comes out dark.
        c.drawPaint(paint);
        
        // save and restore bracket the layout draw so the canvas state is the same after it.
        c.save();
        c.translate(0, 0);
        mTextLayout.draw(c);
        c.restore();

        // The caller owns the returned bitmap; nothing here recycles it.
        return b;
    }
    
    /**
     * Same as the plain version, plus a typeface. A null typeface keeps the paint's default.
     */
    private  Bitmap DravalorDrawText(Typeface typeface, String textString, int printwidth, int textsize, int alignment){
        // Create the text paint.
        TextPaint textPaint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        // Only a non-null typeface is applied, so callers may pass null.
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        textPaint.setTextSize(textsize);        
        // Set TextLayout with textString and Paint setting.        
        StaticLayout mTextLayout=null;
        // The same three alignments as the plain version; other values end in NullPointerException
        // at getHeight.
        switch(alignment){
            case 0:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_NORMAL,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
            case 1:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_CENTER,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
            case 2:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_OPPOSITE,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
        }
                
        // Create bitmap.
		Bitmap b = Bitmap.createBitmap(printwidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);

        // Create Canvas.
        Canvas c = new Canvas(b);
        // Same white background fill as the plain version.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        
        c.save();
        c.translate(0, 0);
        mTextLayout.draw(c);
        c.restore();

        return b;
    }
    
    /**
     * Adds bold, italic and underline to the typeface version. Bold uses fake bold, italic a
     * horizontal skew, and underline the paint's underline flag, so no special font file is
     * needed.
     */
    private  Bitmap DravalorDrawText(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String textString, int printwidth, int textsize, int alignment){
        // Create the text paint.
        TextPaint textPaint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        // Fake bold thickens strokes on any typeface, including ones with no bold style.
        textPaint.setFakeBoldText(isBold);

        if(isItalic){
            // A skew of -0.25 slants glyphs to the right. It is set back to 0 otherwise, so a
            // reused paint would not keep an old slant.
            textPaint.setTextSkewX(-0.25f);
        }else{
            textPaint.setTextSkewX(0);
        }

        // The underline is drawn by the layout as part of the text, so it comes out in the bitmap.
        textPaint.setUnderlineText(isUnderline);
        textPaint.setTextSize(textsize);
        // Set TextLayout with textString and Paint setting.        
        StaticLayout mTextLayout=null;
        // Alignments other than 0, 1 and 2 leave the layout null and throw at getHeight.
        switch(alignment){
            case 0:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_NORMAL,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
            case 1:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_CENTER,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
            case 2:
	            mTextLayout = new StaticLayout(
	                    textString,
	                    textPaint,
						printwidth,
	                    Layout.Alignment.ALIGN_OPPOSITE,
	                    1.0f,
	                    0.0f,
	                    false);
            	break;
        }
                
        // Create bitmap.
		Bitmap b = Bitmap.createBitmap(printwidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);

        // Create Canvas.
        Canvas c = new Canvas(b);
        // White fill behind the text, as in the other draw helpers.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        
        c.save();
        c.translate(0, 0);
        mTextLayout.draw(c);
        c.restore();

        return b;
    }
    
    /**
     * Draws the text to a widthDots-wide bitmap, thresholds it at the loader's value, and sends it
     * by the compressVal rules. The two-argument convertBitImage ignores ditherVal, so text always
     * uses the plain threshold. No ESC a is queued, since alignment was applied when drawing. It
     * returns -1 only when getByteArray gives null.
     */
    public int printAndroidFont(String textString, int widthDots, int textSize, int alignment)
            throws IOException {
        int status = 0;

        // An alignment outside 0 to 2 throws NullPointerException inside the draw helper, before
        // anything is queued.
        Bitmap textBitmap = DravalorDrawText(textString, widthDots, textSize, alignment);

        ImageLoader loader = new ImageLoader();
        MobileImageConverter mi = new MobileImageConverter();
        // getByteArray is used whatever ditherVal holds.
        int img[][] = loader.getByteArray(textBitmap);

        if (img != null) {
            // The loader's threshold is computed from this same bitmap during getByteArray.
            byte bimg[] = mi.convertBitImage(img, loader.getThresHoldValue());

            // USB, or no connection, gets 4096-byte pieces when compressVal is 0. Other
            // connections get one request, and nonzero compressVal selects encoded strips except
            // over USB.
            switch(compressVal) {
                case 0:
                    if ((connection instanceof USBPortConnection) || (connection == null)) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        // Mode 0 is fixed because the text bitmap is already at the printed size.
                        requestQueue.addRequest(escpos.GS_v(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg));
                    }
                    break;
                default://block-comp added
                    if (connection instanceof USBPortConnection) {
                        divideBitmap(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    } else {
                        divideBitmapCompress(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    }
                    break;
            }
            // Returns 0 once the data is queued; nothing is read back from the printer.
            status = 0;
        } else {
            status = -1;
        }

        return status;
    }
    
    /**
     * Same as the plain text version, with a typeface; a null typeface falls back to the default.
     */
    public int printAndroidFont(Typeface typeface, String textString, int widthDots, int textSize, int alignment)
            throws IOException {
        int status = 0;
        
        // The helper applies the typeface only when it is not null.
        Bitmap textBitmap = DravalorDrawText(typeface, textString, widthDots, textSize, alignment);

        ImageLoader loader = new ImageLoader();
        MobileImageConverter mi = new MobileImageConverter();
        int img[][] = loader.getByteArray(textBitmap);
            
        if (img != null) {
            byte bimg[] = mi.convertBitImage(img, loader.getThresHoldValue());

            switch(compressVal) {
                case 0:
                    if ((connection instanceof USBPortConnection) || (connection == null)) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        requestQueue.addRequest(escpos.GS_v(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg));
                    }
                    break;
                default://block-comp added
                    if (connection instanceof USBPortConnection) {
                        divideBitmap(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    } else {
                        divideBitmapCompress(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    }
                    break;
            }
            status = 0;
        } else {
            status = -1;
        }

        return status;
    }

    /**
     * Passes italic and underline as false, so only bold and the typeface affect the drawing.
     */
    public int printAndroidFont(Typeface typeface, boolean isBold, String textString, int widthDots, int textSize, int alignment)
            throws IOException {
        int status = 0;

        // Bold here is fake bold drawn by the paint, not a printer command.
        Bitmap textBitmap = DravalorDrawText(typeface, isBold, false, false, textString, widthDots, textSize, alignment);

        ImageLoader loader = new ImageLoader();
        MobileImageConverter mi = new MobileImageConverter();
        int img[][] = loader.getByteArray(textBitmap);

        if (img != null) {
            byte bimg[] = mi.convertBitImage(img, loader.getThresHoldValue());

            switch(compressVal) {
                case 0:
                    if ((connection instanceof USBPortConnection) || (connection == null)) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        requestQueue.addRequest(escpos.GS_v(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg));
                    }
                    break;
                default://block-comp added
                    if (connection instanceof USBPortConnection) {
                        divideBitmap(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    } else {
                        divideBitmapCompress(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    }
                    break;
            }
            status = 0;
        } else {
            status = -1;
        }

        return status;
    }

    /**
     * Underline is passed as false; bold and italic come from the arguments.
     */
    public int printAndroidFont(Typeface typeface, boolean isBold, boolean isItalic, String textString, int widthDots, int textSize, int alignment)
            throws IOException {
        int status = 0;

        // Italic is drawn as a skew of the glyphs.
        Bitmap textBitmap = DravalorDrawText(typeface, isBold, isItalic, false, textString, widthDots, textSize, alignment);

        ImageLoader loader = new ImageLoader();
        MobileImageConverter mi = new MobileImageConverter();
        int img[][] = loader.getByteArray(textBitmap);

        if (img != null) {
            byte bimg[] = mi.convertBitImage(img, loader.getThresHoldValue());

            switch(compressVal) {
                case 0:
                    if ((connection instanceof USBPortConnection) || (connection == null)) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        requestQueue.addRequest(escpos.GS_v(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg));
                    }
                    break;
                default://block-comp added
                    if (connection instanceof USBPortConnection) {
                        divideBitmap(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    } else {
                        divideBitmapCompress(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    }
                    break;
            }
            status = 0;
        } else {
            status = -1;
        }

        return status;
    }

    /**
     * Passes every style flag through; the output path is the same as the other printAndroidFont
     * overloads.
     */
    public int printAndroidFont(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String textString, int widthDots, int textSize, int alignment)
            throws IOException {
        int status = 0;

        // All three style flags are drawn into the bitmap; no ESC/POS text attribute is sent.
        Bitmap textBitmap = DravalorDrawText(typeface, isBold, isItalic, isUnderline, textString, widthDots, textSize, alignment);

        ImageLoader loader = new ImageLoader();
        MobileImageConverter mi = new MobileImageConverter();
        int img[][] = loader.getByteArray(textBitmap);

        if (img != null) {
            // Thresholded with the loader's value, as in the other overloads.
            byte bimg[] = mi.convertBitImage(img, loader.getThresHoldValue());

            switch(compressVal) {
                case 0:
                    if ((connection instanceof USBPortConnection) || (connection == null)) {
                        divideBitmap(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg);
                    } else {
                        requestQueue.addRequest(escpos.GS_v(0, mi.getxL(), mi.getxH(),
                                        mi.getyL(), mi.getyH(), bimg));
                    }
                    break;
                default://block-comp added
                    if (connection instanceof USBPortConnection) {
                        divideBitmap(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    } else {
                        divideBitmapCompress(0, mi.getxL(), mi.getxH(), mi.getyL(), mi.getyH(),
                                        bimg);
                    }
                    break;
            }
            status = 0;
        } else {
            status = -1;
        }

        return status;
    }

    /**
     * Maps symbology to a GS k type byte, builds the data bytes, then queues alignment, width,
     * height, text position and the barcode, and finally ESC a 0. A symbology without a mapping
     * gives type 0; nothing checks this, and it is still queued.
     */
    public void printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition)
            throws UnsupportedEncodingException {
        // For example, 111 maps to 0x49 and 101 to 0x41.
        int symbol = getBarCodeSymbol(symbology);

        byte dataBuffer[];

        // Only type 0x49 goes through parseCode128, which packs {C digit runs into two digits per
        // byte.
        if(symbol == 0x49){
            dataBuffer = parseCode128(data);
        }else{
            // Other types send the data encoded with charSet, so the length given to GS k is a
            // byte count, not a character count.
            dataBuffer = data.getBytes(charSet);
        }

        // GS w, GS h and GS H are sent before the barcode command so they apply to it.
        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(escpos.GS_w(width));
        requestQueue.addRequest(escpos.GS_h(height));
        requestQueue.addRequest(escpos.GS_H(textPosition));
        requestQueue.addRequest(escpos.GS_k(symbol, dataBuffer.length, dataBuffer));
        
        // Justification goes back to ESC a 0 once the barcode is queued.
        requestQueue.addRequest(escpos.ESC_a(0));
    }

    /**
     * Queues one single-byte request per line, so zero or a negative count queues nothing.
     */
    public void lineFeed(int lfCount) {

        for (int i = 0; i < lfCount; i++) {
            requestQueue.addRequest(LF);
        }
    }

    public int printerCheck() {
        // Resets the shared timeout to 5000 ms before checking, replacing any value set earlier.
        blockingTimeout = 5000;
        return printerCheck(blockingTimeout);
    }

    /**
     * Repeats until it gets a usable result. A return of 100 waits 2 s and tries again with no
     * limit until the thread is interrupted, which returns 100 and keeps the interrupt. Otherwise
     * a nonzero status() is retried up to three times, 1.5 s apart, and a zero status() ends at
     * once. The status byte stays available through status().
     */
    public int printerCheck(int timeout) {
        // erStatus keeps the last result from printerCheck(timeout, false), and that is the value
        // returned.
        int erStatus = 0;
        int failCount = 0;

        do {
            // false means only DLE EOT 5 is read; ASB is switched off afterward when the byte is
            // 0.
            erStatus = printerCheck(timeout, false);

            switch (erStatus) {
                // 100 does not count toward the three attempts, so this case repeats with no
                // limit.
                case 100: // Auto Recovery Error
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before returning, so the caller's thread
                        // still sees it.
                        Thread.currentThread().interrupt();
                        return erStatus;
                    }
                    break;
                default:
                    // A failed read leaves status() at 0, because printerCheck clears statusVal
                    // first. So a return of -1 ends the loop at once, without retrying.
                    if (status() != 0) {
                        failCount++;
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            // An interrupt during this wait is printed and then ignored; the loop
                            // goes on and the interrupt flag stays cleared.
                            e.printStackTrace();
                        }
                    } else {
                        // Setting failCount to 3 is how a zero status ends the loop.
                        failCount = 3;
                    }
                    break;
            }
        } while (failCount != 3);

        return erStatus;
    }

    /**
     * Sends DLE EOT 5, waits 200 ms and reads the reply. It returns -1 in ASB mode, on an
     * exception, a failed read or an empty reply, and 100 when more than one byte arrives. A
     * single byte becomes statusVal. When that byte is 0 and bCheckResult is true, ASB is briefly
     * turned on to read extra bits. When the byte is 0 and bCheckResult is false, GS a 0 is
     * queued. On the success path it returns 0.
     */
    public int printerCheck(int timeout, boolean bCheckResult) {
        int rv;
        Thread tThread = null;
        // GS a n with n filled in later: -1 (0xFF) to request status blocks, or 0 to stop them.
        byte asbCommand[] = new byte[3];

        asbCommand[0] = GS;
        asbCommand[1] = 0x61;

        // Checked before anything is queued, so nothing is sent while ASB is on.
        if (asbMode) {
            return -1;
        }

        // The new timeout also stays in effect for later reads that do not set their own.
        blockingTimeout = timeout;
        // Cleared before sending, so any failure return leaves status() at 0.
        statusVal = 0;

        // 64 bytes leaves room for ASB blocks that may arrive together with the reply.
        byte[] status = new byte[64];

        // escpos.DLE_EOT(5) builds the query; it is queued with false as the second argument, as
        // all status requests here are.
        requestQueue.addRequest(escpos.DLE_EOT(5), false);

        try {
            // The 200 ms pause gives the printer time to answer before the read starts.
            Thread.sleep(200);
            
            // Without a connection, a TimeOutChecker thread is started with the same command and
            // timeout while BlockingReadStatus blocks, and it is interrupted once the read
            // returns.
            if (connection == null) {
            	tThread = new Thread(new TimeOutChecker(escpos.DLE_EOT(5), timeout));  	
            	tThread.start();
            }
            
            // rv is a byte count; 0 means nothing came back and negative means the read failed.
            rv = this.readByteData(status);
            
            // Interrupting only a live thread leaves a finished checker alone.
            if (tThread != null && tThread.isAlive())
            	tThread.interrupt();
        } catch (Exception e) {
            return -1;
        }

        if (rv < 0) {
            return -1;
        }
        if (rv > 0) {
            // Any reply longer than one byte is not taken as a status byte; statusVal stays 0 and
            // 100 is returned.
            if (rv > 1) {
                statusVal = 0;
                return 100;
            }

            // The byte is signed, so a reply of 0x80 or more becomes a negative statusVal. For
            // example, 0x12 gives 18.
            statusVal = status[rv-1];
            if (statusVal == 0) {
                // The extra ASB read runs only when the DLE EOT 5 byte was 0.
                if (bCheckResult) {
                    tThread = null;
                    // -1 is the byte 0xFF, so GS a 0xFF is sent to request status blocks.
                    asbCommand[2] = -1;

                    // asbMode was already checked at entry and nothing here sets it, so this
                    // repeats that guard.
                    if (asbMode) {
                        return -1;
                    }

                    byte pstatus[] = new byte[64];
                    // Unlike asbOn, this does not set asbMode, so later calls are not blocked.
                    requestQueue.addRequest(asbCommand, false);

                    try {
                        Thread.sleep(200);
                        
                        if (connection == null) {
                        	tThread = new Thread(new TimeOutChecker(asbCommand, blockingTimeout));
                        	tThread.start();
                        }
                        
                        rv = this.readByteData(pstatus);
                        
                        if (tThread != null && tThread.isAlive())
                           	tThread.interrupt();
                    } catch (Exception e) {
                        return -1;
                    }

                    if (rv < 0 ) {
                        return -1;
                    }
                    // A reply shorter than four bytes cannot hold the block, so -2 is returned and
                    // statusVal keeps 0.
                    if (rv < 4) {
                        return -2;
                    }

                    // The checks use the last four bytes read. For example, with rv 4, byte 2 is
                    // tested for 0x1C and byte 0 for 0x20.
                    if ((pstatus[rv-2] & 0x1C) > 0) {
                        statusVal = 0x20;
                    }
                    // Tested after the 0x20 case, so when both match statusVal ends as 0x10.
                    if ((pstatus[rv-4] & 0x20) > 0) {
                        statusVal = 0x10;
                    }
                } else {
                    // GS a 0 is queued when the check was not asked for, turning status blocks
                    // off.
                    asbCommand[2]= 0;
                    requestQueue.addRequest(asbCommand, false);
                }
            }
        } else {
            statusVal = 0;
            return -1;
        }

        // Means the reply was read; the printer's state itself is in status().
        return 0;
    }

    /**
     * Holds the value from the last printerCheck until the next one clears it.
     */
    public int status() {
        return statusVal;
    }

    /**
     * Turns ASB on and reads one block (true), or turns it off (false). The bit tests match
     * printerCheck's, except that 0x20 is returned first: when both bits match, this gives 0x20,
     * where printerCheck ends with 0x10.
     */
    private int checkResults(boolean iOnOff) {

        byte asbCommand[] = new byte[3];

        asbCommand[0] = GS;
        asbCommand[1] = 0x61;

        if (iOnOff) {
            // GS a 0xFF is queued even though asbMode is never set here.
            asbCommand[2] = -1;

            if (asbMode) {
                return -1;
            }

            int rv;
            byte pstatus[] = new byte[64];
            requestQueue.addRequest(asbCommand, false);

            Thread tThread = null;

            try {
                Thread.sleep(200);
                
                if (connection == null) {
                	tThread = new Thread(new TimeOutChecker(asbCommand, blockingTimeout));
                	tThread.start();
                }
                
                rv = this.readByteData(pstatus);

                if (tThread != null && tThread.isAlive())
                	tThread.interrupt();
            } catch (Exception e) {
                return -1;
            }

            if (rv < 0 ) {
                return -1;
            }
            // Fewer than four bytes gives -2, the same short-reply code printerCheck uses.
            if (rv < 4) {
                return -2;
            }

            // The block is read from its end, so extra leading bytes in the buffer do not shift
            // the tests.
            if ((pstatus[rv-2] & 0x1C) > 0) {
                return 0x20;
            }
            if ((pstatus[rv-4] & 0x20) > 0) {
                return 0x10;
            }

            return 0;

        } else {
            // The off path reads nothing and always returns 0.
            asbCommand[2]= 0;
            requestQueue.addRequest(asbCommand, false);
            return 0;
        }
    }

    /**
     * Like printerCheck(), it resets the shared timeout to 5000 ms first.
     */
    public int printerResults() {
        blockingTimeout = 5000;
        return printerResults(blockingTimeout);
    }

    /**
     * Sends GS ( H with a six-byte parameter, waits 200 ms and reads up to 64 bytes. A reply of at
     * least 7 bytes with 'F' second from the end and '7' seven from the end queues GS a 0 and
     * returns 0. A 4- to 6-byte reply is tested with the ASB bit rules. Otherwise it returns -1
     * for an empty or failed read and -2 for anything else.
     */
    public int printerResults(int timeout) {
        int rv;
        byte[] resultsCommand = new byte[11];

        // Bytes 3 and 4 give the parameter length, 6 and 0, which matches the six bytes that
        // follow.
        resultsCommand[0] = GS;
        resultsCommand[1] = '(';
        resultsCommand[2] = 'H';
        resultsCommand[3] = 6;
        resultsCommand[4] = 0;
        resultsCommand[5] = '0';
        resultsCommand[6] = '0';
        resultsCommand[7] = 'F';
        resultsCommand[8] = 'F';
        resultsCommand[9] = 'F';
        resultsCommand[10] = 'F';

        // Returns -1 in ASB mode before anything is sent, like the other status reads.
        if (asbMode) {
            return -1;
        }

        // The timeout stays changed after this call, for every later read as well.
        blockingTimeout = timeout;

        byte[] pstatus = new byte[64];
        // Queued with false like the other status requests, and read back below.
        requestQueue.addRequest(resultsCommand, false);

        Thread tThread = null;
        
        try {
            Thread.sleep(200);
            if (connection == null) {
            	tThread = new Thread(new TimeOutChecker(resultsCommand, blockingTimeout));
            	tThread.start();
            }
            
            rv = this.readByteData(pstatus);
            
            if (tThread != null && tThread.isAlive())
            	tThread.interrupt();
            
        } catch (Exception e) {
            return -1;
        }

        if (rv < 0) {
            return -1;
        }
        // A long reply is only accepted with this exact marker pair; any other 7-byte-or-longer
        // reply falls through to -2.
        if (rv >= 7) {
            if ((pstatus[rv-2] == 'F') && (pstatus[rv-7] == '7')) {
                // ASB is switched off after a matching reply; checkResults(false) only queues GS a
                // 0 and returns 0.
                checkResults(false);
                return 0;
            }
        } else {
            // A 4- to 6-byte reply is treated as an ASB block. 0x20 is returned first, so it wins
            // over 0x10, as in checkResults.
            if (rv >= 4) {
                if((pstatus[rv-2] & 0x1C) > 0) {
                    return 0x20;
                }
                if((pstatus[rv-4] & 0x20) > 0) {
                    return 0x10;
                }
            }
            // Only a zero-length read gives -1 here. One to three bytes, or a four-byte block with
            // neither bit, gives -2.
            if (rv == 0) {
                return -1;
            }
        }

        return -2;
    }

    /**
     * Calls printerCheck() and, when it returns 0, turns the status byte into one code. 0x08 is
     * tested first, then both 0x20 and 0x10 together as 0x30, then 0x20, 0x10 and 0x40, and any
     * other byte gives 0. For example, 0x28 gives 0x08 and 0x60 gives 0x20. A -1 result passes
     * through, and any other result gives 0.
     */
    public int printerStatus() {
        int sts;

        // The status byte comes straight from DLE EOT 5, because printerCheck(int) never asks for
        // the extra ASB bits.
        sts = printerCheck();
        switch (sts) {
            case 0:
                // statusVal is an int taken from a signed byte; a negative value still has its low
                // bits tested below.
                sts = status();
                if (sts == 0) {
                    return 0;
                }
                if ((sts & 0x08) > 0) {
                    return 0x08;
                }
                // Must come before the single-bit tests, or 0x30 would never be returned.
                if (((sts & 0x20) > 0) && ((sts & 0x10) > 0)) {
                    return 0x30;
                }
                if ((sts & 0x20) > 0) {
                    return 0x20;
                }
                if ((sts & 0x10) > 0) {
                    return 0x10;
                }
                if ((sts & 0x40) > 0) {
                    return 0x40;
                }
                return 0;
            case -1:
                return -1;
            // Reached by 100, which printerCheck returns only when interrupted; it is reported as
            // 0.
            default:
                return 0;
        }
    }

    /**
     * Passes size 0 to escpos.FS_p; the two-argument form takes the size from the caller.
     */
    public void printNVBitmap(int nvImageNumber) {
        requestQueue.addRequest(escpos.FS_p(nvImageNumber, 0));
    }
    
    public void printNVBitmap(int nvImageNumber, int size) {
        requestQueue.addRequest(escpos.FS_p(nvImageNumber, size));
    }

    /**
     * Sends alignment, then GS ( k commands with cn 0x30: column count (fn 0x41), module width (fn
     * 0x43), store data (fn 0x50) followed by the data bytes, and print (fn 0x51). Finally it
     * resets alignment. Columns and cell width are cast to a byte, so values above 255 wrap.
     */
    public void printPDF417(String pdfData, int dataLength, int numberOfColumns, int cellWidth, int alignment)
            throws UnsupportedEncodingException {

        // pL 3 and pH 0 count cn, fn and the one parameter byte.
        byte SetColumnCommand[] = new byte[8];
        SetColumnCommand[0] = GS;
        SetColumnCommand[1] = '(';
        SetColumnCommand[2] = 'k';
        SetColumnCommand[3] = 0x3;
        SetColumnCommand[4] = 0x0;
        SetColumnCommand[5] = 0x30;
        SetColumnCommand[6] = 0x41;
        SetColumnCommand[7] = (byte)numberOfColumns;

        byte SetCellWidthCommand[] = new byte[8];
        SetCellWidthCommand[0] = GS;
        SetCellWidthCommand[1] = '(';
        SetCellWidthCommand[2] = 'k';
        SetCellWidthCommand[3] = 0x3;
        SetCellWidthCommand[4] = 0x0;
        SetCellWidthCommand[5] = 0x30;
        SetCellWidthCommand[6] = 0x43;
        SetCellWidthCommand[7] = (byte)cellWidth;

        // pL and pH here are placeholders; the data length is written into them further down.
        byte SetSaveCommand[] = new byte[8];
        SetSaveCommand[0] = GS;
        SetSaveCommand[1] = '(';
        SetSaveCommand[2] = 'k';
        SetSaveCommand[3] = 0x0;
        SetSaveCommand[4] = 0x0;
        SetSaveCommand[5] = 0x30;
        SetSaveCommand[6] = 0x50;
        SetSaveCommand[7] = 0x30;

        byte SetPrintCommand[] = new byte[8];
        SetPrintCommand[0] = GS;
        SetPrintCommand[1] = '(';
        SetPrintCommand[2] = 'k';
        SetPrintCommand[3] = 0x3;
        SetPrintCommand[4] = 0x0;
        SetPrintCommand[5] = 0x30;
        SetPrintCommand[6] = 0x51;
        SetPrintCommand[7] = 0x30;

        // dataLength is only a first guess; the check below replaces it whenever it disagrees with
        // the real encoded byte count.
        int length = dataLength == 0 ? pdfData.length() + 0x3 : dataLength + 0x3;

        // So the stored length is always the encoded byte count plus 3, whatever dataLength was.
        if((pdfData.getBytes(charSet).length + 3) != length){
            length = pdfData.getBytes(charSet).length + 3;
        }
                
        // For example, 300 data bytes give 303, split into nL 47 and nH 1 (256 + 47).
        int nl = length%256;
        int nh = length /256;
        SetSaveCommand[3] = (byte)nl;
        SetSaveCommand[4] = (byte)nh;

        // The order matters: the settings and the stored data must come before the print command.
        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(SetColumnCommand);
        requestQueue.addRequest(SetCellWidthCommand);
        requestQueue.addRequest(SetSaveCommand);
        // The string is encoded a second time here with the same charset, so these bytes match the
        // length above.
        requestQueue.addRequest(pdfData.getBytes(charSet));
        
        requestQueue.addRequest(SetPrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0));

    }

    /**
     * Sends alignment, then GS ( k commands with cn 0x31: module size (fn 0x43), error level (fn
     * 0x45), store data (fn 0x50) with the data, and print (fn 0x51). Then it resets alignment.
     * ecLevel is sent as the character digit, so 0 becomes '0' (0x30).
     */
    public void printQRCode(String data, int dataLength, int moduleSize, int ecLevel, int alignment)
            throws UnsupportedEncodingException {

        // Starts from dataLength, or from the character count when dataLength is 0. The check
        // below always replaces it with the encoded byte count.
        int slen = (dataLength == 0) ? data.length() : dataLength;

        byte CellWidthCommand[] = new byte[8];
        CellWidthCommand[0] = GS;
        CellWidthCommand[1] = '(';
        CellWidthCommand[2] = 'k';
        CellWidthCommand[3] = 0x3;
        CellWidthCommand[4] = 0x0;
        CellWidthCommand[5] = 0x31;
        CellWidthCommand[6] = 0x43;
        CellWidthCommand[7] = (byte)moduleSize;

        byte ECCCommand[] = new byte[8];
        ECCCommand[0] = GS;
        ECCCommand[1] = '(';
        ECCCommand[2] = 'k';
        ECCCommand[3] = 0x3;
        ECCCommand[4] = 0x0;
        ECCCommand[5] = 0x31;
        ECCCommand[6] = 0x45;
        // For example, ecLevel 1 sends 0x31.
        ECCCommand[7] = (byte)(ecLevel + 0x30);

        byte PrintCommand[] = new byte[8];
        PrintCommand[0] = GS;
        PrintCommand[1] = '(';
        PrintCommand[2] = 'k';
        PrintCommand[3] = 0x3;
        PrintCommand[4] = 0x0;
        PrintCommand[5] = 0x31;
        PrintCommand[6] = 0x51;
        PrintCommand[7] = 0x30;

        // pL and pH start at 0 and are set from the data length below.
        byte DataHeadCommand[] = new byte[8];
        DataHeadCommand[0] = GS;
        DataHeadCommand[1] = '(';
        DataHeadCommand[2] = 'k';
        DataHeadCommand[3] = 0x0;
        DataHeadCommand[4] = 0x0;
        DataHeadCommand[5] = 0x31;
        DataHeadCommand[6] = 0x50;
        DataHeadCommand[7] = 0x30;

        // After this, slen always equals the encoded byte count.
        if(data.getBytes(charSet).length != slen) {
            slen =  data.getBytes(charSet).length;
        }

        // The 3 covers cn, fn and the 0x30 byte that come before the data. For example, 5 bytes
        // give nL 8 and nH 0.
        int nl = (slen+3)%256;
        int nh = (slen+3) /256;

        DataHeadCommand[3] = (byte)nl;
        DataHeadCommand[4] = (byte)nh;

        // Commands are queued in the order the symbol needs: settings, stored data, then print.
        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(CellWidthCommand);
        requestQueue.addRequest(ECCCommand);
        requestQueue.addRequest(DataHeadCommand);
        requestQueue.addRequest(data.getBytes(charSet));
        requestQueue.addRequest(PrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0));
    }

    /**
     * Same as the other QR overload, plus a version command (fn 0x41) queued before the module
     * size.
     */
    public void printQRCode(String data, int dataLength, int version, int moduleSize, int ecLevel, int alignment)
            throws UnsupportedEncodingException {

        int slen = (dataLength == 0) ? data.length() : dataLength;

        // This command has two parameter bytes, so pL is 4.
        byte VersionCommand[] = new byte[9];
        VersionCommand[0] = GS;
        VersionCommand[1] = '(';
        VersionCommand[2] = 'k';
        VersionCommand[3] = 0x4;
        VersionCommand[4] = 0x0;
        VersionCommand[5] = 0x31;
        VersionCommand[6] = 0x41;
        // Both parameter bytes are set from version twice; the later assignments below are the
        // ones that count.
        VersionCommand[7] = (byte)version;
        VersionCommand[8] = (byte)version;

        byte CellWidthCommand[] = new byte[8];
        CellWidthCommand[0] = GS;
        CellWidthCommand[1] = '(';
        CellWidthCommand[2] = 'k';
        CellWidthCommand[3] = 0x3;
        CellWidthCommand[4] = 0x0;
        CellWidthCommand[5] = 0x31;
        CellWidthCommand[6] = 0x43;
        CellWidthCommand[7] = (byte)moduleSize;

        byte ECCCommand[] = new byte[8];
        ECCCommand[0] = GS;
        ECCCommand[1] = '(';
        ECCCommand[2] = 'k';
        ECCCommand[3] = 0x3;
        ECCCommand[4] = 0x0;
        ECCCommand[5] = 0x31;
        ECCCommand[6] = 0x45;
        ECCCommand[7] = (byte)(ecLevel + 0x30);

        byte PrintCommand[] = new byte[8];
        PrintCommand[0] = GS;
        PrintCommand[1] = '(';
        PrintCommand[2] = 'k';
        PrintCommand[3] = 0x3;
        PrintCommand[4] = 0x0;
        PrintCommand[5] = 0x31;
        PrintCommand[6] = 0x51;
        PrintCommand[7] = 0x30;

        byte DataHeadCommand[] = new byte[8];
        DataHeadCommand[0] = GS;
        DataHeadCommand[1] = '(';
        DataHeadCommand[2] = 'k';
        DataHeadCommand[3] = 0x0;
        DataHeadCommand[4] = 0x0;
        DataHeadCommand[5] = 0x31;
        DataHeadCommand[6] = 0x50;
        DataHeadCommand[7] = 0x30;

        // For example, version 12 gives byte 7 = 2 and byte 8 = 1.
        VersionCommand[7] = (byte)(version % 10);
        VersionCommand[8] = (byte)(version / 10);

        // As in the other overload, the encoded byte count replaces dataLength whenever they
        // differ.
        if(data.getBytes(charSet).length != slen) {
            slen =  data.getBytes(charSet).length;
        }

        int nl = (slen+3)%256;
        int nh = (slen+3) /256;

        DataHeadCommand[3] = (byte)nl;
        DataHeadCommand[4] = (byte)nh;

        requestQueue.addRequest(escpos.ESC_a(alignment));
        // The version command goes first, then the remaining settings, data and print, in the same
        // order as the other overload.
        requestQueue.addRequest(VersionCommand);
        requestQueue.addRequest(CellWidthCommand);
        requestQueue.addRequest(ECCCommand);
        requestQueue.addRequest(DataHeadCommand);
        requestQueue.addRequest(data.getBytes(charSet));
        requestQueue.addRequest(PrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0));
    }

    /**
     * Checks moduleWidth, then queues alignment and GS ( k commands with cn 0x36: 'B', module
     * width (fn 0x43), store data ('P') with the data, 'R' and print ('T'). Then it resets
     * alignment. It returns -1 only for a width outside 2 to 16, in which case nothing is queued;
     * otherwise it returns 0.
     */
    public int printDataMatrix(String data, int dataLength, int moduleWidth, int alignment)
            throws UnsupportedEncodingException {

        // Checked before any byte is built, so a rejected call sends nothing.
        if (moduleWidth < 2 || moduleWidth > 16) {
            return -1;
        }

        int slen = (dataLength == 0) ? data.length() : dataLength;

        // pL 5 announces three parameter bytes after cn and fn. Bytes 7 to 9 are never assigned,
        // so they go out as zero.
        byte ColumnRows[] = new byte[10];
        ColumnRows[0] = GS;
        ColumnRows[1] = '(';
        ColumnRows[2] = 'k';
        ColumnRows[3] = 0x5;
        ColumnRows[4] = 0x0;
        ColumnRows[5] = 0x36;
        ColumnRows[6] = 'B';

        byte ModuleWidthCommand[] = new byte[8];
        ModuleWidthCommand[0] = GS;
        ModuleWidthCommand[1] = '(';
        ModuleWidthCommand[2] = 'k';
        ModuleWidthCommand[3] = 0x3;
        ModuleWidthCommand[4] = 0x0;
        ModuleWidthCommand[5] = 0x36;
        ModuleWidthCommand[6] = 0x43;
        ModuleWidthCommand[7] = (byte)moduleWidth;

        // Only the prefix is set here; the length and the rest are filled in after the byte count
        // is known.
        byte DataHeadCommand[] = new byte[8];
        DataHeadCommand[0] = GS;
        DataHeadCommand[1] = '(';
        DataHeadCommand[2] = 'k';

        // 'R' with a single 0x30 parameter is queued between the data and the print command.
        byte TransmitSizeCommand[] = new byte[8];
        TransmitSizeCommand[0] = GS;
        TransmitSizeCommand[1] = '(';
        TransmitSizeCommand[2] = 'k';
        TransmitSizeCommand[3] = 0x3;
        TransmitSizeCommand[4] = 0x0;
        TransmitSizeCommand[5] = 0x36;
        TransmitSizeCommand[6] = 'R';
        TransmitSizeCommand[7] = 0x30;

        byte PrintCommand[] = new byte[8];
        PrintCommand[0] = GS;
        PrintCommand[1] = '(';
        PrintCommand[2] = 'k';
        PrintCommand[3] = 0x3;
        PrintCommand[4] = 0x0;
        PrintCommand[5] = 0x36;
        PrintCommand[6] = 'T';
        PrintCommand[7] = 0x30;

        // The encoded byte count always takes over from dataLength, as in the QR methods.
        if(data.getBytes(charSet).length != slen) {
            slen =  data.getBytes(charSet).length;
        }

        int nl = (slen+3)%256;
        int nh = (slen+3) /256;

        // For example, 20 data bytes give nL 23 and nH 0.
        DataHeadCommand[3] = (byte)nl;
        DataHeadCommand[4] = (byte)nh;
        DataHeadCommand[5] = 0x36;
        DataHeadCommand[6] = 'P';
        DataHeadCommand[7] = 0x30;

        // The order is alignment, settings, data, 'R', print, then alignment reset.
        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(ColumnRows);
        requestQueue.addRequest(ModuleWidthCommand);
        requestQueue.addRequest(DataHeadCommand);
        requestQueue.addRequest(data.getBytes(charSet));
        requestQueue.addRequest(TransmitSizeCommand);
        requestQueue.addRequest(PrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0));
        return 0;
    }

    /**
     * Reports only the flag kept by asbOn and asbOff, not the printer's actual setting.
     */
    public boolean isASBMode() {
        return asbMode;
    }

    /**
     * Queues GS a 0x0F once and sets the flag. A second call while it is on returns -1 and queues
     * nothing. From then on, every status read here returns -1 until asbOff.
     */
    public int asbOn() {
        int ret = 0;

        if (!asbMode) {
            requestQueue.addRequest(escpos.GS_a(0x0f), false);
            asbMode = true;
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * The mirror of asbOn: it queues GS a 0 only when the flag is set, and returns -1 when it is
     * already off.
     */
    public int asbOff() {
        int ret = 0;

        if (asbMode) {
            requestQueue.addRequest(escpos.GS_a(0x00), false);
            asbMode = false;
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Queries DLE EOT 2 and DLE EOT 4, one byte each, and maps the bits. Bit 0x04 of the first
     * reply becomes 0x10. In the second reply, 0x0C becomes 0x04 and 0x60 becomes 0x20. It returns
     * -1 while ASB is on, because pushed status blocks would mix with the replies, or when a reply
     * does not come.
     */
    public int printerSts() throws IOException, InterruptedException {
        int pStatus = 0;
        
        // One-byte buffers, so each read takes at most the first byte of its reply.
        byte readBuf1[] = new byte[1];
        byte readBuf2[] = new byte[1];
        byte[] sequence = { 0x10, 0x04, 0x02, 0x10, 0x04, 0x04 };
        
        if (asbMode) {
            return -1;
        }
        
        // Each query is followed by its own read, so the two replies cannot be confused.
        requestQueue.addRequest(escpos.DLE_EOT(2), false);
        
        // A read of zero bytes counts as failure too, so the second query is never sent.
        if (readByteData(readBuf1) <= 0) {
            return -1;
        }

        requestQueue.addRequest(escpos.DLE_EOT(4), false);
        
        if (readByteData(readBuf2) <= 0) {
            return -1;
        }
        
        // The three bits are ORed together, so several conditions can show in one result. For
        // example, 0x04 in the first reply and 0x40 in the second give 0x30.
        if ((readBuf1[0] & 0x04) > 0) {
            pStatus |= 0x10;
        }
        
        if ((readBuf2[0] & 0x0C) > 0){
            pStatus |= 0x04;
        }
        
        if ((readBuf2[0] & 0x60) > 0) {
            pStatus |= 0x20;
        }
        
        return pStatus;
    }

    /**
     * Returns 1 when bit 0x04 of the DLE EOT 1 reply is set and 0 when it is clear. A failed read,
     * no reply or ASB mode gives -1.
     */
    public int drawerSts() throws IOException, InterruptedException {
        int ret = -1;
        
        byte readBuf[] = new byte[1];
        
        if (asbMode) {
            return ret;
        }
        
        requestQueue.addRequest(escpos.DLE_EOT(1), false);
        
        // A 100 ms pause before reading, which printerSts does not have.
        Thread.sleep(100);
        
        int rv =  readByteData(readBuf);
        // The result is set only when a byte arrived; otherwise ret keeps its initial -1.
        if (rv > 0) {
            ret = ((readBuf[0] & 0x04) > 0) ? 1 : 0;
        }
        
        return ret;
    }

    /**
     * pinNum, onTime and offTime go unchanged to escpos.ESC_p.
     */
    public void openDrawer(int pinNum, int onTime, int offTime) {
        requestQueue.addRequest(escpos.ESC_p(pinNum, onTime, offTime));
    }

    /**
     * Queues ESC m only; no paper feed is queued first.
     */
    public void cutPaper() {
        byte[] ESC_m = { 0x1b, 'm' };
        requestQueue.addRequest(ESC_m);
    }

    /**
     * true queues ESC i and false queues ESC m.
     */
    public void cutPaper(boolean bFullCut) {
        byte[] ESC_m = { 0x1b, 'm' };
        byte[] ESC_i = { 0x1b, 'i' };

        if(bFullCut){
            requestQueue.addRequest(ESC_i);
        }else{
            requestQueue.addRequest(ESC_m);
        }
    }

    /**
     * Not validated. A value other than 0, 1 or 2 makes the image methods that switch on it return
     * -1.
     */
    public void setDithering(int iDither) {
        ditherVal = iDither;
    }
    
    /**
     * A nonzero value selects encoded strips for non-USB output. The encoder, SpeedJNI, is
     * created here if it does not exist yet.
     */
    public void setCompress(int iCompress) {
        compressVal = iCompress;
        if(speedjni == null)
            speedjni = new SpeedJNI(); //init speedjni
    }

    /**
     * Queues the enable command and a query, waits 2 s and reads one reply. A failed read or no
     * reply disables again and returns -1. Any reply at all returns 0.
     */
    @Deprecated
    public int enabledICR(boolean enabled) {
        // rv holds the read result; 0 or less means no reply.
        int rv;
        Thread tThread = null;

        byte[] status = new byte[64];

        // enabledICR
        byte enableCMD[] = {0x1b, '[', 'I', 0x01};
        // Queued on any failure to read a reply, and always queued on the disable path.
        byte disableCMD[] = {0x1b, '[', 'I', 0x00};

        // non_emv_ser_major_ver
        byte firmwareCMD[] = new byte[13];
        // These 13 bytes are sent exactly as written.
        firmwareCMD[0] = 0x1b;
        firmwareCMD[1] = '[';
        firmwareCMD[2] = 'B';
        firmwareCMD[3] = 0x09;
        firmwareCMD[4] = 0x42;
        firmwareCMD[5] = 0x00;
        firmwareCMD[6] = 0x05;

        firmwareCMD[7] = 0x22;
        firmwareCMD[8] = 0x05;
        firmwareCMD[9] = 0x3f;
        firmwareCMD[10] = (byte)0xe0;
        firmwareCMD[11] = 0x10;
        firmwareCMD[12] = (byte)0xaf;

        try {
            // Enabling queues two requests in a row, the enable command and then the query, before
            // anything is read.
            if (enabled) {
                requestQueue.addRequest(enableCMD);
                requestQueue.addRequest(firmwareCMD);
                // A fixed 2-second wait before reading; this call blocks at least that long.
                Thread.sleep(2000);
                
                if (connection == null) {
                	// The checker here uses a fixed 3000 ms rather than blockingTimeout.
                	tThread = new Thread(new TimeOutChecker(firmwareCMD, 3000L));  	
                	try {
                		tThread.start();
                	} catch(Exception e) {
                		return -1;
                	}
                }
                rv = this.readByteData(status);
                
                if (tThread != null && tThread.isAlive())
                	tThread.interrupt();
                
                // No reply disables again before returning -1, so a failed enable does not leave
                // the mode on.
                if (rv <= 0) {
                    requestQueue.addRequest(disableCMD);
                    return -1;
                }
            } else {
                requestQueue.addRequest(disableCMD);
                // The 500 ms pause after disabling also comes before the 0 return; an interrupt
                // during it is caught and gives -1.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            return -1;
        }

        return 0;
    }

    /**
     * Powers up and checks the reply for a 0x3b followed by a byte in 0x60..0x6F. A match returns
     * 0, no match powers down and returns 1, and a failed read or no reply returns -1.
     */
    @Deprecated
    public int enabledPower() {
        int rv;
        Thread tThread = null;

        byte[] status = new byte[64];

        // Both nine-byte commands are sent exactly as written.
        byte enablePowerCMD[] = {0x1b, '[', 'B', 0x05, 0x42, 0x40, 0x01, 0x12, 0x11};
        byte disablePowerCMD[] = {0x1b, '[', 'B', 0x05, 0x42, 0x00, 0x01, 0x11, 0x52};
        boolean CardInstalled;

        try{
            requestQueue.addRequest(enablePowerCMD);
            // A one-second pause before reading.
            Thread.sleep(1000);
            
            if (connection == null) {
            	tThread = new Thread(new TimeOutChecker(enablePowerCMD, 2000L));  	
            	try {
            		tThread.start();
            	} catch(Exception e) {
            		return -1;
            	}
            }
            
            rv = this.readByteData(status);
            
            if (tThread != null && tThread.isAlive())
            	tThread.interrupt();
            
            if (rv > 0) {

                // Set to false for every reply that has data, so only a match found here counts.
                CardInstalled = false;
                // Stops one byte short of rv so that status[j + 1] always lies within the bytes
                // read.
                for(int j = 0; j < rv - 1; j++) {
                    if(status[j] == 0x3b) {
                        if(status[j + 1] < 0x60 || status[j + 1] > 0x6f) {
                            continue;
                        }
                        CardInstalled = true;
                        break;
                    }
                }

                if(CardInstalled == true) {
                    return 0;
                }

                // No match powers down again before returning 1.
                requestQueue.addRequest(disablePowerCMD);
                return 1;
            }
        } catch (Exception e) {
            return -1;
        }

        // Reached when the read returned 0 bytes.
        return -1;
    }

    /**
     * Queues the power-down command and waits 500 ms. It returns 0, or -1 if the wait is
     * interrupted.
     */
    @Deprecated
    public int disabledPower() {

        byte disablePowerCMD[] = {0x1b, '[', 'B', 0x05, 0x42, 0x00, 0x01, 0x11, 0x52};

        try{
            requestQueue.addRequest(disablePowerCMD);
            Thread.sleep(500);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * XOR of the first usiLenMessage bytes, so a length of 0 gives 0. For example, 0x42, 0xC0,
     * 0x00 give 0x82.
     */
    private byte VTB_ComputeLRC(byte[] prgucMessage,int usiLenMessage){

        int usiLoop;
        byte ucLRC;

        // Starting from 0 means a byte that appears twice cancels out.
        ucLRC = 0;
        for(usiLoop=0;usiLoop<usiLenMessage;usiLoop++){
            ucLRC ^= prgucMessage[usiLoop];
        }
        return ucLRC;
    }

    /**
     * Returns 0 when the two check bytes match and 0x1002 when they differ. 0x1002 is the same
     * code TL_GBP_CheckResponse returns on a mismatch.
     */
    private int VTB_TestLRCs(byte ucLRC_1, byte ucLRC_2){

        if(ucLRC_1 == ucLRC_2){
            return 0;
        }else{
            return 0x1002;
        }
    }

    /**
     * Returns the received check byte, which callers read from the last position of the frame.
     */
    private byte VTB_GetLRC(byte[] prgucBuffer, int usiOffset){
        return (prgucBuffer[usiOffset]);
    }

    /**
     * First byte of every frame built here. It is static, so every instance uses the same value.
     */
    private static byte ucNAD = 0x42;
    /**
     * Control byte of the next frame to send. It is static, so all instances share one sequence
     * state, and the make, test and reset methods all change it.
     */
    private static byte ucPCB = 0x00;
    /**
     * Next control byte worked out by TL_GBP_TestPCB; TL_GBP_CheckResponse copies it into ucPCB
     * after each test.
     */
    private static byte ucNewPCB = 0x00;
    //////////////////////////////////////////////////////
    // Layout of the GBP command structure
    //////////////////////////////////////////////////////
    //
    //
    //	    0           :   NAD
    //	    1           :   PCB
    //	    2           :   LEN
    //	    3..LEN+2    :   DATA
    //	    LEN+3       :   LRC
    //
    private static long uliTimeOut = 2000;
    /**
     * Checks the control byte of a received frame against ucPCB and sets the next ucPCB. A reply
     * of 0x80 or above other than 0xE0 gives 0x1002 when its low nibble is 1, and otherwise
     * 0x1004. A reply below 0x80 must equal ucPCB: a match flips bit 0x40 and returns 0, while a
     * mismatch resets the link and returns 0x1005 or the reset's error. The second parameter is
     * not read.
     */
    private int TL_GBP_TestPCB(byte ucPCB_RBlock, byte pucPCB_SBlock){

        // siErr stays 0 unless a branch below sets it.
        int siErr;
        siErr = 0;

        // Test if the last frame generated an I or an S block
        if((ucPCB & 0x0F) != 0){// We have sent an S block
            // When the last frame sent had a nonzero low nibble, ucPCB is first set back to a
            // sequence value: 0 after 0x81 and 0x40 after anything else.
            if(ucPCB==(byte)0x81){// It was an ABORT S block
                ucPCB=0;// Set sequence number to 0
            }else{// Set other S block sequence number
                ucPCB=0x40;
            }
        }else{
            // 0xC0 is the byte TL_Reset sends. Only a 0xE0 reply is accepted after it; anything
            // else returns 0x1008 with ucPCB cleared.
            if(ucPCB==(byte)0xC0){
                if(ucPCB_RBlock != (byte)0xE0){// No it wasn't a Reader error
                    ucPCB = 0;
                    return (0x1008);// Set Fatal error
                }
            }
        }

        // Test if the Block Received is valid
        if((ucPCB_RBlock & 0xFF) >= 0x80){// If Is an S Block

            // Test if the Block Received is valid
            if(ucPCB_RBlock != (byte)0xE0){// If Is not a parity error frame
                // Test if it could be an S block
                if((ucPCB_RBlock & 0x0F) != 0x01){
                    // For example, a reply of 0x82 sets ucPCB to 0 and any other such reply sets
                    // it to 0x40, both with error 0x1004.
                    siErr =  0x1004;
                    // We received an invalid block, send an RBlock
                    if(ucPCB_RBlock == (byte)0x82){ // Resend last NAK
                        ucPCB=0x0;
                    }else{
                        ucPCB=0x40;
                    }
                }else{
                    // Here ucPCB keeps its value, and ucNewPCB is not updated on this path.
                    return (0x1002);// Return S block error
                }
            }
        }else{
            // We have received an I Block, check sequence
            if(ucPCB != ucPCB_RBlock){
                // A frame out of sequence runs a full TL_Reset, which sends a frame and reads a
                // reply before this method returns.
                siErr = TL_Reset();
                if(siErr==0){
                    // A successful reset still reports 0x1005, so the caller knows this exchange
                    // failed.
                    siErr =  0x1005;
                }
                return (siErr);// In any case, error is ERROR_TL_GBP
            }
            // Set the new value for the PCB
            ucPCB^=0x40;
        }
        // On paths that reach here, ucNewPCB gets the updated value. For example, sending 0x00 and
        // receiving 0x00 leaves 0x40 for the next frame.
        ucNewPCB = ucPCB;
        return (siErr);
    }

    /**
     * Builds NAD, PCB and LEN, then the data, then the XOR of everything before it. When ucPCB is
     * neither 0 nor 0x40, LEN is forced to 0 and no data is copied. prgucGBP must hold pusiLen + 4
     * bytes. For example, 2 data bytes give a 6-byte frame with the check byte at index 5.
     */
    private void TL_GBP_Make(byte[] prgucHex, byte[] prgucGBP, int pusiLen){

        int usiLoop;
        // Only the two data control values, 0 and 0x40, carry a payload.
        if(ucPCB != 0 && ucPCB != 0x40)
            pusiLen = 0;
        // Layout: byte 0 NAD, byte 1 PCB, byte 2 LEN, data from byte 3, check byte last.
        prgucGBP[0]=ucNAD;
        prgucGBP[1]=ucPCB;
        prgucGBP[2]=(byte)pusiLen;
        for(usiLoop=0;usiLoop<pusiLen;usiLoop++){
            prgucGBP[usiLoop+3]=prgucHex[usiLoop];
        }
        // The check covers the three header bytes and the data.
        byte ucLRC = VTB_ComputeLRC(prgucGBP, pusiLen+3);
        // usiLoop equals pusiLen after the copy loop, so the check byte lands right after the
        // data.
        prgucGBP[usiLoop+3]=ucLRC;
    }

    /**
     * Wraps writesize bytes in ESC [ B n with a one-byte length and queues them. A writesize above
     * 255 wraps in that byte. It always returns 1. For example, a 7-byte frame becomes an 11-byte
     * request.
     */
    private int PP_Send(int writesize, byte[] icrsendCmd){
        int usiLenSize = writesize + 4;
        byte[] sendCmd = new byte[usiLenSize];

        sendCmd[0] = 0x1b;		sendCmd[1] = '[';
        sendCmd[2] = 'B';		sendCmd[3] = (byte)writesize;
        System.arraycopy(icrsendCmd, 0, sendCmd, 4, writesize);

        // Only queued here; the reply is read separately by PP_Receive.
        requestQueue.addRequest(sendCmd);

        return 1;
    }

    /**
     * Payload length of the last ICR_SendReceive, read back through getResponseSize.
     */
    private int Appreadsize = 0;
    /**
     * Bytes gathered by the most recent PP_Receive, EMVII or ZEPE read loop. Callers read it after
     * those calls return.
     */
    private int readsize = 0;
    /**
     * Tries up to five reads, 500 ms apart, appending each one to response. It returns 0 as soon
     * as response starts with '$' and holds its third byte plus 4 bytes, and also 0 after five
     * tries with whatever arrived. readsize always has the count. A failed read or any exception,
     * including a response too small for the data, gives -1.
     */
    int PP_Receive(int readint, byte[] response){
        int rv;
        int totalsize = 0;
        int retry = 0;
        Thread tThread = null;

        // Each read lands here first and is then appended, so response must be large enough for
        // all five reads together.
        byte[] szResponse = new byte[280];
        try {
            // Reset on every call, so readsize never carries over from an earlier exchange.
            readsize = 0;
            for(retry=0; retry<5; retry++){
                // Every try waits 500 ms first, so a full five-try run takes at least 2.5 seconds.
                Thread.sleep(500);
                
                if (connection == null) {
                	// Uses the checker constructor that takes only a null command and no timeout.
                	tThread = new Thread(new TimeOutChecker(null));
                	tThread.start();
                }
                
                rv =  readByteData(szResponse);
                
                if (tThread != null && tThread.isAlive()) {
                	tThread.interrupt();
                }
                
            	if (rv < 0) {
            		return -1;
            	}
            	
            	// rv of 0 copies nothing, and the next try goes on.
            	System.arraycopy(szResponse, 0, response, totalsize, rv);
                totalsize += rv;
                readsize = totalsize;
                if(totalsize > 3) {
                    // The third byte is taken unsigned. For example, '$', any byte, then 5 is
                    // complete at 9 bytes.
                    if(response[0] == '$' && ((response[2] & 0x000000ff)+4) == totalsize) {
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            return -1;
        }

        return 0;
    }

    /**
     * Turns PP_Send's 1 into 0 and any other result into 0x1006; PP_Send always returns 1, so this
     * gives 0.
     */
    private int VP_Send(int usiLen,byte[] prgucByte){

        return (PP_Send(usiLen,prgucByte)!=1?0x1006:0);
    }

    /**
     * Reads one reply with PP_Receive into a local buffer. Results 1, 2 and 3 map to 0x1007,
     * 0x1003 and 0x100A. Any other result, -1 included, ends in a return of 0.
     */
    private int VP_Receive(int usiLenResponse,byte[] prgucResponse){

        int usiLen, usiErr;
        byte[] rgucRes = new byte[259];

        usiErr=PP_Receive(0,rgucRes);
        if(usiErr!=0){
            switch(usiErr){
                case 1:		return(0x1007);
                case 2:		return(0x1003);
                case 3:		return(0x100A);
            }
        }
        for(usiLen=0;usiLen<0;usiLen++){
            prgucResponse[usiLen]=rgucRes[usiLen];
        }
        return 0;

    }

    /**
     * Passes straight through to VP_Send.
     */
    private int TL_Send(int usiLen,byte[] prgucGBPByte){

        return(VP_Send(usiLen,prgucGBPByte));
    }
    
    /**
     * Clears a 259-byte scratch buffer, calls VP_Receive, and on success copies all 259 bytes into
     * prgucGBPResponse. So the caller's array must hold at least 259 bytes.
     */
    @Deprecated
    private int TL_Receive(byte[] prgucGBPResponse,int usiLenReceived){

        int usiLoop, usiErr;
        int usiLenResponse = 259;
        byte[] rgucResponse = new byte[259];

        // Call VP_Receive to get the GBP block
        for(usiLoop=0;usiLoop<usiLenResponse;usiLoop++){
            rgucResponse[usiLoop]=0;
        }
        // On error, the caller's buffer is left as it was.
        usiErr=VP_Receive(usiLenResponse,rgucResponse);
        if(usiErr==0){
            for(usiLoop=0;usiLoop<usiLenResponse;usiLoop++){
                prgucGBPResponse[usiLoop]=rgucResponse[usiLoop];
            }
        }else{
            return(usiErr);
        }
        return 0;
    }

    /**
     * Returns 2000 whatever it is given, and changes nothing.
     */
    private long PP_SetTimeOut(long blocktime){
        return 2000;
    }

    /**
     * Stores the value in the static uliTimeOut, which ICR_SendReceive saves and restores around a
     * reset.
     */
    private void VP_SetTimeOut(long uliTime){
        uliTimeOut = uliTime;
        PP_SetTimeOut(uliTime);
    }

    /**
     * Returns the value last stored by VP_SetTimeOut, or 2000 if nothing stored one.
     */
    private long VP_GetTimeOut(){

        return(uliTimeOut);
    }

    /**
     * Sets the shared control byte directly; TL_Reset and TL_GBP_CheckResponse use it to
     * resynchronize.
     */
    private void TL_GBP_SetSeqNumber(byte ucValeurPCB){ucPCB=ucValeurPCB;}

    /**
     * Try counter for ICR_SendReceive's loop, which runs while it is below 3. CheckResponse raises
     * it on check-byte and block errors and sets it to 3 for any other result.
     */
    private byte ucRetry = 0;
    /**
     * Verifies the trailing XOR byte over the first usiLenReceived - 1 bytes. On a mismatch it
     * returns 0x1002 and sets ucPCB to 0x81, or to 0x91 when a data sequence was in use. When the
     * check byte is right, it tests the control byte and copies the outcome into ucPCB.
     * usiLenReceived must be at least 1.
     */
    private int TL_GBP_CheckResponse(byte pucRetry,byte[] prgucResponse,int usiLenReceived){

        byte ComLRC, getLRC, testPCB;
        int Err = 0;


        // The last byte is the sender's check value, so it is left out of the computed XOR.
        ComLRC = VTB_ComputeLRC(prgucResponse, usiLenReceived-1);
        getLRC = VTB_GetLRC(prgucResponse, usiLenReceived-1);

        // The argument order does not matter, since only equality is tested.
        Err=VTB_TestLRCs(getLRC,ComLRC);
        if(Err!=0){
            Err = 0x1002;
            ucRetry++;
            // Ask for resending
            if(ucPCB==0 || ucPCB==(byte)0x81){
                // For example, a bad check byte while ucPCB is 0x40 sets it to 0x91.
                ucPCB=(byte)(0x81);
            }else{
                ucPCB=(byte)(0x91);
            }
        }else{
            // Byte 1 of the reply is its control byte, which is compared with the expected
            // sequence.
            testPCB = prgucResponse[1];
            Err=TL_GBP_TestPCB(testPCB,ucNewPCB);
            // Copies ucNewPCB into ucPCB even on the error paths of TestPCB that did not update
            // it.
            TL_GBP_SetSeqNumber(ucNewPCB);
            // These two codes allow another try; anything else, success included, ends the tries.
            if(Err==0x1002 || Err==0x1004){
                ucRetry++;
            }else{
                ucRetry=3;
            }
        }
        return Err;
    }


    /**
     * Sends the four-byte frame NAD, 0xC0, 0 and its XOR, which is 0x82 for NAD 0x42, then reads
     * one reply with PP_Receive. The reply's contents are not checked. The sequence is set back to
     * 0 at the end, and the result of PP_Receive, 0 or -1, is returned.
     */
    private int  TL_Reset(){

        int Err;
        byte[] rgucResynch = new byte[4];
        byte[] rgucResynchResp = new byte[259];
        int usiLenReceived = 0;

        rgucResynch[0] = ucNAD;
        // ucPCB is set to 0xC0 here, so a TestPCB run during this exchange sees the reset state.
        rgucResynch[1] = ucPCB = (byte)0xC0;
        rgucResynch[2] = 0x00;
        // XOR over the three header bytes.
        rgucResynch[3] = VTB_ComputeLRC(rgucResynch, 3);

        Err = TL_Send(4,rgucResynch);
        // Err from TL_Send is replaced by the receive result here.
        Err = PP_Receive(usiLenReceived, rgucResynchResp);

        if(Err == 0) {
            usiLenReceived = readsize;
        }

        // The next data frame after a reset starts at sequence 0.
        TL_GBP_SetSeqNumber((byte)0x00);
        return Err;
    }

    /**
     * Passes through to VP_SetTimeOut, which stores the value.
     */
    private void  TL_SetTimeOut(long uliTime){
        VP_SetTimeOut(uliTime);
    }

    /**
     * Returns the stored value, which ICR_SendReceive saves before shortening it for a reset.
     */
    private long TL_GetTimeOut(){

        return(VP_GetTimeOut());
    }

    /**
     * Set to true after a card check succeeds, and cleared by a single-byte 0x11 command.
     */
    private boolean bPowerUP = false;
    /**
     * Set when a card-check reply holds 0x3B followed by a byte from 0x60 to 0x6F; cardInserted()
     * returns it.
     */
    private boolean bCardInserted = false;
    /**
     * Set by a single-byte 0x12 command so that the reply of that exchange is scanned, then
     * cleared after the scan.
     */
    private boolean bCheckCard = false;

    /**
     * ESC [ I 1 and ESC [ I 0, shared by ICRMode and setBypass.
     */
    private byte[] enableICRCmd = { 0x1b, '[', 'I', 0x01 };
    private byte[] disableICRCmd = { 0x1b, '[', 'I', 0x00 };
    /**
     * Returns one hex digit of c, taken from the high nibble when upper is true and the low nibble
     * otherwise. For example, 0xAF gives 'A' and 'F'.
     */
    private char uplow(byte c, boolean upper) {
        int d = c, rval = 0;

        // Adding 256 turns the signed byte into 0 to 255 before the nibbles are split.
        if (d < 0)
            d += 256;
        if (upper)
            d = d / 16;
        else
            d = d % 16;

        if ((d) > 9) {
            switch (d) {
                case 10:
                    rval = 'A';
                    break;
                case 11:
                    rval = 'B';
                    break;
                case 12:
                    rval = 'C';
                    break;
                case 13:
                    rval = 'D';
                    break;
                case 14:
                    rval = 'E';
                    break;
                case 15:
                    rval = 'F';
                    break;
            }
        } else {
            // Digits 0 to 9 are offset from '0'; the switch above covers 10 to 15.
            rval = (d) + '0';
        }
        return ((char)rval);
    }
    /**
     * Writes each byte as two hex digits and a space. It adds one CRLF before every eighth byte
     * and a second before every sixteenth, index 0 included. For example, 9 bytes give two CRLFs,
     * eight pairs, one CRLF and the ninth pair.
     */
    private String getHexString(byte[] buffer, int len) {
        StringBuffer sb = new StringBuffer();

        // len must not exceed the buffer length, or the loop reads past the end.
        for (int i = 0; i < len; i++) {
            if (i% 8 == 0)
                sb.append("\r\n");
            if (i % 16 == 0)
                sb.append("\r\n");
            sb.append(uplow(buffer[i], true));
            sb.append(uplow(buffer[i], false));
            sb.append(" ");
        }

        return sb.toString();
    }
    
    /**
     * Set to 0 at the start of each ICR_SendReceive and to the payload size on success.
     */
    public int getResponseSize() {
    	return Appreadsize;
    }
    
    /**
     * Copies ucCommandLen bytes, taken as unsigned, into a 0xFF-filled buffer. It frames them with
     * TL_GBP_Make, sends with the ESC [ B prefix and reads the reply into the same buffer. The
     * reply's check byte and sequence are tested, and on success bytes 3 to the second-to-last are
     * copied to prgucReaderResponse. It returns 0 or an error code, and ucCommandLen must not
     * exceed prgucCommand's length.
     */
    public int ICR_SendReceive(byte ucCommandLen, byte[] prgucCommand, byte pucReaderResponseLen, byte[] prgucReaderResponse) {
        int Err, usiLoop, usiLenReceived;
        usiLenReceived = 0;
        Err = 0;
        // Per-exchange state is reset here; ucPCB is not reset and carries over from the last
        // exchange.
        ucRetry = 0;
        ucNewPCB = 0;
        // Cleared first, so a failed exchange reports a response size of 0.
        Appreadsize = 0;

        byte rgucParam[] = new byte[259];
        byte rgucProtocolBuffer[] = new byte[259];
        byte rgucResponse[] = new byte[259];
        // Unused parameter bytes are 0xFF, not zero.
        for (usiLoop = 0; usiLoop < 259; usiLoop++) {
            rgucParam[usiLoop] = (byte)0xFF;
            rgucResponse[usiLoop] = (byte)0xFF;
        }

        // A single-byte 0x12 command marks this exchange for the card scan below.
        if(prgucCommand.length == 1 && prgucCommand[0] == 0x12) {
            bCheckCard = true;
        }

        // A single-byte 0x11 command clears both card flags before it is sent.
        if(prgucCommand.length == 1 && prgucCommand[0] == 0x11) {
            bPowerUP = false;
            bCardInserted = false;
        }

        // After this loop usiLoop equals the command length, and it is used as LEN when framing.
        for (usiLoop = 0; usiLoop < (ucCommandLen & 0xFF); usiLoop++) {
            rgucParam[usiLoop] = prgucCommand[usiLoop];
        }

        while (ucRetry < 3){
            // When ucPCB holds a non-data value, TL_GBP_Make sends LEN 0 and leaves out the
            // command bytes.
            TL_GBP_Make(rgucParam, rgucProtocolBuffer, usiLoop);

            // usiLoop + 4 is the full frame: three header bytes, the data and the check byte.
            Err = TL_Send(usiLoop + 4, rgucProtocolBuffer);
            // The reply overwrites the frame that was just sent, in the same buffer.
            Err = PP_Receive(usiLenReceived, rgucProtocolBuffer);

            // Any nonzero result with nothing read is returned at once.
            if(Err != 0) {
                // readsize was set by PP_Receive, so it shows whether any byte arrived before the
                // failure.
                if (readsize == 0)
                {
                    return Err;
                }
                else {
                    // For 0x1003 the timeout is set to 500 ms, the link is reset, and the old
                    // timeout is restored. 0x1005 is returned when the reset itself succeeded.
                    if (Err == 0x1003) {
                        long ulTimeOut;
                        ulTimeOut = TL_GetTimeOut();
                        TL_SetTimeOut(500);

                        Err = TL_Reset();
                        ++ucRetry;
                        TL_SetTimeOut(ulTimeOut);
                        if (Err == 0) {
                            Err = 0x1005;
                        }
                        return Err;
                    }
                    else if (Err == 0x100A) {
                        ucRetry ++;
                        if (ucPCB == 0 || ucPCB == (byte)0x81) ucPCB = (byte)0x81;
                        else					   ucPCB = (byte)0x91;
                        continue;
                    }
                    else {
                        return Err;
                    }
                }
            }
            // The reply length used by every step below comes from PP_Receive's readsize.
            usiLenReceived = readsize;
            // Every read ran out with nothing: a receive error, as VP_Receive reports one.
            if (usiLenReceived == 0) {
                return 0x1007;
            }

            // Any nonzero result from the check is returned at once, even the codes that raised
            // ucRetry.
            Err = TL_GBP_CheckResponse(ucRetry, rgucProtocolBuffer, usiLenReceived);
            if (Err != 0) {
                return Err;
            }
            else {
                // On success the loop ends after one pass, with the try count back at 0.
                ucRetry = 0;
                break;
            }
        }

        // Only a checked, sequenced reply reaches the card scan and the copy.
        if(Err == 0) {
            if(bCheckCard) {
            	    // Set as soon as a card-check exchange succeeds, whether or not a card is
            	    // found.
            	    bPowerUP = true;
                    // check card only
                    for(int i=0; i<usiLenReceived - 1; i++) {
                        // Stops one byte short of the end so the byte after 0x3B is always within
                        // the reply.
                        if(rgucProtocolBuffer[i] == 0x3b) {
                            if(rgucProtocolBuffer[i + 1] < 0x60 || rgucProtocolBuffer[i + 1] > 0x6f) {
                                continue;
                            }
                            bCardInserted = true;
                            break;
                        }
                    }

                // Cleared after the scan, so only the exchange that sent 0x12 is scanned.
                bCheckCard = false;
            }

            // Leaves out the three header bytes and the trailing check byte. For example, a 9-byte
            // reply gives 5 bytes at indices 0 to 4.
            for (usiLoop = 3; usiLoop < usiLenReceived - 1; usiLoop++) {
                prgucReaderResponse[usiLoop - 3] = rgucProtocolBuffer[usiLoop];
            }

            // Frame length minus four, the same count as the copy above.
            Appreadsize = usiLenReceived - 4;

            return Err;
        }

        return Err;
    }
    
    /**
     * Enabling only queues the command. Disabling also waits 500 ms, and an interrupt there is
     * printed and ignored. It always returns 0.
     */
    public int ICRMode(boolean bICR) {
    	if (bICR) {
    		requestQueue.addRequest(enableICRCmd);
    	} else {
    		// The same command as setBypass(false), but without changing any flag.
    		requestQueue.addRequest(disableICRCmd);
    		try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    	}
    	
    	return 0;
    }
    
    /**
     * Reflects only the last card-check exchange; it is cleared by a 0x11 command.
     */
    public boolean cardInserted() {
    	return bCardInserted;
    }
    
    /**
     * Kept by setBypass; nothing shown here reads it.
     */
    private boolean bBypassEnabled = false;
    
    /**
     * Queues the same commands as ICRMode and also keeps the flag. Disabling waits 500 ms, and it
     * always returns 0.
     */
    public int setBypass(boolean bBypassMode) {
    	if (bBypassMode) {
    		requestQueue.addRequest(enableICRCmd);
            bBypassEnabled = true;
        } else {
            requestQueue.addRequest(disableICRCmd);
            bBypassEnabled = false;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    	
    	return 0;
    }
    
    /**
     * Index in the reply where EMVII_SendReceive finds the length field. Call setReadSizePosition
     * before EMVII_SendReceive: with the default -1, the first byte read makes the lookup index
     * -1, which throws and is caught as a -1 return.
     */
    private int iReadPos = -1;
    /**
     * True means a two-byte length, high byte first; false means one byte.
     */
    private boolean bTwoBytesEnabled = false;
    
    /**
     * Only stores both values; they take effect from the next EMVII_SendReceive.
     */
    public int setReadSizePosition(int iPosition, boolean bTwoBytes) {
    	iReadPos = iPosition;
    	bTwoBytesEnabled = bTwoBytes;
    	
    	return 0;
    }
    
    /**
     * Frames the command as ESC [ B with a two-byte length, high byte first, and queues it. Then
     * it reads up to five times, 500 ms apart, until the reply's length field says the reply is
     * complete. The bytes gathered are copied to ucReaderResponse and their count is returned. A
     * failed read or any exception returns -1.
     */
    public int EMVII_SendReceive(int uiCommandLen, byte[] ucCommand, byte[] ucReaderResponse) {
        // A length of 0 means the whole ucCommand array.
        int dataLen = (uiCommandLen == 0) ? ucCommand.length : uiCommandLen;
        // Five header bytes plus the data.
        byte[] ucToPrinterBuffer = new byte[dataLen + 5];
        // Replies larger than 2062 bytes overflow these buffers, which throws and is caught as -1.
        byte[] ucFromPrinterBuffer = new byte[2062];
        byte[] ucResponse = new byte[2062];
    	
        ucToPrinterBuffer[0] = 0x1b;
        ucToPrinterBuffer[1] = '[';
        ucToPrinterBuffer[2] = 'B';
        // For example, 300 data bytes give 1 and 44. This is unlike PP_Send, which uses a single
        // length byte.
        ucToPrinterBuffer[3] = (byte)(dataLen/256);
        ucToPrinterBuffer[4] = (byte)(dataLen%256);
        
        for (int usiLen = 0; usiLen < dataLen; usiLen++) {
            ucToPrinterBuffer[usiLen + 5] = ucCommand[usiLen];
        }
        
        // Queued without the false flag that the status queries use.
        requestQueue.addRequest(ucToPrinterBuffer);
        
        Thread tThread = null;
        int totalsize = 0;
        int retry = 0;
        
        try {
            // Reset first, so the copy at the end never uses a count left from an earlier
            // exchange.
            readsize = 0;
            for (retry=0; retry<5; retry++) {
                Thread.sleep(500);
                
                if (connection == null) {
                	tThread = new Thread(new TimeOutChecker(null, blockingTimeout));
                	tThread.start();
                }
                
                // Without a connection, each try gets its own TimeOutChecker, bounded by
                // blockingTimeout.
                int rv =  readByteData(ucFromPrinterBuffer);
                
                if (tThread != null && tThread.isAlive())
                	tThread.interrupt();
                
                // One failed read stops the whole exchange, even if some bytes already arrived.
                if (rv < 0) {
                	return -1;
                }
            	
            	// Appends each read after the previous ones.
            	System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
                totalsize += rv;
                readsize = totalsize;
                
                // The length field must be fully present before it is read.
                if (totalsize > iReadPos + 1) {
                	int rsize;
                	if (bTwoBytesEnabled) {
                		// For example, with iReadPos 2 and bytes 0x01 and 0x04 there, rsize is 260
                		// and the reply is complete at 264 bytes.
                		rsize = (((ucResponse[iReadPos] & 0xff)*256) + (ucResponse[iReadPos+1] & 0xff));
                		if (readsize == iReadPos + rsize + 2) {
                			break;
                		}
                	} else {
                		// For example, with iReadPos 3 and 0x10 there, the reply is complete at 3
                		// + 16 + 1 = 20 bytes.
                		rsize = (ucResponse[iReadPos] & 0xff);
                		if (readsize == iReadPos + rsize + 1) {
                			break;
                		}
                	}
                }
            }
        } catch (Exception e) {
            return -1;
        }
        
        // ucReaderResponse must hold readsize bytes; after five tries readsize may be only part of
        // the reply.
        for (int usiLen = 0; usiLen < readsize; usiLen++) {
            ucReaderResponse[usiLen] = ucResponse[usiLen];
        }
        
        // The count of bytes received, which can be 0 when nothing arrived.
        return readsize;
    }
    
    /**
     * Wraps the data in STX, a two-byte length, ETX and an XOR check byte, puts ESC [ B and an
     * outer length in front, and queues it. It then reads until a reply starting with 0x02 has its
     * length plus 4 bytes, with 0x03 second from the end. The reply is copied out and its byte
     * count returned, or -1 on a failed read or any exception.
     */
    public int ZEPE_SendReceive(int uiCommandLen, byte[] ucCommand, byte[] ucReaderResponse) {
    	byte ucBCC = 0x00;
        // A length of 0 means the whole ucCommand array.
        int dataLen = (uiCommandLen == 0) ? ucCommand.length : uiCommandLen;
        // 10 extra bytes: the ESC [ B prefix, outer length, STX, inner length, ETX and check byte.
        byte[] ucToPrinterBuffer = new byte[dataLen + 10];
        byte[] ucFromPrinterBuffer = new byte[2062];
        byte[] ucResponse = new byte[2062];
        
        ucToPrinterBuffer[0] = 0x1b;
        ucToPrinterBuffer[1] = '[';
        ucToPrinterBuffer[2] = 'B';
        // The outer length counts STX, the inner length, the data, ETX and the check byte. For
        // example, 3 data bytes give 8.
        ucToPrinterBuffer[3] = (byte)((dataLen+5)/256);
        ucToPrinterBuffer[4] = (byte)((dataLen+5)%256);
        ucToPrinterBuffer[5] = 0x02;
        // The inner length counts the data plus ETX; the bExcludeETX overload can leave ETX out.
        ucToPrinterBuffer[6] = (byte)((dataLen+1)/256);
        ucToPrinterBuffer[7] = (byte)((dataLen+1)%256);

        for (int usiLen = 0; usiLen < dataLen; usiLen++) {
            ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
        }
        
        // ETX sits right after the data at index dataLen + 8.
        ucToPrinterBuffer[dataLen+8] = 0x03;
        
    	// The XOR covers indices 6 to dataLen + 8: the inner length, the data and ETX, but not
    	// STX. For example, 3 data bytes give indices 6 to 11.
    	for (int usiLoop = 0; usiLoop < dataLen + 3; usiLoop++) {            
            ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
        }
    	
        // The check byte is the last byte of the frame.
        ucToPrinterBuffer[dataLen+9] = ucBCC;
        
        requestQueue.addRequest(ucToPrinterBuffer);
        
        Thread tThread = null;
        int totalsize = 0;
        int retry = 0;
        
        try {
            readsize = 0;
            for (retry=0; retry<5; retry++) {
                Thread.sleep(500);
                
                if (connection == null) {
                	tThread = new Thread(new TimeOutChecker(null, blockingTimeout));
                	tThread.start();
                }
                
                int rv =  readByteData(ucFromPrinterBuffer);
                
                if (tThread != null && tThread.isAlive())
                	tThread.interrupt();
                
                if (rv < 0) {
                	return -1;
                }
            	
            	System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
                totalsize += rv;
                readsize = totalsize;
                
                // More than four bytes are needed before the length and end markers can be
                // checked.
                if (totalsize > 4) {
                	// Bytes 1 and 2 of the reply hold its length, high byte first.
                	int rsize = (((ucResponse[1] & 0xff)*256) + (ucResponse[2] & 0xff));
                	// For example, a length of 6 means 10 bytes in all, with 0x03 at index 8.
                	if ((ucResponse[0] == 0x02) && (readsize == rsize+4) && (ucResponse[readsize-2]==0x03)) {
                		break;
                	}
                }
            }
        } catch (Exception e) {
            return -1;
        }
        
        for (int usiLen = 0; usiLen < readsize; usiLen++) {
            ucReaderResponse[usiLen] = ucResponse[usiLen];
        }
        
        return readsize;
    }
    
    /**
     * Like the three-argument form, but when bExcludeETX is true the inner length counts only the
     * data, and a complete reply is expected to be its length plus 5 bytes. ETX and the check byte
     * are still appended either way.
     */
    public int ZEPE_SendReceive(int uiCommandLen, byte[] ucCommand, byte[] ucReaderResponse, boolean bExcludeETX) {
    	byte ucBCC = 0x00;
        int dataLen = (uiCommandLen == 0) ? ucCommand.length : uiCommandLen;
        byte[] ucToPrinterBuffer = new byte[dataLen + 10];
        byte[] ucFromPrinterBuffer = new byte[2062];
        byte[] ucResponse = new byte[2062];
        
        ucToPrinterBuffer[0] = 0x1b;
        ucToPrinterBuffer[1] = '[';
        ucToPrinterBuffer[2] = 'B';
        ucToPrinterBuffer[3] = (byte)((dataLen+5)/256);
        ucToPrinterBuffer[4] = (byte)((dataLen+5)%256);
        ucToPrinterBuffer[5] = 0x02;
        
        // For example, 4 data bytes give an inner length of 4 with the flag set, and 5 without it.
        if (bExcludeETX) {
	        ucToPrinterBuffer[6] = (byte)(dataLen/256);
	        ucToPrinterBuffer[7] = (byte)(dataLen%256);
        } else {
	        ucToPrinterBuffer[6] = (byte)((dataLen+1)/256);
	        ucToPrinterBuffer[7] = (byte)((dataLen+1)%256);
        }
        
        for (int usiLen = 0; usiLen < dataLen; usiLen++) {
            ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
        }
        
        ucToPrinterBuffer[dataLen+8] = 0x03;
        
    	for (int usiLoop = 0; usiLoop < dataLen + 3; usiLoop++) {            
            ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
        }
    	
        ucToPrinterBuffer[dataLen+9] = ucBCC;
        
        requestQueue.addRequest(ucToPrinterBuffer);
        
        Thread tThread = null;
        int totalsize = 0;
        int retry = 0;
        
        try {
            readsize = 0;
            for (retry=0; retry<5; retry++) {
                Thread.sleep(500);
                
                if (connection == null) {
                	tThread = new Thread(new TimeOutChecker(null, blockingTimeout));
                	tThread.start();
                }
                
                int rv =  readByteData(ucFromPrinterBuffer);
                
                if (tThread != null && tThread.isAlive())
                	tThread.interrupt();
                
                if (rv < 0) {
                	return -1;
                }
                
            	System.arraycopy(ucFromPrinterBuffer, 0, ucResponse, totalsize, rv);
                totalsize += rv;
                readsize = totalsize;
                
                if (totalsize > 4) {
                	int rsize = (((ucResponse[1] & 0xff)*256) + (ucResponse[2] & 0xff));
                	// With the flag set, the expected total grows by one to match the shorter
                	// length field.
                	if (bExcludeETX) {
	                	if ((ucResponse[0] == 0x02) && (readsize == rsize+5) && (ucResponse[readsize-2]==0x03)) {
	                		break;
	                	}
                	} else {
	                	if ((ucResponse[0] == 0x02) && (readsize == rsize+4) && (ucResponse[readsize-2]==0x03)) {
	                		break;
	                	}
                	}
                }
            }
        } catch (Exception e) {
            return -1;
        }
        
        for (int usiLen = 0; usiLen < readsize; usiLen++) {
            ucReaderResponse[usiLen] = ucResponse[usiLen];
        }
        
        return readsize;
    }
    
    /**
     * Builds and queues the same frame as the bExcludeETX overload, but reads nothing and always
     * returns 0.
     */
    public int ZEPE_SendReceive(int uiCommandLen, byte[] ucCommand, boolean bExcludeETX) {
    	byte ucBCC = 0x00;
        int dataLen = (uiCommandLen == 0) ? ucCommand.length : uiCommandLen;
        byte[] ucToPrinterBuffer = new byte[dataLen + 10];
        
        ucToPrinterBuffer[0] = 0x1b;
        ucToPrinterBuffer[1] = '[';
        ucToPrinterBuffer[2] = 'B';
        ucToPrinterBuffer[3] = (byte)((dataLen+5)/256);
        ucToPrinterBuffer[4] = (byte)((dataLen+5)%256);
        ucToPrinterBuffer[5] = 0x02;
        
        if (bExcludeETX) {
	        ucToPrinterBuffer[6] = (byte)(dataLen/256);
	        ucToPrinterBuffer[7] = (byte)(dataLen%256);
        } else {
	        ucToPrinterBuffer[6] = (byte)((dataLen+1)/256);
	        ucToPrinterBuffer[7] = (byte)((dataLen+1)%256);
        }
        
        for (int usiLen = 0; usiLen < dataLen; usiLen++) {
            ucToPrinterBuffer[usiLen + 8] = ucCommand[usiLen];
        }
        
        ucToPrinterBuffer[dataLen+8] = 0x03;
        
    	for (int usiLoop = 0; usiLoop < dataLen + 3; usiLoop++) {            
            ucBCC ^= ucToPrinterBuffer[usiLoop + 6];
        }
    	
        ucToPrinterBuffer[dataLen+9] = ucBCC;
        
        requestQueue.addRequest(ucToPrinterBuffer);
        
        // Success here only means the frame was queued.
        return 0;
    }
    
    /**
     * Sets blockingTimeout, the shared read timeout; printerCheck and printerResults replace it
     * later with their own values.
     */
    public void ZEPE_SetTimeOut(int milliTime) {
    	blockingTimeout = milliTime;
    }
    
    /**
     * Returns the shared timeout, whichever call last set it.
     */
    public long ZEPE_GetTimeOut() {
    	return blockingTimeout;
    }
    
    /**
     * Sets the print width.
     * @param iWidth width value
     * @param iUnit unit, 0:dot, 1:mm, 2:inch
     */
    public void printWidth(int iWidth, int iUnit) {
        // Stays 0 for an unknown unit, so GS W 0 0 is queued.
        int widthdot = 0;

        switch(iUnit)
        {
            case 0x00:	//dot
                widthdot = iWidth;
                break;
            // Millimetres are turned into dots at 8 per mm. For example, 72 mm gives 576.
            case 0x01:	//mm
                widthdot = (int)(iWidth/0.125);
                break;
            // Inches go through 25.4 mm per inch. For example, 3 inches give 609.6, which the cast
            // cuts to 609.
            case 0x02:	//inch
                widthdot = (int)((iWidth*25.4)/0.125);
                break;
        }
        
        // round up to a multiple of 8
        if(widthdot%8 > 0)
        {
            // For example, 609 leaves 1, so 7 is added to reach 616.
            int ti = widthdot%8;
            widthdot += 8-ti;
        }

        // For example, 576 dots split into 64 and 2.
        int Lx = widthdot%256;
        int Lh = widthdot/256;

        requestQueue.addRequest(escpos.GS_W(Lx, Lh));
    }
    
    /**
     * Prints the data buffered in page mode.
     */
    public void printPageModeData()
    {
        byte[] b = new byte[]{ 0x0C };
        requestQueue.addRequest(b);
    }
    
    /**
     * Clears the data buffered in page mode.
     */
    public void clearPageModeData()
    {
        byte[] b = new byte[]{ 0x18 };
        requestQueue.addRequest(b);
    }
    
    /**
     * Switches between normal mode and page mode.
     * @param pagemode true : page mode | false : normal mode 
     */
    public void setPageMode(boolean pagemode)
    {
        if(pagemode)
            requestQueue.addRequest(escpos.ESC_L());
        else
            requestQueue.addRequest(escpos.ESC_S());

    }
    
    /**
     * Sets the print direction in page mode.
     * @param direction print direction
     */
    public void setPrintDirection(int direction)
    {
        requestQueue.addRequest(escpos.ESC_T(direction));
    }

    /**
     * Sets the DPI.
     * @param x x value dpi
     * @param y y value dpi
     */
    private void setDPI(int x, int y)
    {
        // Both values go to escpos.GS_P unchanged.
        requestQueue.addRequest(escpos.GS_P(x, y));
    }

    /**
     * Sets the same DPI for both directions.
     * @param dpi
     */
    public void setDPI(int dpi) {

        // The same value is used for both directions.
        setDPI(dpi, dpi);
    }


    /**
     * Sets the printing area in page mode.
     * @param x Horizontal margin
     * @param y Vertical margin
     * @param width print width
     * @param height print height
     */
    private void setPrintingArea(int x, int y, int width, int height)
    {
        // Each value is split into low and high bytes, and a high byte above 255 is held at 255.
        // For example, 70000 gives low 112 and high 255.
        int xL = x % 256;
        int xH = x / 256;
        if (xH > 0xff) xH = 0xff;

        int yL = y % 256;
        int yH = y / 256;
        if (yH > 0xff) yH = 0xff;


        int dxL = width % 256;
        int dxH = width / 256;
        if (dxH > 0xff) dxH = 0xff;


        int dyL = height % 256;
        int dyH = height / 256;
        if (dyH > 0xff) dyH = 0xff;

        requestQueue.addRequest(escpos.ESC_W(xL, xH, yL, yH, dxL, dxH, dyL, dyH));
    }


    /**
     * @param pageWidth page width
     * @param pageHeight page height
     */
    public void setPrintingArea(int pageWidth, int pageHeight) {

        // The area always starts at the origin.
        setPrintingArea(0, 0, pageWidth, pageHeight);

    }


    /**
     * Uses a fixed width of 512.
     * @param pageHeight page height
     */
    public void setPrintingArea(int pageHeight)
    {
        setPrintingArea(0, 0, 512, pageHeight);
    }

    /**
     * Set AbsoluteHorizontal.
     * @param absolutePosition
     */
    public void setAbsoluteHorizontal(int absolutePosition)
    {
        // For example, 300 gives nL 44 and nH 1.
        int nL = absolutePosition % 256;
        int nH = absolutePosition / 256;
        if (nH > 0xff) nH = 0xff;

        requestQueue.addRequest(escpos.ESC_DOLLAR(nL, nH));
    }

    /**
     * Set RelativeHorizontal.
     * @param relativePosition
     */
    public void setRelativeHorizontal(int relativePosition)
    {
        // Same byte split as the absolute form; the two bytes go to escpos.ESC_BACKSLASH.
        int nL = relativePosition % 256;
        int nH = relativePosition / 256;
        if (nH > 0xff) nH = 0xff;

        requestQueue.addRequest(escpos.ESC_BACKSLASH(nL, nH));
    }
    
    /**
     * Set AbsoluteVertical.
     * @param absolutePosition
     */
    public void setAbsoluteVertical(int absolutePosition)
    {
        // Same split; the bytes go to escpos.GS_DOLLAR.
        int nL = absolutePosition % 256;
        int nH = absolutePosition / 256;
        if (nH > 0xff) nH = 0xff;

        requestQueue.addRequest(escpos.GS_DOLLAR(nL, nH));
    }

    /**
     * Set RelativeVertical.
     * @param relativePosition
     */
    public void setRelativeVertical(int relativePosition)
    {
        // Same split; the bytes go to escpos.GS_BACKSLASH.
        int nL = relativePosition % 256;
        int nH = relativePosition / 256;
        if (nH > 0xff) nH = 0xff;

        requestQueue.addRequest(escpos.GS_BACKSLASH(nL, nH));
    }

    /**
     * Maps 101 to 111 to GS k type bytes 0x41 to 0x49. 103 and 105 both give 0x44, and 104 and 106
     * both give 0x43. Any other value gives 0.
     */
    protected int getBarCodeSymbol(int select) {
        int retVal = 0;
        switch (select) {
            case 101:
                retVal = 0x41;
                break;
            case 102:
                retVal = 0x42;
                break;
            case 103:
                retVal = 0x44;
                break;
            case 104:
                retVal = 0x43;
                break;
            case 105:
                retVal = 0x44;
                break;
            case 106:
                retVal = 0x43;
                break;
            case 107:
                retVal = 0x46;
                break;
            case 108:
                retVal = 0x47;
                break;
            case 109:
                retVal = 0x45;
                break;
            case 110:
                retVal = 0x48;
                break;
            case 111:
                retVal = 0x49;
                break;
        }
        return retVal;
    }

    /**
     * Carries state between InnerParsingToken calls within one parseCode128 run; parseCode128 sets
     * it to true at the start.
     */
    private boolean isCodeC = false;
    /**
     * Drops the two-character {C prefix, writes '{' and 'C', then packs each pair of decimal
     * digits into one byte. An odd last digit gets a byte of its own. For example, "{C123456"
     * gives '{', 'C', 12, 34, 56, and "{C12345" ends with 34 and 5. A non-digit throws
     * NumberFormatException.
     */
    private byte[] convertCodeC(String data) {
        int index = 0;
        boolean lastOne = false;
        int length = data.length();
        // Two marker bytes plus one byte for every two digits, rounded up.
        byte result[] = new byte[(length - 2) / 2 + ((length - 2) % 2) + 2];
        // An odd total length means an odd number of digits after the two-character prefix.
        if (length % 2 > 0) {
            lastOne = true;
        }
        length = result.length;
        result[index++] = '{';
        result[index++] = 'C';

        // j walks the digits two at a time while index walks the output bytes.
        for (int j = 2; index < length; index++) {
            if (index == length - 1 && lastOne) {
                result[index] = Byte.parseByte(data.substring(j, j + 1));
            } else {
                // Two decimal digits are at most 99, so they always fit in a signed byte.
                result[index] = Byte.parseByte(data.substring(j, j + 2));
            }
            j += 2;
        }
        return result;
    }

    /**
     * A token that does not start with {C is simply encoded with charSet. A {C token has its
     * digits up to the next '{' packed when isCodeC is set, with the rest encoded as plain bytes.
     * Afterward isCodeC becomes false when the token ends with '{' and true otherwise. A token
     * shorter than two characters throws StringIndexOutOfBoundsException.
     */
    private byte[] InnerParsingToken(String input) throws UnsupportedEncodingException {
        byte tokenBytes[] = null;

        if (!input.substring(0, 2).equals("{C")) {
            tokenBytes = input.getBytes(charSet);
        } else {
            // The search starts at index 2, so the '{' of the marker itself is skipped.
            int end = input.indexOf("{", 2);
            if (isCodeC) {
                // For example, "{C1234{B9" packs "{C1234" and adds "{B9" as plain bytes.
                if (end > 0) {
                    byte temp1[] = convertCodeC(input.substring(0, end));
                    byte temp2[] = input.substring(end, input.length()).getBytes(charSet);
                    tokenBytes = new byte[temp1.length + temp2.length];
                    System.arraycopy(temp1, 0, tokenBytes, 0, temp1.length);
                    System.arraycopy(temp2, 0, tokenBytes, temp1.length, temp2.length);
                } else {
                    tokenBytes = convertCodeC(input);
                }
            } else {
                // With isCodeC false, the {C token is sent as plain characters.
                tokenBytes = input.getBytes(charSet);
            }
        }

        // The setting decides how the next {C token in the same barcode is handled.
        if (input.charAt(input.length() - 1) == '{') {
            isCodeC = false;
        } else {
            isCodeC = true;
        }

        return tokenBytes;
    }

    /**
     * Splits the input before each {C, packs each piece with InnerParsingToken and joins the
     * bytes. For example, "{A12{C1234" gives "{A12" as four plain bytes plus '{', 'C', 12, 34,
     * eight bytes in all.
     */
    private byte[] parseCode128(String input) throws UnsupportedEncodingException {

        // Reset at the start, so each barcode starts in the packing state.
        isCodeC = true;
        int start = 0;
        int end;
        int index = 0;
        String div = "{C";
        byte tokenBytes[] = null;
        byte result[];
        // Sized to the input's character count; packing digit pairs only makes the result smaller.
        byte data[] = new byte[input.length()];
        String tempString;
        int length =  input.length();
        while (true) {
            // Searching from start + 1 keeps the {C at start inside the current piece.
            end = input.indexOf(div, start + 1);

            // The last piece runs to the end of the input, and the collected bytes are trimmed to
            // their real length.
            if (end < 0) {
                tempString = input.substring(start, length);
                tokenBytes = InnerParsingToken(tempString);
                System.arraycopy(tokenBytes, 0, data, index, tokenBytes.length);

                index += tokenBytes.length;
                // Only index bytes are used, so the unused tail of data is dropped.
                result = new byte[index];
                System.arraycopy(data, 0, result, 0, result.length);

                return result;
            }
            // end is always greater than start here, so each middle piece is at least one
            // character long.
            if (end > 0) {
                tempString = input.substring(start, end);
                tokenBytes = InnerParsingToken(tempString);
                System.arraycopy(tokenBytes, 0, data, index, tokenBytes.length);
                index += tokenBytes.length;
            }

            // The next piece starts at the {C just found.
            start = end;
        }
    }

   /**
    * Queues FS E C, waits 100 ms and returns the last byte of the reply as a signed value. An
    * empty or failed read makes the index negative, which throws and is caught, so -1 is returned.
    */
   public int getEmulation() {
	   int rin;
	   int retval = -1;
	   
	   byte status[] = new byte[8];
	
	   // These three bytes are sent as they are.
	   byte code[] = new byte[3];
	   code[0] = 0x1C;
	   code[1] = 'E';
	   code[2] = 'C';
	   
	   // Queued without the false flag the status queries use.
	   requestQueue.addRequest(code);
	   
	   try {
	       Thread.sleep(100);
	       rin =  this.readByteData(status);
	       // Only the last byte read is returned, so any earlier bytes in the reply are ignored.
	       retval = status[rin-1];        
	   } catch (Exception e) {
		   return retval;
	   }
	        
	   return retval;
   }
   
   /**
    * Queues ESC v, waits 100 ms and turns the reply into a String with the platform default
    * charset. A reply containing the first model marker gives 1, one lacking the second marker
    * gives 0, and one with the second marker gives 2. No reply, a failed read or an exception
    * gives -1.
    */
   public int getModel() {
	   int rin = 0;
	   
	   byte szRep[] = new byte[256];
	   byte code[] = new byte[2];
	   
	   code[0] = 0x1B;
	   code[1] = 0x76;
	   
	   // There is no ASB check here, so pushed status bytes could end up in this reply.
	   requestQueue.addRequest(code); 
	   
	   try {
		   
		   Thread.sleep(100);
		   // Up to 256 bytes are read.
		   rin = this.readByteData(szRep); 

		   // rin is reused: first it holds the byte count, then the model code.
		   if(rin > 0) {
			   String strModel = new String(szRep, 0, rin);
			   // The first marker is tested first, so a reply containing both markers gives 1.
			   if (strModel.indexOf("LK-B30") != -1) {
				   rin = 0x01;
			   } else if (strModel.indexOf("LK-P") == -1) {
				   rin = 0x00;
			   } else {
				   rin = 0x02;
			   }
		   } else {
			   // A negative count is reported as -1 too.
			   rin = -1;
		   }  
	   } catch(Exception e){
		   rin = -1;
	   }
	    
	   return rin;
   }
}
