/*
 * Before the Capacitor bridge starts, the activity picks a reachable server base URL and swaps it
 * into the default Capacitor config, and it also registers the Wechat payment plugin. The
 * candidates are a URL saved in the app's files directory, followed by the built-in fallback list.
 * Each candidate gets a GET probe on its root, in order, for up to two passes, and the first that
 * answers wins. The winner is written into the config's serverUrl field by reflection and assigned
 * to config before super.onCreate, so the bridge is built with it. If nothing answers or
 * reflection fails, the configured server.url stays.
 */
package com.pridanor.od;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    // 兜底服务器地址
    private static final String[] KNOWN = new String[]{
        "https://app.od-server.example",
    };
    /**
     * This timeout is used for both connect and read. The caller waits 400 ms longer, so a probe
     * that times out can still signal first.
     */
    private static final int PROBE_TIMEOUT_MS = 2500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册微信支付原生插件（通过 window.Capacitor.Plugins.Wechat 调用）
        registerPlugin(WechatPlugin.class);
        // This call blocks onCreate. If every probe fails, one saved URL plus one known URL means
        // 2 rounds × 2 candidates × up to 2.9 s, about 11.6 s.
        String choice = pickServer();
        if (choice != null) {
            CapConfig cfg = CapConfig.loadDefault(this);
            // CapConfig 无 setServerUrl()，通过反射写入 serverUrl 字段实现探活后的地址回退
            try {
                Field f = CapConfig.class.getDeclaredField("serverUrl");
                f.setAccessible(true);
                f.set(cfg, choice);
                config = cfg;
            } catch (Exception e) {
                // 反射失败则静默回退到配置文件中的 server.url，不影响启动
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The saved URL goes first, and duplicates of it in the fallback list are skipped. The method
     * returns null only when every candidate fails both rounds.
     */
    private String pickServer() {
        List<String> candidates = new ArrayList<>();
        String saved = readSaved();
        if (saved != null) candidates.add(saved);
        for (String s : KNOWN) { if (!candidates.contains(s)) candidates.add(s); }
        for (int round = 0; round < 2; round++) {
            for (String c : candidates) {
                if (alive(c)) return c;
            }
        }
        return null;
    }

    /**
     * Any HTTP status, including 4xx or 5xx, counts as reachable. The result is false on any
     * exception, when the 2.9 s wait runs out, or on interrupt. A late success after the wait has
     * expired is ignored.
     */
    private boolean alive(String base) {
        final AtomicBoolean ok = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    // 只要拿到任意 HTTP 响应码即视为可达
                    URL u = new URL(base + "/");
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(PROBE_TIMEOUT_MS);
                    conn.setReadTimeout(PROBE_TIMEOUT_MS);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    ok.set(code > 0);
                } catch (Exception e) {
                } finally {
                    if (conn != null) conn.disconnect();
                    latch.countDown();
                }
            }
        });
        t.setDaemon(true);
        t.start();
        try { latch.await(PROBE_TIMEOUT_MS + 400, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
        return ok.get();
    }

    private String readSaved() {
        try {
            File f = new File(getFilesDir(), "od_server.txt");
            if (!f.exists()) return null;
            BufferedReader r = new BufferedReader(new FileReader(f));
            String line = r.readLine();
            r.close();
            if (line == null) return null;
            line = line.trim();
            if (line.startsWith("http://") || line.startsWith("https://")) return line;
        } catch (Exception e) {}
        return null;
    }
}
