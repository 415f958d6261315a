/*
 * Runs a chat client whose interface is a local HTML page in a WebView, talking to a line-based
 * TCP chat server over a plain or TLS socket. The page sends requests through the Bridge
 * JavaScript interface, which dispatches them to methods that do network work on executors;
 * results go back to the page as window.nativeEvent calls on the UI thread. A generation counter,
 * bumped under one lock, ties each event to the session that produced it, so replies from a
 * superseded session or channel query are dropped. The shared socket and writer are only touched
 * under that lock, and send-style requests need a session that connect has logged in.
 */
package de.solnetix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String UI = "file:///android_asset/mobile/index.html";
    /**
     * A single thread keeps outgoing chat lines in the order they were submitted.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Shared by the session read loop, channel queries and registration; a live session holds one
     * of the three threads for its whole life.
     */
    private final ExecutorService tasks = Executors.newFixedThreadPool(3);
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards socket, out, generation bumps and activeAccount, so the heartbeat, send, connect and
     * logout never see a half-replaced session.
     */
    private final Object guard = new Object();
    private SharedPreferences settings;
    private AccountVault accounts;
    private WebView web;
    private Socket socket;
    private PrintWriter out;
    /**
     * Incremented on every connect, logout and destroy; background work captures the value at its
     * start and stays silent once it no longer matches.
     */
    private volatile int generation;
    private volatile boolean destroyed;
    /**
     * Numbers channel queries so only the reply to the most recent one reaches the page.
     */
    private final AtomicInteger channelRequests = new AtomicInteger();
    /**
     * Account id returned by AccountVault.remember for the current session; empty means none,
     * which makes accountPhoto requests be ignored.
     */
    private volatile String activeAccount = "";

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        settings = getSharedPreferences("knuffels86", MODE_PRIVATE);
        // Runs before anything reads "host", so every later read sees the migrated value.
        migrateServer();
        accounts = new AccountVault(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout c = new FrameLayout(this);
        web = new WebView(this);
        c.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(c);
        // On API 30 and later the bottom padding is the larger of the navigation bar and keyboard
        // height, so the page's input field stays above the keyboard.
        c.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets sys = insets.getInsets(WindowInsets.Type.systemBars());
                android.graphics.Insets ime = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(sys.left, sys.top, sys.right, Math.max(sys.bottom, ime.bottom));
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        getWindow().setStatusBarColor(0xFF17161D);
        getWindow().setNavigationBarColor(0xFF17161D);
        WebSettings w = web.getSettings();
        w.setJavaScriptEnabled(true);
        w.setDomStorageEnabled(true);
        w.setAllowContentAccess(false);
        // File access lets the asset page load, while the two FromFileURLs settings stop that page
        // from reading other files or other origins.
        w.setAllowFileAccess(true);
        w.setAllowFileAccessFromFileURLs(false);
        w.setAllowUniversalAccessFromFileURLs(false);
        w.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The page reaches Bridge as window.Android; its methods are called on a WebView
        // background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new WebViewClient() {
            // Only the bundled page itself may load in the WebView, with or without a fragment,
            // e.g. UI + "#chat"; any other URL goes to openExternal and returning true cancels the
            // in-view load.
            private boolean navigation(String url) {
                if (url.equals(UI) || url.startsWith(UI + "#")) return false;
                openExternal(url);
                return true;
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigation(url); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigation(request.getUrl().toString());
            }
        });
        web.loadUrl(UI);
        // Every 20 seconds, after a 20-second delay, a PING goes over the live session.
        // PrintWriter swallows I/O errors, so checkError is the only sign of a dead socket;
        // closing it makes the session's blocked readLine fail and report the disconnect.
        heartbeat.scheduleAtFixedRate(() -> {
            synchronized (guard) {
                if (out != null) { out.println("PING"); if (out.checkError()) closeSocket(); }
            }
        }, 20, 20, TimeUnit.SECONDS);
        NativeWeb.install(this);
    }

    /**
     * The type goes in as a quoted JS string and data as a JSON literal; nothing runs if the page
     * has not defined nativeEvent. destroyed is checked again on the UI thread because onDestroy
     * may run between posting and running.
     */
    private void event(String type, JSONObject data) {
        if (destroyed) return;
        runOnUiThread(() -> {
            if (!destroyed && web != null) {
                web.evaluateJavascript("window.nativeEvent&&window.nativeEvent(" + JSONObject.quote(type) + "," + data.toString() + ")", null);
            }
        });
    }

    /**
     * generation is compared when the posted runnable runs, so an event queued just before a
     * logout or reconnect is discarded; event then posts once more, keeping the order events were
     * queued in.
     */
    private void sessionEvent(String type, JSONObject data, int mine) {
        runOnUiThread(() -> {
            if (mine == generation && !destroyed) {
                event(type, data);
            }
        });
    }

    /**
     * Also requires the newest channel query: if queries 4 and 5 are in flight and 4 answers last,
     * its reply is dropped.
     */
    private void channelEvent(String type, JSONObject data, int mine, int request) {
        runOnUiThread(() -> {
            if (mine == generation && request == channelRequests.get() && !destroyed) {
                event(type, data);
            }
        });
    }

    /**
     * A failed put, e.g. a non-finite number, leaves the object empty rather than throwing.
     */
    private JSONObject object(String name, Object value) {
        JSONObject data = new JSONObject();
        try { data.put(name, value); } catch (Exception ignored) {}
        return data;
    }

    private void error(String message) { event("error", object("message", message)); }

    /**
     * Nulling out is what send and the heartbeat test for a live session; calling it again when
     * already closed does nothing.
     */
    private void closeSocket() {
        synchronized (guard) {
            Socket previous = socket;
            if (previous != null) { try { previous.close(); } catch (Exception ignored) {} }
            socket = null;
            out = null;
        }
    }

    /**
     * The protocol separates fields with tabs and commands with line ends, so any of those
     * characters, a null or an over-limit value is rejected; e.g. "a\tb" fails. Accepted values
     * are returned untrimmed.
     */
    private String clean(String value, int limit) throws IOException {
        if (value == null || value.length() > limit || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\t') >= 0) {
            throw new IOException("Bitte die Eingaben prüfen.");
        }
        return value;
    }

    private Socket createSocket() throws Exception {
        return createSocket(settings.getString("host", "203.0.113.10"), settings.getInt("port", 5555), settings.getBoolean("tls", false));
    }

    private Socket createSocket(String host, int port, boolean tls) throws Exception {
        // A plain connection is only attempted when NativeWeb.allowPlainServer permits this
        // host and port.
        if (!tls && !NativeWeb.allowPlainServer(this, host, port)) {
            throw new IOException("Dieser andere Server verwendet kein TLS. Aktiviere TLS oder erlaube in den Servereinstellungen die unverschluesselte Verbindung.");
        }
        // The socket is created unconnected so the TLS path uses the same 12-second connect
        // timeout as the plain one.
        Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 12000);
            // The 15-second read timeout covers the login exchange; connect lifts it once the
            // session is accepted.
            s.setKeepAlive(true); s.setSoTimeout(15000);
            if (tls) {
                // Setting the HTTPS identification algorithm makes the handshake check the
                // server's host name against its certificate, which a bare SSLSocket does not do.
                SSLSocket secure = (SSLSocket) s; SSLParameters p = secure.getSSLParameters(); p.setEndpointIdentificationAlgorithm("HTTPS");
                secure.setSSLParameters(p); secure.startHandshake();
            }
            return s;
        } catch (Exception e) { try { s.close(); } catch (Exception ignored) {} throw e; }
    }

    /**
     * Produces a flat JSON object with every value as a string.
     */
    private JSONObject properties(Properties p) throws Exception {
        JSONObject data = new JSONObject();
        for (String name : p.stringPropertyNames()) data.put(name, p.getProperty(name));
        return data;
    }

    private Properties decodeProperties(String encoded) throws Exception {
        // The size limit applies to the Base64 text before decoding; the decoded bytes are read as
        // UTF-8 properties.
        if (encoded.length() > 1_000_000) throw new IOException("Antwort ist zu groß.");
        Properties p = new Properties();
        p.load(new InputStreamReader(new java.io.ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)), "UTF-8"));
        return p;
    }

    private String encodeProperties(JSONObject data) throws Exception {
        Properties p = new Properties();
        java.util.Iterator<String> keys = data.keys();
        // optString turns numbers and booleans into text, since Properties holds only strings.
        while (keys.hasNext()) { String key = keys.next(); p.setProperty(key, data.optString(key, "")); }
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        p.store(new java.io.OutputStreamWriter(b, "UTF-8"), null);
        // NO_WRAP keeps the encoding on one line so it fits in a single tab-separated field.
        return Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Uses a short-lived connection of its own, not the session socket, so the list can be fetched
     * before login.
     */
    private void channels() {
        final int mine = generation;
        final int request = channelRequests.incrementAndGet();
        // Capture the target now so the request uses the server configured when it was started.
        final String host = settings.getString("host", "203.0.113.10");
        final int port = settings.getInt("port", 5555);
        final boolean tls = settings.getBoolean("tls", false);
        tasks.execute(() -> {
            try (Socket s = createSocket(host, port, tls)) {
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
                writer.println("LOGIN_CHANNELS");
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                if (line == null || !line.startsWith("LOGIN_CHANNELS\t")) throw new IOException("Channelübersicht ist momentan nicht verfügbar.");
                // 15 is the length of the "LOGIN_CHANNELS\t" prefix, leaving only the Base64
                // properties.
                channelEvent("channels", properties(decodeProperties(line.substring(15))), mine, request);
            } catch (Exception e) { channelEvent("channelError", object("message", "Channelübersicht momentan nicht erreichbar. Prüfe die Verbindung oder die Servereinstellungen."), mine, request); }
        });
    }

    private void connect(JSONObject details) {
        final int mine;
        // The old session ends before any input is checked, so even a rejected attempt leaves the
        // user disconnected.
        synchronized (guard) { mine = ++generation; closeSocket(); activeAccount = ""; }
        tasks.execute(() -> {
            Socket opened = null; BufferedReader reader = null; PrintWriter writer = null;
            try {
                // The 20-character limit is checked before trimming, so surrounding spaces count
                // toward it.
                String nick = clean(details.optString("nickname"), 20).trim();
                String pass = clean(details.optString("password"), 128);
                String room = clean(details.optString("channel", "KnuFFelsChat"), 40);
                // Nicknames are 3 to 20 ASCII letters, digits or underscores; e.g. "ab" or "ab-c"
                // is rejected.
                if (!nick.matches("[A-Za-z0-9_]{3,20}") || pass.length() < 1) throw new IOException("Bitte Nickname und Passwort eingeben.");
                String host = settings.getString("host", "203.0.113.10");
                int port = settings.getInt("port", 5555);
                boolean tls = settings.getBoolean("tls", false);
                final Socket s = createSocket(host, port, tls);
                opened = s;
                // Registering the socket before login lets logout or a newer connect close it and
                // break the blocking read; out stays null, so send refuses until login succeeds.
                synchronized (guard) { if (mine != generation || destroyed) { s.close(); return; } socket = s; }
                writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
                reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                writer.println("LOGIN\t" + nick + "\t" + pass + "\t" + room);
                ArrayList<String> buffered = new ArrayList<>();
                String response = null;
                // Lines the server sends before its verdict are kept to replay after the connected
                // event. After 64 such lines with no OK, ERROR or LOCKED, response is not "OK" and
                // the login is rejected.
                for (int i = 0; i < 64; i++) {
                    response = reader.readLine();
                    if (response == null || response.equals("OK") || response.startsWith("ERROR\t") || response.startsWith("LOCKED\t")) break;
                    if (response.length() > 1_000_000) throw new IOException("Antwort ist zu groß.");
                    buffered.add(response);
                }
                // The server's reason follows its prefix: 6 characters for "ERROR\t", 7 for
                // "LOCKED\t".
                if (!"OK".equals(response)) throw new IOException(response != null && response.startsWith("ERROR\t") ? response.substring(6) : response != null && response.startsWith("LOCKED\t") ? response.substring(7) : "Die Anmeldung wurde vom Server abgewiesen.");
                synchronized (guard) {
                    // Checked again because a logout or newer connect may have run during the
                    // login exchange.
                    if (mine != generation || destroyed) { s.close(); return; }
                    socket = s; out = writer;
                    try {
                        // A failure to store the account only reports an error; the session itself
                        // continues.
                        activeAccount = accounts.remember(nick, pass, host, port, tls, room);
                        accountList();
                    } catch (Exception e) {
                        sessionEvent("error", object("message", "Die Anmeldung klappt, aber dieser Account konnte nicht auf dem Gerät gespeichert werden."), mine);
                    }
                    // With no read timeout an idle session stays open; the heartbeat detects dead
                    // connections instead.
                    s.setSoTimeout(0);
                    settings.edit().putString("nickname", nick).apply();
                    JSONObject accepted = object("nickname", nick); accepted.put("channel", room); accepted.put("accountId", activeAccount); sessionEvent("connected", accepted, mine);
                    // Pre-login lines follow the connected event, so the page has a session before
                    // it shows them.
                    for (String line : buffered) sessionEvent("line", object("line", line), mine);
                    writer.println("/_mobile86 android");
                    writer.println("ACTIVE");
                }
                // Refreshes the channel list now that the server has accepted the login.
                channels();
                String line;
                // generation is only checked between lines; logout and a newer connect also close
                // the socket, so a blocked readLine ends with an exception.
                while (mine == generation && (line = reader.readLine()) != null) {
                    if (line.length() > 1_000_000) throw new IOException("Antwort ist zu groß.");
                    // PONG replies to the heartbeat are not shown in the chat.
                    if (!line.equals("PONG")) sessionEvent("line", object("line", line), mine);
                }
                // The server closed the stream while this session was still current.
                synchronized (guard) { if (mine == generation) { closeSocket(); sessionEvent("disconnected", object("message", "Die Verbindung wurde beendet. Du kannst dich erneut anmelden."), mine); } }
            } catch (Exception e) {
                // The local socket is closed even when the shared field no longer points to it.
                if (opened != null) { try { opened.close(); } catch (Exception ignored) {} }
                // IOException texts reach the user unless they mention "connect" or "timeout";
                // those and all other exceptions get the general connection message.
                synchronized (guard) { if (mine == generation) { closeSocket(); sessionEvent("error", object("message", e instanceof IOException && e.getMessage() != null && !e.getMessage().contains("connect") && !e.getMessage().contains("timeout") ? e.getMessage() : "Verbindung nicht möglich. Prüfe Internet, Serveradresse und Chatserver."), mine); sessionEvent("disconnected", object("message", "Nicht verbunden"), mine); } }
            }
        });
    }

    private void send(String line) {
        // generation is captured on the calling thread, so a line queued before a logout is never
        // written to a later session.
        final int mine = generation;
        writes.execute(() -> {
            synchronized (guard) {
                if (mine != generation) return;
                if (out == null) { sessionEvent("error", object("message", "Bitte zuerst im Chat anmelden."), mine); return; }
                // Writing the line and ACTIVE under the lock keeps a heartbeat PING from landing
                // between them.
                out.println(line);
                out.println("ACTIVE");
                if (out.checkError()) sessionEvent("error", object("message", "Nachricht konnte nicht gesendet werden. Bitte erneut verbinden."), mine);
            }
        });
    }

    private void register(JSONObject data) {
        tasks.execute(() -> {
            // Registration needs no login; it uses a separate connection to the saved server.
            try (Socket s = createSocket()) {
                if (!"register".equals(data.optString("action"))) throw new IOException("Bitte das aktuelle Registrierungsformular öffnen.");
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
                // The whole form, including "action", is sent as one Base64 properties field.
                writer.println("APP_REGISTER91\t" + encodeProperties(data));
                if (writer.checkError()) throw new IOException("Registrierung konnte nicht gesendet werden.");
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                String line = reader.readLine();
                // A missing, over-long or wrongly prefixed reply is taken to mean the server lacks
                // this registration command.
                if (line == null || line.length() > 100_000 || !line.startsWith("APP_REGISTER91\t")) {
                    throw new IOException("Bitte zuerst die Server-JAR auf Version 91 aktualisieren. Dieser Server unterstützt die neue App-Registrierung noch nicht.");
                }
                JSONObject response = properties(decodeProperties(line.substring(15)));
                // Turns the server's "ok" string into a boolean; anything but "true" becomes
                // false.
                response.put("ok", "true".equals(response.optString("ok")));
                event("registered", response);
            } catch (Exception e) {
                // Only IOException messages starting with "Bitte", such as this method's own
                // checks, are shown as they are; anything else gets the general message.
                String message = e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("Bitte") ? e.getMessage() : "Registrierung nicht möglich. Prüfe Chatserver, Port und Internetverbindung. Der Server benötigt Version 91 oder neuer.";
                event("registered", object("error", message));
            }
        });
    }

    /** Sends the stored accounts to the page. */
    private void accountList() {
        try { event("accounts92", accounts.list()); }
        catch (Exception e) { event("accountsError92", object("message", "Die gespeicherten Accounts konnten nicht geöffnet werden. Du kannst dich weiterhin mit Nickname und Passwort anmelden.")); }
    }

    private void loginAccount(String id, boolean restore) throws Exception {
        JSONObject saved = accounts.login(id);
        // A restore request (restore true) with nothing saved ends silently. An explicit login
        // of a missing id reports an error.
        if (saved == null) { if (!restore) error("Dieser gespeicherte Account ist nicht mehr vorhanden."); return; }
        // The stored server is written into settings first because connect reads host, port and
        // tls from there.
        settings.edit().putString("host", saved.getString("host")).putInt("port", saved.getInt("port")).putBoolean("tls", saved.optBoolean("tls")).apply();
        JSONObject start = object("nickname", saved.getString("nickname")); start.put("id", saved.getString("id")); start.put("host", saved.getString("host")); start.put("port", saved.getInt("port")); start.put("tls", saved.optBoolean("tls"));
        // The page learns which account and server are being used before the login attempt starts.
        event("accountConnecting92", start);
        connect(saved);
    }

    private void openExternal(String value) {
        try {
            final Uri uri = Uri.parse(value);
            // Only https links to one fixed host are opened; every other URL and any parse failure
            // are ignored silently.
            if (!"https".equals(uri.getScheme()) || !"site.example".equalsIgnoreCase(uri.getHost())) return;
            // startActivity is posted to the UI thread because Bridge calls arrive on a background
            // thread.
            runOnUiThread(() -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); } catch (Exception e) { error("Kein Browser zum Öffnen der Webseite gefunden."); } });
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { if (web != null) web.evaluateJavascript("window.appBack&&window.appBack()", null); else super.onBackPressed(); }
    @Override protected void onPause() { NativeWeb.pause(this); super.onPause(); }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); NativeWeb.permissions(this, request); }
    @Override protected void onDestroy() {
        NativeWeb.destroy(this);
        // Marking destroyed and bumping generation under the lock makes every in-flight task treat
        // itself as superseded before the socket closes.
        synchronized (guard) { destroyed = true; generation++; closeSocket(); }
        // shutdownNow interrupts running tasks and discards queued ones, including pending sends.
        heartbeat.shutdownNow(); tasks.shutdownNow(); writes.shutdownNow();
        if (web != null) { web.removeJavascriptInterface("Android"); web.destroy(); web = null; }
        super.onDestroy();
    }

    /** Moves settings that still point at the old server address to the current one. */
    private void migrateServer() {
        String old = settings.getString("host", "");
        // Only this exact stored host is replaced; an unset host or any other value is kept.
        if (!"203.0.113.20".equals(old)) return;
        settings.edit().putString("host", "203.0.113.10").apply();
    }

    public final class Bridge {
        /**
         * Unknown types do nothing; any exception becomes an error event carrying its message, or
         * a general text when it has none.
         */
        @JavascriptInterface public void request(String type, String json) {
            try {
                // A null or empty argument yields an empty object, so optString lookups return
                // defaults.
                JSONObject data = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
                if (json != null && json.length() > 20_000) throw new IOException("Die Eingabe ist zu lang.");
                if (type.equals("ready")) {
                    JSONObject saved = object("nickname", settings.getString("nickname", ""));
                    saved.put("host", settings.getString("host", "203.0.113.10"));
                    saved.put("port", settings.getInt("port", 5555));
                    saved.put("tls", settings.getBoolean("tls", false));
                    // Sends the saved server and nickname so the page can prefill its forms, then
                    // starts a channel query.
                    event("ready", saved); channels();
                } else if (type.equals("connect")) {
                    connect(data);
                } else if (type.equals("channels")) {
                    channels();
                } else if (type.equals("accountsList")) {
                    accountList();
                } else if (type.equals("accountStopAuto")) {
                    accounts.logout();
                } else if (type.equals("accountLogin")) {
                    loginAccount(data.optString("id"), false);
                } else if (type.equals("restoreAccount")) {
                    loginAccount("", true);
                } else if (type.equals("accountRemove")) {
                    accounts.remove(data.optString("id"), false); accountList();
                } else if (type.equals("accountsClear")) {
                    accounts.remove("", true); accountList();
                } else if (type.equals("accountPhoto") && !activeAccount.isEmpty()) {
                    String url = data.optString("url");
                    if (url.length() < 2000 && (url.isEmpty() || url.startsWith("https://") || url.startsWith("http://"))) { accounts.photo(activeAccount, url); accountList(); }
                } else if (type.equals("send")) {
                    String text = clean(data.optString("text"), 2000);
                    // Whitespace-only messages are skipped; others go out untrimmed.
                    if (!text.trim().isEmpty()) send(text);
                } else if (type.equals("feature")) {
                    // A missing "data" object throws, which turns into an error event instead of a
                    // send.
                    send("FEATURE_REQUEST\t" + clean(data.optString("id"), 40) + "\t" + encodeProperties(data.getJSONObject("data")));
                } else if (type.equals("channel")) {
                    send("CHANNEL_REQUEST\t" + clean(data.optString("id"), 40) + "\t" + encodeProperties(data.getJSONObject("data")));
                } else if (type.equals("profile")) {
                    // The nickname is Base64-encoded so it forms a single tab-free field.
                    send("PROFILE\t" + clean(data.optString("id"), 40) + "\t" + Base64.encodeToString(clean(data.optString("nickname"), 20).getBytes("UTF-8"), Base64.NO_WRAP));
                } else if (type.equals("register")) {
                    register(data);
                } else if (type.equals("logout")) {
                    // Bumping generation before closing the socket keeps the read loop from
                    // reporting its own disconnect; a failing vault logout is ignored.
                    synchronized (guard) { generation++; closeSocket(); activeAccount = ""; try { accounts.logout(); } catch (Exception ignored) {} }
                    accountList();
                    event("disconnected", object("message", "Du bist abgemeldet."));
                } else if (type.equals("settings")) {
                    String host = data.optString("host").trim(); int port = data.optInt("port", 5555);
                    // Hosts may use ASCII letters, digits, dots, colons and hyphens, 1 to 253
                    // characters; ports must be 1 to 65535.
                    if (!host.matches("[A-Za-z0-9.:-]{1,253}") || port < 1 || port > 65535) throw new IOException("Bitte eine gültige Serveradresse und einen Port eingeben.");
                    settings.edit().putString("host", host).putInt("port", port).putBoolean("tls", data.optBoolean("tls", false)).apply();
                    // The saved values are echoed back and the channel list is refreshed against
                    // the new server.
                    event("settingsSaved", data); channels();
                } else if (type.equals("website")) {
                    openExternal(data.optString("url"));
                }
            } catch (Exception e) { error(e.getMessage() == null ? "Aktion konnte nicht ausgeführt werden." : e.getMessage()); }
        }
        /**
         * Lets the page decode a Base64 properties payload itself; any failure returns an empty
         * JSON object.
         */
        @JavascriptInterface public String decode(String encoded) {
            try { return properties(decodeProperties(encoded)).toString(); } catch (Exception e) { return "{}"; }
        }
    }
}
