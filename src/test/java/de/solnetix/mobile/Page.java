package de.solnetix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainActivity as Robolectric's host runs it, seen from its page: the page's bridges, and every script that
 * MainActivity evaluates in the page (Robolectric's WebView keeps only the last one, so Events keeps them all).
 * Test classes that use it name Events in @Config(shadows = Page.Events.class).
 */
final class Page {
    @Implements(WebView.class)
    public static class Events extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String EVENT = "window.nativeEvent&&window.nativeEvent(";
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    final List<String> scripts = ((Events) Shadow.extract(web)).scripts;
    private int seen;

    MainActivity.Bridge android() { return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android"); }

    void request(String type, String json) { android().request(type, json); }

    String decode(String encoded) { return android().decode(encoded); }

    /** The server settings' checkbox "Unverschlüsselte Verbindung erlauben", as the page calls NativeWeb227. */
    void allowPlain(String host, int port, boolean allowed) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("NativeWeb227");
        Method method = bridge.getClass().getMethod("allowPlainServer", String.class, int.class, boolean.class);
        method.setAccessible(true);
        method.invoke(bridge, host, port, allowed);
    }

    /** Runs the main looper until the next event of this type reaches the page, and gives its data. */
    JSONObject await(String type) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            while (seen < scripts.size()) {
                JSONArray event = event(scripts.get(seen++));
                if (event != null && event.getString(0).equals(type)) return event.getJSONObject(1);
            }
        }
        throw new AssertionError("no " + type + " event; the page got " + scripts);
    }

    /** Runs the main looper until no script came for the given time, and gives the scripts not looked at yet. */
    List<String> settle(long quiet) throws Exception {
        int from = seen;
        for (long last = System.currentTimeMillis(); System.currentTimeMillis() - last < quiet; Thread.sleep(20)) {
            int before = scripts.size();
            shadowOf(Looper.getMainLooper()).idle();
            if (scripts.size() > before) last = System.currentTimeMillis();
        }
        seen = scripts.size();
        return new ArrayList<>(scripts.subList(from, scripts.size()));
    }

    /** [type, data] of an event script, or null for another script. */
    static JSONArray event(String script) throws Exception {
        return script.startsWith(EVENT) ? new JSONArray("[" + script.substring(EVENT.length(), script.length() - 1) + "]") : null;
    }

    /** Starts the replacement chat server as the README does, on a free port, and gives the process and its port. */
    static Process server(int[] port) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ChatServer.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String first = out.readLine();
        port[0] = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
        return p;
    }
}
