package com.dravalor.port.android;

import static com.dravalor.jpos.printer.FakePrinter.bytes;
import static com.dravalor.jpos.printer.FakePrinter.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.jpos.printer.FakePrinter;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Printing and reading replies over Wi-Fi, USB and Bluetooth, and the queue rules under them. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    static final String ESC_X0 = "\u001bX\0", CUT = "\u001bm", DLE_EOT5 = "\u0010\u0004\u0005", ASB_OFF = "\u001da\0";
    /** printText("Hi", 1, 0, 0x11): ESC a 1, GS ! 0x11, text, then ESC !, ESC E, GS B, ESC -, ESC a reset. */
    static final String TEXT = "\u001ba\u0001\u001d!\u0011Hi\u001b!\0\u001bE\0\u001dB\0\u001b-\0\u001ba\0";

    static String drain(InputStream in) throws Exception {
        byte[] b = new byte[in.available()];
        assertEquals(b.length, in.read(b, 0, b.length));
        return text(b);
    }

    interface Call {
        void run() throws Exception;
    }

    static Thread start(Call call) {
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    /** A port whose writes each wait for a permit. */
    static class Gate extends OutputStream {
        final Semaphore permits = new Semaphore(0);
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            write(new byte[] { (byte)b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            permits.acquireUninterruptibly();
            got.write(b, off, len);
        }
    }

    @Test
    public void wifiPrintsTextThenCut() throws Exception {
        try (FakePrinter fp = new FakePrinter()) {
            WiFiPortConnection conn = new WiFiPortConnection("127.0.0.1", fp.port());
            ESCPOSPrinter p = new ESCPOSPrinter(conn);
            p.printText("Hi", 1, 0, 0x11);
            p.cutPaper();
            conn.close();
            assertEquals(ESC_X0 + TEXT + CUT, text(fp.received()));
            assertEquals(-1, conn.readData(new byte[1]));
        }
    }

    @Test
    public void usbPrintsOnBulkOutAndReadsBulkIn() throws Exception {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new Parcelable[] { usbInterface });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "m", "p", "1.0",
                new UsbConfiguration[] { config }, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbDeviceConnection[] opened = new UsbDeviceConnection[1];
        UsbManager manager = new UsbManager(RuntimeEnvironment.getApplication(), null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice d) {
                return opened[0] = super.openDevice(d);
            }
        };
        USBPortConnection conn = new USBPortConnection(manager, device);
        ESCPOSPrinter p = new ESCPOSPrinter(conn);
        p.printText("Hi", 1, 0, 0x11);
        p.cutPaper();
        // DLE EOT 2 answers 0x04 (-> 0x10), DLE EOT 4 answers 0x60 (-> 0x20).
        shadowOf(opened[0]).writeIncomingData(bytes(0x04, 0x60));
        assertEquals(0x30, p.printerSts());
        // Read before close: releasing the interface drops the shadow's pipe.
        assertEquals(ESC_X0 + TEXT + CUT + "\u0010\u0004\u0002\u0010\u0004\u0004",
                drain(shadowOf(opened[0]).getOutgoingDataStream()));
        conn.close();
        assertEquals(-1, conn.readData(new byte[1]));
    }

    @Test
    public void bluetoothPrintsWithoutConnection() throws Exception {
        String address = "00:11:22:33:44:55";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        byte[] buf = new byte[8];
        assertEquals("no port", -1, new BlockingReadStatus(100).readData(buf));
        BluetoothPort port = new BluetoothPort();
        port.connect(address);
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        try {
            assertEquals("time-out", 0, new BlockingReadStatus(100).readData(buf));
            ESCPOSPrinter p = new ESCPOSPrinter();
            p.printText("Hi", 1, 0, 0x11);
            socket.getInputStreamFeeder().write(0);
            assertEquals(0, p.printerCheck(1000, false));
            p.cutPaper();
        } finally {
            port.disconnect();
        }
        assertEquals("port gone", -1, new BlockingReadStatus(100).readData(buf));
        assertEquals(ESC_X0 + TEXT + DLE_EOT5 + ASB_OFF + CUT, drain(socket.getOutputStreamSink()));
    }

    @Test
    public void eachPortKeepsItsOwnOrder() throws Exception {
        try (FakePrinter a = new FakePrinter(); FakePrinter b = new FakePrinter()) {
            WiFiPortConnection ca = new WiFiPortConnection("127.0.0.1", a.port());
            WiFiPortConnection cb = new WiFiPortConnection("127.0.0.1", b.port());
            ESCPOSPrinter pa = new ESCPOSPrinter(ca), pb = new ESCPOSPrinter(cb);
            StringBuilder wa = new StringBuilder(ESC_X0), wb = new StringBuilder(ESC_X0);
            for (int i = 0; i < 50; i++) {
                pa.printString("a" + i + ";");
                pb.printString("b" + i + ";");
                wa.append("a" + i + ";");
                wb.append("b" + i + ";");
            }
            ca.close();
            cb.close();
            assertEquals(wa.toString(), text(a.received()));
            assertEquals(wb.toString(), text(b.received()));
        }
    }

    @Test
    public void queueWaitsForWritesOnlyWhenAsked() throws Exception {
        Gate gate = new Gate();
        RequestQueue queue = new RequestQueue();
        queue.start(gate);
        ESCPOSPrinter p = new ESCPOSPrinter(new DeviceConnection() {
            public RequestQueue getQueue() { return queue; }
            public int readData(byte[] buffer) { return 0; }
            public void setDevTimeout(int timeout) { }
            public void close() { }
        });
        // The constructor's ESC X 0 is queued at once; the port holds it.
        Thread t = start(() -> p.sendByte(bytes(1)));
        t.join(300);
        assertTrue("sendByte returned before its bytes were written", t.isAlive());
        gate.permits.release(2);
        t.join(2000);
        assertFalse(t.isAlive());

        p.setAsync(false);
        t = start(p::cutPaper);
        t.join(300);
        assertTrue("setAsync(false) call returned before its bytes were written", t.isAlive());
        gate.permits.release();
        t.join(2000);
        assertFalse(t.isAlive());

        // Closing writes what is still queued, in order.
        p.setAsync(true);
        p.printString("ab");
        p.printString("cd");
        t = start(queue::stop);
        t.join(300);
        assertTrue("stop returned with requests unwritten", t.isAlive());
        gate.permits.release(2);
        t.join(2000);
        assertFalse(t.isAlive());
        assertEquals(ESC_X0 + "\u0001" + CUT + "abcd", text(gate.got.toByteArray()));

        // With no port draining it, a request that waits for its write only queues.
        t = start(() -> new RequestQueue().addRequest(bytes(1), false));
        t.join(2000);
        assertFalse(t.isAlive());
    }

    @Test
    public void aFailedWriteIsReportedAndWhatWasQueuedDropped() throws Exception {
        RequestQueue queue = new RequestQueue();
        queue.addRequest(bytes(1));
        queue.addRequest(bytes(2));
        queue.start(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("printer gone");
            }
        });
        // What the job goes on queueing once the write has failed is dropped as well.
        queue.addRequest(bytes(4), false);
        queue.addRequest(bytes(5));
        try {
            queue.stop();
            fail("write error not reported");
        } catch (IOException expected) {
        }
        // The next port gets only what comes after, and a waiting request returns once written.
        Gate gate = new Gate();
        gate.permits.release();
        queue.start(gate);
        Thread t = start(() -> queue.addRequest(bytes(3), false));
        t.join(2000);
        assertFalse("waits for a request the failed port dropped", t.isAlive());
        queue.stop();
        assertEquals("\u0003", text(gate.got.toByteArray()));
    }
}
