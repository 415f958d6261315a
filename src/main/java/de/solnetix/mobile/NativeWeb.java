package de.solnetix.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The page's second bridge, NativeWeb227: the user's allowance for chat servers without TLS, kept in the app's
 * settings, and the lifecycle hooks that MainActivity calls.
 */
final class NativeWeb {
    private static final String NAME = "NativeWeb227";

    private NativeWeb() {}

    private static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) { WebView found = web(group.getChildAt(i)); if (found != null) return found; }
        }
        return null;
    }

    private static SharedPreferences settings(Context context) { return context.getSharedPreferences("knuffels86", Context.MODE_PRIVATE); }

    private static String key(String host, int port) { return "plain:" + host + ":" + port; }

    static void install(Activity activity) {
        final Context context = activity.getApplicationContext();
        WebView web = web(activity.findViewById(android.R.id.content));
        if (web == null) return;
        web.addJavascriptInterface(new Object() {
            /** The server settings' checkbox "Unverschlüsselte Verbindung erlauben". */
            @JavascriptInterface public void allowPlainServer(String host, int port, boolean allowed) {
                SharedPreferences.Editor e = settings(context).edit();
                if (allowed) e.putBoolean(key(host, port), true); else e.remove(key(host, port));
                e.apply();
            }
        }, NAME);
    }

    /** The default server may be reached without TLS; any other only after the user allowed it. */
    static boolean allowPlainServer(Context context, String host, int port) {
        return "203.0.113.10".equals(host) && port == 5555 || settings(context).getBoolean(key(host, port), false);
    }

    static void pause(Activity activity) {
        // install starts nothing that a pause would have to stop.
    }

    static void permissions(Activity activity, int request) {
        // install asks for no permission, so no result is waited for.
    }

    static void destroy(Activity activity) {
        WebView web = web(activity.findViewById(android.R.id.content));
        if (web != null) web.removeJavascriptInterface(NAME);
    }
}
