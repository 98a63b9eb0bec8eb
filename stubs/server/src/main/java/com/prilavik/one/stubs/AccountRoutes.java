package com.prilavik.one.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's paths for sign-in, token refresh, the account's settings, the terms of use and the password
 * change.
 * <p>
 * State (data/account.json), under {@code state.account}:
 * <ul>
 * <li>{@code users}: login → {email, password, touchAuthEnabled, pinAuthRequired, changePasswordAllowed,
 * contentAccessAllowedFor (seconds, 0 = no content lock), deleted}. A user signs in with the login or the e-mail.</li>
 * <li>{@code company}: the settings every user gets (accentColor, companyLogo, cacheEnabled, …).</li>
 * <li>{@code tokenLifetimeSeconds}: how long an issued token is valid.</li>
 * <li>{@code terms}: {version, texts: language → HTML}; {@code acceptedTerms}: login → {version, language,
 * acceptedAt}.</li>
 * <li>{@code refreshTokens}: refresh token id → {user, accessToken}: one per issued token; a refresh uses it up.</li>
 * </ul>
 * Paths:
 * <ul>
 * <li>GET account/signin/?id=… → the sign-in page: a form with the inputs username, Email and password that POSTs
 * back</li>
 * <li>POST account/signin/ (form) → for a right login/e-mail and password, a page whose script calls
 * {@code window.external.notify(token JSON)}: {securityToken (an SWT: HTML-escaped XML holding the Base64 access
 * token), tokenType, refreshTokenId, expires (unix seconds), contentAccessAllowedFor, changePasswordAllowed}; for a
 * deleted user the same call with {error, statusCode: 403}; for wrong credentials the form again with an error</li>
 * <li>POST token/refresh {refreshTokenId, accessToken} → a new token JSON (the old access token and refresh id end),
 * or 401 {error, statusCode}</li>
 * <li>GET account/settings → the caller's settings: the company settings plus {userId (the e-mail),
 * touchAuthEnabled, pinAuthRequired, accounts: [{Id, Name}] (the channels of data/profile.json the user
 * subscribes to)}</li>
 * <li>GET account/terms → {version, content, language}, in the language of the Accept-Language header (else
 * English)</li>
 * <li>POST account/terms/accept {version, language} → stores the caller's acceptance → {version, accepted: true}; 409
 * for another version than the current one</li>
 * <li>GET account/changepassword/?id=… (no token) → the change-password form for that user (login or e-mail); POST
 * it (form: id, currentPassword, newPassword, confirmPassword) → changes the stored password, or the form with an
 * error; 403 for a user who may not change it</li>
 * </ul>
 */
final class AccountRoutes {
    private AccountRoutes() {}

    static final String SWT = "http://schemas.xmlsoap.org/ws/2009/11/swt-token-profile-1.0";

    static void register(StubServer s) {
        s.route("GET", "account/signin", false, req -> StubServer.Reply.html(signInPage(null)));

        s.route("POST", "account/signin", false, req -> {
            Map<String, String> form = form(req);
            String login = findUser(s, form.get("username"));
            if (login == null) login = findUser(s, form.get("Email"));
            JSONObject user = login == null ? null : users(s).getJSONObject(login);
            if (user == null || !user.optString("password").equals(form.getOrDefault("password", ""))) {
                return StubServer.Reply.html(signInPage("Wrong user name or password."));
            }
            JSONObject result = user.optBoolean("deleted")
                    ? new JSONObject().put("error", "The user has been deleted.").put("statusCode", 403)
                    : issue(s, login);
            return StubServer.Reply.html(notifyPage(result));
        });

        s.route("POST", "token/refresh", false, req -> {
            JSONObject body = req.json();
            JSONObject refreshTokens = account(s).getJSONObject("refreshTokens");
            String id = body.optString("refreshTokenId");
            JSONObject issued = refreshTokens.optJSONObject(id);
            if (issued == null || !issued.getString("accessToken").equals(body.optString("accessToken"))) {
                return StubServer.Reply.json(401, new JSONObject().put("error", "Unknown refresh token.").put("statusCode", 401));
            }
            refreshTokens.remove(id);
            s.tokens.remove(issued.getString("accessToken"));
            return StubServer.Reply.json(issue(s, issued.getString("user")));
        });

        s.route("GET", "account/settings", true, req -> {
            String login = findUser(s, req.user);
            if (login == null) return StubServer.Reply.status(404);
            JSONObject user = users(s).getJSONObject(login);
            JSONObject settings = new JSONObject(account(s).getJSONObject("company").toString());
            return StubServer.Reply.json(settings
                    .put("userId", user.getString("email"))
                    .put("touchAuthEnabled", user.optBoolean("touchAuthEnabled"))
                    .put("pinAuthRequired", user.optBoolean("pinAuthRequired"))
                    .put("accounts", accounts(s, login, user)));
        });

        s.route("GET", "account/terms", true, req -> {
            JSONObject terms = account(s).getJSONObject("terms");
            JSONObject texts = terms.getJSONObject("texts");
            String language = language(req);
            if (!texts.has(language)) language = "en";
            return StubServer.Reply.json(new JSONObject()
                    .put("version", terms.getInt("version"))
                    .put("content", texts.getString(language))
                    .put("language", language));
        });

        s.route("POST", "account/terms/accept", true, req -> {
            JSONObject body = req.json();
            int version = account(s).getJSONObject("terms").getInt("version");
            if (body.optInt("version", -1) != version) {
                return StubServer.Reply.json(409, new JSONObject().put("error", "These are not the current terms.").put("statusCode", 409));
            }
            String login = findUser(s, req.user);
            account(s).getJSONObject("acceptedTerms").put(login != null ? login : req.user, new JSONObject()
                    .put("version", version)
                    .put("language", body.optString("language", "en"))
                    .put("acceptedAt", System.currentTimeMillis() / 1000));
            return StubServer.Reply.json(new JSONObject().put("version", version).put("accepted", true));
        });

        s.route("GET", "account/changepassword", false, req -> {
            String login = findUser(s, req.query.get("id"));
            if (login == null) return new StubServer.Reply(404, "text/html; charset=utf-8", page("Change password", "<p>Unknown user.</p>"));
            if (!users(s).getJSONObject(login).optBoolean("changePasswordAllowed")) return forbidden();
            return StubServer.Reply.html(changePasswordPage(req.query.get("id"), null));
        });

        s.route("POST", "account/changepassword", false, req -> {
            Map<String, String> form = form(req);
            String id = form.getOrDefault("id", req.query.get("id"));
            String login = findUser(s, id);
            if (login == null) return new StubServer.Reply(404, "text/html; charset=utf-8", page("Change password", "<p>Unknown user.</p>"));
            JSONObject user = users(s).getJSONObject(login);
            if (!user.optBoolean("changePasswordAllowed")) return forbidden();
            String current = form.getOrDefault("currentPassword", ""), next = form.getOrDefault("newPassword", "");
            String error = !user.optString("password").equals(current) ? "The current password is wrong."
                    : next.length() < 8 ? "The new password must have at least 8 characters."
                    : !next.equals(form.get("confirmPassword")) ? "The new passwords do not match."
                    : next.equals(current) ? "The new password must differ from the current one."
                    : null;
            if (error != null) return StubServer.Reply.html(changePasswordPage(id, error));
            user.put("password", next);
            return StubServer.Reply.html(new String(page("Change password", "<p id=\"done\">Your password has been changed.</p>"), StandardCharsets.UTF_8));
        });
    }

    private static JSONObject account(StubServer s) throws Exception { return s.state.getJSONObject("account"); }

    private static JSONObject users(StubServer s) throws Exception { return account(s).getJSONObject("users"); }

    /** The login of the user whose login or e-mail is {@code name} (case-insensitive), or null. */
    private static String findUser(StubServer s, String name) throws Exception {
        if (name == null || name.isBlank()) return null;
        JSONObject users = users(s);
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String login = it.next();
            if (login.equalsIgnoreCase(name.trim()) || users.getJSONObject(login).optString("email").equalsIgnoreCase(name.trim())) return login;
        }
        return null;
    }

    /** Issues an access token and a refresh token id for {@code login}: the token JSON the app parses. */
    private static JSONObject issue(StubServer s, String login) throws Exception {
        JSONObject user = users(s).getJSONObject(login);
        String token = s.issueToken(login);
        String refreshId = UUID.randomUUID().toString();
        account(s).getJSONObject("refreshTokens").put(refreshId, new JSONObject().put("user", login).put("accessToken", token));
        String swt = "<wsse:BinarySecurityToken>" + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))
                + "</wsse:BinarySecurityToken>";
        return new JSONObject()
                .put("securityToken", escape(swt))
                .put("tokenType", SWT)
                .put("refreshTokenId", refreshId)
                .put("expires", System.currentTimeMillis() / 1000 + account(s).optLong("tokenLifetimeSeconds", 3600))
                .put("contentAccessAllowedFor", String.valueOf(user.optLong("contentAccessAllowedFor", 0)))
                .put("changePasswordAllowed", user.optBoolean("changePasswordAllowed"));
    }

    /** The channels of data/profile.json that the user subscribes to, as [{Id, Name}]. */
    private static JSONArray accounts(StubServer s, String login, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject profile = s.state.optJSONObject("profile");
        if (profile == null) return out;
        long profileId = -1;
        JSONObject profileUsers = profile.optJSONObject("users");
        if (profileUsers != null) for (Iterator<String> it = profileUsers.keys(); it.hasNext(); ) {
            JSONObject u = profileUsers.getJSONObject(it.next());
            if (login.equalsIgnoreCase(u.optString("Login")) || user.optString("email").equalsIgnoreCase(u.optString("Email"))) profileId = u.optLong("Id", -1);
        }
        JSONObject channels = profile.optJSONObject("channels");
        if (channels == null) return out;
        for (Iterator<String> it = channels.keys(); it.hasNext(); ) {
            JSONObject channel = channels.getJSONObject(it.next());
            JSONArray subscribers = channel.optJSONArray("Subscribers");
            for (int i = 0; subscribers != null && i < subscribers.length(); i++) {
                if (subscribers.optLong(i) == profileId) {
                    out.put(new JSONObject().put("Id", channel.getLong("Id")).put("Name", channel.optString("Name")));
                    break;
                }
            }
        }
        return out;
    }

    /** The first language of the Accept-Language header ("sv-SE,sv;q=0.9" → "sv"), else "en". */
    private static String language(StubServer.Request req) {
        String header = req.header("Accept-Language");
        if (header == null || header.isBlank()) return "en";
        return header.split("[,;]")[0].trim().split("-")[0].toLowerCase(Locale.ROOT);
    }

    /** The fields of a form-urlencoded body. */
    private static Map<String, String> form(StubServer.Request req) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : req.text().split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            fields.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return fields;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String signInPage(String error) {
        return new String(page("Sign in", "<h1>Sign in</h1>"
                + (error != null ? "<p id=\"error\">" + escape(error) + "</p>" : "")
                + "<form method=\"post\" action=\"\">"
                + "<p><label>User name <input type=\"text\" id=\"username\" name=\"username\"></label></p>"
                + "<p><label>or e-mail <input type=\"email\" id=\"Email\" name=\"Email\"></label></p>"
                + "<p><label>Password <input type=\"password\" id=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>"), StandardCharsets.UTF_8);
    }

    /** The page that hands {@code result} to the app: the browser engine's {@code external} object. */
    private static String notifyPage(JSONObject result) {
        return new String(page("Signing in", "<p>Signing in…</p><script>\n"
                + "var result = " + result.toString().replace("</", "<\\/") + ";\n"
                + "window.external.notify(JSON.stringify(result));\n"
                + "</script>"), StandardCharsets.UTF_8);
    }

    private static String changePasswordPage(String id, String error) {
        return new String(page("Change password", "<h1>Change password</h1>"
                + (error != null ? "<p id=\"error\">" + escape(error) + "</p>" : "")
                + "<form method=\"post\" action=\"\">"
                + "<input type=\"hidden\" name=\"id\" value=\"" + escape(id == null ? "" : id) + "\">"
                + "<p><label>Current password <input type=\"password\" id=\"currentPassword\" name=\"currentPassword\"></label></p>"
                + "<p><label>New password <input type=\"password\" id=\"newPassword\" name=\"newPassword\"></label></p>"
                + "<p><label>Repeat the new password <input type=\"password\" id=\"confirmPassword\" name=\"confirmPassword\"></label></p>"
                + "<p><button type=\"submit\">Change password</button></p></form>"), StandardCharsets.UTF_8);
    }

    private static StubServer.Reply forbidden() {
        return new StubServer.Reply(403, "text/html; charset=utf-8", page("Change password", "<p>You may not change your password here.</p>"));
    }
}
