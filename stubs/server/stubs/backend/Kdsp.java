// Backend stand-in (test code, not part of the app): the KDSP recording/device/profile service under /auth-service/.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.HttpError;
import stubs.backend.Backend.Reply;
import stubs.backend.Catalog.Channel;
import stubs.backend.Catalog.Programme;

/**
 * Accounts are the users of data.users (same name and password). Each has profiles (smart cards)
 * with devices; each device has its own recordings: single recordings, series (whose episodes are
 * the programmes of the season that air while the series is active) and folders. Recording states
 * follow the clock (booked, recording, recorded).
 */
public final class Kdsp {

    static final String PREFIX = "/auth-service";
    static final String DEVICES = "/proxy/mss-profile-manager/Account/Profiles/Devices/";

    public static final class Account {
        public final Ott.User user;
        final List<Profile> profiles = new ArrayList<>();
        public long defaultDevice;
        public long defaultCard;
        public long activeDevice;
        public long activeCard;
        long lastLogin;

        Account(Ott.User user) {
            this.user = user;
        }
    }

    static final class Profile {
        String profileId;
        final List<Box> devices = new ArrayList<>();
    }

    /** A receiver with its recordings. */
    public static final class Box {
        JsonObject src;
        public String serialNo;
        public String profileId;
        public volatile String uState;
        public volatile int connectionState;
        public volatile boolean busy;
        public volatile int configurationState;
        int tuners;
        long capacityMb;
        long created;
        final List<Rec> singles = new ArrayList<>();
        final List<Series> series = new ArrayList<>();
        final List<Folder> folders = new ArrayList<>();
        final List<JsonObject> conflicts = new ArrayList<>();
    }

    static final class Rec {
        long altId;
        Programme p;
        long created;
        boolean failed;
        String failCode = "";
        String failMessage = "";
        boolean viewed;
    }

    static final class Series {
        String folderId;
        String defId;
        String seasonId;
        String title;
        Channel channel;
        long created;
        /** [start, end) spans in which the series was active; end Long.MAX_VALUE while active */
        final List<long[]> spans = new ArrayList<>();
        final Set<Integer> deleted = new LinkedHashSet<>();
        final Map<Integer, Long> altIds = new HashMap<>();

        boolean active() {
            return !spans.isEmpty() && spans.get(spans.size() - 1)[1] == Long.MAX_VALUE;
        }
    }

    static final class Folder {
        String id;
        String name;
        long created;
        final List<Rec> recs = new ArrayList<>();
    }

    static final class Session {
        Account account;
        long expires;
    }

    private final Backend backend;
    private final Object lock;
    private final JsonObject conf;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> authTokens = new HashMap<>();
    private final Map<String, Session> rememberTokens = new HashMap<>();
    private long nextAltId = 5000001;
    private int nextFolderId = 301;
    private int nextConflictId = 1;

    Kdsp(Backend backend) {
        this.backend = backend;
        this.lock = backend.lock;
        conf = backend.data.getAsJsonObject("kdsp");
        for (Ott.User u : backend.ott.users.values()) {
            JsonObject k = u.src.getAsJsonObject("kdsp");
            if (k == null) {
                continue;
            }
            Account a = new Account(u);
            for (JsonElement pe : k.getAsJsonArray("profiles")) {
                JsonObject po = pe.getAsJsonObject();
                Profile p = new Profile();
                p.profileId = po.get("profileId").getAsString();
                for (JsonElement de : po.getAsJsonArray("devices")) {
                    JsonObject d = de.getAsJsonObject();
                    Box b = new Box();
                    b.src = d;
                    b.serialNo = d.get("serialNo").getAsString();
                    b.profileId = p.profileId;
                    b.uState = Backend.str(d, "uState", "U_4");
                    b.connectionState = Backend.num(d, "connectionState", 2);
                    b.busy = Backend.bool(d, "busy", false);
                    b.configurationState = Backend.num(d, "configurationState", 0);
                    b.tuners = Backend.num(d, "tuners", 2);
                    b.capacityMb = Backend.num(d, "capacityMb", 500000);
                    b.created = backend.catalog.dayStart(-400);
                    p.devices.add(b);
                }
                a.profiles.add(p);
            }
            JsonObject def = k.getAsJsonObject("defaultProfile");
            a.defaultDevice = def == null ? 0 : def.get("deviceId").getAsLong();
            a.defaultCard = def == null ? 0 : def.get("smartCardId").getAsLong();
            JsonObject act = k.getAsJsonObject("activeProfile");
            a.activeDevice = act == null ? 0 : act.get("deviceId").getAsLong();
            a.activeCard = act == null ? 0 : act.get("smartCardId").getAsLong();
            if (k.has("recordings")) {
                for (Map.Entry<String, JsonElement> e : k.getAsJsonObject("recordings").entrySet()) {
                    Box b = box(a, e.getKey());
                    if (b != null) {
                        seedRecordings(b, e.getValue().getAsJsonObject());
                    }
                }
            }
            if (k.has("conflicts")) {
                for (JsonElement c : k.getAsJsonArray("conflicts")) {
                    Box b = box(a, String.valueOf(a.activeDevice));
                    if (b != null) {
                        b.conflicts.add(c.getAsJsonObject());
                    }
                }
            }
            accounts.put(u.userName, a);
        }
    }

    private Box box(Account a, String serialNo) {
        for (Profile p : a.profiles) {
            for (Box b : p.devices) {
                if (b.serialNo.equals(serialNo)) {
                    return b;
                }
            }
        }
        return null;
    }

    private Programme ref(JsonObject r) {
        Programme p = backend.catalog.programmeAt(r.get("channel").getAsInt(), r.get("day").getAsInt(), r.get("at").getAsString());
        if (p == null) {
            System.err.println("backend stand-in: no programme for recording " + r);
        }
        return p;
    }

    private Rec rec(JsonObject r, Programme p) {
        Rec rec = new Rec();
        rec.altId = nextAltId++;
        rec.p = p;
        rec.created = p.start - 3600000L;
        if (r.has("failed")) {
            JsonObject f = r.getAsJsonObject("failed");
            rec.failed = true;
            rec.failCode = Backend.str(f, "code", "E_FAILED");
            rec.failMessage = Backend.str(f, "message", "The recording failed.");
        }
        rec.viewed = Backend.bool(r, "viewed", false);
        return rec;
    }

    private void seedRecordings(Box b, JsonObject o) {
        if (o.has("singles")) {
            for (JsonElement e : o.getAsJsonArray("singles")) {
                Programme p = ref(e.getAsJsonObject());
                if (p != null) {
                    b.singles.add(rec(e.getAsJsonObject(), p));
                }
            }
        }
        if (o.has("series")) {
            for (JsonElement e : o.getAsJsonArray("series")) {
                JsonObject s = e.getAsJsonObject();
                List<Programme> eps = backend.catalog.episodesOf(s.get("seasonId").getAsString());
                if (eps.isEmpty()) {
                    System.err.println("backend stand-in: no episodes for series " + s);
                    continue;
                }
                Series series = newSeries(s.get("seasonId").getAsString(), eps.get(0).title(), eps.get(0).channel,
                        backend.catalog.dayStart(Backend.num(s, "since", -7)));
                if (s.has("until") || !Backend.bool(s, "active", true)) {
                    series.spans.get(0)[1] = s.has("until") ? backend.catalog.dayStart(s.get("until").getAsInt()) : System.currentTimeMillis();
                }
                b.series.add(series);
            }
        }
        if (o.has("folders")) {
            for (JsonElement e : o.getAsJsonArray("folders")) {
                JsonObject f = e.getAsJsonObject();
                Folder folder = new Folder();
                folder.id = String.valueOf(nextFolderId++);
                folder.name = Backend.str(f, "name", "Folder");
                folder.created = backend.catalog.dayStart(-30);
                for (JsonElement re : f.getAsJsonArray("recordings")) {
                    Programme p = ref(re.getAsJsonObject());
                    if (p != null) {
                        folder.recs.add(rec(re.getAsJsonObject(), p));
                    }
                }
                b.folders.add(folder);
            }
        }
    }

    private Series newSeries(String seasonId, String title, Channel channel, long since) {
        Series s = new Series();
        s.folderId = String.valueOf(nextFolderId++);
        s.defId = "def-" + s.folderId;
        s.seasonId = seasonId;
        s.title = title;
        s.channel = channel;
        s.created = since;
        s.spans.add(new long[] {since, Long.MAX_VALUE});
        return s;
    }

    // ------------------------------------------------------------------ test hooks

    public Account account(String userName) {
        return accounts.get(userName);
    }

    /** A device of any account by serial number. */
    public Box device(String serialNo) {
        for (Account a : accounts.values()) {
            Box b = box(a, serialNo);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Connection state of a device: 0 none, 1 unknown, 2 connected. */
    public void setConnectionState(String serialNo, int state) {
        device(serialNo).connectionState = state;
    }

    public void setBusy(String serialNo, boolean busy) {
        device(serialNo).busy = busy;
    }

    /** Lets the user's KDSP auth tokens expire now (the remember-me token still works). */
    public void expireAuthTokens(String userName) {
        synchronized (lock) {
            for (Session s : authTokens.values()) {
                if (s.account.user.userName.equals(userName)) {
                    s.expires = System.currentTimeMillis() - 1;
                }
            }
        }
    }

    /** The recordings tree of a device as the app receives it. */
    public JsonObject recordingsTree(String serialNo) {
        synchronized (lock) {
            return tree(device(serialNo));
        }
    }

    /** Event ids ("tvtv:...") of all recordings of a device, in tree order. */
    public List<String> recordedEventIds(String serialNo) {
        List<String> out = new ArrayList<>();
        synchronized (lock) {
            for (JsonElement e : tree(device(serialNo)).getAsJsonObject("value").getAsJsonArray("RecordingEntity")) {
                JsonObject entity = e.getAsJsonObject();
                if (entity.has("Recording")) {
                    out.add(entity.getAsJsonObject("Recording").get("EventID").getAsString());
                } else {
                    for (JsonElement r : entity.getAsJsonObject("RecordingsInFolder").getAsJsonArray("Recording")) {
                        out.add(r.getAsJsonObject().get("EventID").getAsString());
                    }
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ HTTP

    Reply handle(Call call) {
        if (!call.path.startsWith(PREFIX + "/")) {
            return Reply.status(404);
        }
        String path = call.path.substring(PREFIX.length());
        synchronized (lock) {
            if (path.equals("/Login") && call.method.equals("POST")) {
                return login(call);
            }
            if (path.equals("/SessionInfo")) {
                return sessionInfo(call);
            }
            Account a = requireSession(call);
            if (path.equals("/Logout")) {
                authTokens.remove(call.header("auth-token"));
                return Reply.status(200);
            }
            if (path.equals("/DefaultProfile") && call.method.equals("GET")) {
                return Reply.json(profile(a.defaultDevice, a.defaultCard));
            }
            if (path.equals("/ActiveProfile") && call.method.equals("GET")) {
                return Reply.json(profile(a.activeDevice, a.activeCard));
            }
            if (path.equals("/ActiveProfile") && call.method.equals("PUT")) {
                JsonObject body = call.json();
                long device = Ott.parseIntOr(Backend.str(body, "deviceId", "0"), 0);
                long card = Ott.parseIntOr(Backend.str(body, "smartCardId", "0"), 0);
                Box b = box(a, String.valueOf(device));
                if (b == null || !b.profileId.equals(String.valueOf(card))) {
                    throw new HttpError(400, "no such device/smart card pair");
                }
                a.activeDevice = device;
                a.activeCard = card;
                return Reply.status(200);
            }
            if (path.equals("/DefaultProfileFromActiveProfile") && call.method.equals("PUT")) {
                if (a.activeDevice <= 0) {
                    throw new HttpError(400, "no active profile");
                }
                a.defaultDevice = a.activeDevice;
                a.defaultCard = a.activeCard;
                return Reply.status(200);
            }
            if (path.equals("/proxy/mss-profile-manager/Account/Devices")) {
                return Reply.json(devices(a));
            }
            if (path.startsWith("/proxy/epg-data-service/epg/tv/data/item/")) {
                Programme p = backend.catalog.programmeByEventId(path.substring(path.lastIndexOf('/') + 1));
                if (p == null) {
                    throw new HttpError(404, "no such EPG item");
                }
                return Reply.json(backend.catalog.epgDataJson(p));
            }
            if (path.startsWith(DEVICES)) {
                Box b = box(a, String.valueOf(a.activeDevice));
                if (b == null) {
                    throw new HttpError(404, "no active device");
                }
                return deviceCall(call, a, b, path.substring(DEVICES.length()));
            }
        }
        return Reply.status(404);
    }

    private Reply deviceCall(Call call, Account a, Box b, String rest) {
        String[] parts = rest.split("/");
        String what = parts[0];
        String id = parts.length > 1 ? parts[1] : null;
        switch (what) {
            case "QueueState": {
                JsonObject v = new JsonObject();
                v.addProperty("Busy", b.busy);
                v.addProperty("ConnectionState", b.connectionState);
                return Reply.json(wrap("QueueState", v));
            }
            case "Conflicts": {
                JsonObject out = new JsonObject();
                out.addProperty("itemCount", b.conflicts.size());
                JsonArray list = new JsonArray();
                for (JsonObject c : b.conflicts) {
                    list.add(c);
                }
                out.add("Conflict", list);
                return Reply.json(out);
            }
            case "RecordingsTree":
                return Reply.json(tree(b));
            case "Recordings":
                if (call.method.equals("PUT") || call.method.equals("POST")) {
                    return recordProgram(b, id, call.json());
                }
                if (call.method.equals("DELETE")) {
                    return deleteRecording(b, id);
                }
                break;
            case "SeriesRecording":
                if (id == null && call.method.equals("POST")) {
                    return recordNewSeries(b, call.json());
                }
                if (id != null) {
                    Series s = seriesByFolder(b, id);
                    if (s == null) {
                        throw new HttpError(404, "no such series");
                    }
                    boolean activate = call.method.equals("HEAD") ? !s.active() : !call.method.equals("DELETE");
                    if (activate && !s.active()) {
                        s.spans.add(new long[] {System.currentTimeMillis(), Long.MAX_VALUE});
                    } else if (!activate && s.active()) {
                        s.spans.get(s.spans.size() - 1)[1] = System.currentTimeMillis();
                    }
                    return Reply.status(200);
                }
                break;
            case "RecordingFolders":
                if (id != null && call.method.equals("DELETE")) {
                    Series s = seriesByFolder(b, id);
                    if (s != null) {
                        b.series.remove(s);
                        return Reply.status(200);
                    }
                    for (Folder f : b.folders) {
                        if (f.id.equals(id)) {
                            b.folders.remove(f);
                            return Reply.status(200);
                        }
                    }
                    throw new HttpError(404, "no such folder");
                }
                if (id == null && call.method.equals("POST")) {
                    JsonObject body = call.json();
                    Folder f = new Folder();
                    f.id = String.valueOf(nextFolderId++);
                    f.name = Backend.str(body, "Name", Backend.str(body, "name", "Folder"));
                    f.created = System.currentTimeMillis();
                    b.folders.add(f);
                    JsonObject out = new JsonObject();
                    out.addProperty("id", f.id);
                    out.addProperty("Name", f.name);
                    return Reply.json(out);
                }
                break;
            case "State":
                if ("ConfigurationState".equals(id) && (call.method.equals("PUT") || call.method.equals("POST"))) {
                    b.configurationState = Ott.parseIntOr(call.text(), 1);
                    return Reply.status(200);
                }
                break;
            default:
                break;
        }
        return Reply.status(404);
    }

    // ------------------------------------------------------------------ sessions

    static String cookieDate(long ms) {
        // The pattern letter Z renders the zone as "+0000", so the date ends in "+0000" and not in
        // the "GMT" of the usual cookie Expires form.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    /** One Set-Cookie header in the form KdspApiRequest splits: "auth-token=A;remember-me=R; Expires=...". */
    private Reply withCookie(Reply r, Account a, String remember) {
        long now = System.currentTimeMillis();
        Session s = new Session();
        s.account = a;
        s.expires = now + Backend.num(conf, "authTokenSeconds", 1800) * 1000L;
        String auth = UUID.randomUUID().toString().replace("-", "");
        authTokens.put(auth, s);
        Session rs = rememberTokens.get(remember);
        if (rs == null) {
            rs = new Session();
            rs.account = a;
            rs.expires = now + Backend.num(conf, "rememberMeDays", 14) * 86400000L;
            remember = UUID.randomUUID().toString().replace("-", "");
            rememberTokens.put(remember, rs);
        }
        return r.header("Set-Cookie", "auth-token=" + auth + ";remember-me=" + remember + "; Expires=" + cookieDate(rs.expires));
    }

    private Reply login(Call call) {
        JsonObject body = call.json();
        Account a = accounts.get(Backend.str(body, "username", ""));
        if (a == null || !a.user.password.equals(Backend.str(body, "password", ""))) {
            throw new HttpError(401, "wrong user name or password");
        }
        a.lastLogin = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("userName", a.user.userName);
        return withCookie(Reply.json(out), a, null);
    }

    private Reply sessionInfo(Call call) {
        String remember = call.header("remember-me");
        Session rs = remember == null ? null : rememberTokens.get(remember);
        if (rs == null || rs.expires < System.currentTimeMillis()) {
            throw new HttpError(401, "remember-me token expired or unknown");
        }
        JsonObject out = new JsonObject();
        out.addProperty("lastLogin", cookieDate(rs.account.lastLogin));
        out.addProperty("isRememberMe", true);
        out.addProperty("userName", rs.account.user.userName);
        return withCookie(Reply.json(out), rs.account, remember);
    }

    private Account requireSession(Call call) {
        String token = call.header("auth-token");
        Session s = token == null ? null : authTokens.get(token);
        if (s == null || s.expires < System.currentTimeMillis()) {
            throw new HttpError(401, "auth token expired or unknown");
        }
        return s.account;
    }

    // ------------------------------------------------------------------ devices and profiles

    private static JsonObject profile(long device, long card) {
        JsonObject o = new JsonObject();
        o.addProperty("deviceId", device);
        o.addProperty("smartCardId", card);
        return o;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("declaredType", "com.iptv.example." + name);
        o.addProperty("scope", "javax.xml.bind.JAXBElement$GlobalScope");
        o.add("value", value);
        return o;
    }

    private long usedBytes(Box b) {
        long used = 0;
        for (JsonElement e : tree(b).getAsJsonObject("value").getAsJsonArray("RecordingEntity")) {
            JsonObject entity = e.getAsJsonObject();
            if (entity.has("Recording")) {
                used += entity.getAsJsonObject("Recording").get("FileSize").getAsLong();
            } else {
                used += entity.getAsJsonObject("RecordingsInFolder").get("usedDiskSpace").getAsLong();
            }
        }
        return used;
    }

    private JsonObject devices(Account a) {
        JsonObject value = new JsonObject();
        value.addProperty("smartcardsCount", a.profiles.size());
        JsonArray profiles = new JsonArray();
        for (Profile p : a.profiles) {
            JsonObject po = new JsonObject();
            po.addProperty("profileId", p.profileId);
            po.addProperty("devicesCount", p.devices.size());
            JsonArray entities = new JsonArray();
            for (Box b : p.devices) {
                JsonObject device = new JsonObject();
                device.addProperty("Name", Backend.str(b.src, "name", "Receiver"));
                device.addProperty("deviceCategory", Backend.str(b.src, "category", "STB"));
                device.addProperty("serialNo", b.serialNo);
                device.addProperty("creationTime", b.created);
                device.addProperty("lastModTime", b.created);
                device.addProperty("lastSeen", b.connectionState == 0 ? b.created : System.currentTimeMillis());
                device.addProperty("CustomData", "");
                device.addProperty("DeviceType", Backend.str(b.src, "deviceType", "DVR"));
                device.addProperty("uState", b.uState);
                JsonObject settings = new JsonObject();
                settings.addProperty("HDDConflictMode", 0);
                settings.addProperty("Language", "de");
                JsonObject state = new JsonObject();
                state.addProperty("ConnectionState", b.connectionState);
                state.addProperty("DVRFreeSpace", Math.max(0, b.capacityMb * 1024L * 1024L - usedBytes(b)));
                state.addProperty("ConfigurationState", b.configurationState);
                state.addProperty("EpgDataTimeStamp", backend.catalog.dayStart(0));
                JsonObject entity = new JsonObject();
                entity.add("Device", device);
                entity.add("Settings", settings);
                entity.add("State", state);
                entities.add(entity);
            }
            po.add("DeviceEntity", entities);
            profiles.add(po);
        }
        value.add("ProfileContainer", profiles);
        return wrap("Devices", value);
    }

    // ------------------------------------------------------------------ recordings

    /** Booked 0, Recording 1, Recorded 2, PartlyRecorded 3, Failed 4, Viewed 5 - from the clock. */
    private static int status(Programme p, long created, boolean failed, boolean viewed, long now) {
        if (failed && now >= p.start) {
            return 4;
        }
        if (now < p.start) {
            return 0;
        }
        if (now < p.end) {
            return 1;
        }
        if (viewed) {
            return 5;
        }
        return created > p.start ? 3 : 2;
    }

    private JsonObject recordingJson(Programme p, long altId, long created, boolean failed, String failCode, String failMessage,
                                     boolean viewed, String folder, String type) {
        long now = System.currentTimeMillis();
        int st = status(p, created, failed, viewed, now);
        long actualStart = Math.max(p.start, created);
        long actualDuration = st == 1 ? now - actualStart : (st == 2 || st == 3 || st == 5) ? p.end - actualStart : 0;
        JsonObject r = new JsonObject();
        r.addProperty("ActualDate", st == 0 || st == 4 ? 0 : actualStart);
        r.addProperty("ActualDuration", actualDuration);
        r.addProperty("ChannelURL", "kdsp://channel/" + p.channel.kdspId);
        r.addProperty("EventID", p.eventId());
        r.addProperty("FileSize", actualDuration / 1000 * 500000L);
        r.addProperty("LockStatus", false);
        r.addProperty("PlannedDate", p.start);
        r.addProperty("PlannedDuration", p.end - p.start);
        JsonObject info = new JsonObject();
        info.addProperty("Channel", p.channel.name);
        info.addProperty("ChannelId", Long.parseLong(p.channel.kdspId));
        info.addProperty("Episode", p.episode);
        info.addProperty("GroupId", p.seasonId() == null ? 0 : Long.parseLong(p.seasonId()));
        info.addProperty("GroupTitle", p.seasonId() == null ? "" : p.title());
        info.addProperty("Hd", p.channel.hd);
        info.addProperty("Season", p.season());
        info.addProperty("Subtitle", p.subtitle());
        info.addProperty("Picture", "/epg/" + p.id + "_320X180.png");
        r.add("ProgramInfo", info);
        r.addProperty("RecordingStatus", st);
        r.addProperty("Title", p.title());
        r.addProperty("UserGivenName", false);
        r.addProperty("alternativeId", altId);
        r.addProperty("channelId", Long.parseLong(p.channel.kdspId));
        r.addProperty("creationTime", created);
        r.addProperty("expirationDate", p.end + Backend.num(conf, "recordingDaysKept", 90) * 86400000L);
        r.addProperty("folder", folder);
        r.addProperty("id", "rec-" + altId);
        r.addProperty("lastModTime", Math.min(now, Math.max(created, p.end)));
        r.addProperty("ordinal", String.valueOf(p.episode));
        r.addProperty("position", 0);
        r.addProperty("type", type);
        r.addProperty("FailCode", st == 4 ? failCode : "");
        r.addProperty("FailMessage", st == 4 ? failMessage : "");
        r.addProperty("Group", p.seasonId() == null ? "" : p.seasonId());
        return r;
    }

    private JsonObject recJson(Rec rec, String folder) {
        return recordingJson(rec.p, rec.altId, rec.created, rec.failed, rec.failCode, rec.failMessage, rec.viewed, folder, "10");
    }

    /** Episodes the series holds: those of its channel airing while it was active, minus deleted ones. */
    private List<Programme> episodes(Series s) {
        List<Programme> out = new ArrayList<>();
        for (Programme p : backend.catalog.episodesOf(s.seasonId)) {
            if (p.channel != s.channel || s.deleted.contains(p.id)) {
                continue;
            }
            for (long[] span : s.spans) {
                if (p.end > span[0] && p.start < span[1]) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    private long seriesAltId(Series s, Programme p) {
        Long id = s.altIds.get(p.id);
        if (id == null) {
            id = nextAltId++;
            s.altIds.put(p.id, id);
        }
        return id;
    }

    private JsonObject inFolder(JsonArray recs, String folderId) {
        int scheduled = 0;
        int executed = 0;
        long used = 0;
        for (JsonElement e : recs) {
            JsonObject r = e.getAsJsonObject();
            int st = r.get("RecordingStatus").getAsInt();
            if (st == 0) {
                scheduled++;
            } else if (st != 4) {
                executed++;
            }
            used += r.get("FileSize").getAsLong();
        }
        JsonObject o = new JsonObject();
        o.add("Recording", recs);
        o.addProperty("itemCount", recs.size());
        o.addProperty("scheduledCount", scheduled);
        o.addProperty("executedCount", executed);
        o.addProperty("usedDiskSpace", used);
        o.addProperty("provisionedDiskSpace", 0);
        o.addProperty("folder", folderId);
        return o;
    }

    private JsonObject folderJson(String id, String name, String seriesId, String externalId, String channelUrl, long created, int position) {
        JsonObject f = new JsonObject();
        f.addProperty("position", position);
        f.addProperty("channelURL", channelUrl);
        f.addProperty("externalId", externalId);
        f.addProperty("id", id);
        f.addProperty("Name", name);
        if (seriesId != null) {
            f.addProperty("recordingSeriesId", seriesId);
        }
        f.addProperty("lastModTime", created);
        f.addProperty("creationTime", String.valueOf(created));
        return f;
    }

    JsonObject tree(Box b) {
        JsonArray entities = new JsonArray();
        for (Rec r : b.singles) {
            JsonObject e = new JsonObject();
            e.add("Recording", recJson(r, "Default"));
            entities.add(e);
        }
        int position = 0;
        for (Series s : b.series) {
            JsonArray recs = new JsonArray();
            for (Programme p : episodes(s)) {
                recs.add(recordingJson(p, seriesAltId(s, p), s.created, false, "", "", false, s.folderId, "20"));
            }
            String channelUrl = "kdsp://channel/" + s.channel.kdspId;
            JsonObject d = new JsonObject();
            d.addProperty("ChannelURL", channelUrl);
            d.addProperty("ChannelId", s.channel.kdspId);
            d.addProperty("Status", !s.active()); // the app reads Status true as a series that has ended (Scheduled lists, cancel, delete)
            d.addProperty("Limit", 0);
            d.addProperty("SeriesId", "tvtv:" + s.seasonId);
            d.addProperty("RepeatScheme", "ALL");
            d.addProperty("id", s.defId);
            d.addProperty("type", "SERIES");
            d.addProperty("creationTime", String.valueOf(s.created));
            d.addProperty("lastModTime", String.valueOf(s.spans.get(s.spans.size() - 1)[0]));
            d.addProperty("expirationDate", "");
            d.addProperty("folder", s.folderId);
            JsonObject e = new JsonObject();
            e.add("RecordingFolder", folderJson(s.folderId, s.title, "tvtv:" + s.seasonId, s.seasonId, channelUrl, s.created, position++));
            e.add("RecordingDefinition", d);
            e.add("RecordingsInFolder", inFolder(recs, s.folderId));
            e.addProperty("isActive", s.active());
            entities.add(e);
        }
        for (Folder f : b.folders) {
            JsonArray recs = new JsonArray();
            for (Rec r : f.recs) {
                recs.add(recJson(r, f.id));
            }
            JsonObject e = new JsonObject();
            e.add("RecordingFolder", folderJson(f.id, f.name, null, "", "", f.created, position++));
            e.add("RecordingsInFolder", inFolder(recs, f.id));
            e.addProperty("isActive", false);
            entities.add(e);
        }
        JsonObject value = new JsonObject();
        value.addProperty("itemCount", entities.size());
        value.add("RecordingEntity", entities);
        return wrap("RecordingsTree", value);
    }

    private Series seriesByFolder(Box b, String folderId) {
        for (Series s : b.series) {
            if (s.folderId.equals(folderId)) {
                return s;
            }
        }
        return null;
    }

    /** Programmes already booked or running on the device that overlap p. */
    private List<Programme> overlapping(Box b, Programme p) {
        long now = System.currentTimeMillis();
        List<Programme> out = new ArrayList<>();
        List<Programme> all = new ArrayList<>();
        for (Rec r : b.singles) {
            all.add(r.p);
        }
        for (Folder f : b.folders) {
            for (Rec r : f.recs) {
                all.add(r.p);
            }
        }
        for (Series s : b.series) {
            all.addAll(episodes(s));
        }
        for (Programme o : all) {
            if (o != p && o.end > now && o.start < p.end && o.end > p.start && !out.contains(o)) {
                out.add(o);
            }
        }
        return out;
    }

    private Reply conflict(Box b, String code, String title, String message) {
        JsonObject c = new JsonObject();
        c.addProperty("id", nextConflictId++);
        c.addProperty("errorCode", code);
        c.addProperty("Message", message);
        c.addProperty("Title", title);
        b.conflicts.add(c);
        JsonObject out = new JsonObject();
        out.add("value", c);
        return Reply.json(out).with(409);
    }

    private Reply recordProgram(Box b, String id, JsonObject body) {
        Programme p = backend.catalog.programmeByEventId(id != null ? id : Backend.str(body, "EventID", ""));
        if (p == null) {
            p = backend.catalog.programmeByEventId(Backend.str(body, "EventID", ""));
        }
        if (p == null) {
            throw new HttpError(404, "no such programme");
        }
        long now = System.currentTimeMillis();
        if (p.end <= now) {
            throw new HttpError(400, "programme is over");
        }
        for (Rec r : b.singles) {
            if (r.p == p) {
                return Reply.status(200);
            }
        }
        List<Programme> busy = overlapping(b, p);
        if (busy.size() >= b.tuners) {
            StringBuilder titles = new StringBuilder();
            for (Programme o : busy) {
                titles.append(titles.length() == 0 ? "" : ", ").append(o.title());
            }
            return conflict(b, "TUNER_CONFLICT", "Recording conflict",
                    "\"" + p.title() + "\" overlaps with " + titles + " and all " + b.tuners + " tuners are in use.");
        }
        Rec r = new Rec();
        r.altId = nextAltId++;
        r.p = p;
        r.created = now;
        b.singles.add(r);
        return Reply.status(201);
    }

    private Reply deleteRecording(Box b, String id) {
        long alt;
        try {
            alt = Long.parseLong(id);
        } catch (RuntimeException e) {
            throw new HttpError(404, "no such recording");
        }
        for (Rec r : b.singles) {
            if (r.altId == alt || r.p.id == alt) {
                b.singles.remove(r);
                return Reply.status(200);
            }
        }
        for (Folder f : b.folders) {
            for (Rec r : f.recs) {
                if (r.altId == alt) {
                    f.recs.remove(r);
                    return Reply.status(200);
                }
            }
        }
        for (Series s : b.series) {
            for (Map.Entry<Integer, Long> e : s.altIds.entrySet()) {
                if (e.getValue() == alt) {
                    s.deleted.add(e.getKey());
                    return Reply.status(200);
                }
            }
        }
        throw new HttpError(404, "no such recording");
    }

    private Reply recordNewSeries(Box b, JsonObject body) {
        String sid = Backend.str(body, "SeriesId", "");
        String seasonId = sid.startsWith("tvtv:") ? sid.substring(5) : sid;
        List<Programme> eps = backend.catalog.episodesOf(seasonId);
        if (eps.isEmpty()) {
            throw new HttpError(404, "no such series");
        }
        Channel channel = backend.catalog.channelByAnyId(Backend.str(body, "channelId", ""));
        if (channel == null) {
            channel = eps.get(0).channel;
        }
        for (Series s : b.series) {
            if (s.seasonId.equals(seasonId) && s.channel == channel) {
                if (!s.active()) {
                    s.spans.add(new long[] {System.currentTimeMillis(), Long.MAX_VALUE});
                }
                return Reply.status(200);
            }
        }
        Series s = newSeries(seasonId, Backend.str(body, "SeriesTitle", eps.get(0).title()), channel, System.currentTimeMillis());
        b.series.add(s);
        return Reply.status(200);
    }
}
