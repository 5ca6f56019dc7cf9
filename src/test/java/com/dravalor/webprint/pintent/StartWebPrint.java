package com.dravalor.webprint.pintent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts WebPrint in its host, Robolectric, as Android does: from its launcher intent, or, with
 * -Dprint.url=ADDRESS, from another app's VIEW intent whose data carries printURL. It prints what
 * the screen then shows. Run with: mvn -B test -Dtest=StartWebPrint [-Dprint.url=ADDRESS]
 */
@RunWith(RobolectricTestRunner.class)
public class StartWebPrint {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        String url = System.getProperty("print.url");
        Intent intent = url == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse("webprint://print?printURL=" + Uri.encode(url)));
        try (ActivityController<WebPrintActivity> controller =
                     Robolectric.buildActivity(WebPrintActivity.class, intent).setup()) {
            WebPrintActivity activity = controller.get();
            WebView webView = activity.findViewById(R.id.printWebView);
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("Running: " + activity.getClass().getName());
            System.out.println("Address field: " + ((EditText)activity.findViewById(R.id.urlText)).getText());
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Then started: " + (next == null ? "nothing" : next.getComponent() != null
                    ? next.getComponent().getClassName() : next.getAction()));
        }
    }
}
