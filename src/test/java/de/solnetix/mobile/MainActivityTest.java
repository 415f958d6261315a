/*
 * Runs the app's request types end to end: each test builds a Page, which starts MainActivity
 * under Robolectric, calls its Android bridge as the page would, and reads the events MainActivity
 * sends back. A single chat server subprocess is started for the whole class and shared by every
 * test, so nicknames and channels from one test stay on the server for the next, which is why
 * names are made unique. Page.await consumes every script up to the one it looks for, so events
 * must be awaited in the order they arrive, or a skipped one is lost to later awaits.
 */
package de.solnetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's jobs, driven through MainActivity's bridges as the page drives them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Events.class)
public class MainActivityTest {
    private static Process server;
    private static int port;

    @BeforeClass public static void startServer() throws Exception {
        // Page.server returns the Process and writes the port it read from the server's first
        // output line into this one-element array.
        int[] p = new int[1];
        server = Page.server(p);
        port = p[0];
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    /**
     * The preferences file where NativeWeb keeps the allowances for servers without TLS; the tests
     * also read the saved host and port from it.
     */
    private static SharedPreferences settings() { return RuntimeEnvironment.getApplication().getSharedPreferences("knuffels86", 0); }

    /**
     * A nanoTime of 1000000 would give "ulfls"; each call gives a new name, which the shared
     * server needs because it refuses a nickname that is already registered.
     */
    private static String nickname() { return "u" + Long.toString(System.nanoTime(), 36); }

    /** The app with its server settings pointed at the replacement server, which the user allowed without TLS. */
    private static Page page() throws Exception {
        Page page = new Page();
        page.allowPlain("127.0.0.1", port, true);
        page.request("settings", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        // Both awaits consume the events this setup produces, so a test's own await("channels")
        // gets a newer overview and not this one.
        page.await("settingsSaved");
        page.await("channels");
        return page;
    }

    private static JSONObject register(Page page, String nick) throws Exception {
        // Every account registered here gets the password "geheim", which loggedIn and the tests
        // log in with.
        page.request("register", "{\"action\":\"register\",\"nickname\":\"" + nick + "\",\"password\":\"geheim\"}");
        return page.await("registered");
    }

    /**
     * Sends the login without waiting, because the caller decides whether to await connected or
     * error.
     */
    private static void login(Page page, String nick, String password) {
        page.request("connect", "{\"nickname\":\"" + nick + "\",\"password\":\"" + password + "\",\"channel\":\"Lobby\"}");
    }

    /**
     * Returns once connected; the server's welcome line still follows as a separate "line" event
     * that callers take before looking for their own lines.
     */
    private static Page loggedIn(String nick) throws Exception {
        Page page = page();
        register(page, nick);
        login(page, nick, "geheim");
        page.await("connected");
        return page;
    }

    /**
     * The server answers a request as "COMMAND\tID\tBASE64", echoing the id; the tests always send
     * id "7", and the third field goes through the bridge's decode to JSON whose values are all
     * strings, so ok is compared with "true".
     */
    private static String answer(Page page, String command) throws Exception {
        String line = page.await("line").getString("line");
        assertTrue(line, line.startsWith(command + "\t7\t"));
        return page.decode(line.split("\t")[2]);
    }

    @Test public void startLoadsPageAndMovesOldServer() throws Exception {
        settings().edit().putString("host", "203.0.113.20").commit();
        Page page = new Page();
        assertEquals("file:///android_asset/mobile/index.html", shadowOf(page.web).getLastLoadedUrl());
        assertTrue(new String(page.activity.getAssets().open("mobile/index.html").readAllBytes(), "UTF-8").contains("Android.request"));
        assertEquals("203.0.113.10", settings().getString("host", ""));
        assertNotNull(shadowOf(page.web).getJavascriptInterface("NativeWeb227"));
    }

    @Test public void backPauseAndDestroy() throws Exception {
        Page page = new Page();
        page.activity.onBackPressed();
        // Taken before destroy, because NativeWeb.destroy removes NativeWeb227 and a request can
        // then still be made to the destroyed activity.
        MainActivity.Bridge bridge = page.android();
        page.controller.pause().stop().destroy();
        assertNull(shadowOf(page.web).getJavascriptInterface("NativeWeb227"));
        bridge.request("accountsList", "");
        // seen is still 0, so settle returns every script since start: only the back script
        // arrived, and the request after destroy produced nothing within 300 ms.
        assertEquals(List.of("window.appBack&&window.appBack()"), page.settle(300));
    }

    @Test public void readyAndOnlyTheNewestChannelOverview() throws Exception {
        Page page = page();
        page.request("ready", "");
        JSONObject ready = page.await("ready");
        assertEquals("127.0.0.1", ready.getString("host"));
        assertEquals(port, ready.getInt("port"));
        // Takes the overview that follows ready, so settle below counts only what two channel
        // requests in a row bring: exactly one event.
        page.await("channels");
        page.request("channels", "");
        page.request("channels", "");
        List<String> events = page.settle(1500);
        assertEquals(events.toString(), 1, events.size());
        assertTrue(events.get(0), events.get(0).contains("\"channels\""));
    }

    @Test public void settingsAreCheckedAndStored() throws Exception {
        Page page = new Page();
        page.request("settings", "{\"host\":\"bad host\",\"port\":5555}");
        assertEquals("Bitte eine gültige Serveradresse und einen Port eingeben.", page.await("error").getString("message"));
        page.request("settings", "{\"host\":\"127.0.0.1\",\"port\":0}");
        assertEquals("Bitte eine gültige Serveradresse und einen Port eingeben.", page.await("error").getString("message"));
        page.request("settings", "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"tls\":false}");
        page.await("settingsSaved");
        assertEquals(port, settings().getInt("port", 0));
        // Unlike page(), this test never allows the plain server for this port, and after saving
        // the overview ends in channelError.
        assertTrue(page.await("channelError").getString("message").startsWith("Channelübersicht momentan nicht erreichbar."));
    }

    @Test public void plainServerNeedsTheUsersAllowance() throws Exception {
        // The built-in default server needs no stored allowance.
        assertTrue(NativeWeb.allowPlainServer(RuntimeEnvironment.getApplication(), "203.0.113.10", 5555));
        Page page = page();
        String nick = nickname();
        register(page, nick);
        // allowPlain with false removes the stored key; the registration just made went through
        // while it was still allowed.
        page.allowPlain("127.0.0.1", port, false);
        login(page, nick, "geheim");
        assertTrue(page.await("error").getString("message").startsWith("Dieser andere Server verwendet kein TLS."));
        page.allowPlain("127.0.0.1", port, true);
        login(page, nick, "geheim");
        page.await("connected");
    }

    @Test public void register() throws Exception {
        Page page = page();
        String nick = nickname();
        JSONObject first = register(page, nick);
        assertTrue(first.toString(), first.getBoolean("ok"));
        JSONObject again = register(page, nick);
        // The shared server keeps registered nicknames in memory and answers a second registration
        // with ok false.
        assertFalse(again.getBoolean("ok"));
        assertEquals("Der Nickname " + nick + " ist schon vergeben.", again.getString("message"));
        // An action other than "register" gives an "error" field in the registered event instead
        // of ok and message.
        page.request("register", "{\"action\":\"old\",\"nickname\":\"x\"}");
        assertEquals("Bitte das aktuelle Registrierungsformular öffnen.", page.await("registered").getString("error"));
    }

    @Test public void loginRejectionsGreetingAndClosedConnection() throws Exception {
        Page page = page();
        String nick = nickname();
        register(page, nick);
        login(page, nick, "falsch");
        assertEquals("Nickname oder Passwort ist falsch.", page.await("error").getString("message"));
        // ChatServer has no such message, so this refusal of the unregistered one-letter nickname
        // comes from the app itself.
        login(page, "a", "geheim");
        assertEquals("Bitte Nickname und Passwort eingeben.", page.await("error").getString("message"));
        login(page, nick, "geheim");
        JSONObject connected = page.await("connected");
        assertEquals("Lobby", connected.getString("channel"));
        assertEquals("Willkommen in Lobby, " + nick + "!", page.await("line").getString("line"));
        // The server ends this session when the same user logs in elsewhere.
        try (Socket other = new Socket("127.0.0.1", port)) {
            // A second LOGIN for the same nick makes the server replace the online session and
            // close the old socket, which the app reports as disconnected; the try keeps this
            // socket open until the assert has passed.
            new PrintWriter(other.getOutputStream(), true).println("LOGIN\t" + nick + "\tgeheim\tLobby");
            assertEquals("Die Verbindung wurde beendet. Du kannst dich erneut anmelden.", page.await("disconnected").getString("message"));
        }
    }

    @Test public void chat() throws Exception {
        Page page = page();
        page.request("send", "{\"text\":\"hallo\"}");
        // Refused by the app, since this page has no chat session yet.
        assertEquals("Bitte zuerst im Chat anmelden.", page.await("error").getString("message"));
        String nick = nickname();
        Page chat = loggedIn(nick);
        // Consumes the welcome line so the next "line" event is the echo of the text sent.
        chat.await("line");
        chat.request("send", "{\"text\":\"hallo\"}");
        // The server sends a plain line to every session in the sender's channel, the sender
        // included, prefixed with the nickname.
        assertEquals(nick + ": hallo", chat.await("line").getString("line"));
    }

    @Test public void featureChannelAndProfileRequests() throws Exception {
        String nick = nickname();
        Page page = loggedIn(nick);
        page.await("line");
        page.request("feature", "{\"id\":\"7\",\"data\":{\"text\":\"Dunkles Design\"}}");
        assertEquals("true", new JSONObject(answer(page, "FEATURE_REQUEST")).getString("ok"));
        // The name carries the nickname so it is new on the shared server, whose CHANNEL_REQUEST
        // refuses an existing channel.
        String channel = "Raum" + nick;
        page.request("channel", "{\"id\":\"7\",\"data\":{\"name\":\"" + channel + "\",\"topic\":\"Test\"}}");
        assertEquals("true", new JSONObject(answer(page, "CHANNEL_REQUEST")).getString("ok"));
        page.request("channels", "");
        // The overview maps each channel name to the number of sessions in it as a string; nobody
        // has joined the new channel, so it is "0".
        assertEquals("0", page.await("channels").getString(channel));
        page.request("profile", "{\"id\":\"7\",\"nickname\":\"" + nick + "\"}");
        JSONObject profile = new JSONObject(answer(page, "PROFILE"));
        assertEquals("true", profile.getString("online"));
        // The server reports as client whatever this session sent after "/_mobile86 ", so the app
        // sent that line with "android" after login.
        assertEquals("android", profile.getString("client"));
    }

    @Test public void savedAccountsAndLogout() throws Exception {
        Page page = page();
        String nick = nickname();
        register(page, nick);
        login(page, nick, "geheim");
        // The saved list arrives before connected; awaiting connected first would consume and skip
        // it.
        JSONObject list = page.await("accounts92");
        JSONObject account = list.getJSONArray("accounts").getJSONObject(0);
        String id = account.getString("id");
        assertEquals(id, list.getString("auto"));
        // AccountVault.list strips passwords from what reaches the page; the stored entry keeps it
        // for later logins.
        assertFalse(account.has("password"));
        page.await("connected");
        // The request names no account, and the photo lands on the one just logged in.
        page.request("accountPhoto", "{\"url\":\"https://site.example/bild.png\"}");
        assertEquals("https://site.example/bild.png", page.await("accounts92").getJSONArray("accounts").getJSONObject(0).getString("photo"));

        // A new Page starts a second activity over the same preferences, as after a restart.
        Page restarted = new Page();
        restarted.request("restoreAccount", "");
        // An empty restore uses the auto-login account, as AccountVault.login does for "".
        assertEquals(id, restarted.await("accountConnecting92").getString("id"));
        restarted.await("connected");
        restarted.request("logout", "");
        assertEquals("Du bist abgemeldet.", restarted.await("disconnected").getString("message"));
        restarted.request("restoreAccount", "");
        // Logout removed the auto-login id, so restoring finds nothing and the page gets no script
        // within 500 ms.
        assertTrue(restarted.settle(500).isEmpty());

        // The account itself is still saved, so logging in by its id works after logout.
        restarted.request("accountLogin", "{\"id\":\"" + id + "\"}");
        restarted.await("connected");
        restarted.request("accountStopAuto", "");
        restarted.request("accountsList", "");
        assertEquals("", restarted.await("accounts92").getString("auto"));
        restarted.request("accountRemove", "{\"id\":\"" + id + "\"}");
        assertEquals(0, restarted.await("accounts92").getJSONArray("accounts").length());
        restarted.request("accountLogin", "{\"id\":\"" + id + "\"}");
        // After removal AccountVault.login gives null for this id, which the app reports with this
        // message.
        assertEquals("Dieser gespeicherte Account ist nicht mehr vorhanden.", restarted.await("error").getString("message"));
    }

    @Test public void unreadableSavedAccountsAreReported() throws Exception {
        // "kaputt" is not a JSON array, so AccountVault's parse of the stored string throws, and
        // the list request reports that as accountsError92.
        RuntimeEnvironment.getApplication().getSharedPreferences("accounts92", 0).edit().putString("accounts", "kaputt").commit();
        Page page = new Page();
        page.request("accountsList", "");
        assertTrue(page.await("accountsError92").getString("message").startsWith("Die gespeicherten Accounts konnten nicht geöffnet werden."));
    }

    @Test public void websiteOpensOnlyTheSiteInTheBrowser() throws Exception {
        Page page = new Page();
        page.request("website", "{\"url\":\"https://site.example/\"}");
        page.request("website", "{\"url\":\"http://site.example/\"}");
        // true means the WebView does not load the URL itself; other.example is held back without
        // starting anything, the app's asset loads in place, and a link on the site goes to the
        // browser.
        assertTrue(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, "https://other.example/"));
        assertFalse(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, "file:///android_asset/mobile/index.html#chat"));
        assertTrue(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, "https://site.example/hilfe"));
        // Lets work posted to the main looper start the activities before they are checked.
        page.settle(100);
        // The hilfe link comes out before the website request's intent, and no third is left
        // afterwards, so the http URL opened nothing.
        assertEquals("https://site.example/hilfe", shadowOf(page.activity).getNextStartedActivity().getDataString());
        Intent first = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals("https://site.example/", first.getDataString());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test public void decode() {
        Page page = new Page();
        assertEquals("{\"name\":\"Ä\"}", page.decode(Base64.encodeToString("name=\\u00c4\n".getBytes(), Base64.NO_WRAP)));
        // Input that cannot be decoded gives an empty JSON object instead of an error.
        assertEquals("{}", page.decode("%%%"));
    }
}
