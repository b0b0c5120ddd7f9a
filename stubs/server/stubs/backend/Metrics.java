// Backend stand-in (test code, not part of the app): the streaming-metrics AMP gateway and the UDP collector that decrypts and decodes the packets.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.HttpError;
import stubs.backend.Backend.Reply;

/**
 * AMP gateway: any request on the AMP port with the configured API key (query "apikey" or JSON
 * "apiUUID") gets a configuration with a fresh key, IV and cookie, the collector's host and port,
 * and assets. Collector: datagrams "MOBI", u16 length, u16 1, u32 18, u32 cookie, u32 CRC32 of the
 * plain payload, then the payload encrypted with that cookie's key and IV; the payload is a run of
 * entries, a 4-character tag and big-endian values.
 */
public final class Metrics {

    /** One decoded metric entry. */
    public static final class Entry {
        public final String tag;
        public final List<Object> values;
        public final long cookie;
        public final long received;

        Entry(String tag, List<Object> values, long cookie, long received) {
            this.tag = tag;
            this.values = values;
            this.cookie = cookie;
            this.received = received;
        }

        @Override
        public String toString() {
            return tag.trim() + values;
        }
    }

    /** One datagram as received. */
    public static final class Packet {
        public final long cookie;
        public final long received;
        public final boolean decoded;
        public final String cipher;
        public final List<Entry> entries;

        Packet(long cookie, long received, boolean decoded, String cipher, List<Entry> entries) {
            this.cookie = cookie;
            this.received = received;
            this.decoded = decoded;
            this.cipher = cipher;
            this.entries = entries;
        }
    }

    static final class Session {
        byte[] key;
        byte[] iv;
        long cookie;
        JsonObject payload;
        String cipher;
    }

    /** Wire tag -> value types (S string, B ubyte, H uint16, D double, F float, I uint32, L uint64, M bitmask16, A byte array). */
    static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        String[][] t = {
                {"StID", "A"}, {"SURL", "S"}, {"TS  ", "L"}, {"TSOS", "L"}, {"EVNT", "B"}, {"HRES", "H"}, {"GEO ", "DD"},
                {"UHOH", "S"}, {"RATE", "B"}, {"SRIP", "I"}, {"VS  ", "B"}, {"DEND", "H"}, {"AGNT", "S"}, {"DURA", "H"},
                {"RXTX", "L"}, {"STTP", "B"}, {"BRIN", "I"}, {"BRDL", "I"}, {"CONT", "B"}, {"ERR ", "B"}, {"MEVT", "B"},
                {"MANU", "S"}, {"DEVM", "S"}, {"TZ  ", "S"}, {"FLAG", "M"}, {"UUID", "A"}, {"SEVT", "HI"}, {"PLBR", "I"},
                {"IPV4", "I"}, {"VSX ", "BFF"}, {"SEV2", "HII"}, {"SE64", "HL"}, {"SEST", "HS"}, {"SEUS", "HIS"},
                {"SESP", "HSIIH"}, {"SEHM", "HSIIHH"}, {"SEHK", "HSSH"}, {"SE16", "HHH"}};
        for (String[] e : t) {
            TYPES.put(e[0], e[1]);
        }
    }

    private final Backend backend;
    private final JsonObject conf;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Session> sessions = new HashMap<>();
    private final List<Packet> packets = new ArrayList<>();
    private DatagramSocket socket;
    private Thread thread;

    Metrics(Backend backend) {
        this.backend = backend;
        this.conf = backend.data.getAsJsonObject("metrics");
    }

    // ------------------------------------------------------------------ test hooks

    /** All decoded entries in arrival order. */
    public List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        synchronized (packets) {
            for (Packet p : packets) {
                out.addAll(p.entries);
            }
        }
        return out;
    }

    public List<Packet> packets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }

    /** Waits until an entry with the tag (e.g. "SEVT", "TS") has arrived; null after the timeout. */
    public Entry awaitEntry(String tag, long timeoutMs) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        synchronized (packets) {
            while (true) {
                for (Packet p : packets) {
                    for (Entry e : p.entries) {
                        if (e.tag.trim().equals(tag.trim())) {
                            return e;
                        }
                    }
                }
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                packets.wait(left);
            }
        }
    }

    public void clear() {
        synchronized (packets) {
            packets.clear();
        }
    }

    /** Number of configurations handed out. */
    public int sessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    // ------------------------------------------------------------------ AMP gateway

    Reply ampConfig(Call call) {
        String apiKey = Backend.str(conf, "apiKey", "");
        JsonObject payload = call.json();
        String sent = call.query.getOrDefault("apikey", Backend.str(payload, "apiUUID", ""));
        if (!apiKey.equalsIgnoreCase(sent) && !apiKey.equalsIgnoreCase(Backend.str(payload, "apiUUID", ""))) {
            throw new HttpError(403, "unknown API key");
        }
        Session s = new Session();
        s.key = new byte[16];
        s.iv = new byte[16];
        random.nextBytes(s.key);
        random.nextBytes(s.iv);
        s.payload = payload;
        synchronized (sessions) {
            do {
                s.cookie = random.nextInt() & 0x7FFFFFFFL;
            } while (s.cookie == 0 || sessions.containsKey(s.cookie));
            sessions.put(s.cookie, s);
        }
        JsonObject out = new JsonObject();
        out.addProperty("amp_version", Backend.str(conf, "ampVersion", "2.1.0"));
        out.add("encryption_key", Backend.GSON.toJsonTree(s.key));
        out.add("encryption_iv", Backend.GSON.toJsonTree(s.iv));
        out.addProperty("amp_host", backend.hostNames.get("collector"));
        out.addProperty("amp_port", backend.hostPorts.get("collector"));
        out.addProperty("cookie", s.cookie);
        out.addProperty("polling_frequency", Backend.num(conf, "pollingFrequency", 10));
        JsonObject assets = new JsonObject();
        assets.addProperty("assetTimestamp", Backend.num(conf, "assetTimestamp", 1));
        JsonArray groups = new JsonArray();
        JsonObject group = new JsonObject();
        group.addProperty("Key", "logos");
        JsonArray list = new JsonArray();
        JsonObject logo = new JsonObject();
        logo.addProperty("type", 1);
        logo.addProperty("bitrate", 0);
        logo.addProperty("width", 120);
        logo.addProperty("height", 40);
        logo.addProperty("uri", Backend.str(conf, "logo", ""));
        logo.addProperty("name", "logo");
        list.add(logo);
        group.add("Value", list);
        groups.add(group);
        assets.add("groups", groups);
        out.add("assets", assets);
        JsonObject meta = new JsonObject();
        meta.addProperty("logo", Backend.str(conf, "logo", ""));
        out.addProperty("meta", Backend.GSON.toJson(meta));
        return Reply.json(out);
    }

    // ------------------------------------------------------------------ collector

    void startCollector(InetSocketAddress address) throws SocketException {
        socket = new DatagramSocket(address);
        final DatagramSocket s = socket;
        thread = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (!s.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(dp);
                    receive(Arrays.copyOf(dp.getData(), dp.getLength()));
                } catch (Exception e) {
                    if (!s.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "backend-stand-in-collector");
        thread.setDaemon(true);
        thread.start();
    }

    void stopCollector() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    void receive(byte[] d) {
        long now = System.currentTimeMillis();
        if (d.length < 20 || d[0] != 'M' || d[1] != 'O' || d[2] != 'B' || d[3] != 'I') {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.position(4);
        int length = bb.getShort() & 0xFFFF;
        bb.getShort();
        bb.getInt();
        long cookie = bb.getInt() & 0xFFFFFFFFL;
        long crc = bb.getInt() & 0xFFFFFFFFL;
        byte[] payload = Arrays.copyOfRange(d, 20, d.length);
        Session s;
        synchronized (sessions) {
            s = sessions.get(cookie);
        }
        Packet p = null;
        if (s != null) {
            p = decrypt(s, payload, crc, cookie, now);
        }
        if (p == null) {
            List<Entry> plain = parse(payload, crc, cookie, now);
            p = plain != null ? new Packet(cookie, now, true, "none", plain) : new Packet(cookie, now, false, null, new ArrayList<>());
        }
        synchronized (packets) {
            packets.add(p);
            packets.notifyAll();
        }
    }

    /** Tries the ciphers a key/IV client may use; the CRC of the plain payload tells which one it was. */
    private Packet decrypt(Session s, byte[] payload, long crc, long cookie, long now) {
        List<String> names = new ArrayList<>();
        if (s.cipher != null) {
            names.add(s.cipher);
        }
        for (String t : new String[] {"AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "AES/CTR/NoPadding", "AES/CFB/NoPadding",
                "AES/OFB/NoPadding", "AES/ECB/PKCS5Padding", "AES/ECB/NoPadding", "AES/GCM/NoPadding"}) {
            for (String k : new String[] {"raw", "md5", "sha256", "sha256-16", "sha1-16", "md5*2", "sha256*2", "sha256-16*2", "sha1-16*2"}) {
                names.add(t + "|" + k);
            }
        }
        for (String name : names) {
            try {
                String[] parts = name.split("\\|");
                byte[] key = deriveKey(s.key, parts[1]);
                Cipher c = Cipher.getInstance(parts[0]);
                SecretKeySpec spec = new SecretKeySpec(key, "AES");
                if (parts[0].contains("/ECB/")) {
                    c.init(Cipher.DECRYPT_MODE, spec);
                } else if (parts[0].contains("/GCM/")) {
                    c.init(Cipher.DECRYPT_MODE, spec, new GCMParameterSpec(128, s.iv));
                } else {
                    c.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(s.iv));
                }
                List<Entry> entries = parse(c.doFinal(payload), crc, cookie, now);
                if (entries != null) {
                    s.cipher = name;
                    return new Packet(cookie, now, true, name, entries);
                }
            } catch (Exception ignored) {
                // not this one
            }
        }
        return null;
    }

    private static byte[] deriveKey(byte[] key, String how) throws Exception {
        byte[] k = key;
        int rounds = how.endsWith("*2") ? 2 : 1;
        String alg = how.replace("*2", "");
        for (int i = 0; i < rounds && !alg.equals("raw"); i++) {
            switch (alg) {
                case "md5":
                    k = MessageDigest.getInstance("MD5").digest(k);
                    break;
                case "sha256":
                    k = MessageDigest.getInstance("SHA-256").digest(k);
                    break;
                case "sha256-16":
                    k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(k), 16);
                    break;
                default:
                    k = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(k), 16);
                    break;
            }
        }
        return k;
    }

    /** Entries of a plain payload, or null when the longest parseable prefix does not match the CRC. */
    static List<Entry> parse(byte[] plain, long crc, long cookie, long now) {
        List<Entry> out = new ArrayList<>();
        ByteBuffer bb = ByteBuffer.wrap(plain);
        int good = 0;
        while (bb.remaining() >= 4) {
            String tag = new String(plain, bb.position(), 4, StandardCharsets.ISO_8859_1);
            String types = TYPES.get(tag);
            if (types == null) {
                break;
            }
            int start = bb.position();
            bb.position(start + 4);
            List<Object> values = new ArrayList<>();
            try {
                for (char t : types.toCharArray()) {
                    values.add(readValue(bb, t));
                }
            } catch (RuntimeException e) {
                bb.position(start);
                break;
            }
            out.add(new Entry(tag, values, cookie, now));
            good = bb.position();
        }
        if (good == 0) {
            return null;
        }
        CRC32 c = new CRC32();
        c.update(plain, 0, good);
        return c.getValue() == crc ? out : null;
    }

    private static Object readValue(ByteBuffer bb, char t) {
        switch (t) {
            case 'S': {
                int n = bb.getShort() & 0xFFFF;
                byte[] b = new byte[n];
                bb.get(b);
                return new String(b, StandardCharsets.UTF_8);
            }
            case 'B':
                return bb.get() & 0xFF;
            case 'H':
            case 'M':
                return bb.getShort() & 0xFFFF;
            case 'D':
                return bb.getDouble();
            case 'F':
                return bb.getFloat();
            case 'I':
                return bb.getInt() & 0xFFFFFFFFL;
            case 'L':
                return bb.getLong();
            case 'A': {
                int n = bb.getShort() & 0xFFFF;
                byte[] b = new byte[n];
                bb.get(b);
                StringBuilder sb = new StringBuilder();
                for (byte x : b) {
                    sb.append(String.format("%02x", x));
                }
                return sb.toString();
            }
            default:
                throw new IllegalArgumentException("type " + t);
        }
    }
}
