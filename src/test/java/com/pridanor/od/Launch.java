/*
 * Starts the app under Robolectric the way the device would and drives it from outside: start
 * saves the server address to the file the app reads, fakes a WebView package, and builds the
 * launcher activity. loaded reads back the URL the bridge WebView opened. pay posts a bridge
 * message as the page would and polls for the matching reply. run chains these from system
 * properties for manual use, and the nested shadow replaces the service-worker controller, which
 * Robolectric cannot supply.
 */
package com.pridanor.od;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, on Robolectric as the Android host: mvn -q test -Dtest=Launch -Dod.server=URL [-Dod.pay=JSON] */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Static so callback ids stay distinct across every pay call in one JVM, letting a reply be
     * matched to its call.
     */
    private static int calls;

    /** Saves server (if any) as od_server.txt, then starts the launcher activity. */
    static MainActivity start(String server) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Passing null writes no file and leaves any earlier one in place; the trailing newline
        // means the reader must tolerate it.
        if (server != null) Files.writeString(new File(app.getFilesDir(), "od_server.txt").toPath(), server + "\n");
        // Host stand-in: Capacitor checks the WebView version, and Robolectric has none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is resolved from the manifest's launcher intent rather than named, and the
        // cast requires it to be MainActivity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so the bridge and its first
        // load exist on return.
        return (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Posts Wechat.pay(options) to the bridge as the page does; returns the reply to the page. */
    static String pay(MainActivity activity, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // The quotes are kept in the id so matching is exact: call 1 looks for "callbackId":"1",
        // which a reply to call 11 does not contain.
        String callbackId = "\"callbackId\":\"" + (++calls) + "\"";
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
            + callbackId + ",\"pluginId\":\"Wechat\",\"methodName\":\"pay\",\"options\":" + options + "}");
        // Idles the main looper so posted work runs, waiting up to 500 × 10 ms, about 5 s, for the
        // reply.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(callbackId)) return js;
            Thread.sleep(10);
        }
        // Null means no reply with this id arrived in time.
        return null;
    }

    @Test
    public void run() throws Exception {
        // Without -Dod.server this passes null, so no address is saved.
        MainActivity activity = start(System.getProperty("od.server"));
        System.out.println("loaded: " + loaded(activity));
        System.out.println("Wechat plug-in registered: " + (activity.getBridge().getPlugin("Wechat") != null));
        String options = System.getProperty("od.pay");
        if (options != null) System.out.println("reply: " + pay(activity, options));
    }

    /** Host stand-in: Robolectric has no WebView provider, so this ServiceWorkerController does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The settings getter returns null and the client setter ignores its argument.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
