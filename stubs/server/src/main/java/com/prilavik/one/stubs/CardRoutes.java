package com.prilavik.one.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's paths for cards, streams, favourites, execute/method, metrics.
 * <p>
 * State (data/cards.json):
 * <ul>
 * <li>{@code state.cards}: every card (Id, DefinitionKey, InstanceId, TemplateId, AppId, Type, Title, Text, SortKey,
 * Timestamp, IsImportant, IsOnline, IsDismissable, HasRoundedHeader, IsAvailableOffline, Completed, ChannelId,
 * UserId, Source {Title, Icon}, Data: the card's view-model values). A card is sent with its definition inlined as
 * {@code Definition} and the caller's {@code IsBookmarked}.</li>
 * <li>{@code state.definitions}: key → card definition (the card's app: Id, Version, IsTask, Methods, ViewModel,
 * Screens, ...); a definition with IsTask makes its cards tasks (the tasks stream holds those not Completed).</li>
 * <li>{@code state.favorites}: user → ids of the cards that user bookmarked.</li>
 * </ul>
 * Paths (all need a token):
 * <ul>
 * <li>GET cards/sync/?count=N[&filter=tasks|fav|channel:{id}|user:{id}] → {Count, List: [card]}, newest first
 * (SortKey); no filter is the hub, every card</li>
 * <li>GET cards/search/?q=text&count=N&skip=M → {Count, List: [card]}: cards whose title, text or source contain
 * the text (case-insensitive)</li>
 * <li>GET cards/card/{id}/ → the card</li>
 * <li>GET cards/definition/{key} → the definition, with its Key</li>
 * <li>GET cards/favorites/{id} bookmarks the card for the caller, POST cards/favorites/{id} removes the bookmark
 * → {Id, IsBookmarked}</li>
 * <li>POST social/posts {Text} → {Id}: a new post card from the caller at the top of the hub</li>
 * </ul>
 */
final class CardRoutes {
    private CardRoutes() {}

    /** The definition of the cards that social posts create. */
    private static final String POST_DEFINITION = "social-post";

    static void register(StubServer s) {
        s.route("GET", "cards/sync", true, req -> {
            String filter = req.query.getOrDefault("filter", "");
            List<JSONObject> matched = new ArrayList<>();
            for (JSONObject card : sorted(s)) if (matches(s, card, filter, req.user)) matched.add(card);
            return StubServer.Reply.json(page(s, matched, req, req.user));
        });

        s.route("GET", "cards/search", true, req -> {
            String q = req.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return StubServer.Reply.status(400);
            List<JSONObject> matched = new ArrayList<>();
            for (JSONObject card : sorted(s)) if (searchText(card).contains(q)) matched.add(card);
            return StubServer.Reply.json(page(s, matched, req, req.user));
        });

        s.route("GET", "cards/card/", true, req -> {
            JSONObject card = card(s, idIn(req.path, "cards/card/"));
            return card == null ? StubServer.Reply.status(404) : StubServer.Reply.json(cardJson(s, card, req.user));
        });

        s.route("GET", "cards/definition/", true, req -> {
            String key = req.path.substring("cards/definition/".length()).replaceAll("/+$", "");
            JSONObject definition = s.state.getJSONObject("definitions").optJSONObject(key);
            if (definition == null) return StubServer.Reply.status(404);
            return StubServer.Reply.json(new JSONObject(definition.toString()).put("Key", key));
        });

        s.route("GET", "cards/favorites/", true, req -> setFavorite(s, req, true));
        s.route("POST", "cards/favorites/", true, req -> setFavorite(s, req, false));

        s.route("POST", "social/posts", true, req -> {
            String text = req.json().optString("Text").trim();
            if (text.isEmpty()) return StubServer.Reply.status(400);
            long now = System.currentTimeMillis();
            int id = nextCardId(s);
            JSONObject card = new JSONObject()
                    .put("Id", id)
                    .put("DefinitionKey", POST_DEFINITION)
                    .put("InstanceId", "post-" + id)
                    .put("AppId", "social")
                    .put("Type", 0)
                    .put("Title", authorName(s, req.user))
                    .put("Text", text)
                    .put("SortKey", now)
                    .put("Timestamp", now)
                    .put("IsDismissable", true)
                    .put("IsAvailableOffline", true)
                    .put("Source", new JSONObject().put("Title", authorName(s, req.user)));
            Long userId = userId(s, req.user);
            if (userId != null) card.put("UserId", userId);
            s.state.getJSONArray("cards").put(card);
            return StubServer.Reply.json(new JSONObject().put("Id", id));
        });

        // --- micro-apps ---
        // state.apps: app id -> the micro-app (Id, Version, StartScreen, Methods, ViewModel, AppSettings, Screens).
        // GET apps/{id}[?version=V&category=C] -> the app; 404 for an unknown id.
        s.route("GET", "apps/", true, req -> {
            String id = req.path.substring("apps/".length()).replaceAll("/+$", "");
            JSONObject apps = s.state.optJSONObject("apps");
            JSONObject app = apps == null ? null : apps.optJSONObject(id);
            return app == null ? StubServer.Reply.status(404) : StubServer.Reply.json(app);
        });

        // --- actions ---
        s.route("POST", "execute/method", true, req -> executeMethod(s, req));
        s.route("POST", "badging/clientmetric", true, req -> clientMetric(s, req));
    }

    /** GET (bookmark) or POST (remove the bookmark) cards/favorites/{id} for the caller. */
    private static StubServer.Reply setFavorite(StubServer s, StubServer.Request req, boolean bookmarked) throws Exception {
        int id = idIn(req.path, "cards/favorites/");
        if (card(s, id) == null) return StubServer.Reply.status(404);
        JSONObject favorites = s.state.getJSONObject("favorites");
        JSONArray mine = favorites.optJSONArray(req.user);
        if (mine == null) {
            mine = new JSONArray();
            favorites.put(req.user, mine);
        }
        int at = indexOf(mine, id);
        if (bookmarked && at < 0) mine.put(id);
        if (!bookmarked && at >= 0) mine.remove(at);
        return StubServer.Reply.json(new JSONObject().put("Id", id).put("IsBookmarked", bookmarked));
    }

    /** Whether {@code card} belongs to the stream {@code filter} ("" = the hub) of {@code user}. */
    private static boolean matches(StubServer s, JSONObject card, String filter, String user) throws Exception {
        if (filter.isEmpty()) return true;
        if (filter.equals("tasks")) return isTask(s, card) && !card.optBoolean("Completed");
        if (filter.equals("fav")) return isFavorite(s, user, card.getInt("Id"));
        if (filter.startsWith("channel:")) return card.has("ChannelId") && String.valueOf(card.getLong("ChannelId")).equals(filter.substring(8));
        if (filter.startsWith("user:")) return card.has("UserId") && String.valueOf(card.getLong("UserId")).equals(filter.substring(5));
        return false;
    }

    /** Whether the card's definition makes it a task. */
    private static boolean isTask(StubServer s, JSONObject card) throws Exception {
        JSONObject definition = s.state.getJSONObject("definitions").optJSONObject(card.optString("DefinitionKey"));
        return definition != null && definition.optBoolean("IsTask");
    }

    /** {Count, List}: the matched cards from {@code skip}, at most {@code count} of them (default 20). */
    private static JSONObject page(StubServer s, List<JSONObject> matched, StubServer.Request req, String user) throws Exception {
        int skip = Math.max(0, intParam(req, "skip", 0));
        int count = Math.max(0, intParam(req, "count", 20));
        JSONArray list = new JSONArray();
        for (int i = skip; i < matched.size() && i < skip + count; i++) list.put(cardJson(s, matched.get(i), user));
        return new JSONObject().put("Count", matched.size()).put("List", list);
    }

    /**
     * The card as the app reads it: the stored card, its definition as Definition, the caller's bookmark, and Data
     * holding the card's values for its view model, with Title, Text and $meta.title added.
     */
    private static JSONObject cardJson(StubServer s, JSONObject card, String user) throws Exception {
        JSONObject out = new JSONObject(card.toString());
        JSONObject data = out.optJSONObject("Data");
        if (data == null) {
            data = new JSONObject();
            out.put("Data", data);
        }
        data.put("Title", card.optString("Title")).put("Text", card.optString("Text"))
                .put("$meta", new JSONObject().put("title", card.optString("Title")));
        JSONObject definition = s.state.getJSONObject("definitions").optJSONObject(card.optString("DefinitionKey"));
        if (definition != null) out.put("Definition", new JSONObject(definition.toString()).put("Key", card.optString("DefinitionKey")));
        out.put("IsBookmarked", isFavorite(s, user, card.getInt("Id")));
        return out;
    }

    /** Every card, newest (highest SortKey) first. */
    private static List<JSONObject> sorted(StubServer s) throws Exception {
        JSONArray cards = s.state.getJSONArray("cards");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) list.add(cards.getJSONObject(i));
        list.sort((a, b) -> Long.compare(b.optLong("SortKey"), a.optLong("SortKey")));
        return list;
    }

    static JSONObject card(StubServer s, int id) throws Exception {
        JSONArray cards = s.state.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getInt("Id") == id) return cards.getJSONObject(i);
        return null;
    }

    private static int nextCardId(StubServer s) throws Exception {
        int max = 0;
        JSONArray cards = s.state.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) max = Math.max(max, cards.getJSONObject(i).getInt("Id"));
        return max + 1;
    }

    private static boolean isFavorite(StubServer s, String user, int id) throws Exception {
        JSONArray mine = s.state.getJSONObject("favorites").optJSONArray(user);
        return mine != null && indexOf(mine, id) >= 0;
    }

    private static int indexOf(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i, Integer.MIN_VALUE) == id) return i;
        return -1;
    }

    private static String searchText(JSONObject card) {
        JSONObject source = card.optJSONObject("Source");
        return (card.optString("Title") + "\n" + card.optString("Text") + "\n" + (source == null ? "" : source.optString("Title")))
                .toLowerCase(Locale.ROOT);
    }

    /** The chat user whose login, e-mail or id the token's user is (state.chat.actors), or null. */
    private static JSONObject actor(StubServer s, String user) throws Exception {
        JSONObject chat = s.state.optJSONObject("chat");
        JSONArray actors = chat == null ? null : chat.optJSONArray("actors");
        if (actors == null) return null;
        for (int i = 0; i < actors.length(); i++) {
            JSONObject a = actors.getJSONObject(i);
            if (user.equalsIgnoreCase(a.optString("Login")) || user.equalsIgnoreCase(a.optString("Email"))
                    || user.equals(String.valueOf(a.optLong("Id")))) return a;
        }
        return null;
    }

    private static Long userId(StubServer s, String user) throws Exception {
        JSONObject a = actor(s, user);
        return a == null ? null : a.getLong("Id");
    }

    private static String authorName(StubServer s, String user) throws Exception {
        JSONObject a = actor(s, user);
        return a == null ? user : a.optString("Name", user);
    }

    /** The integer after {@code prefix} in {@code path} ("cards/card/12/" → 12); -1 when there is none. */
    private static int idIn(String path, String prefix) {
        String rest = path.substring(prefix.length()).replaceAll("/+$", "");
        try {
            return Integer.parseInt(rest);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int intParam(StubServer.Request req, String name, int fallback) {
        try {
            return Integer.parseInt(req.query.getOrDefault(name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // --- actions: execute/method and badging/clientmetric ---

    /**
     * POST execute/method: runs a server method of a card's app on the card's state. The body is the app's call
     * {AppId, CardId (the instance id), CardIdFromCard (the card id), Name (the method), Arguments, ViewModel {values}}.
     * The method's rule is {@code state.methods.{DefinitionKey}.{Name}}; a method that the definition's Methods list
     * names but no rule covers only stores the values. In order:
     * <ul>
     * <li>Error {Message, StatusCode, SystemName}: answers {Error} and changes nothing.</li>
     * <li>DelayMs: the first call waits that long and then fails (504) without changing anything (the app has
     * timed out meanwhile and may retry); later calls go on.</li>
     * <li>The posted view-model values are stored in the card's Data, then Set {name: value} sets Data values.</li>
     * <li>CardState n: stored on the card (2 also completes it); answers {CardState: n}, and the app reloads the card.</li>
     * <li>Otherwise the answer is the new screen: {ViewModel: the card's Data, Screens: the rule's Screens,
     * Completed: the rule's Completed}; Completed also completes the card.</li>
     * </ul>
     * An unknown card or method answers {Error}.
     */
    private static StubServer.Reply executeMethod(StubServer s, StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String name = body.optString("Name", "");
        int id = body.optInt("CardIdFromCard", 0);
        JSONObject card = id > 0 ? card(s, id) : cardByInstance(s, body.optString("CardId", ""));
        if (card == null) return methodError("The card was not found.", 404);

        String key = card.optString("DefinitionKey");
        JSONObject rules = s.state.optJSONObject("methods");
        JSONObject rule = rules == null || rules.optJSONObject(key) == null ? null : rules.getJSONObject(key).optJSONObject(name);
        if (rule == null && !listsMethod(s.state.getJSONObject("definitions").optJSONObject(key), name)) {
            return methodError("The method \"" + name + "\" does not exist.", 404);
        }
        if (rule == null) rule = new JSONObject();
        if (rule.has("Error")) return StubServer.Reply.json(new JSONObject().put("Error", rule.getJSONObject("Error")));

        long delay = rule.optLong("DelayMs");
        if (delay > 0 && !rule.optBoolean("Delayed")) {
            rule.put("Delayed", true);
            s.state.wait(delay); // releases the state's lock meanwhile
            return StubServer.Reply.status(504);
        }

        JSONObject data = card.optJSONObject("Data");
        if (data == null) {
            data = new JSONObject();
            card.put("Data", data);
        }
        putAll(data, body.optJSONObject("ViewModel"));
        putAll(data, rule.optJSONObject("Set"));

        if (rule.has("CardState")) {
            int state = rule.getInt("CardState");
            card.put("CardState", state);
            if (state == 2) card.put("Completed", true);
            return StubServer.Reply.json(new JSONObject().put("CardState", state));
        }
        boolean completed = rule.optBoolean("Completed");
        if (completed) card.put("Completed", true);
        JSONObject answer = new JSONObject().put("ViewModel", new JSONObject(data.toString())).put("Completed", completed);
        if (rule.has("Screens")) answer.put("Screens", new JSONArray(rule.getJSONArray("Screens").toString()));
        return StubServer.Reply.json(answer);
    }

    /** POST badging/clientmetric {CardId, Action}: records the metric, with the user and time, in state.metrics. */
    private static StubServer.Reply clientMetric(StubServer s, StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String action = body.optString("Action", "");
        if (action.isEmpty()) return StubServer.Reply.status(400);
        JSONArray metrics = s.state.optJSONArray("metrics");
        if (metrics == null) {
            metrics = new JSONArray();
            s.state.put("metrics", metrics);
        }
        metrics.put(new JSONObject()
                .put("CardId", body.optInt("CardId", -1))
                .put("Action", action)
                .put("User", req.user)
                .put("Time", System.currentTimeMillis()));
        return StubServer.Reply.status(200);
    }

    private static StubServer.Reply methodError(String message, int statusCode) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("Error", new JSONObject()
                .put("Message", message).put("StatusCode", statusCode).put("SystemName", "execute/method")));
    }

    private static JSONObject cardByInstance(StubServer s, String instanceId) throws Exception {
        JSONArray cards = s.state.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (!instanceId.isEmpty() && instanceId.equals(cards.getJSONObject(i).optString("InstanceId"))) return cards.getJSONObject(i);
        }
        return null;
    }

    private static boolean listsMethod(JSONObject definition, String name) {
        JSONArray methods = definition == null ? null : definition.optJSONArray("Methods");
        if (methods == null) return false;
        for (int i = 0; i < methods.length(); i++) if (name.equals(methods.optString(i))) return true;
        return false;
    }

    private static void putAll(JSONObject into, JSONObject from) throws Exception {
        if (from == null) return;
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, from.get(k));
        }
    }
}
