package com.prilavik.one.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's paths for the preference screens. State: {@code state.preferences} with supportEmail,
 * accounts (user → account list, "*" for users without their own), systems (Id, Name, Description, Logins: the
 * system's own user name → password), savedLogins (user → system id → saved user name), subscriptionDefaults and
 * subscriptions (user → push type name → on/off).
 * <ul>
 * <li>GET settings/account → {SupportEmail, Accounts}</li>
 * <li>GET credential/systems → {Systems: [{Id, Name, Description, UserName}]}</li>
 * <li>POST credential/setcredentials {username, password, systemId, language} → {Success, Message}; the log-in is
 * checked against the system's Logins and, when valid, saved for the user</li>
 * <li>GET profile/subscribed/2 → {Default, CommentOnMyCard, ChatMessage, Mention}</li>
 * <li>POST profile/subscribe/{type}/2 with the body true or false → 200, empty; type is the push type's number:
 * 0 Default (the master switch), 1 CommentOnMyCard, 3 ChatMessage, 4 Mention</li>
 * </ul>
 */
final class PreferenceRoutes {
    private PreferenceRoutes() {}

    /** Push type names by their number in the subscribe path; 2 (CommentAfterMyComment) has no switch. */
    private static final String[] PUSH_TYPES = {"Default", "CommentOnMyCard", null, "ChatMessage", "Mention"};

    static void register(StubServer s) {
        s.route("GET", "settings/account", true, req -> {
            JSONObject prefs = prefs(s);
            JSONObject accounts = prefs.getJSONObject("accounts");
            JSONArray mine = accounts.has(req.user) ? accounts.getJSONArray(req.user) : accounts.getJSONArray("*");
            return StubServer.Reply.json(new JSONObject()
                    .put("SupportEmail", prefs.getString("supportEmail"))
                    .put("Accounts", mine));
        });

        s.route("GET", "credential/systems", true, req -> {
            JSONObject saved = prefs(s).getJSONObject("savedLogins").optJSONObject(req.user);
            JSONArray systems = prefs(s).getJSONArray("systems"), out = new JSONArray();
            for (int i = 0; i < systems.length(); i++) {
                JSONObject system = systems.getJSONObject(i);
                String id = system.getString("Id");
                out.put(new JSONObject()
                        .put("Id", id)
                        .put("Name", system.getString("Name"))
                        .put("Description", system.optString("Description"))
                        .put("UserName", saved != null && saved.has(id) ? saved.getString(id) : JSONObject.NULL));
            }
            return StubServer.Reply.json(new JSONObject().put("Systems", out));
        });

        s.route("POST", "credential/setcredentials", true, req -> {
            JSONObject body = req.json();
            String systemId = body.optString("systemId"), username = body.optString("username").trim();
            String password = body.optString("password");
            JSONObject system = system(s, systemId);
            if (system == null) return result(false, "Unknown system: " + systemId);
            if (username.isEmpty() || password.isEmpty()) return result(false, "Enter your user name and password for " + system.getString("Name") + ".");
            JSONObject logins = system.getJSONObject("Logins");
            if (!logins.has(username) || !logins.getString(username).equals(password)) {
                return result(false, "The user name or password is not valid for " + system.getString("Name") + ".");
            }
            JSONObject saved = prefs(s).getJSONObject("savedLogins");
            if (!saved.has(req.user)) saved.put(req.user, new JSONObject());
            saved.getJSONObject(req.user).put(systemId, username);
            return result(true, "");
        });

        s.route("GET", "profile/subscribed/2", true, req -> StubServer.Reply.json(subscriptions(s, req.user)));

        s.route("POST", "profile/subscribe/", true, req -> {
            String[] parts = req.path.substring("profile/subscribe/".length()).split("/");
            if (parts.length != 2 || !parts[1].equals("2") || !parts[0].matches("\\d+")) return StubServer.Reply.status(404);
            int type = Integer.parseInt(parts[0]);
            if (type >= PUSH_TYPES.length || PUSH_TYPES[type] == null) return StubServer.Reply.status(404);
            String value = req.text().trim();
            if (!value.equals("true") && !value.equals("false")) return StubServer.Reply.status(400);
            JSONObject all = prefs(s).getJSONObject("subscriptions");
            all.put(req.user, subscriptions(s, req.user).put(PUSH_TYPES[type], Boolean.parseBoolean(value)));
            return StubServer.Reply.status(200);
        });
    }

    private static JSONObject prefs(StubServer s) throws Exception {
        return s.state.getJSONObject("preferences");
    }

    private static JSONObject system(StubServer s, String id) throws Exception {
        JSONArray systems = prefs(s).getJSONArray("systems");
        for (int i = 0; i < systems.length(); i++) {
            if (systems.getJSONObject(i).getString("Id").equals(id)) return systems.getJSONObject(i);
        }
        return null;
    }

    /** The user's push settings: the defaults overlaid with what the user has changed (a new object). */
    private static JSONObject subscriptions(StubServer s, String user) throws Exception {
        JSONObject out = new JSONObject(prefs(s).getJSONObject("subscriptionDefaults").toString());
        JSONObject mine = prefs(s).getJSONObject("subscriptions").optJSONObject(user);
        if (mine != null) for (java.util.Iterator<String> it = mine.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, mine.getBoolean(k));
        }
        return out;
    }

    private static StubServer.Reply result(boolean success, String message) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("Success", success).put("Message", message));
    }
}
