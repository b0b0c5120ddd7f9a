// Backend stand-in (test code, not part of the app): licensed stream links, HLS playlists and segments, generated PNG images, web pages.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.google.gson.JsonElement;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.Reply;
import stubs.backend.Catalog.Channel;

/**
 * Streams: /licensed/<fileId>?t=<ticket> (the GetLicensedLinks URL) redirects to
 * /live/<fileId>/index.m3u8, a master playlist with one variant; chunklist.m3u8 is a live window
 * of three 2-second segments seg_<n>.ts. A CDN host in the down set answers 503.
 */
public final class Cdn {

    static final int SEGMENT_SECONDS = 2;
    static final int WINDOW = 3;

    private final Backend backend;
    private final Set<String> down = Collections.synchronizedSet(new LinkedHashSet<String>());

    Cdn(Backend backend) {
        this.backend = backend;
        if (backend.data.has("cdnDown")) {
            for (JsonElement e : backend.data.getAsJsonArray("cdnDown")) {
                down.add(e.getAsString());
            }
        }
    }

    /** Takes a CDN role ("cdn1" main link, "cdn2" alternative link) down or up. */
    public void setCdnDown(String role, boolean isDown) {
        if (isDown) {
            down.add(role);
        } else {
            down.remove(role);
        }
    }

    // ------------------------------------------------------------------ streams

    private static final Pattern LICENSED = Pattern.compile("/licensed/([^/]+)");
    private static final Pattern LIVE = Pattern.compile("/live/([^/]+)/(index\\.m3u8|chunklist\\.m3u8|seg_(\\d+)\\.ts)");

    Reply stream(Call call, String role) {
        if (down.contains(role)) {
            return Reply.status(503);
        }
        Matcher m = LICENSED.matcher(call.path);
        if (m.matches()) {
            String fileId = m.group(1);
            synchronized (backend.lock) {
                Ott.Ticket t = backend.ott.tickets.get(call.query.getOrDefault("t", ""));
                String u = call.query.get("u");
                if (t == null || t.expires < System.currentTimeMillis() || !t.fileId.equals(fileId)
                        || (u != null && !t.udid.isEmpty() && !u.equals(t.udid))) {
                    return Reply.text("ticket not valid", "text/plain; charset=utf-8").with(403);
                }
            }
            return Reply.status(302).header("Location", backend.url(role) + "/live/" + fileId + "/index.m3u8");
        }
        m = LIVE.matcher(call.path);
        if (!m.matches() || backend.catalog.channelByAnyId(m.group(1)) == null) {
            return Reply.status(404);
        }
        Channel c = backend.catalog.channelByAnyId(m.group(1));
        long now = System.currentTimeMillis() / 1000;
        long last = now / SEGMENT_SECONDS;
        if (m.group(2).equals("index.m3u8")) {
            String master = "#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:" + c.streamInf + "\n"
                    + "chunklist.m3u8\n";
            return Reply.text(master, "application/vnd.apple.mpegurl");
        }
        if (m.group(2).equals("chunklist.m3u8")) {
            StringBuilder sb = new StringBuilder();
            sb.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
            sb.append("#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW + 1).append('\n');
            for (long n = last - WINDOW + 1; n <= last; n++) {
                sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,").append(c.name).append('\n');
                sb.append("seg_").append(n).append(".ts\n");
            }
            return Reply.text(sb.toString(), "application/vnd.apple.mpegurl");
        }
        long n = Long.parseLong(m.group(3));
        if (n > last + 1) {
            return Reply.status(404);
        }
        return Reply.bytes(segment(c, n), "video/mp2t");
    }

    /** A small MPEG-TS segment: PAT, PMT and a few payload packets carrying the channel and sequence number. */
    static byte[] segment(Channel c, long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            byte[] pkt = new byte[188];
            java.util.Arrays.fill(pkt, (byte) 0xFF);
            pkt[0] = 0x47;
            // PID 0 is where a PAT belongs and 0x1000 is a common PMT PID, but in this stub both
            // packets hold only 0xFF fill after the 4-byte header and carry no table section, so a
            // real demuxer finds no programme map in them.
            int pid = i == 0 ? 0 : i == 1 ? 0x1000 : 0x100;
            pkt[1] = (byte) (0x40 | (pid >> 8));
            pkt[2] = (byte) pid;
            // The continuity counter is the packet's index across all PIDs and starts again at
            // zero in every segment, while a real transport stream counts per PID and carries the
            // count on from one segment to the next.
            pkt[3] = (byte) (0x10 | (i & 0x0F));
            byte[] text = ("ch" + c.number + " seq " + n).getBytes(StandardCharsets.US_ASCII);
            if (i >= 2) {
                // Payload packets begin directly with ASCII text and have no PES header, unlike
                // real TS video payload, and every packet sets the payload-unit-start bit.
                System.arraycopy(text, 0, pkt, 4, text.length);
            }
            out.write(pkt, 0, pkt.length);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ images

    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})[xX](\\d{1,4})");

    /** Any path on the image host gives a one-colour PNG; "..._WxH.png" sets the size, the path the colour. */
    Reply image(Call call) {
        int w = 64;
        int h = 36;
        Matcher m = SIZE.matcher(call.path);
        if (m.find()) {
            w = Math.max(1, Math.min(1024, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
        }
        int hash = call.path.replaceAll("_\\d+[xX]\\d+", "").hashCode();
        int rgb = 0x404040 | (hash & 0xBFBFBF);
        return Reply.bytes(png(w, h, rgb), "image/png");
    }

    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    // ------------------------------------------------------------------ pages

    /** /pages/<name>.html from data.pages. */
    Reply page(Call call) {
        String name = call.path.substring("/pages/".length()).replace(".html", "");
        if (!backend.data.has("pages") || !backend.data.getAsJsonObject("pages").has(name)) {
            return Reply.status(404);
        }
        String text = backend.data.getAsJsonObject("pages").get(name).getAsString();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><p>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
        return Reply.text(html, "text/html; charset=utf-8");
    }
}
