package com.prilavik.one.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONObject;

/**
 * The stand-in server's paths for usage reporting, the in-app browser and images. State: {@code state.usage} with
 * sessions (every usage report received: User, TimeStamp, EllapsedSeconds), imageRequests (every image request:
 * Path, User or null, Authorized, ClientVersion), pages (name → HTML), downloads (name → ContentType and Text or
 * Image {Color, Size}) and images (path → {Color, Size}: solid squares drawn as PNG on request).
 * <ul>
 * <li>POST app/logsession {TimeStamp, EllapsedSeconds} → {TotalSeconds}: the user's reported time so far</li>
 * <li>GET pages/{name} → the page's HTML</li>
 * <li>GET downloads/{name} → the file</li>
 * <li>GET images/…, api/v2/app/files/{appId}/…, applications/{appId}/… → PNG. For the app files the density
 * variants name@1.5x.ext, name@2x.ext, name@3x.ext and name@4x.ext are served too, scaled.</li>
 * </ul>
 */
final class UsageRoutes {
    private UsageRoutes() {}

    private static final Pattern SCALE = Pattern.compile("^(.*)@(1\\.5|2|3|4)x(\\.[^./]+)$");

    static void register(StubServer s) {
        s.route("POST", "app/logsession", true, req -> {
            JSONObject body = req.json();
            int seconds = body.optInt("EllapsedSeconds", -1);
            String timeStamp = body.optString("TimeStamp");
            if (seconds <= 0 || timeStamp.isEmpty()) return StubServer.Reply.status(400);
            usage(s).getJSONArray("sessions").put(new JSONObject()
                    .put("User", req.user).put("TimeStamp", timeStamp).put("EllapsedSeconds", seconds));
            long total = 0;
            for (int i = 0; i < usage(s).getJSONArray("sessions").length(); i++) {
                JSONObject session = usage(s).getJSONArray("sessions").getJSONObject(i);
                if (req.user.equals(session.getString("User"))) total += session.getLong("EllapsedSeconds");
            }
            return StubServer.Reply.json(new JSONObject().put("TotalSeconds", total));
        });

        s.route("GET", "pages/", true, req -> {
            String html = usage(s).getJSONObject("pages").optString(req.path.substring("pages/".length()), null);
            return html == null ? StubServer.Reply.status(404) : StubServer.Reply.html(html);
        });

        s.route("GET", "downloads/", true, req -> {
            JSONObject file = usage(s).getJSONObject("downloads").optJSONObject(req.path.substring("downloads/".length()));
            if (file == null) return StubServer.Reply.status(404);
            JSONObject image = file.optJSONObject("Image");
            byte[] content = image != null
                    ? png(image.getString("Color"), image.getInt("Size"))
                    : file.getString("Text").getBytes(StandardCharsets.UTF_8);
            return new StubServer.Reply(200, file.getString("ContentType"), content);
        });

        for (String prefix : new String[] {"images/", "api/v2/app/files/", "applications/"}) {
            s.route("GET", prefix, false, req -> image(s, req, !prefix.equals("images/")));
        }
    }

    /**
     * Answers an image request from state.usage.images; with [variants], a density suffix before the extension
     * selects the image without it, drawn that many times larger. Each request is recorded, with whether it carried
     * a valid bearer token.
     */
    private static StubServer.Reply image(StubServer s, StubServer.Request req, boolean variants) throws Exception {
        String auth = req.header("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? s.tokens.get(auth.substring(7).trim()) : null;
        usage(s).getJSONArray("imageRequests").put(new JSONObject()
                .put("Path", req.path)
                .put("User", user == null ? JSONObject.NULL : user)
                .put("Authorized", user != null)
                .put("ClientVersion", req.header("X-Prilavik-MobileClient-Version") == null ? JSONObject.NULL
                        : req.header("X-Prilavik-MobileClient-Version")));
        if (user == null) return StubServer.Reply.status(401);

        JSONObject images = usage(s).getJSONObject("images");
        String path = req.path;
        double scale = 1;
        Matcher m = SCALE.matcher(path);
        if (variants && !images.has(path) && m.matches()) {
            path = m.group(1) + m.group(3);
            scale = Double.parseDouble(m.group(2));
        }
        JSONObject image = images.optJSONObject(path);
        if (image == null) return StubServer.Reply.status(404);
        return new StubServer.Reply(200, "image/png", png(image.getString("Color"), (int) Math.round(image.getInt("Size") * scale)));
    }

    private static JSONObject usage(StubServer s) throws Exception {
        return s.state.getJSONObject("usage");
    }

    /** A square PNG of [size] pixels in the colour [hex] (RRGGBB). */
    static byte[] png(String hex, int size) throws IOException {
        int rgb = Integer.parseInt(hex, 16);
        byte[] row = new byte[1 + size * 3];
        for (int x = 0; x < size; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(9))) {
            for (int y = 0; y < size; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});  // 8 bits per channel, RGB, no interlace
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
