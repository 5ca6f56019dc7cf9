package com.dravalor.webprint.pintent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dravalor.webprint.port.BluetoothConnectMenu;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up and helpers of the WebPrint tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WebPrintTestBase {
    // WebPrintActivity fixes its settings paths when its class loads: one folder for the whole JVM.
    static final Path EXT = Paths.get("target", "webprint-external").toAbsolutePath();
    static final String ADDRESS = "BTWebPrinter", WIDTH = "ConfigWebWidth", DPI = "ConfigWebDpi";
    static final String SETTINGS = BluetoothConnectMenu.class.getName() + "#1";
    static final String BT = "00:11:22:33:44:55";
    static final byte[] END = {10, 10, 10, 10, 0x1B, 'm'};

    @Before
    public void clearSettings() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(EXT);
        Files.createDirectories(EXT.resolve("temp"));
        for (String name : new String[] {ADDRESS, WIDTH, DPI}) Files.deleteIfExists(setting(name));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    static Path setting(String name) {
        return EXT.resolve("temp").resolve(name);
    }

    static void save(String name, String value) throws IOException {
        Files.writeString(setting(name), value);
    }

    static String read(String name) throws IOException {
        return Files.readString(setting(name));
    }

    static WebPrintActivity start(Intent intent) {
        WebPrintActivity a = Robolectric.buildActivity(WebPrintActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.printWebView);
    }

    static EditText field(Activity a) {
        return a.findViewById(R.id.urlText);
    }

    /** The latest activity a started for a result, as "class or action#request code", or null. */
    static String next(Activity a) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        return r == null ? null : (r.intent.getComponent() == null ? r.intent.getAction()
                : r.intent.getComponent().getClassName()) + "#" + r.requestCode;
    }

    /**
     * Makes the page white paper with a black stripe down its left eighth, at the WebView's
     * measured size, and selects printing what it shows.
     */
    static WebPrintActivity stripedPage(WebPrintActivity a) {
        WebView w = web(a);
        // Robolectric's WebView is measured but never given its frame.
        w.setRight(w.getMeasuredWidth());
        w.setBottom(w.getMeasuredHeight());
        LayerDrawable page = new LayerDrawable(new Drawable[] {
                new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLACK)});
        page.setLayerInset(1, 0, 0, w.getMeasuredWidth() * 7 / 8, 0);
        w.setBackground(page);
        // capturePicture(), used for "Print All Area", is null under Robolectric.
        ((CheckBox) a.findViewById(R.id.checkArea)).setChecked(false);
        return a;
    }

    static void print(Activity a) {
        a.findViewById(R.id.ButtonPrint).performClick();
    }

    /** The printer on 127.0.0.1:9100; waits while another test run holds the port. */
    static ServerSocket printer() throws Exception {
        for (int tries = 0; ; tries++, Thread.sleep(200)) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.setSoTimeout(10_000);
            try {
                s.bind(new InetSocketAddress("127.0.0.1", 9100));
                return s;
            } catch (BindException busy) {
                s.close();
                if (tries > 150) throw busy;
            }
        }
    }

    /** What the printer gets from print, until the app closes. */
    static byte[] printOverWifi(Runnable print) throws Exception {
        try (ServerSocket server = printer()) {
            print.run();
            return receive(server);
        }
    }

    static byte[] receive(ServerSocket server) throws IOException {
        try (Socket s = server.accept()) {
            s.setSoTimeout(10_000);
            return s.getInputStream().readAllBytes();
        }
    }

    static BluetoothSocket socket() throws IOException {
        // Robolectric hands out one socket for all devices of a test.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Collects what the app writes to the Bluetooth socket. */
    static ByteArrayOutputStream capture() throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        shadowOf(socket()).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                got.write(b, off, len);
            }
        });
        return got;
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.nanoTime() > end) return false;
        }
        return true;
    }

    /**
     * Checks ESC X 0, then per slice ESC a 0, GS v 0 xL xH yL yH data (at most 3400 bytes), ESC a 0,
     * then LF x4 and ESC m. Returns {bytes a row, rows, black dots, slices}.
     */
    static int[] raster(byte[] b) {
        assertArrayEquals(new byte[] {0x1B, 'X', 0}, Arrays.copyOf(b, 3));
        int p = 3, xL = 0, rows = 0, dots = 0, slices = 0;
        for (; b[p] == 0x1B && b[p + 1] == 'a'; p += 3, slices++) {
            assertArrayEquals(new byte[] {0x1B, 'a', 0, 0x1D, 'v', '0', 0}, Arrays.copyOfRange(b, p, p + 7));
            xL = b[p + 7] & 255 | (b[p + 8] & 255) << 8;
            int y = b[p + 9] & 255 | (b[p + 10] & 255) << 8;
            assertTrue(xL * y <= 3400);
            for (p += 11; y-- > 0; rows++) {
                for (int i = 0; i < xL; i++) dots += Integer.bitCount(b[p++] & 255);
            }
            assertArrayEquals(new byte[] {0x1B, 'a', 0}, Arrays.copyOfRange(b, p, p + 3));
        }
        assertArrayEquals(END, Arrays.copyOfRange(b, p, b.length));
        return new int[] {xL, rows, dots, slices};
    }
}
