package com.prilavik.one.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's paths for chat (api/v2/chat/...). State: {@code state.chat} with settings, actors (the chat
 * users: Id = OneUserId, Name, Login, Email, ImageUrl), channels (Id, Name, Type 0 direct / 1 group / 2 managed,
 * MemberIds, CreatedBy, CreatedAt, ImageUrl, ReadUpTo: user id → last read message id), messages (Id, ChannelId,
 * SenderId, Type Normal / Info, Text, CreatedAt, Image {FileId, FileName}) and the next ids. Times are epoch ms.
 */
final class ChatRoutes {
    private ChatRoutes() {}

    private static final String BASE = "api/v2/chat/";

    static void register(StubServer s) {
        s.route("GET", BASE + "settings", true, req -> {
            JSONObject me = me(s, req);
            return StubServer.Reply.json(new JSONObject().put("ChatEnabled", me != null && chat(s).getJSONObject("settings").optBoolean("ChatEnabled")));
        });

        s.route("GET", BASE + "actors", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(403);
            JSONArray out = new JSONArray();
            JSONArray actors = chat(s).getJSONArray("actors");
            for (int i = 0; i < actors.length(); i++) {
                JSONObject a = actors.getJSONObject(i);
                out.put(actorJson(a).put("HasConversation", directChannel(s, me.getLong("Id"), a.getLong("Id")) != null));
            }
            return StubServer.Reply.json(new JSONObject().put("Actors", out));
        });

        s.route("GET", BASE + "unread", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(403);
            return StubServer.Reply.json(new JSONObject().put("UnreadCount", unreadCount(s, me.getLong("Id"))));
        });

        s.route("GET", BASE + "channels", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(403);
            long myId = me.getLong("Id");
            String[] parts = segments(req.path, BASE + "channels");
            if (parts == null) return StubServer.Reply.status(404);
            // channels/{id}/messages
            if (parts.length == 2 && parts[1].equals("messages")) {
                JSONObject channel = memberChannel(s, parts[0], myId);
                if (channel == null) return StubServer.Reply.status(404);
                JSONArray messages = new JSONArray();
                for (JSONObject m : messagesOf(s, channel.getLong("Id"))) messages.put(messageJson(s, m));
                return StubServer.Reply.json(new JSONObject()
                        .put("Channel", channelJson(s, channel, myId))
                        .put("Messages", messages)
                        .put("ConsumedMessageId", consumedBy(channel, myId)));
            }
            if (parts.length > 0) return StubServer.Reply.status(404);
            List<JSONObject> mine = new ArrayList<>();
            JSONArray channels = chat(s).getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                if (isMember(channels.getJSONObject(i), myId)) mine.add(channelJson(s, channels.getJSONObject(i), myId));
            }
            mine.sort((a, b) -> Long.compare(lastActivity(b), lastActivity(a)));
            return StubServer.Reply.json(new JSONObject().put("Channels", new JSONArray(mine)).put("UnreadCount", unreadCount(s, myId)));
        });

        s.route("POST", BASE + "channels", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(403);
            long myId = me.getLong("Id");
            String[] parts = segments(req.path, BASE + "channels");
            if (parts == null) return StubServer.Reply.status(404);
            JSONObject body = req.json();
            if (parts.length == 0) return createChannel(s, me, body);
            if (parts.length != 2) return StubServer.Reply.status(404);
            JSONObject channel = memberChannel(s, parts[0], myId);
            if (channel == null) return StubServer.Reply.status(404);
            switch (parts[1]) {
                case "messages": {
                    String text = body.optString("Text", "").trim();
                    if (text.isEmpty()) return StubServer.Reply.status(400);
                    JSONObject chat = chat(s);
                    long id = chat.getLong("nextMessageId");
                    chat.put("nextMessageId", id + 1);
                    JSONObject m = new JSONObject().put("Id", id).put("ChannelId", channel.getLong("Id")).put("SenderId", myId)
                            .put("Type", "Normal").put("Text", text).put("CreatedAt", System.currentTimeMillis());
                    chat.getJSONArray("messages").put(m);
                    // The sender has read the conversation up to the own message.
                    channel.getJSONObject("ReadUpTo").put(String.valueOf(myId), id);
                    return StubServer.Reply.json(messageJson(s, m));
                }
                case "read": {
                    long upTo = Math.min(body.optLong("MessageId", 0), lastMessageId(s, channel.getLong("Id")));
                    JSONObject readUpTo = channel.getJSONObject("ReadUpTo");
                    readUpTo.put(String.valueOf(myId), Math.max(upTo, readUpTo.optLong(String.valueOf(myId), 0)));
                    return StubServer.Reply.json(new JSONObject().put("UnreadCount", unreadCount(s, myId)));
                }
                default:
                    return StubServer.Reply.status(404);
            }
        });

        // image/{chatId}/{fileId}/{Large|Original}/{fileName}
        s.route("GET", BASE + "image/", true, req -> {
            JSONObject me = me(s, req);
            if (me == null) return StubServer.Reply.status(403);
            String[] parts = segments(req.path, BASE + "image");
            if (parts == null || parts.length != 4 || !(parts[2].equals("Large") || parts[2].equals("Original"))) return StubServer.Reply.status(404);
            JSONObject channel = memberChannel(s, parts[0], me.getLong("Id"));
            if (channel == null) return StubServer.Reply.status(404);
            for (JSONObject m : messagesOf(s, channel.getLong("Id"))) {
                JSONObject image = m.optJSONObject("Image");
                if (image != null && image.getString("FileId").equals(parts[1]) && image.getString("FileName").equals(parts[3])) {
                    boolean large = parts[2].equals("Large");
                    return new StubServer.Reply(200, "image/png", png(large ? 320 : 640, large ? 200 : 400, parts[1].hashCode()));
                }
            }
            return StubServer.Reply.status(404);
        });
    }

    /** Creates a conversation, or finds the direct one that already exists. Body: {UserIds: [..], IsDirect}. */
    private static StubServer.Reply createChannel(StubServer s, JSONObject me, JSONObject body) throws Exception {
        long myId = me.getLong("Id");
        JSONArray ids = body.optJSONArray("UserIds");
        JSONArray members = new JSONArray().put(myId);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.optLong(i);
            if (id != myId && actor(s, id) != null && !contains(members, id)) members.put(id);
        }
        if (members.length() < 2) return StubServer.Reply.status(400);
        boolean direct = body.optBoolean("IsDirect") && members.length() == 2;
        if (direct) {
            JSONObject existing = directChannel(s, myId, members.getLong(1));
            if (existing != null) return StubServer.Reply.json(new JSONObject().put("ChannelId", existing.getLong("Id")));
        }
        JSONObject chat = chat(s);
        long id = chat.getLong("nextChannelId");
        chat.put("nextChannelId", id + 1);
        String name = null;
        if (!direct) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < members.length(); i++) names.add(actor(s, members.getLong(i)).getString("Name"));
            name = String.join(", ", names);
        }
        chat.getJSONArray("channels").put(new JSONObject().put("Id", id).put("Name", name == null ? JSONObject.NULL : name)
                .put("Type", direct ? 0 : 1).put("MemberIds", members).put("CreatedBy", myId)
                .put("CreatedAt", System.currentTimeMillis()).put("ImageUrl", JSONObject.NULL).put("ReadUpTo", new JSONObject()));
        return StubServer.Reply.json(new JSONObject().put("ChannelId", id));
    }

    /** The path segments after {@code prefix} ("a/b" → [a, b]); null when the path only starts with its letters. */
    private static String[] segments(String path, String prefix) {
        String rest = path.substring(prefix.length());
        if (rest.isEmpty() || rest.equals("/")) return new String[0];
        return rest.startsWith("/") ? rest.substring(1).split("/") : null;
    }

    private static JSONObject chat(StubServer s) throws Exception {
        return s.state.getJSONObject("chat");
    }

    /** The chat actor of the token's user: matched by login, e-mail or id. */
    private static JSONObject me(StubServer s, StubServer.Request req) throws Exception {
        JSONArray actors = chat(s).getJSONArray("actors");
        for (int i = 0; i < actors.length(); i++) {
            JSONObject a = actors.getJSONObject(i);
            if (req.user.equalsIgnoreCase(a.optString("Login")) || req.user.equalsIgnoreCase(a.optString("Email"))
                    || req.user.equals(String.valueOf(a.getLong("Id")))) return a;
        }
        return null;
    }

    private static JSONObject actor(StubServer s, long id) throws Exception {
        JSONArray actors = chat(s).getJSONArray("actors");
        for (int i = 0; i < actors.length(); i++) if (actors.getJSONObject(i).getLong("Id") == id) return actors.getJSONObject(i);
        return null;
    }

    private static JSONObject actorJson(JSONObject a) throws Exception {
        return new JSONObject().put("Id", a.getLong("Id")).put("Name", a.getString("Name")).put("ImageUrl", a.opt("ImageUrl") == null ? JSONObject.NULL : a.get("ImageUrl"));
    }

    private static boolean contains(JSONArray ids, long id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optLong(i) == id) return true;
        return false;
    }

    private static boolean isMember(JSONObject channel, long userId) throws Exception {
        return contains(channel.getJSONArray("MemberIds"), userId);
    }

    /** The channel with the id in {@code idText} if the user is a member of it, else null. */
    private static JSONObject memberChannel(StubServer s, String idText, long userId) throws Exception {
        long id;
        try { id = Long.parseLong(idText); } catch (NumberFormatException e) { return null; }
        JSONArray channels = chat(s).getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            if (c.getLong("Id") == id) return isMember(c, userId) ? c : null;
        }
        return null;
    }

    private static JSONObject directChannel(StubServer s, long a, long b) throws Exception {
        JSONArray channels = chat(s).getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            if (c.getInt("Type") == 0 && c.getJSONArray("MemberIds").length() == 2 && isMember(c, a) && isMember(c, b)) return c;
        }
        return null;
    }

    private static List<JSONObject> messagesOf(StubServer s, long channelId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray messages = chat(s).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).getLong("ChannelId") == channelId) out.add(messages.getJSONObject(i));
        out.sort((a, b) -> Long.compare(a.optLong("Id"), b.optLong("Id")));
        return out;
    }

    private static long lastMessageId(StubServer s, long channelId) throws Exception {
        List<JSONObject> messages = messagesOf(s, channelId);
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getLong("Id");
    }

    private static boolean isRead(StubServer s, JSONObject channel, long userId) throws Exception {
        return lastMessageId(s, channel.getLong("Id")) <= channel.getJSONObject("ReadUpTo").optLong(String.valueOf(userId), 0);
    }

    private static int unreadCount(StubServer s, long userId) throws Exception {
        int count = 0;
        JSONArray channels = chat(s).getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            if (isMember(c, userId) && !isRead(s, c, userId)) count++;
        }
        return count;
    }

    /** The newest message id that every other member has read; -1 when the user is alone. */
    private static long consumedBy(JSONObject channel, long userId) throws Exception {
        JSONArray members = channel.getJSONArray("MemberIds");
        long consumed = Long.MAX_VALUE;
        for (int i = 0; i < members.length(); i++) {
            long m = members.getLong(i);
            if (m != userId) consumed = Math.min(consumed, channel.getJSONObject("ReadUpTo").optLong(String.valueOf(m), 0));
        }
        return consumed == Long.MAX_VALUE ? -1 : consumed;
    }

    private static long lastActivity(JSONObject channelJson) {
        JSONObject last = channelJson.optJSONObject("LastMessage");
        return last != null ? last.optLong("CreatedAt") : channelJson.optLong("CreatedAt");
    }

    /** The channel as {@code userId} sees it: a direct channel takes the other member's name and picture. */
    private static JSONObject channelJson(StubServer s, JSONObject c, long userId) throws Exception {
        JSONArray members = c.getJSONArray("MemberIds");
        Object name = c.opt("Name"), image = c.opt("ImageUrl");
        if (c.getInt("Type") == 0) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject other = actor(s, members.getLong(i));
                if (members.getLong(i) != userId && other != null) { name = other.getString("Name"); image = other.opt("ImageUrl"); }
            }
        }
        JSONObject out = new JSONObject().put("Id", c.getLong("Id")).put("Name", name == null ? JSONObject.NULL : name)
                .put("Type", c.getInt("Type")).put("MemberCount", members.length())
                .put("ImageUrl", image == null ? JSONObject.NULL : image).put("IsRead", isRead(s, c, userId))
                .put("CreatedAt", c.getLong("CreatedAt"));
        JSONObject creator = actor(s, c.optLong("CreatedBy"));
        if (creator != null) out.put("CreatedBy", actorJson(creator));
        List<JSONObject> messages = messagesOf(s, c.getLong("Id"));
        if (!messages.isEmpty()) {
            JSONObject last = messages.get(messages.size() - 1);
            out.put("LastMessage", new JSONObject().put("Id", last.getLong("Id"))
                    .put("Content", last.has("Text") ? last.get("Text") : JSONObject.NULL).put("CreatedAt", last.getLong("CreatedAt")));
        }
        return out;
    }

    private static JSONObject messageJson(StubServer s, JSONObject m) throws Exception {
        JSONObject out = new JSONObject().put("Id", m.getLong("Id")).put("Type", m.getString("Type"))
                .put("Text", m.has("Text") ? m.get("Text") : JSONObject.NULL).put("CreatedAt", m.getLong("CreatedAt"));
        JSONObject sender = m.has("SenderId") ? actor(s, m.getLong("SenderId")) : null;
        if (sender != null) out.put("Sender", actorJson(sender));
        if (m.has("Image")) out.put("Image", m.getJSONObject("Image"));
        return out;
    }

    /** A solid-colour RGB PNG of the given size, its colour taken from {@code seed}. */
    static byte[] png(int width, int height, int seed) throws IOException {
        byte r = (byte) (64 + (seed & 0x7f)), g = (byte) (64 + ((seed >> 8) & 0x7f)), b = (byte) (64 + ((seed >> 16) & 0x7f));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) { row[1 + x * 3] = r; row[2 + x * 3] = g; row[3 + x * 3] = b; }
            for (int y = 0; y < height; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width); h.writeInt(height); h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        d.writeInt(data.length); d.write(t); d.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
