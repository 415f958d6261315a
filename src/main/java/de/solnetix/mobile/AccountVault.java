package de.solnetix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved accounts: a JSON array in the app's private preferences, and the id of the account that logs in
 * automatically on start.
 */
final class AccountVault {
    private final SharedPreferences store;

    AccountVault(Context context) { store = context.getSharedPreferences("accounts92", Context.MODE_PRIVATE); }

    private JSONArray accounts() throws Exception { return new JSONArray(store.getString("accounts", "[]")); }

    private static int find(JSONArray all, String id) {
        for (int i = 0; i < all.length(); i++) if (id.equals(all.optJSONObject(i).optString("id"))) return i;
        return -1;
    }

    private SharedPreferences.Editor write(JSONArray all) { return store.edit().putString("accounts", all.toString()); }

    private void save(SharedPreferences.Editor e) throws IOException {
        if (!e.commit()) throw new IOException("Die Accounts konnten nicht gespeichert werden.");
    }

    /** Adds or updates the account, makes it the auto-login account and returns its id. */
    String remember(String nick, String password, String host, int port, boolean tls, String channel) throws Exception {
        JSONArray all = accounts();
        String id = nick + "@" + host + ":" + port;
        int at = find(all, id);
        JSONObject a = at < 0 ? new JSONObject().put("photo", "") : all.getJSONObject(at);
        a.put("id", id).put("nickname", nick).put("password", password).put("host", host).put("port", port).put("tls", tls).put("channel", channel);
        all.put(at < 0 ? all.length() : at, a);
        save(write(all).putString("auto", id));
        return id;
    }

    /** The accounts for the page, without their passwords, and the id of the auto-login account. */
    JSONObject list() throws Exception {
        JSONArray all = accounts();
        for (int i = 0; i < all.length(); i++) all.getJSONObject(i).remove("password");
        return new JSONObject().put("accounts", all).put("auto", store.getString("auto", ""));
    }

    /** The stored account with its password, or null; "" stands for the auto-login account. */
    JSONObject login(String id) throws Exception {
        if (id.isEmpty()) id = store.getString("auto", "");
        JSONArray all = accounts();
        int at = id.isEmpty() ? -1 : find(all, id);
        return at < 0 ? null : all.getJSONObject(at);
    }

    void logout() throws IOException { save(store.edit().remove("auto")); }

    void remove(String id, boolean all) throws Exception {
        if (all) { save(store.edit().remove("accounts").remove("auto")); return; }
        JSONArray accounts = accounts();
        int at = find(accounts, id);
        if (at >= 0) accounts.remove(at);
        SharedPreferences.Editor e = write(accounts);
        if (id.equals(store.getString("auto", ""))) e.remove("auto");
        save(e);
    }

    void photo(String id, String url) throws Exception {
        JSONArray all = accounts();
        int at = find(all, id);
        if (at < 0) return;
        all.getJSONObject(at).put("photo", url);
        save(write(all));
    }
}
