// Backend stand-in (test code, not part of the app): channels, programmes laid onto the current days, categories and menu.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Read-only content built from the data file when the stand-in starts. */
public final class Catalog {

    /** One channel of data.channels. */
    public static final class Channel {
        public int number;
        public String name;
        public String mediaId;
        public int channelId;
        public int epgId;
        public String kdspId;
        public String fileId;
        public String genre;
        public boolean playable;
        public boolean hd;
        /** Attributes of the master playlist's one variant. */
        public String streamInf;
        JsonArray slots;
    }

    /** One airing of a slot on one day. */
    public static final class Programme {
        public int id;
        public Channel channel;
        public long start;
        public long end;
        public int dayOffset;
        public String at;
        public int episode;
        JsonObject slot;

        public String title() {
            return Backend.str(slot, "title", "");
        }

        public String eventId() {
            return "tvtv:" + id;
        }

        public String seasonId() {
            JsonObject s = slot.getAsJsonObject("series");
            return s == null ? null : Backend.str(s, "seasonId", null);
        }

        public int season() {
            JsonObject s = slot.getAsJsonObject("series");
            return s == null ? 0 : Backend.num(s, "season", 0);
        }

        public String subtitle() {
            String sub = Backend.str(slot, "subtitle", "");
            return sub.replace("{episode}", String.valueOf(episode));
        }

        public String genre() {
            return Backend.str(slot, "genre", channel.genre);
        }
    }

    private final Backend backend;
    final ZoneId zone;
    final LocalDate startDay;
    public final List<Channel> channels = new ArrayList<>();
    /** all programmes, ordered by channel then start */
    public final List<Programme> programmes = new ArrayList<>();
    private final Map<Integer, Programme> byId = new HashMap<>();
    final JsonArray categories;
    final JsonObject menu;

    Catalog(Backend backend) {
        this.backend = backend;
        JsonObject data = backend.data;
        String tz = Backend.str(data, "timeZone", "");
        zone = tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz);
        startDay = LocalDate.now(zone);
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject o = e.getAsJsonObject();
            Channel c = new Channel();
            c.number = o.get("number").getAsInt();
            c.name = o.get("name").getAsString();
            c.mediaId = o.get("mediaId").getAsString();
            c.channelId = o.get("channelId").getAsInt();
            c.epgId = o.get("epgId").getAsInt();
            c.kdspId = o.get("kdspId").getAsString();
            c.fileId = o.get("fileId").getAsString();
            c.genre = Backend.str(o, "genre", "");
            c.playable = Backend.bool(o, "playable", true);
            c.hd = Backend.bool(o, "hd", false);
            c.streamInf = Backend.str(o, "streamInf", "PROGRAM-ID=1,BANDWIDTH=800000,RESOLUTION=640x360");
            c.slots = o.getAsJsonArray("slots");
            channels.add(c);
        }
        layProgrammes(Backend.num(data, "daysBack", 7), Backend.num(data, "daysAhead", 7));
        categories = data.getAsJsonArray("categories");
        menu = data.getAsJsonObject("menu");
    }

    /** Each channel's daily slots are placed on every day of the range; a programme ends where the next starts. */
    private void layProgrammes(int daysBack, int daysAhead) {
        List<Programme> all = new ArrayList<>();
        for (Channel c : channels) {
            List<Programme> list = new ArrayList<>();
            Map<JsonObject, Integer> airings = new HashMap<>();
            // one extra day gives the last programme of the range its end
            for (int d = -daysBack; d <= daysAhead + 1; d++) {
                LocalDate date = startDay.plusDays(d);
                int dow = date.getDayOfWeek().getValue();
                List<JsonObject> daySlots = new ArrayList<>();
                for (JsonElement se : c.slots) {
                    JsonObject s = se.getAsJsonObject();
                    if (s.has("days")) {
                        boolean on = false;
                        for (JsonElement de : s.getAsJsonArray("days")) {
                            on |= de.getAsInt() == dow;
                        }
                        if (!on) {
                            continue;
                        }
                    }
                    daySlots.add(s);
                }
                daySlots.sort(Comparator.comparing(s -> LocalTime.parse(s.get("at").getAsString())));
                for (JsonObject s : daySlots) {
                    Programme p = new Programme();
                    p.channel = c;
                    p.slot = s;
                    p.at = s.get("at").getAsString();
                    p.dayOffset = d;
                    p.start = ZonedDateTime.of(date, LocalTime.parse(p.at), zone).toInstant().toEpochMilli();
                    if (s.has("series")) {
                        int n = airings.getOrDefault(s, 0);
                        airings.put(s, n + 1);
                        p.episode = Backend.num(s.getAsJsonObject("series"), "firstEpisode", 1) + n;
                    }
                    list.add(p);
                }
            }
            for (int i = 0; i < list.size() - 1; i++) {
                list.get(i).end = list.get(i + 1).start;
            }
            for (Programme p : list) {
                if (p.dayOffset <= daysAhead && p.end > 0) {
                    all.add(p);
                }
            }
        }
        // ids follow day, then channel, then start, so they stay the same for the same data and day
        all.sort(Comparator.<Programme>comparingInt(p -> p.dayOffset).thenComparingInt(p -> p.channel.number)
                .thenComparingLong(p -> p.start));
        int id = 100001;
        for (Programme p : all) {
            p.id = id++;
            byId.put(p.id, p);
        }
        all.sort(Comparator.<Programme>comparingInt(p -> p.channel.number).thenComparingLong(p -> p.start));
        programmes.addAll(all);
    }

    // ------------------------------------------------------------------ look-ups

    public Channel channelByNumber(int number) {
        for (Channel c : channels) {
            if (c.number == number) {
                return c;
            }
        }
        return null;
    }

    /** By media id, channel id, EPG id, KDSP id or file id. */
    public Channel channelByAnyId(String id) {
        if (id == null) {
            return null;
        }
        for (Channel c : channels) {
            if (id.equals(c.mediaId) || id.equals(String.valueOf(c.channelId)) || id.equals(String.valueOf(c.epgId))
                    || id.equals(c.kdspId) || id.equals(c.fileId)) {
                return c;
            }
        }
        return null;
    }

    public Channel channelByMediaId(String id) {
        for (Channel c : channels) {
            if (c.mediaId.equals(id)) {
                return c;
            }
        }
        return null;
    }

    public Channel channelByEpgOrChannelId(String id) {
        for (Channel c : channels) {
            if (id.equals(String.valueOf(c.epgId)) || id.equals(String.valueOf(c.channelId))) {
                return c;
            }
        }
        return null;
    }

    public Programme programme(int id) {
        return byId.get(id);
    }

    /** "tvtv:123", "123" */
    public Programme programmeByEventId(String eventId) {
        if (eventId == null) {
            return null;
        }
        String digits = eventId.startsWith("tvtv:") ? eventId.substring(5) : eventId;
        try {
            return byId.get(Integer.parseInt(digits));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Programme of a channel starting at the given local time on the given day offset. */
    public Programme programmeAt(int channelNumber, int day, String at) {
        for (Programme p : programmes) {
            if (p.channel.number == channelNumber && p.dayOffset == day && p.at.equals(at)) {
                return p;
            }
        }
        return null;
    }

    public List<Programme> programmesOf(Channel c, long from, long to) {
        List<Programme> out = new ArrayList<>();
        for (Programme p : programmes) {
            if (p.channel == c && p.start < to && p.end > from) {
                out.add(p);
            }
        }
        return out;
    }

    public List<Programme> episodesOf(String seasonId) {
        List<Programme> out = new ArrayList<>();
        for (Programme p : programmes) {
            if (seasonId.equals(p.seasonId())) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparingLong(p -> p.start));
        return out;
    }

    /** Channels of a category id of data.categories, in channel-number order; null for an unknown id. */
    public List<Channel> category(String id) {
        for (JsonElement e : categories) {
            JsonObject cat = e.getAsJsonObject();
            if (!cat.get("id").getAsString().equals(id)) {
                continue;
            }
            List<Channel> out = new ArrayList<>();
            Set<String> genres = new LinkedHashSet<>();
            if (cat.has("genres")) {
                for (JsonElement g : cat.getAsJsonArray("genres")) {
                    genres.add(g.getAsString());
                }
            }
            for (Channel c : channels) {
                if (Backend.bool(cat, "all", false) || genres.contains(c.genre)) {
                    out.add(c);
                }
            }
            return out;
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON as the app parses it

    /** The EPG date form "MM/dd/yyyy hh:mm:ss aa", in UTC (the app parses in UTC with skipCheck on). */
    public static String epgDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    String image(String path, int w, int h) {
        return backend.url("images") + path + "_" + w + "X" + h + ".png";
    }

    static int[] size(String picSize, int w, int h) {
        if (picSize != null) {
            String[] parts = picSize.toLowerCase().split("x");
            if (parts.length == 2) {
                try {
                    return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new int[] {w, h};
    }

    private static JsonObject kv(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("Key", key);
        o.addProperty("Value", value);
        return o;
    }

    /** A channel as the gateway's Media object (GetChannelMultiFilter, GetMediasInfo, GetUserItems). */
    JsonObject mediaJson(Channel c, String picSize) {
        int[] sz = size(picSize, 256, 143);
        JsonObject m = new JsonObject();
        m.addProperty("MediaID", c.mediaId);
        m.addProperty("MediaName", c.name);
        m.addProperty("MediaTypeID", 328);
        m.addProperty("MediaTypeName", "Linear");
        m.addProperty("Rating", 0);
        m.addProperty("ViewCounter", 0);
        m.addProperty("like_counter", 0);
        m.addProperty("Description", c.name + " live");
        m.addProperty("CreationDate", epgDate(dayStart(-30)));
        m.addProperty("CatalogStartDate", epgDate(dayStart(-30)));
        m.addProperty("PicURL", image("/channels/" + c.mediaId, sz[0], sz[1]));
        m.addProperty("MediaWebLink", "");
        m.addProperty("Duration", "0");
        m.addProperty("SubURL", "");
        m.addProperty("TotalItems", channels.size());
        JsonArray metas = new JsonArray();
        metas.add(kv("Channel number", String.valueOf(c.number)));
        metas.add(kv("KDSP_ID", c.kdspId));
        metas.add(kv("Playable", c.playable ? "1" : "0"));
        metas.add(kv("HD", c.hd ? "1" : "0"));
        m.add("Metas", metas);
        JsonArray tags = new JsonArray();
        tags.add(kv("Genre", c.genre));
        m.add("Tags", tags);
        JsonArray files = new JsonArray();
        JsonObject f = new JsonObject();
        f.addProperty("FileID", c.fileId);
        f.addProperty("Format", "Main");
        f.addProperty("URL", backend.url("cdn1") + "/live/" + c.fileId + "/index.m3u8");
        f.addProperty("Language", "de");
        f.addProperty("IsDefaultLang", true);
        f.addProperty("CoGuid", "ch" + c.number);
        f.addProperty("Duration", 0);
        files.add(f);
        m.add("Files", files);
        JsonArray ext = new JsonArray();
        ext.add(kv("epg_id", String.valueOf(c.epgId)));
        m.add("ExternalIDs", ext);
        JsonArray pics = new JsonArray();
        Set<String> sizes = new LinkedHashSet<>();
        for (int[] p : new int[][] {{sz[0], sz[1]}, {512, 176}, {256, 143}, {70, 52}}) {
            if (sizes.add(p[0] + "X" + p[1])) {
                JsonObject pic = new JsonObject();
                pic.addProperty("PicSize", p[0] + "X" + p[1]);
                pic.addProperty("URL", image("/channels/" + c.mediaId, p[0], p[1]));
                pics.add(pic);
            }
        }
        m.add("Pictures", pics);
        return m;
    }

    /** A channel as GetEPGChannels lists it. */
    JsonObject epgChannelJson(Channel c, String picSize) {
        int[] sz = size(picSize, 70, 52);
        JsonObject o = new JsonObject();
        o.addProperty("CHANNEL_ID", c.channelId);
        o.addProperty("EPG_CHANNEL_ID", c.epgId);
        o.addProperty("NAME", c.name);
        o.addProperty("PIC_URL", image("/logos/" + c.mediaId, sz[0], sz[1]));
        o.addProperty("MEDIA_ID", c.mediaId);
        o.addProperty("ORDER_NUM", c.number);
        o.addProperty("DESCRIPTION", c.name);
        return o;
    }

    /** A programme as the gateway's EPG program object. */
    JsonObject programmeJson(Programme p, String picSize) {
        int[] sz = size(picSize, 70, 52);
        JsonObject s = p.slot;
        JsonObject o = new JsonObject();
        o.addProperty("EPG_CHANNEL_ID", p.channel.epgId);
        o.addProperty("EPG_ID", p.id);
        o.addProperty("EPG_IDENTIFIER", p.eventId());
        o.addProperty("NAME", p.title());
        o.addProperty("DESCRIPTION", Backend.str(s, "description", ""));
        o.addProperty("PIC_URL", image("/epg/" + p.id, sz[0], sz[1]));
        o.addProperty("START_DATE", epgDate(p.start));
        o.addProperty("END_DATE", epgDate(p.end));
        o.addProperty("media_id", p.channel.mediaId);
        o.addProperty("LIKE_COUNTER", 0);
        JsonArray tags = new JsonArray();
        tags.add(kv("genre", p.genre()));
        if (s.has("country")) {
            tags.add(kv("country", s.get("country").getAsString()));
        }
        if (s.has("year")) {
            tags.add(kv("year", s.get("year").getAsString()));
        }
        for (String key : new String[] {"director", "actors"}) {
            if (s.has(key)) {
                for (JsonElement e : s.getAsJsonArray(key)) {
                    tags.add(kv(key, e.getAsString()));
                }
            }
        }
        o.add("EPG_TAGS", tags);
        JsonArray meta = new JsonArray();
        if (!p.subtitle().isEmpty()) {
            meta.add(kv("subtitle", p.subtitle()));
        }
        if (p.seasonId() != null) {
            meta.add(kv("season_id", p.seasonId()));
            meta.add(kv("Season num", String.valueOf(p.season())));
            meta.add(kv("Episode num", String.valueOf(p.episode)));
            meta.add(kv("season", String.valueOf(p.season())));
        }
        o.add("EPG_Meta", meta);
        JsonArray pics = new JsonArray();
        for (int[] wh : new int[][] {{640, 360}, {320, 180}}) {
            JsonObject pic = new JsonObject();
            pic.addProperty("PicWidth", wh[0]);
            pic.addProperty("PicHeight", wh[1]);
            pic.addProperty("PicID", p.id);
            pic.addProperty("Ratio", "16:9");
            pic.addProperty("Url", image("/epg/" + p.id, wh[0], wh[1]));
            pics.add(pic);
        }
        o.add("EPG_PICTURES", pics);
        return o;
    }

    /** A programme as the KDSP EPG data service's item. */
    JsonObject epgDataJson(Programme p) {
        JsonObject s = p.slot;
        JsonObject o = new JsonObject();
        o.addProperty("_id", String.valueOf(p.id));
        o.addProperty("_rev", "1");
        o.addProperty("revision", "1");
        o.addProperty("docType", "epg-item");
        o.addProperty("channelId", String.valueOf(p.channel.epgId));
        o.addProperty("channelInternalId", p.channel.kdspId);
        o.addProperty("channelLanguage", "de");
        o.addProperty("channelName", p.channel.name);
        o.addProperty("title", p.title());
        ZonedDateTime start = java.time.Instant.ofEpochMilli(p.start).atZone(zone);
        ZonedDateTime end = java.time.Instant.ofEpochMilli(p.end).atZone(zone);
        ZonedDateTime gStart = start.withZoneSameInstant(ZoneId.of("UTC"));
        ZonedDateTime gEnd = end.withZoneSameInstant(ZoneId.of("UTC"));
        o.addProperty("start_date", start.toLocalDate().toString());
        o.addProperty("start_time", start.toLocalTime().toString());
        o.addProperty("start_date_time", start.toLocalDateTime().toString());
        o.addProperty("gmt_start_date", gStart.toLocalDate().toString());
        o.addProperty("gmt_start_time", gStart.toLocalTime().toString());
        o.addProperty("gmt_start_date_time", gStart.toLocalDateTime().toString());
        o.addProperty("end_date", end.toLocalDate().toString());
        o.addProperty("end_time", end.toLocalTime().toString());
        o.addProperty("end_date_time", end.toLocalDateTime().toString());
        o.addProperty("gmt_end_date", gEnd.toLocalDate().toString());
        o.addProperty("gmt_end_time", gEnd.toLocalTime().toString());
        o.addProperty("gmt_end_date_time", gEnd.toLocalDateTime().toString());
        o.addProperty("start_date_ger", start.toLocalDate().toString());
        o.addProperty("end_date_ger", end.toLocalDate().toString());
        o.addProperty("startDateTimeMillis", p.start);
        o.addProperty("endDateTimeMillis", p.end);
        o.addProperty("startDateTimeMillisGmt", p.start);
        o.addProperty("endDateTimeMillisGmt", p.end);
        o.addProperty("duration", String.valueOf((p.end - p.start) / 60000));
        o.addProperty("country", Backend.str(s, "country", ""));
        o.addProperty("production_year", Backend.str(s, "year", ""));
        o.addProperty("update_timestamp", p.start);
        o.addProperty("update_status", "ok");
        o.addProperty("orig_crid", "crid://iptv.example/" + p.id);
        o.addProperty("orig_crid_progid", String.valueOf(p.id));
        o.addProperty("attribute_stereo", "1");
        o.addProperty("attribute_free", "0");
        if (p.seasonId() != null) {
            o.addProperty("series_id", p.seasonId());
            o.addProperty("series_number", String.valueOf(p.episode));
            o.addProperty("series_count", String.valueOf(episodesOf(p.seasonId()).size()));
        }
        JsonArray text = new JsonArray();
        if (!p.subtitle().isEmpty()) {
            text.add(kindText("short", p.subtitle()));
        }
        text.add(kindText("long", Backend.str(s, "description", "")));
        o.add("text", text);
        JsonArray genre = new JsonArray();
        JsonObject g = kindText("tvtv", p.genre());
        g.addProperty("id", String.valueOf(Math.abs(p.genre().hashCode() % 1000)));
        g.addProperty("position", "1");
        genre.add(g);
        o.add("category_genre", genre);
        o.add("category", genre.deepCopy());
        JsonArray attributes = new JsonArray();
        if (p.channel.hd) {
            attributes.add(kindText("hd", "HD"));
        }
        attributes.add(kindText("stereo", "Stereo"));
        o.add("attributes", attributes);
        JsonArray person = new JsonArray();
        JsonArray actors = new JsonArray();
        int pos = 1;
        if (s.has("director")) {
            for (JsonElement e : s.getAsJsonArray("director")) {
                person.add(personJson("director", e.getAsString(), pos++));
            }
        }
        if (s.has("actors")) {
            for (JsonElement e : s.getAsJsonArray("actors")) {
                JsonObject a = personJson("actor", e.getAsString(), pos++);
                person.add(a);
                actors.add(a.deepCopy());
            }
        }
        o.add("person", person);
        o.add("person_actor", actors);
        JsonObject img = new JsonObject();
        img.addProperty("image_source_url", image("/epg/" + p.id, 640, 360));
        img.addProperty("image_src_width", "640");
        img.addProperty("image_src_height", "360");
        img.addProperty("image_name", p.id + ".png");
        img.addProperty("image_source_type", "png");
        img.addProperty("image_update", String.valueOf(p.start));
        o.add("image", img);
        return o;
    }

    private static JsonObject kindText(String kind, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("text", text);
        return o;
    }

    private static JsonObject personJson(String kind, String name, int position) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("name", name);
        o.addProperty("position", String.valueOf(position));
        return o;
    }

    /** The menu tree (or the sub-tree with that ID); URL objects are turned into the strings the app parses. */
    JsonObject menuJson(int id) {
        JsonObject node = findMenu(menu, id);
        return node == null ? null : menuNode(node);
    }

    private static JsonObject findMenu(JsonObject node, int id) {
        if (Backend.num(node, "ID", -1) == id) {
            return node;
        }
        if (node.has("Children")) {
            for (JsonElement c : node.getAsJsonArray("Children")) {
                JsonObject found = findMenu(c.getAsJsonObject(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject menuNode(JsonObject node) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", node.get("ID").getAsInt());
        o.addProperty("Name", Backend.str(node, "Name", ""));
        JsonElement url = node.get("URL");
        o.addProperty("URL", url == null || url.isJsonNull() ? "" : url.isJsonPrimitive() ? url.getAsString() : Backend.GSON.toJson(url));
        o.addProperty("Type", Backend.num(node, "Type", 0));
        o.addProperty("PageID", Backend.num(node, "PageID", 0));
        o.addProperty("Culture", Backend.str(node, "Culture", "de-DE"));
        JsonArray children = new JsonArray();
        if (node.has("Children")) {
            for (JsonElement c : node.getAsJsonArray("Children")) {
                children.add(menuNode(c.getAsJsonObject()));
            }
        }
        o.add("Children", children);
        return o;
    }

    /** Epoch ms of local midnight of a day offset from the start day. */
    public long dayStart(int offset) {
        return startDay.plusDays(offset).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /** Titles of all programmes, for tests. */
    public Map<Integer, String> titles() {
        Map<Integer, String> out = new LinkedHashMap<>();
        for (Programme p : programmes) {
            out.put(p.id, p.title());
        }
        return out;
    }
}
