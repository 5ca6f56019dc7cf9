/*
 * Splits a string into plain text runs and UnifiedPOS escape sequences, encodes each run in the
 * given charset or in VISCII, and turns each recognized sequence into ESC/POS command bytes built
 * by ESCPOS. parse collects every request in a local list and hands them to the RequestQueue only
 * after the whole string is done, so a VISCII failure queues nothing. setWeb changes how later
 * parseJposCMD calls treat text, while the VISCII paths ignore it. convertSendViscii skips escape
 * parsing and queues the whole string as one request.
 */
package com.dravalor.jpos.printer;

import android.text.Html;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues text with UnifiedPOS escape sequences (ESC "|" ...) turned into ESC/POS commands, in a
 * charset or in VISCII.
 */
public class OLEPOSCommand {

    /**
     * The two-character prefix, ESC then '|', that every escape sequence starts with.
     */
    private static final String ESCAPE = "\u001b|";

    /**
     * VISCII (RFC 1456): the letters at 0x80..0xFF, in code order, and the six that take the
     * control codes below.
     */
    private static final String VISCII_HIGH =
            "ẠẮẰẶẤẦẨẬẼẸẾỀỂỄỆỐ" +
            "ỒỔỖỘỢỚỜỞỊỎỌỈỦŨỤỲ" +
            "Õắằặấầẩậẽẹếềểễệố" +
            "ồổỗỠƠộờởịỰỨỪỬơớƯ" +
            "ÀÁÂÃẢĂẳẵÈÉÊẺÌÍĨỳ" +
            "ĐứÒÓÔạỷừửÙÚỹỵÝỡư" +
            "àáâãảăữẫèéêẻìíĩỉ" +
            "đựòóôõỏọụùúũủýợỮ";
    /**
     * The letters here and the codes below pair by index, so the first letter is sent as 0x02.
     */
    private static final String VISCII_CONTROL = "ẲẴẪỶỸỴ";
    /**
     * These codes also act as a deny list for plain ASCII in encodeViscii, since in VISCII these
     * byte values stand for letters.
     */
    private static final byte[] VISCII_CONTROL_CODES = { 0x02, 0x05, 0x06, 0x14, 0x19, 0x1e };

    /**
     * Null when the instance was made for VISCII.
     */
    private final String charset;
    private final RequestQueue requestQueue;
    private final ESCPOS escpos = new ESCPOS();
    /**
     * Only the value 1 turns on HTML stripping; any other value leaves text as given.
     */
    private int web = 0;

    public OLEPOSCommand(String charset, RequestQueue requestQueue) {
        this.charset = charset;
        this.requestQueue = requestQueue;
    }

    /**
     * Text in VISCII.
     */
    public OLEPOSCommand(RequestQueue requestQueue) {
        this(null, requestQueue);
    }

    /**
     * 1: text given to parseJposCMD is HTML from a web page: the text between its escape sequences
     * is turned into plain text.
     */
    public void setWeb(int iWeb) {
        web = iWeb;
    }

    /**
     * Throws UnsupportedEncodingException when the charset name is not supported.
     */
    public int parseJposCMD(String data) throws UnsupportedEncodingException {
        return parse(data, false);
    }

    /**
     * Returns 1, queuing nothing, when a character has no VISCII code.
     */
    public int parseVisciiCMD(String data) throws UnsupportedEncodingException {
        return parse(data, true);
    }

    /**
     * Returns 1 and queues nothing when a character has no code, 0 once the bytes are queued.
     */
    public int convertSendViscii(String data) {
        byte[] bytes = encodeViscii(data);
        if (bytes == null) {
            return 1;
        }
        requestQueue.addRequest(bytes);
        return 0;
    }

    private int parse(String data, boolean viscii) throws UnsupportedEncodingException {
        // Requests wait here so that an early return of 1 leaves the queue untouched.
        List<byte[]> requests = new ArrayList<byte[]>();
        int i = 0;
        while (i < data.length()) {
            int escape = data.indexOf(ESCAPE, i);
            int textEnd = escape < 0 ? data.length() : escape;
            if (textEnd > i) {
                String text = data.substring(i, textEnd);
                if (web == 1 && !viscii) {
                    // Only the text between sequences goes through the HTML conversion, so the
                    // escape characters never reach it.
                    text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
                }
                byte[] bytes = viscii ? encodeViscii(text) : text.getBytes(charset);
                if (bytes == null) {
                    return 1;
                }
                requests.add(bytes);
            }
            if (escape < 0) {
                break;
            }
            // ESC | [!] [number] [lower-case letters] upper-case letter
            int j = escape + ESCAPE.length();
            // A '!' turns the named attribute off, so ESC|!bC ends bold.
            boolean off = j < data.length() && data.charAt(j) == '!';
            if (off) {
                j++;
            }
            int numberStart = j;
            while (j < data.length() && Character.isDigit(data.charAt(j))) {
                j++;
            }
            int nameStart = j;
            while (j < data.length() && Character.isLowerCase(data.charAt(j))) {
                j++;
            }
            // Only an upper-case letter completes a sequence. Otherwise nothing is added, but
            // scanning still resumes at j, so the partial sequence is dropped: in ESC|12 ok, the
            // ESC|12 part vanishes and " ok" is printed. For ESC|4C, the number is "4" and the
            // name is "C".
            if (j < data.length() && Character.isUpperCase(data.charAt(j))) {
                j++;
                addCommand(requests, (off ? "!" : "") + data.substring(nameStart, j),
                        data.substring(numberStart, nameStart));
            }
            i = j;
        }
        for (byte[] request : requests) {
            requestQueue.addRequest(request);
        }
        return 0;
    }

    /**
     * Adds the ESC/POS commands of one escape sequence; an unknown one adds nothing.
     */
    private void addCommand(List<byte[]> requests, String name, String number) {
        int n;
        try {
            // With no digits, n is -1, meaning no number. A number too large for an int fails to
            // parse, and the whole sequence is ignored.
            n = number.length() == 0 ? -1 : Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return;
        }
        // Resets print mode, bold, reverse, underline, size and justification to their defaults.
        if (name.equals("N")) {
            requests.add(escpos.ESC_EXCLAMATION(0));
            requests.add(escpos.ESC_E(0));
            requests.add(escpos.GS_B(0));
            requests.add(escpos.ESC_HYPHEN(0));
            requests.add(escpos.GS_EXCLAMATION(0));
            requests.add(escpos.ESC_a(0));
        } else if (name.equals("bC") || name.equals("!bC")) {
            requests.add(escpos.ESC_E(name.startsWith("!") ? 0 : 1));
        } else if (name.equals("uC") || name.equals("!uC")) {
            requests.add(escpos.ESC_HYPHEN(name.startsWith("!") ? 0 : 1));
        } else if (name.equals("rvC") || name.equals("!rvC")) {
            requests.add(escpos.GS_B(name.startsWith("!") ? 0 : 1));
        } else if (name.equals("C") && n >= 1 && n <= 4) {
            // 1 normal, 2 double width, 3 double height, 4 both
            int[] sizes = { 0x00, 0x10, 0x01, 0x11 };
            // For example, ESC|3C picks 0x01: a height of 2 in the low nibble, so double height.
            requests.add(escpos.GS_EXCLAMATION(sizes[n - 1]));
        } else if (name.equals("lA") || name.equals("cA") || name.equals("rA")) {
            // The first letter's position in "lcr" gives the ESC a value, so cA gives 1, centre.
            requests.add(escpos.ESC_a("lcr".indexOf(name.charAt(0))));
        } else if (name.equals("lF")) {
            // With no number, one line is fed.
            requests.add(escpos.ESC_d(n < 0 ? 1 : n));
        } else if (name.equals("P")) {
            // The number is the cut in percent; none or 100 is a full cut.
            requests.add(new byte[] { 0x1b, (byte)(n < 0 || n >= 100 ? 'i' : 'm') });
        } else if (name.equals("fP")) {
            // Feeds to the cutting position, then cuts: 65 full, 66 partial.
            requests.add(escpos.GS_V(n < 0 || n >= 100 ? 65 : 66, 0));
        }
    }

    /**
     * Returns null when a character has no VISCII code.
     */
    private byte[] encodeViscii(String text) {
        // NFC joins a base letter and combining marks into the one precomposed character the
        // tables list, so 'a' plus U+0301 is found as 'á'. The output then has one byte per
        // composed character.
        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A letter at index k becomes code 0x80 + k, so index 0 is 0x80.
            int high = VISCII_HIGH.indexOf(c);
            int control = VISCII_CONTROL.indexOf(c);
            if (high >= 0) {
                bytes[i] = (byte)(0x80 + high);
            } else if (control >= 0) {
                bytes[i] = VISCII_CONTROL_CODES[control];
            } else if (c < 0x80 && !isVisciiLetterCode(c)) {
                bytes[i] = (byte)c;
            } else {
                return null;
            }
        }
        return bytes;
    }

    private static boolean isVisciiLetterCode(char c) {
        for (byte code : VISCII_CONTROL_CODES) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }
}
