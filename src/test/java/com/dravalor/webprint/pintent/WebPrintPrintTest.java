/*
 * Tests the printer settings screen and the print path. Settings live in the files ADDRESS, WIDTH
 * and DPI, which the settings screen writes and each print reads. print() renders the striped page
 * and sends it over Wi-Fi or through a shadow Bluetooth socket. Received jobs go through raster(),
 * whose result is compared with the four numbers stripedRaster predicts. Failures show as toasts,
 * and pausing the screen cancels a running job.
 */
package com.dravalor.webprint.pintent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravalor.webprint.port.BluetoothConnectMenu;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Printer settings, and printing the page over Wi-Fi (a server on 127.0.0.1:9100) and Bluetooth. */
public class WebPrintPrintTest extends WebPrintTestBase {

    /**
     * The raster of the striped page 320 x h, scaled to width dots with its aspect kept: each row
     * has width / 8 black dots, rounded up, and the rest stays white.
     */
    static int[] stripedRaster(int width, int h) {
        // rows is h scaled by width / 320, rounded down; row is the bytes in one raster row, width
        // / 8 rounded up.
        int rows = h * width / 320, row = (width + 7) / 8;
        // Returns bytes per row, rows, total bytes, and the number of blocks when each block holds
        // 3400 / row whole rows, rounded up. For width 576 and h 640: row 72, rows 1152, 82944
        // bytes, 47 rows a block, 25 blocks.
        return new int[] {row, rows, (width + 7) / 8 * rows, (rows + 3400 / row - 1) / (3400 / row)};
    }

    @Test
    public void settingsButtonAndMenuOpenTheSettingsScreen() throws Exception {
        save(ADDRESS, "127.0.0.1");
        WebPrintActivity a = start(null);
        a.findViewById(R.id.ButtonSetting).performClick();
        // The settings button and the menu item each start it.
        assertEquals(SETTINGS, next(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setprinter));
        assertEquals(SETTINGS, next(a));
    }

    @Test
    public void settingsAreSavedAndUsedForTheNextPrint() throws Exception {
        save(ADDRESS, "127.0.0.1");
        WebPrintActivity a = stripedPage(start(null));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setprinter));
        // The settings screen is started for a result; its intent builds the screen below and
        // later receives the result.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(ShadowBluetoothDevice.newInstance(BT)));
        BluetoothConnectMenu menu = Robolectric.buildActivity(BluetoothConnectMenu.class, request.intent).setup().get();
        EditText address = menu.findViewById(R.id.printerAddress);
        shadowOf((ListView) menu.findViewById(R.id.deviceList)).performItemClick(0);
        assertEquals(BT, address.getText().toString());
        // Picked first, then overwritten so the print goes to the local server.
        address.setText("127.0.0.1");
        ((Spinner) menu.findViewById(R.id.widthSpinner)).setSelection(0);
        ((Spinner) menu.findViewById(R.id.dpiSpinner)).setSelection(0);
        menu.findViewById(R.id.saveButton).performClick();
        assertTrue(menu.isFinishing());
        // Spinner index 0 saves width 384 and DPI 0; address, width and DPI are compared as one
        // string.
        assertEquals("127.0.0.1|384|0", read(ADDRESS) + "|" + read(WIDTH) + "|" + read(DPI));

        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        // LDPI on 384-dot paper prints 340 dots wide.
        assertArrayEquals(stripedRaster(340, web(a).getHeight()), raster(printOverWifi(() -> print(a))));
    }

    @Test
    public void aFailedSaveIsToldAndTheScreenStays() throws Exception {
        Files.createDirectory(setting(WIDTH)); // a folder where the file goes
        BluetoothConnectMenu menu = Robolectric.buildActivity(BluetoothConnectMenu.class).setup().get();
        menu.findViewById(R.id.saveButton).performClick();
        // A failed save keeps the screen open and says so in a toast.
        assertFalse(menu.isFinishing());
        assertEquals(menu.getString(R.string.settings_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAddressIsNotSaved() throws Exception {
        BluetoothConnectMenu menu = Robolectric.buildActivity(BluetoothConnectMenu.class).setup().get();
        menu.findViewById(R.id.saveButton).performClick();
        // An empty address writes no ADDRESS file, but width and DPI are still saved, with the
        // untouched spinners at 576 and 1.
        assertFalse(Files.exists(setting(ADDRESS)));
        assertEquals("576|1", read(WIDTH) + "|" + read(DPI));
    }

    @Test
    public void printButtonAndMenuSendThePageToTheWifiPrinter() throws Exception {
        save(ADDRESS, "127.0.0.1");
        WebPrintActivity a = stripedPage(start(null));
        // With no width or DPI saved, the job is 576 dots wide.
        int[] expected = stripedRaster(576, web(a).getHeight());
        assertArrayEquals(expected, raster(printOverWifi(() -> print(a))));
        assertArrayEquals(expected, raster(printOverWifi(
                () -> a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_print)))));
        idle();
        // idle() runs first, so any toast posted once printing ends is counted.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void widthAndResolutionSettingsSetThePrintedWidth() throws Exception {
        save(ADDRESS, "127.0.0.1");
        // {paper width, DPI, dots printed}; other text falls back to 576 and HDPI.
        String[][] cases = {{"832", "1", "832"}, {"832", "0", "736"}, {"576", "0", "512"}, {"384", "1", "384"},
                {"576\n", "x", "576"}};
        for (String[] c : cases) {
            save(WIDTH, c[0]);
            save(DPI, c[1]);
            WebPrintActivity a = stripedPage(start(null));
            // raster(...)[0] is bytes per row, compared with the dots rounded up to bytes; for
            // example, 736 dots give 92. c[2] names a failing case.
            assertEquals(c[2], (Integer.parseInt(c[2]) + 7) / 8, raster(printOverWifi(() -> print(a)))[0]);
        }
    }

    @Test
    public void blankPagePrintsNothing() throws Exception {
        save(ADDRESS, "127.0.0.1");
        WebPrintActivity a = stripedPage(start(null));
        web(a).setBackground(new ColorDrawable(Color.WHITE));
        // A white page sends no raster: only the leading ESC X 0 arrives.
        assertArrayEquals(new byte[] {0x1B, 'X', 0}, printOverWifi(() -> print(a)));
    }

    @Test
    public void printSendsThePageToTheBluetoothPrinter() throws Exception {
        save(ADDRESS, BT);
        WebPrintActivity a = stripedPage(start(null));
        ByteArrayOutputStream got = capture();
        print(a);
        // Bluetooth printing runs in the background, so the test waits until the bytes end with
        // the six bytes of END.
        assertTrue(waitFor(() -> {
            byte[] b = got.toByteArray();
            return b.length > 6 && Arrays.equals(END, Arrays.copyOfRange(b, b.length - 6, b.length));
        }));
        assertArrayEquals(stripedRaster(576, web(a).getHeight()), raster(got.toByteArray()));
    }

    @Test
    public void printWithoutAddressOpensSettingsAndPrintsOnceOneIsSaved() throws Exception {
        WebPrintActivity a = stripedPage(start(null));
        // Drains the activities started at launch, so next() below sees only those of the print
        // attempts.
        while (next(a) != null) { }
        try (ServerSocket server = printer()) {
            print(a);
            a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_print));
            assertEquals(SETTINGS, next(a));
            assertEquals(SETTINGS, next(a));
            server.setSoTimeout(1000);
            // Without an address, neither attempt connected; both only opened settings.
            assertThrows(SocketTimeoutException.class, server::accept);

            save(ADDRESS, "127.0.0.1"); // as the settings screen does; Print re-reads it
            server.setSoTimeout(10_000);
            print(a);
            raster(receive(server));
        }
    }

    @Test
    public void leavingTheScreenCancelsPrinting() throws Exception {
        // Bluetooth: the printer takes no more data (nobody reads the socket) and the task waits.
        save(ADDRESS, BT);
        ActivityController<WebPrintActivity> c = Robolectric.buildActivity(WebPrintActivity.class).setup();
        idle();
        // Taken before printing, so the test can watch it connect and then close.
        BluetoothSocket socket = socket();
        print(stripedPage(c.get()));
        assertTrue(waitFor(socket::isConnected));
        c.pause();
        // Pausing cancels the job and closes its connection.
        assertTrue("connection closed", waitFor(() -> !socket.isConnected()));
        // Nothing of the cancelled job reaches the next print, which starts with ESC X 0.
        ShadowBluetoothDevice.reset(); // a new socket for the next print
        BluetoothSocket second = socket();
        ByteArrayOutputStream got = capture();
        print(stripedPage(start(null)));
        // The next job ends once data has arrived and its socket has closed; raster() then checks
        // it as a whole job.
        assertTrue(waitFor(() -> got.size() > 0 && !second.isConnected()));
        raster(got.toByteArray());

        // Wi-Fi: a failed print is reported, unless the screen was left before its result came.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        save(ADDRESS, "127.0.0.1:9100"); // not a host: fails without touching the network
        c = Robolectric.buildActivity(WebPrintActivity.class).setup();
        idle();
        print(stripedPage(c.get()));
        idle();
        // With tasks run inline and the result delivered by idle(), the failure is shown as a
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Printing failed"));
        print(c.get());
        c.pause();
        idle();
        // The second print also fails, but its result comes after the pause, so there is no second
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
