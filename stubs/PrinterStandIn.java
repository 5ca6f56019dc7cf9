/*
 * PrinterStandIn: a plain stand-in for the receipt printer, which is a device and can't be had
 * here. It is no printer: it listens on TCP (port from its first argument, default 9100), appends
 * every byte it receives to a file (second argument, default printer-out.bin), and answers the
 * status queries ESCPOSPrinter sends:
 *   DLE EOT n          one byte 0 (ready)
 *   GS a n, n > 0      four status bytes 0
 *   GS ( H pL pH ...   37 22 d1 d2 d3 d4 00, d1..d4 the query's last four bytes
 *   ESC v              a model text
 *   FS E C             one byte 0
 * GS v 0 and GS v 1 raster data is passed over, so its bytes are never taken for queries.
 *
 * Run: java stubs/PrinterStandIn.java [port] [file]
 */

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn {

    private final InputStream in;
    private final OutputStream reply;
    private final OutputStream saved;

    private PrinterStandIn(InputStream in, OutputStream reply, OutputStream saved) {
        this.in = in;
        this.reply = reply;
        this.saved = saved;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String file = args.length > 1 ? args[1] : "printer-out.bin";
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Printer stand-in on port " + port + ", saving to " + file);
            while (true) {
                try (Socket client = server.accept();
                     OutputStream saved = new FileOutputStream(file, true)) {
                    new PrinterStandIn(new BufferedInputStream(client.getInputStream()),
                            client.getOutputStream(), saved).serve();
                } catch (IOException e) {
                    System.out.println("Connection ended: " + e.getMessage());
                }
            }
        }
    }

    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("closed");
        }
        saved.write(b);
        return b;
    }

    private void answer(int... bytes) throws IOException {
        for (int b : bytes) {
            reply.write(b);
        }
        reply.flush();
    }

    /**
     * Reads commands until the client closes. b is the byte in hand; each branch leaves the next
     * unread byte in b.
     */
    private void serve() throws IOException {
        try {
            int b = next();
            while (true) {
                if (b == 0x10) {                              // DLE
                    b = next();
                    if (b == 0x04) {
                        next();
                        answer(0);
                        b = next();
                    }
                } else if (b == 0x1b) {                       // ESC
                    b = next();
                    if (b == 'v') {
                        reply.write("STAND-IN PRINTER".getBytes("US-ASCII"));
                        answer(0);
                        b = next();
                    }
                } else if (b == 0x1c) {                       // FS
                    b = next();
                    if (b == 'E') {
                        b = next();
                        if (b == 'C') {
                            answer(0);
                            b = next();
                        }
                    }
                } else if (b == 0x1d) {                       // GS
                    b = next();
                    if (b == 'a') {
                        if (next() > 0) {
                            answer(0, 0, 0, 0);
                        }
                        b = next();
                    } else if (b == '(') {
                        b = next();
                        if (b == 'H') {
                            int length = next() + next() * 256;
                            int[] data = new int[length];
                            for (int i = 0; i < length; i++) {
                                data[i] = next();
                            }
                            answer(0x37, 0x22, data[length - 4], data[length - 3],
                                    data[length - 2], data[length - 1], 0);
                            b = next();
                        }
                    } else if (b == 'v') {
                        b = next();
                        if (b == '0' || b == '1') {
                            boolean encoded = b == '1';
                            next();                           // m
                            int width = next() + next() * 256;
                            int height = next() + next() * 256;
                            long skip = (long)width * height;
                            if (encoded) {
                                skip = next() + (next() << 8) + (next() << 16) + ((long)next() << 24);
                            }
                            for (long i = 0; i < skip; i++) {
                                next();
                            }
                            b = next();
                        }
                    }
                } else {
                    b = next();
                }
            }
        } catch (IOException e) {
            // The client closed the connection.
        }
    }
}
