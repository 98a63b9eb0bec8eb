package com.prilavik.one.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's paths for profiles, profile settings, channels and profile picture uploads.
 * <p>
 * State (data/profile.json), under {@code state.profile}:
 * <ul>
 * <li>{@code users}: OneUserId → user (Id, Login, Email, FirstName, LastName, JobTitle, Department, Description,
 * ContactEmail, Phone, EnableChat, ImageFile, BannerFile). The token's user is found by id, Login or Email; the ids
 * and logins are those of the chat actors (data/chat.json).</li>
 * <li>{@code channels}: id → channel (Id, Name, Description, Mandatory, ImageFile, BannerFile, Subscribers: user
 * ids).</li>
 * <li>{@code settings}: profile key → the definition of an editable field (Visible, Enabled, Order, Multiline,
 * DefaultValue: language → text).</li>
 * <li>{@code files}: file name → {ContentType, Data (Base64)}: the stored pictures; {@code nextFile} numbers the
 * uploads. {@code company}: the company name of every user.</li>
 * </ul>
 * Paths:
 * <ul>
 * <li>GET users/me → the caller's user data {OneUserId, FirstName, LastName, FullName, ImageUrl, CompanyName}</li>
 * <li>GET users/profile/{id} → {Id, Name, FirstName, LastName, JobTitle, Department, Description, BannerUrl, ImageUrl,
 * EnableChat, ContactEmail, Phone}</li>
 * <li>GET users/profile/settings?language=xx → profile key → {Visible, Enabled, Order, Multiline, DefaultValue}, the
 * default value in that language</li>
 * <li>POST users/profile/me {key: "value", ...} stores the values of the enabled settings (other keys are ignored)
 * → the caller's profile</li>
 * <li>GET channels/{id} → {Id, Name, Description, BannerUrl, ImageUrl, Subscribed, Mandatory}</li>
 * <li>POST channels/{id}/subscribe subscribes the caller, DELETE unsubscribes (403 for a mandatory channel) →
 * {Id, Subscribed}</li>
 * <li>POST profile/image and profile/banner, multipart with a part "file": stores the picture as the caller's
 * picture or banner → {url}</li>
 * <li>GET profile/files/{name} (no token) → the stored picture</li>
 * </ul>
 */
final class ProfileRoutes {
    private ProfileRoutes() {}

    private static final String FILES = "profile/files/";

    static void register(StubServer s) {
        s.route("GET", "users/me", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(404);
            return StubServer.Reply.json(new JSONObject()
                    .put("OneUserId", me.getLong("Id"))
                    .put("FirstName", me.opt("FirstName"))
                    .put("LastName", me.opt("LastName"))
                    .put("FullName", fullName(me))
                    .put("ImageUrl", fileUrl(req, me.opt("ImageFile")))
                    .put("CompanyName", profile(s).opt("company")));
        });

        s.route("GET", "users/profile/", true, req -> {
            JSONObject user = profile(s).getJSONObject("users").optJSONObject(tail(req.path, "users/profile/"));
            return user == null ? StubServer.Reply.status(404) : StubServer.Reply.json(userProfile(req, user));
        });

        s.route("GET", "users/profile/settings", true, req -> {
            String language = req.query.getOrDefault("language", "en").toLowerCase(Locale.ROOT);
            JSONObject settings = profile(s).getJSONObject("settings"), out = new JSONObject();
            for (String key : keys(settings)) {
                JSONObject definition = new JSONObject(settings.getJSONObject(key).toString());
                JSONObject texts = definition.optJSONObject("DefaultValue");
                if (texts != null) definition.put("DefaultValue", localized(texts, language));
                out.put(key, definition);
            }
            return StubServer.Reply.json(out);
        });

        s.route("POST", "users/profile/me", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(404);
            JSONObject edits = req.json(), settings = profile(s).getJSONObject("settings");
            for (String key : keys(edits)) {
                JSONObject definition = settings.optJSONObject(key);
                if (definition != null && definition.optBoolean("Enabled")) me.put(key, edits.isNull(key) ? JSONObject.NULL : edits.getString(key));
            }
            return StubServer.Reply.json(userProfile(req, me));
        });

        s.route("GET", "channels/", true, req -> {
            JSONObject channel = profile(s).getJSONObject("channels").optJSONObject(tail(req.path, "channels/"));
            if (channel == null) return StubServer.Reply.status(404);
            JSONObject me = me(s, req);
            return StubServer.Reply.json(new JSONObject()
                    .put("Id", channel.getLong("Id"))
                    .put("Name", channel.opt("Name"))
                    .put("Description", channel.opt("Description"))
                    .put("BannerUrl", fileUrl(req, channel.opt("BannerFile")))
                    .put("ImageUrl", fileUrl(req, channel.opt("ImageFile")))
                    .put("Subscribed", me != null && indexOf(channel.getJSONArray("Subscribers"), me.getLong("Id")) >= 0)
                    .put("Mandatory", channel.optBoolean("Mandatory")));
        });

        s.route("POST", "channels/", true, req -> subscribe(s, req, true));
        s.route("DELETE", "channels/", true, req -> subscribe(s, req, false));

        s.route("POST", "profile/image", true, req -> upload(s, req, "ImageFile", "image"));
        s.route("POST", "profile/banner", true, req -> upload(s, req, "BannerFile", "banner"));

        s.route("GET", FILES, false, req -> {
            JSONObject file = profile(s).getJSONObject("files").optJSONObject(tail(req.path, FILES));
            if (file == null) return StubServer.Reply.status(404);
            return new StubServer.Reply(200, file.getString("ContentType"), Base64.getDecoder().decode(file.getString("Data")));
        });
    }

    /** Sets the caller's subscription of the channel at channels/{id}/subscribe; a mandatory channel stays. */
    private static StubServer.Reply subscribe(StubServer s, StubServer.Request req, boolean subscribe) throws Exception {
        String[] parts = req.path.split("/");
        if (parts.length != 3 || !parts[2].equals("subscribe")) return StubServer.Reply.status(404);
        JSONObject channel = profile(s).getJSONObject("channels").optJSONObject(parts[1]);
        JSONObject me = me(s, req);
        if (channel == null || me == null) return StubServer.Reply.status(404);
        if (!subscribe && channel.optBoolean("Mandatory")) return StubServer.Reply.status(403);
        JSONArray subscribers = channel.getJSONArray("Subscribers");
        int at = indexOf(subscribers, me.getLong("Id"));
        if (subscribe && at < 0) subscribers.put(me.getLong("Id"));
        if (!subscribe && at >= 0) subscribers.remove(at);
        return StubServer.Reply.json(new JSONObject().put("Id", channel.getLong("Id")).put("Subscribed", subscribe));
    }

    /** Stores the multipart part "file" as a new picture of the caller under {@code field} → {url}. */
    private static StubServer.Reply upload(StubServer s, StubServer.Request req, String field, String kind) throws Exception {
        JSONObject me = me(s, req);
        if (me == null) return StubServer.Reply.status(404);
        String contentType = req.header("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return StubServer.Reply.status(400);
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps every byte to one char, so the file's bytes survive the text search.
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("name=\"file\"")) continue;
            String data = part.substring(headerEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (bytes.length == 0) return StubServer.Reply.status(400);
            String type = "image/jpeg";
            for (String line : headers.split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
            JSONObject profile = profile(s);
            int n = profile.optInt("nextFile", 1);
            profile.put("nextFile", n + 1);
            String name = "u" + me.getLong("Id") + "-" + kind + "-" + n + ".jpg";
            profile.getJSONObject("files").put(name, new JSONObject()
                    .put("ContentType", type.equals("image/jpg") ? "image/jpeg" : type)
                    .put("Data", Base64.getEncoder().encodeToString(bytes)));
            me.put(field, name);
            return StubServer.Reply.json(new JSONObject().put("url", fileUrl(req, name)));
        }
        return StubServer.Reply.status(400);
    }

    /** A user's profile as users/profile/{id} answers it. */
    private static JSONObject userProfile(StubServer.Request req, JSONObject user) throws Exception {
        JSONObject out = new JSONObject().put("Id", user.getLong("Id")).put("Name", fullName(user));
        for (String key : new String[] {"FirstName", "LastName", "JobTitle", "Department", "Description", "EnableChat", "ContactEmail", "Phone"})
            out.put(key, user.has(key) ? user.get(key) : JSONObject.NULL);
        return out.put("BannerUrl", fileUrl(req, user.opt("BannerFile"))).put("ImageUrl", fileUrl(req, user.opt("ImageFile")));
    }

    private static String fullName(JSONObject user) {
        return (user.optString("FirstName", "") + " " + user.optString("LastName", "")).trim();
    }

    /** The absolute URL of a stored file, on the host the request came to; JSON null for none. */
    private static Object fileUrl(StubServer.Request req, Object name) {
        if (name == null || name == JSONObject.NULL) return JSONObject.NULL;
        return "http://" + req.header("Host") + "/" + FILES + name;
    }

    /** The caller's user, found by the token's user as id, Login or Email; null when unknown. */
    private static JSONObject me(StubServer s, StubServer.Request req) throws Exception {
        JSONObject users = profile(s).getJSONObject("users");
        if (users.has(req.user)) return users.getJSONObject(req.user);
        for (String id : keys(users)) {
            JSONObject u = users.getJSONObject(id);
            if (req.user.equalsIgnoreCase(u.optString("Login")) || req.user.equalsIgnoreCase(u.optString("Email"))) return u;
        }
        return null;
    }

    private static JSONObject profile(StubServer s) throws Exception { return s.state.getJSONObject("profile"); }

    /** The text of {@code texts} (language → text) for {@code language} ("sv-SE" → "sv"), else English. */
    private static Object localized(JSONObject texts, String language) {
        String short_ = language.split("[-_]")[0];
        if (texts.has(language)) return texts.opt(language);
        if (texts.has(short_)) return texts.opt(short_);
        return texts.has("en") ? texts.opt("en") : JSONObject.NULL;
    }

    /** The path after {@code prefix}, without a trailing slash. */
    private static String tail(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
    }

    private static java.util.List<String> keys(JSONObject json) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static int indexOf(JSONArray array, long value) {
        for (int i = 0; i < array.length(); i++) if (array.optLong(i) == value) return i;
        return -1;
    }
}
