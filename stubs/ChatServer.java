// Replacement for the chat server that the app talks to, which can't be had here: a small working server for
// the app's line protocol (../shared/PROTOCOL.md) that keeps accounts, channels and who is online in memory.
// Start: java stubs/ChatServer.java [PORT] (5555 when left out, 0 picks a free one). With the JDK's
// javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword properties it listens with TLS, else plain.
// Its first output line names the port; after that it prints one line for each command it receives.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.net.ssl.SSLServerSocketFactory;

public class ChatServer {
    static final Object lock = new Object();
    static final Map<String, String> passwords = new HashMap<>();
    static final Set<String> channels = new TreeSet<>();
    static final Map<String, Session> online = new HashMap<>();
    static final List<String> wishes = new ArrayList<>();

    static final class Session {
        final String nick, channel; final Socket socket; final PrintWriter out; String client = "";
        Session(String nick, String channel, Socket socket, PrintWriter out) { this.nick = nick; this.channel = channel; this.socket = socket; this.out = out; }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        ServerSocket server = System.getProperty("javax.net.ssl.keyStore") != null
                ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
        System.out.println("ChatServer listening on port " + server.getLocalPort());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void log(String line) { synchronized (System.out) { System.out.println(line); } }

    static String encode(String... pairs) throws IOException {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        StringWriter w = new StringWriter();
        p.store(w, null);
        return Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Properties decode(String b64) throws IOException {
        Properties p = new Properties();
        p.load(new StringReader(new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8)));
        return p;
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String first = in.readLine();
            if (first == null) return;
            String[] f = first.split("\t", -1);
            if (f[0].equals("LOGIN") && f.length == 4) { log("LOGIN " + f[1] + " " + f[3]); session(f[1], f[2], f[3].trim(), socket, in, out); return; }
            log(f[0]);
            if (f[0].equals("LOGIN_CHANNELS")) {
                List<String> counts = new ArrayList<>();
                synchronized (lock) { for (String c : channels) { counts.add(c); counts.add(String.valueOf(online.values().stream().filter(x -> x.channel.equals(c)).count())); } }
                out.println("LOGIN_CHANNELS\t" + encode(counts.toArray(new String[0])));
            } else if (f[0].equals("APP_REGISTER91") && f.length == 2) {
                out.println("APP_REGISTER91\t" + register(decode(f[1])));
            } else {
                out.println("ERROR\tUnbekannter Befehl.");
            }
        } catch (Exception e) {
            log("Verbindung beendet: " + e);
        }
    }

    static String register(Properties p) throws IOException {
        String nick = p.getProperty("nickname", ""), password = p.getProperty("password", "");
        if (!nick.matches("[A-Za-z0-9_]{3,20}")) return encode("ok", "false", "message", "Der Nickname braucht 3 bis 20 Buchstaben, Ziffern oder _.");
        if (password.isEmpty()) return encode("ok", "false", "message", "Bitte ein Passwort angeben.");
        synchronized (lock) {
            if (passwords.containsKey(nick)) return encode("ok", "false", "message", "Der Nickname " + nick + " ist schon vergeben.");
            passwords.put(nick, password);
        }
        return encode("ok", "true", "message", "Willkommen, " + nick + "! Du kannst dich jetzt anmelden.");
    }

    static void session(String nick, String password, String channel, Socket socket, BufferedReader in, PrintWriter out) throws IOException {
        Session me = new Session(nick, channel, socket, out);
        synchronized (lock) {
            if (!password.equals(passwords.get(nick))) { out.println("ERROR\tNickname oder Passwort ist falsch."); return; }
            if (channel.isEmpty() || channel.length() > 40) { out.println("ERROR\tBitte einen Channel mit 1 bis 40 Zeichen wählen."); return; }
            channels.add(channel);
            Session previous = online.put(nick, me);
            if (previous != null) previous.socket.close();
        }
        out.println("Willkommen in " + channel + ", " + nick + "!");
        out.println("OK");
        try {
            for (String line; (line = in.readLine()) != null; ) {
                try { handle(me, line); } catch (RuntimeException e) { log(nick + ": unlesbare Zeile: " + e); }
            }
        } finally {
            synchronized (lock) { online.remove(nick, me); }
        }
    }

    static void handle(Session me, String line) throws IOException {
        String[] f = line.split("\t", -1);
        boolean request = f.length == 3;
        log(me.nick + " " + (request || line.equals("PING") || line.equals("ACTIVE") || line.startsWith("/_mobile86 ") ? f[0] : "schreibt"));
        if (line.equals("PING")) {
            me.out.println("PONG");
        } else if (line.equals("ACTIVE")) {
            // Marks the user active; the protocol gives no answer.
        } else if (line.startsWith("/_mobile86 ")) {
            me.client = line.substring(11);
        } else if (request && f[0].equals("FEATURE_REQUEST")) {
            synchronized (lock) { wishes.add(me.nick + ": " + decode(f[2])); }
            me.out.println("FEATURE_REQUEST\t" + f[1] + "\t" + encode("ok", "true", "message", "Danke, dein Wunsch wurde gespeichert."));
        } else if (request && f[0].equals("CHANNEL_REQUEST")) {
            String name = decode(f[2]).getProperty("name", "").trim();
            String answer;
            synchronized (lock) {
                answer = name.isEmpty() || name.length() > 40 ? encode("ok", "false", "message", "Der Channelname braucht 1 bis 40 Zeichen.")
                        : !channels.add(name) ? encode("ok", "false", "message", "Den Channel " + name + " gibt es schon.")
                        : encode("ok", "true", "message", "Der Channel " + name + " wurde angelegt.");
            }
            me.out.println("CHANNEL_REQUEST\t" + f[1] + "\t" + answer);
        } else if (request && f[0].equals("PROFILE")) {
            String nick = new String(Base64.getDecoder().decode(f[2]), StandardCharsets.UTF_8);
            String answer;
            synchronized (lock) {
                Session other = online.get(nick);
                answer = !passwords.containsKey(nick) ? encode("ok", "false", "message", "Den Nickname " + nick + " gibt es nicht.")
                        : encode("nickname", nick, "online", String.valueOf(other != null), "channel", other == null ? "" : other.channel, "client", other == null ? "" : other.client);
            }
            me.out.println("PROFILE\t" + f[1] + "\t" + answer);
        } else {
            synchronized (lock) { for (Session s : online.values()) if (s.channel.equals(me.channel)) s.out.println(me.nick + ": " + line); }
        }
    }
}
