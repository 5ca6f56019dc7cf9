/*
 * Starts WebPrintActivity from a launcher intent, from another app's VIEW intent, or with none. It
 * checks the address field, the WebView's last loaded URL and the activities started at start-up.
 * It also checks how WebViewClient callbacks move the field and the progress bar. Tests about
 * browsing save a printer address first, and pollers() counts the progress-polling threads.
 */
package com.dravalor.webprint.pintent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Browsing: start page, address field, links, history and pages handed over by other apps. */
public class WebPrintActivityTest extends WebPrintTestBase {

    /**
     * Used as a followed link and, escaped by Uri.encode, as a VIEW intent's printURL.
     */
    private static final String RECEIPT = "https://shop.example/receipt?id=7";

    @Test
    public void launcherLoadsStartPageAndAsksForBluetoothAndPrinter() {
        // With Bluetooth off, the launcher start also asks to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Context c = RuntimeEnvironment.getApplication();
        WebPrintActivity a = start(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
        assertEquals("http://www.webprint.example", field(a).getText().toString());
        assertEquals("http://www.webprint.example", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(SETTINGS, next(a)); // the latest first
        // So the Bluetooth request, started before the settings screen, comes second.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE + "#2", next(a));
    }

    @Test
    public void asksNothingWithBluetoothOnAndAPrinterSaved() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        save(ADDRESS, "127.0.0.1");
        // With Bluetooth on and an address saved, nothing else is started.
        assertNull(next(start(null)));
    }

    @Test
    public void typedAddressesAndLinksLoadInTheWebViewWhichTheFieldFollows() throws Exception {
        save(ADDRESS, "127.0.0.1");
        WebPrintActivity a = start(null);
        WebView w = web(a);
        field(a).setText("https://shop.example/menu");
        // Enter in the field loads what was typed.
        field(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://shop.example/menu", shadowOf(w).getLastLoadedUrl());

        WebViewClient client = shadowOf(w).getWebViewClient();
        // Returning true means the client took the link over; it loads the link into the same
        // WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(w, RECEIPT));
        assertEquals(RECEIPT, shadowOf(w).getLastLoadedUrl());

        ProgressBar bar = a.findViewById(R.id.progressBarWeb);
        bar.setProgress(60);
        // A baseline count; the check below is relative to it.
        long pollers = pollers();
        client.onPageStarted(w, "https://shop.example/", null);
        client.onPageStarted(w, RECEIPT, null);
        // A new page start replaces the previous progress poller.
        Thread.sleep(1000);
        // Two page starts leave one extra poller, not two; the field shows the later URL and the
        // bar is back at 0.
        assertEquals(pollers + 1, pollers());
        assertEquals(RECEIPT, field(a).getText().toString());
        assertEquals(0, bar.getProgress());
        // The poller then copies the WebView's progress (0 under Robolectric) to the bar.
        bar.setProgress(60);
        assertTrue(waitFor(() -> {
            // idle() runs pending main-thread work before each check.
            idle();
            return bar.getProgress() == 0;
        }));
    }

    @Test
    public void backAndForwardMoveThroughHistory() throws Exception {
        save(ADDRESS, "127.0.0.1");
        WebPrintActivity a = start(null);
        WebView w = web(a);
        shadowOf(w).pushEntryToHistory("https://a.example/");
        shadowOf(w).pushEntryToHistory("https://b.example/");
        a.findViewById(R.id.btnBack).performClick();
        // Back and forward walk the two entries pushed into history.
        assertEquals("https://a.example/", w.getOriginalUrl());
        a.findViewById(R.id.btnForward).performClick();
        assertEquals("https://b.example/", w.getOriginalUrl());
    }

    @Test
    public void viewIntentFromAnotherAppLoadsItsAddress() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("webprint://print?printURL=" + Uri.encode(RECEIPT)));
        // The manifest must route this VIEW intent to WebPrintActivity.
        assertEquals(WebPrintActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        WebPrintActivity a = start(view);
        assertEquals(RECEIPT, field(a).getText().toString());
        assertEquals(RECEIPT, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void viewIntentWithoutAWebAddressLoadsTheFieldInstead() {
        for (String data : new String[] {"webprint://print?printURL=" + Uri.encode("ftp://files.example/r"),
                "webprint://print"}) {
            WebPrintActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
            String loaded = shadowOf(web(a)).getLastLoadedUrl();
            // Neither an ftp printURL nor a missing printURL is loaded; the field's text is loaded
            // instead.
            assertEquals(field(a).getText().toString(), loaded);
            assertNotEquals("ftp://files.example/r", loaded);
        }
    }

    static long pollers() {
        // Counts live threads with a WebPrintActivity$LooperThread frame on their stack, as a
        // snapshot taken when called.
        return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
                .anyMatch(e -> e.getClassName().endsWith("WebPrintActivity$LooperThread"))).count();
    }
}
