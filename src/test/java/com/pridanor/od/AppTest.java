/*
 * Checks the app's start and its Wechat pay plug-in on Robolectric, driving everything through the
 * Launch helpers: each test saves a server address (or none) before starting the launcher
 * activity, then inspects the URL the bridge WebView loaded or posts pay calls and reads the
 * replies. The pay tests vary one JSON options object, and one test registers a fake WeChat
 * package so the SDK finds an app to send the pay request to.
 */
package com.pridanor.od;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The object is left unclosed so each test can append extra fields or just the closing brace.
     */
    private static final String PAY = "{\"appId\":\"wx1\",\"prepayId\":\"p42\",\"sign\":\"s\",\"nonceStr\":\"n\",\"timeStamp\":\"1\"";

    @Test
    public void launchLoadsSavedServerAnsweringWithErrorStatus() throws Exception {
        // Port 0 lets the system pick a free port, read back on the next lines.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The spaces around the address check that it is trimmed: the loaded URL must equal the
        // bare address.
        MainActivity activity = Launch.start(" " + url + " ");
        // Stopping right after start works because the server is only contacted during start; a
        // 500 still counts as an answer and the saved address is kept.
        server.stop(0);
        assertEquals(url, Launch.loaded(activity));
        assertNotNull(activity.getBridge().getPlugin("Wechat"));
        assertEquals("com.pridanor.od:string/app_name", activity.getResources().getResourceName(R.string.app_name));
    }

    @Test
    public void savedAddressWithoutSchemeOrAnswerFallsBackToConfigUrl() throws Exception {
        int port;
        // The port is taken and released at once, so nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // Both a bare host:port and an unreachable http address end on the configured URL.
        assertEquals("https://app.od-server.example", Launch.loaded(Launch.start("127.0.0.1:" + port)));
        assertEquals("https://app.od-server.example", Launch.loaded(Launch.start("http://127.0.0.1:" + port)));
    }

    @Test
    public void payRejectsMissingFieldsAndAbsentWechat() throws Exception {
        MainActivity activity = Launch.start(null);
        for (String field : new String[] {"appId", "prepayId", "sign"}) {
            // Renaming one key to "x" drops that field, so each pass misses exactly one required
            // field.
            String reply = Launch.pay(activity, PAY.replace("\"" + field + "\"", "\"x\"") + "}");
            // The reply's JSON escapes each slash as \/.
            assertTrue(reply, reply.contains("缺少支付参数(appId\\/prepayId\\/sign)"));
        }
        // With all fields present and no WeChat package installed, the call fails with the
        // plug-in's error object.
        assertTrue(Launch.pay(activity, PAY + "}").contains("\"success\":false,\"error\":{\"message\":\"未安装微信\"}"));
    }

    @Test
    public void paySendsRequestToInstalledWechat() throws Exception {
        // Test-only: the WeChat app made present, with the signature and pay entry the SDK checks.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.metaData = new Bundle();
        // This metadata names the class the pay intent must target, checked below.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);

        MainActivity activity = Launch.start(null);
        String reply = Launch.pay(activity, PAY + ",\"partnerId\":\"m1\"}");
        assertTrue(reply, reply.contains("\"success\":true"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.Pay", sent.getComponent().getClassName());
        assertEquals("p42", sent.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("Sign=WXPay", sent.getStringExtra("_wxapi_payreq_packagevalue"));
        // An empty partnerId makes the send fail and the reply carries the failure message.
        assertTrue(Launch.pay(activity, PAY + ",\"partnerId\":\"\"}").contains("拉起微信失败"));
    }
}
