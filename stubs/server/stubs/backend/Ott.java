// Backend stand-in (test code, not part of the app): DMS config/registration and the JSON content gateway (users, tokens, favourites, domains, streams).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.Backend.Call;
import stubs.backend.Backend.HttpError;
import stubs.backend.Backend.Reply;
import stubs.backend.Catalog.Channel;
import stubs.backend.Catalog.Programme;

/** The DMS (getconfig/register) and the gateway behind ...jsonpostgw.aspx?m=Method. */
public final class Ott {

    /** A user of data.users with what calls have changed. */
    public static final class User {
        public final String userName;
        final String password;
        public final String siteGuid;
        public final int domainId;
        final JsonObject src;
        public volatile String extStatus;
        final int deviceLimit;
        public final Set<String> favorites = Collections.synchronizedSet(new LinkedHashSet<String>());
        /** UDID -> device registered in the user's domain */
        final Map<String, Device> devices = new LinkedHashMap<>();
        /** UDID -> running stream */
        final Map<String, Stream> streams = new LinkedHashMap<>();

        User(JsonObject o) {
            src = o;
            userName = o.get("userName").getAsString();
            password = o.get("password").getAsString();
            siteGuid = o.get("siteGuid").getAsString();
            domainId = o.get("domainId").getAsInt();
            extStatus = Backend.str(o, "extStatus", "0");
            deviceLimit = Backend.num(o, "deviceLimit", 5);
            if (o.has("favorites")) {
                for (JsonElement e : o.getAsJsonArray("favorites")) {
                    favorites.add(e.getAsString());
                }
            }
        }

        public boolean insideHomeNetwork() {
            return "0".equals(extStatus);
        }
    }

    static final class Device {
        String udid;
        String name;
        String family;
        int brandId;
        int state;
        long activated;
    }

    static final class Token {
        String value;
        User user;
        boolean refresh;
        long expires;
        Token pair;
        String udid;
    }

    static final class Stream {
        String mediaId;
        long lastSeen;
    }

    static final class Ticket {
        User user;
        String fileId;
        String udid;
        long expires;
    }

    /** A MediaMark or MediaHit as it arrived. */
    public static final class Mark {
        public final String method;
        public final String userName;
        public final String udid;
        public final String mediaId;
        public final String fileId;
        public final String action;
        public final String location;
        public final String answer;

        Mark(String method, String userName, String udid, String mediaId, String fileId, String action, String location, String answer) {
            this.method = method;
            this.userName = userName;
            this.udid = udid;
            this.mediaId = mediaId;
            this.fileId = fileId;
            this.action = action;
            this.location = location;
            this.answer = answer;
        }

        @Override
        public String toString() {
            return method + "(" + userName + ", " + udid + ", media " + mediaId + ", " + action + ", " + location + ") -> " + answer;
        }
    }

    /** UDID used for streams started with startOtherDeviceStream. */
    public static final String OTHER_DEVICE = "00000000-0000-0000-0000-0000000000ff";

    private final Backend backend;
    private final Object lock;
    private final JsonObject dms;
    private final JsonObject gw;
    public final Map<String, User> users = new LinkedHashMap<>();
    private final Set<String> registered = new LinkedHashSet<>();
    private final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    private final List<Mark> marks = new ArrayList<>();
    private volatile Boolean forceUpdate;
    private long accessSeconds;
    private long refreshSeconds;

    Ott(Backend backend) {
        this.backend = backend;
        this.lock = backend.lock;
        dms = backend.data.getAsJsonObject("dms");
        gw = backend.data.getAsJsonObject("gateway");
        for (JsonElement e : backend.data.getAsJsonArray("users")) {
            User u = new User(e.getAsJsonObject());
            users.put(u.userName, u);
        }
        accessSeconds = Backend.num(gw, "accessTokenSeconds", 3600);
        refreshSeconds = Backend.num(gw, "refreshTokenSeconds", 1209600);
    }

    // ------------------------------------------------------------------ test hooks

    public User user(String userName) {
        return users.get(userName);
    }

    /** Overrides data.dms.forceUpdate; null goes back to the data and version rule. */
    public void setForceUpdate(Boolean value) {
        forceUpdate = value;
    }

    /** Sets a config param (data.dms.params) for the config served from now on. */
    public void setParam(String name, String value) {
        synchronized (lock) {
            dms.getAsJsonObject("params").addProperty(name, value);
        }
    }

    /** Puts a device into the user's domain as an earlier sign-in would have: active (state 4) or deactivated (5). */
    public void addDomainDevice(String userName, String udid, String family, boolean active) {
        synchronized (lock) {
            Device d = new Device();
            d.udid = udid;
            d.name = "Device";
            d.family = family;
            for (Map.Entry<String, JsonElement> b : gw.getAsJsonObject("deviceBrands").entrySet()) {
                if (b.getValue().getAsString().equals(family)) {
                    d.brandId = parseIntOr(b.getKey(), 0);
                }
            }
            d.state = active ? 4 : 5;
            d.activated = System.currentTimeMillis();
            users.get(userName).devices.put(udid, d);
        }
    }

    /** Sets the user's ext_status: "0" inside the home network, "5" outside. */
    public void setInsideHomeNetwork(String userName, boolean inside) {
        users.get(userName).extStatus = inside ? "0" : "5";
    }

    /** Lifetimes of tokens issued from now on. */
    public void setTokenLifetimes(long accessTokenSeconds, long refreshTokenSeconds) {
        synchronized (lock) {
            accessSeconds = accessTokenSeconds;
            refreshSeconds = refreshTokenSeconds;
        }
    }

    /** Lets the user's access tokens expire now (a refresh still works). */
    public void expireAccessTokens(String userName) {
        expire(userName, false);
    }

    /** Lets all of the user's tokens expire now: the next call gets 401 and the refresh fails. */
    public void expireSession(String userName) {
        expire(userName, true);
    }

    private void expire(String userName, boolean refreshToo) {
        synchronized (lock) {
            long now = System.currentTimeMillis() - 1;
            for (Token t : tokens.values()) {
                if (t.user.userName.equals(userName) && (refreshToo || !t.refresh)) {
                    t.expires = Math.min(t.expires, now);
                }
            }
        }
    }

    public boolean isRegistered(String udid) {
        synchronized (lock) {
            return registered.contains(udid);
        }
    }

    public List<String> favorites(String userName) {
        synchronized (users.get(userName).favorites) {
            return new ArrayList<>(users.get(userName).favorites);
        }
    }

    /** UDIDs in the user's domain with their state (4 active). */
    public Map<String, Integer> domainDevices(String userName) {
        synchronized (lock) {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (Device d : users.get(userName).devices.values()) {
                out.put(d.udid, d.state);
            }
            return out;
        }
    }

    /** A stream of the user on another device, so the app's own stream gets "Concurrent". */
    public void startOtherDeviceStream(String userName, String mediaId) {
        synchronized (lock) {
            Stream s = new Stream();
            s.mediaId = mediaId;
            s.lastSeen = Long.MAX_VALUE / 2;
            users.get(userName).streams.put(OTHER_DEVICE, s);
        }
    }

    public void stopOtherDeviceStream(String userName) {
        synchronized (lock) {
            users.get(userName).streams.remove(OTHER_DEVICE);
        }
    }

    /** UDID -> media id of the user's running streams. */
    public Map<String, String> streams(String userName) {
        synchronized (lock) {
            Map<String, String> out = new LinkedHashMap<>();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Stream> e : users.get(userName).streams.entrySet()) {
                if (alive(e.getValue(), now)) {
                    out.put(e.getKey(), e.getValue().mediaId);
                }
            }
            return out;
        }
    }

    public List<Mark> marks() {
        synchronized (lock) {
            return new ArrayList<>(marks);
        }
    }

    /** The user an OTT access token belongs to, or null. */
    public String userOfToken(String token) {
        synchronized (lock) {
            Token t = tokens.get(token);
            return t == null ? null : t.user.userName;
        }
    }

    // ------------------------------------------------------------------ DMS

    Reply dms(Call call) {
        String op = call.path.substring(call.path.lastIndexOf('/') + 1);
        if (op.isEmpty() || op.equals("api.svc")) {
            return Reply.text("DMS", "text/plain; charset=utf-8");
        }
        if (!op.equals("getconfig") && !op.equals("register")) {
            return Reply.status(404);
        }
        if (!dms.get("username").getAsString().equals(call.query.get("username"))
                || !dms.get("password").getAsString().equals(call.query.get("password"))) {
            throw new HttpError(403, "wrong DMS credentials");
        }
        String udid = call.query.get("udid");
        if (udid == null || udid.isEmpty()) {
            throw new HttpError(400, "udid missing");
        }
        JsonObject out = new JsonObject();
        synchronized (lock) {
            if (op.equals("register")) {
                registered.add(udid);
                out.addProperty("status", "registered");
                out.addProperty("udid", udid);
                return Reply.json(out);
            }
            if (!registered.contains(udid)) {
                out.addProperty("status", "unregistered");
                return Reply.json(out);
            }
        }
        out.addProperty("status", "registered");
        JsonObject version = new JsonObject();
        String cver = call.query.getOrDefault("cver", "");
        version.addProperty("appname", call.query.getOrDefault("appname", Backend.str(dms, "appname", "")));
        version.addProperty("clientversion", Backend.str(dms, "latestClientVersion", ""));
        version.addProperty("isforceupdate", forceUpdate(cver));
        version.addProperty("platform", Backend.num(dms, "platform", 4));
        out.add("version", version);
        JsonObject params = dms.getAsJsonObject("params").deepCopy();
        out.add("params", params);
        return Reply.json(out);
    }

    private boolean forceUpdate(String cver) {
        Boolean f = forceUpdate;
        if (f != null) {
            return f;
        }
        if (Backend.bool(dms, "forceUpdate", false)) {
            return true;
        }
        return !cver.isEmpty() && compareVersions(cver, Backend.str(dms, "minimumClientVersion", "0")) < 0;
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseIntOr(pa[i], 0) : 0;
            int y = i < pb.length ? parseIntOr(pb[i], 0) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    static int parseIntOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------ gateway

    Reply gateway(Call call) {
        String method = call.query.getOrDefault("m", "");
        JsonObject body = call.json();
        JsonObject init = body.has("initObj") && body.get("initObj").isJsonObject() ? body.getAsJsonObject("initObj") : new JsonObject();
        checkApiCredentials(init);
        synchronized (lock) {
            switch (method) {
                case "SSOSignIn":
                    return signIn(body, init);
                case "RefreshAccessToken":
                    return refresh(body);
                case "SignOut":
                    return signOut(init);
                case "GetDeviceDomains":
                    optionalUser(init);
                    return deviceDomains(init);
                case "AddDeviceToDomain":
                    return addDevice(requireUser(init), body, init);
                case "ChangeDeviceDomainStatus":
                    return changeDevice(requireUser(init), body, init);
                case "GetUserData":
                    return userData(requireUser(init), body);
                case "GetMenu": {
                    optionalUser(init);
                    JsonObject menu = backend.catalog.menuJson(Backend.num(body, "ID", -1));
                    if (menu == null) {
                        throw new HttpError(404, "no menu " + body.get("ID"));
                    }
                    return Reply.json(menu);
                }
                case "GetChannelMultiFilter":
                    optionalUser(init);
                    return channelMultiFilter(body);
                case "GetUserItems":
                    return userItems(requireUser(init), body);
                case "ActionDone":
                    return actionDone(requireUser(init), body);
                case "GetMediasInfo":
                    optionalUser(init);
                    return mediasInfo(body);
                case "GetEPGChannels":
                    optionalUser(init);
                    return epgChannels(body);
                case "GetEPGChannelProgrammeByDates":
                    optionalUser(init);
                    return programmesByDates(body);
                case "SearchEPGPrograms":
                    optionalUser(init);
                    return search(body);
                case "GetEPGAutoComplete":
                    optionalUser(init);
                    return autoComplete(body);
                case "MediaMark":
                case "MediaHit":
                    return mark(method, requireUser(init), body, init);
                case "GetLicensedLinks":
                    return licensedLinks(optionalUser(init), body, init);
                default:
                    throw new HttpError(404, "unknown method " + method);
            }
        }
    }

    private void checkApiCredentials(JsonObject init) {
        JsonArray initArr = dms.getAsJsonObject("params").getAsJsonArray("InitObj");
        for (String key : new String[] {"ApiUser", "ApiPass"}) {
            String sent = Backend.str(init, key, "");
            if (sent.isEmpty()) {
                continue;
            }
            for (JsonElement e : initArr) {
                JsonObject o = e.getAsJsonObject();
                if (o.has(key) && !o.get(key).getAsString().equals(sent)) {
                    throw new HttpError(403, "wrong " + key);
                }
            }
        }
    }

    /** The user of initObj.Token; 401 when the token is missing, unknown or expired. */
    private User requireUser(JsonObject init) {
        User u = optionalUser(init);
        if (u == null) {
            throw new HttpError(401, "token required");
        }
        return u;
    }

    /** The user of initObj.Token, null without a token; 401 when a token is sent that is unknown or expired. */
    private User optionalUser(JsonObject init) {
        String value = Backend.str(init, "Token", "");
        if (value.isEmpty()) {
            return null;
        }
        Token t = tokens.get(value);
        if (t == null || t.refresh || t.expires < System.currentTimeMillis()) {
            throw new HttpError(401, "token expired or unknown");
        }
        return t.user;
    }

    private Token[] issueTokens(User u, String udid) {
        long now = System.currentTimeMillis();
        Token a = new Token();
        a.value = UUID.randomUUID().toString().replace("-", "");
        a.user = u;
        a.expires = now + accessSeconds * 1000L;
        a.udid = udid;
        Token r = new Token();
        r.value = UUID.randomUUID().toString().replace("-", "");
        r.user = u;
        r.refresh = true;
        r.expires = now + refreshSeconds * 1000L;
        r.udid = udid;
        a.pair = r;
        r.pair = a;
        tokens.put(a.value, a);
        tokens.put(r.value, r);
        return new Token[] {a, r};
    }

    private Reply signIn(JsonObject body, JsonObject init) {
        User u = users.get(Backend.str(body, "userName", ""));
        JsonObject out = new JsonObject();
        if (u == null || !u.password.equals(Backend.str(body, "password", ""))) {
            out.addProperty("DomainID", "0");
            out.addProperty("LoginStatus", 3);
            out.addProperty("SiteGuid", "");
            out.add("UserData", null);
            return Reply.json(out);
        }
        Token[] t = issueTokens(u, Backend.str(init, "UDID", ""));
        out.addProperty("DomainID", String.valueOf(u.domainId));
        out.addProperty("LoginStatus", 0);
        out.addProperty("SiteGuid", u.siteGuid);
        out.add("UserData", userJson(u));
        out.addProperty("accessToken", t[0].value);
        out.addProperty("refreshToken", t[1].value);
        return Reply.json(out);
    }

    private Reply refresh(JsonObject body) {
        Token r = tokens.get(Backend.str(body, "refreshToken", ""));
        if (r == null || !r.refresh || r.expires < System.currentTimeMillis()) {
            throw new HttpError(401, "refresh token expired or unknown");
        }
        tokens.remove(r.value);
        if (r.pair != null) {
            tokens.remove(r.pair.value);
        }
        Token[] t = issueTokens(r.user, r.udid);
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", t[0].value);
        out.addProperty("refreshToken", t[1].value);
        out.addProperty("accessTokenExpiration", t[0].expires / 1000);
        out.addProperty("refreshTokenExpiration", t[1].expires / 1000);
        return Reply.json(out);
    }

    private Reply signOut(JsonObject init) {
        User u = requireUser(init);
        Token a = tokens.remove(Backend.str(init, "Token", ""));
        if (a != null && a.pair != null) {
            tokens.remove(a.pair.value);
        }
        u.streams.remove(Backend.str(init, "UDID", ""));
        return Reply.status(200);
    }

    JsonObject userJson(User u) {
        JsonObject s = u.src;
        JsonObject user = new JsonObject();
        user.addProperty("m_sSiteGUID", u.siteGuid);
        user.addProperty("m_eUserState", "1");
        user.addProperty("m_nSSOOperatorID", 0);
        user.addProperty("m_domianID", u.domainId);
        user.addProperty("m_isDomainMaster", true);
        user.addProperty("m_eSuspendState", "0");
        JsonObject basic = new JsonObject();
        basic.addProperty("m_sUserName", u.userName);
        basic.addProperty("m_sFirstName", Backend.str(s, "firstName", ""));
        basic.addProperty("m_sLastName", Backend.str(s, "lastName", ""));
        basic.addProperty("m_sEmail", Backend.str(s, "email", ""));
        basic.addProperty("m_sAddress", Backend.str(s, "address", ""));
        basic.addProperty("m_sCity", Backend.str(s, "city", ""));
        basic.addProperty("m_sZip", Backend.str(s, "zip", ""));
        basic.addProperty("m_sPhone", Backend.str(s, "phone", ""));
        basic.addProperty("m_State", "");
        basic.addProperty("m_CoGuid", u.siteGuid);
        basic.addProperty("m_ExternalToken", "");
        basic.addProperty("m_sFacebookID", "");
        basic.addProperty("m_sFacebookImage", "");
        basic.addProperty("m_bIsFacebookImagePermitted", false);
        basic.addProperty("m_sFacebookToken", "");
        basic.addProperty("m_sAffiliateCode", "");
        JsonObject country = new JsonObject();
        country.addProperty("m_sCountryName", "Germany");
        country.addProperty("m_sCountryCode", "DE");
        country.addProperty("m_nObjecrtID", 81);
        basic.add("m_Country", country);
        JsonObject type = new JsonObject();
        type.addProperty("IsDefault", true);
        type.addProperty("ID", "1");
        type.addProperty("Description", "Residential");
        basic.add("m_UserType", type);
        user.add("m_oBasicData", basic);
        JsonObject dynamic = new JsonObject();
        JsonArray values = new JsonArray();
        JsonObject ext = new JsonObject();
        ext.addProperty("m_sDataType", "ext_status");
        ext.addProperty("m_sValue", u.extStatus);
        values.add(ext);
        dynamic.add("m_sUserData", values);
        user.add("m_oDynamicData", dynamic);
        return user;
    }

    private Reply userData(User u, JsonObject body) {
        String guid = Backend.str(body, "sSiteGuid", "");
        if (!guid.isEmpty() && !guid.equals(u.siteGuid)) {
            throw new HttpError(403, "other user's data");
        }
        JsonObject out = new JsonObject();
        out.add("m_user", userJson(u));
        out.addProperty("m_RespStatus", "OK");
        return Reply.json(out);
    }

    // ------------------------------------------------------------------ domains

    private String family(JsonObject body) {
        String brand = Backend.str(body, "iDeviceBrandID", "31");
        JsonObject brands = gw.getAsJsonObject("deviceBrands");
        return brands.has(brand) ? brands.get(brand).getAsString() : "Tablet";
    }

    private JsonObject deviceJson(User u, Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("m_id", String.valueOf(Math.abs(d.udid.hashCode())));
        o.addProperty("m_deviceUDID", d.udid);
        o.addProperty("m_deviceBrand", d.brandId);
        o.addProperty("m_deviceBrandID", d.brandId);
        o.addProperty("m_deviceFamily", d.family);
        o.addProperty("m_deviceFamilyID", Backend.num(gw.getAsJsonObject("deviceFamilyIds"), d.family, 0));
        o.addProperty("m_domainID", u.domainId);
        o.addProperty("m_deviceName", d.name);
        o.addProperty("m_pin", "");
        o.addProperty("m_activationDate", Catalog.epgDate(d.activated));
        o.addProperty("m_state", d.state);
        return o;
    }

    private Reply domainReply(User u, int status) {
        JsonObject out = new JsonObject();
        out.addProperty("m_oDomainResponseStatus", status);
        JsonObject domain = new JsonObject();
        domain.addProperty("m_sName", Backend.str(u.src, "lastName", u.userName) + " household");
        domain.addProperty("m_sDescription", "");
        domain.addProperty("m_sCoGuid", "");
        domain.addProperty("m_nDomainID", u.domainId);
        domain.addProperty("m_nGroupID", 81);
        domain.addProperty("m_nLimit", u.deviceLimit);
        domain.addProperty("m_nDeviceLimit", u.deviceLimit);
        domain.addProperty("m_nUserLimit", 5);
        domain.addProperty("m_nConcurrentLimit", 1);
        domain.addProperty("m_nStatus", 1);
        domain.addProperty("m_nIsActive", 1);
        JsonArray ids = new JsonArray();
        ids.add(u.siteGuid);
        domain.add("m_UsersIDs", ids);
        domain.add("m_masterGUIDs", ids.deepCopy());
        domain.add("m_PendingUsersIDs", new JsonArray());
        domain.add("m_DefaultUsersIDs", new JsonArray());
        domain.addProperty("m_DomainStatus", 1);
        domain.addProperty("m_frequencyFlag", 0);
        domain.addProperty("m_nSSOOperatorID", 0);
        domain.addProperty("m_DomainRestriction", 0);
        Map<String, JsonArray> families = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> f : gw.getAsJsonObject("deviceFamilyIds").entrySet()) {
            families.put(f.getKey(), new JsonArray());
        }
        for (Device d : u.devices.values()) {
            families.computeIfAbsent(d.family, k -> new JsonArray()).add(deviceJson(u, d));
        }
        JsonArray fam = new JsonArray();
        for (Map.Entry<String, JsonArray> f : families.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("m_deviceFamilyID", Backend.num(gw.getAsJsonObject("deviceFamilyIds"), f.getKey(), 0));
            o.addProperty("m_deviceFamilyName", f.getKey());
            o.addProperty("m_deviceLimit", u.deviceLimit);
            o.addProperty("m_deviceConcurrentLimit", 1);
            o.add("DeviceInstances", f.getValue());
            fam.add(o);
        }
        domain.add("m_deviceFamilies", fam);
        out.add("m_oDomain", domain);
        return Reply.json(out);
    }

    /** DeviceRegistrationResponseEnum ordinals */
    static final int DOMAIN_OK = 10;
    static final int DOMAIN_EXCEEDED_LIMIT = 4;
    static final int DOMAIN_DEVICE_NOT_IN_DOMAIN = 6;
    static final int DOMAIN_DEVICE_IN_OTHER_DOMAIN = 18;

    private Reply addDevice(User u, JsonObject body, JsonObject init) {
        String udid = Backend.str(init, "UDID", "");
        if (udid.isEmpty()) {
            throw new HttpError(400, "UDID missing");
        }
        for (User other : users.values()) {
            if (other != u && other.devices.containsKey(udid)) {
                return domainReply(u, DOMAIN_DEVICE_IN_OTHER_DOMAIN);
            }
        }
        if (!u.devices.containsKey(udid)) {
            if (u.devices.size() >= u.deviceLimit) {
                return domainReply(u, DOMAIN_EXCEEDED_LIMIT);
            }
            Device d = new Device();
            d.udid = udid;
            d.name = Backend.str(body, "sDeviceName", "Device");
            d.brandId = parseIntOr(Backend.str(body, "iDeviceBrandID", "31"), 31);
            d.family = family(body);
            d.state = 4;
            d.activated = System.currentTimeMillis();
            u.devices.put(udid, d);
        }
        return domainReply(u, DOMAIN_OK);
    }

    private Reply changeDevice(User u, JsonObject body, JsonObject init) {
        Device d = u.devices.get(Backend.str(init, "UDID", ""));
        if (d == null) {
            return domainReply(u, DOMAIN_DEVICE_NOT_IN_DOMAIN);
        }
        d.state = "false".equalsIgnoreCase(Backend.str(body, "bActive", "true")) ? 5 : 4;
        return domainReply(u, DOMAIN_OK);
    }

    private Reply deviceDomains(JsonObject init) {
        String udid = Backend.str(init, "UDID", "");
        JsonArray out = new JsonArray();
        for (User u : users.values()) {
            Device d = u.devices.get(udid);
            if (d != null && d.state == 4) {
                JsonObject o = new JsonObject();
                o.addProperty("domainId", u.domainId);
                o.add("device", deviceJson(u, d));
                out.add(o);
            }
        }
        return Reply.json(out);
    }

    // ------------------------------------------------------------------ content

    private static int intOf(JsonObject o, String key, int def) {
        return parseIntOr(Backend.str(o, key, String.valueOf(def)), def);
    }

    private static <T> List<T> page(List<T> list, int pageSize, int pageIndex) {
        if (pageSize <= 0) {
            return list;
        }
        int from = Math.min(list.size(), pageSize * Math.max(0, pageIndex));
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }

    private Reply channelMultiFilter(JsonObject body) {
        List<Channel> list = backend.catalog.category(Backend.str(body, "ChannelID", ""));
        JsonArray out = new JsonArray();
        if (list == null) {
            return Reply.json(out);
        }
        list = new ArrayList<>(list);
        if ("ABC".equalsIgnoreCase(Backend.str(body, "orderBy", ""))) {
            list.sort(Comparator.comparing(c -> c.name.toLowerCase(Locale.ROOT)));
        }
        if ("Desc".equalsIgnoreCase(Backend.str(body, "orderDir", ""))) {
            Collections.reverse(list);
        }
        String pic = Backend.str(body, "picSize", "256x143");
        for (Channel c : page(list, intOf(body, "pageSize", 0), intOf(body, "pageIndex", 0))) {
            out.add(backend.catalog.mediaJson(c, pic));
        }
        return Reply.json(out);
    }

    private Reply mediasInfo(JsonObject body) {
        JsonArray out = new JsonArray();
        JsonElement ids = body.get("MediaID");
        String pic = Backend.str(body, "picSize", "256x143");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement e : ids.getAsJsonArray()) {
                Channel c = backend.catalog.channelByMediaId(e.getAsString());
                if (c != null) {
                    out.add(backend.catalog.mediaJson(c, pic));
                }
            }
        } else if (ids != null) {
            Channel c = backend.catalog.channelByMediaId(ids.getAsString());
            if (c != null) {
                out.add(backend.catalog.mediaJson(c, pic));
            }
        }
        return Reply.json(out);
    }

    private Reply userItems(User u, JsonObject body) {
        JsonArray out = new JsonArray();
        if (!"Favorite".equalsIgnoreCase(Backend.str(body, "itemType", "Favorite"))) {
            return Reply.json(out);
        }
        List<Channel> list = new ArrayList<>();
        for (String id : favorites(u.userName)) {
            Channel c = backend.catalog.channelByMediaId(id);
            if (c != null) {
                list.add(c);
            }
        }
        int size = intOf(body, "pageSize", 0);
        int start = Math.min(list.size(), Math.max(0, intOf(body, "start_index", 0)));
        list = list.subList(start, size > 0 ? Math.min(list.size(), start + size) : list.size());
        String pic = Backend.str(body, "picSize", "512x176");
        for (Channel c : list) {
            out.add(backend.catalog.mediaJson(c, pic));
        }
        return Reply.json(out);
    }

    private Reply actionDone(User u, JsonObject body) {
        Channel c = backend.catalog.channelByAnyId(Backend.str(body, "mediaID", ""));
        String action = Backend.str(body, "action", "");
        boolean ok = false;
        if (c != null) {
            if ("AddFavorite".equalsIgnoreCase(action)) {
                u.favorites.add(c.mediaId);
                ok = true;
            } else if ("RemoveFavorite".equalsIgnoreCase(action)) {
                u.favorites.remove(c.mediaId);
                ok = true;
            }
        }
        return Reply.text(ok ? "true" : "false", "application/json; charset=utf-8");
    }

    private Reply epgChannels(JsonObject body) {
        List<Channel> list = new ArrayList<>(backend.catalog.channels);
        if ("ABC".equalsIgnoreCase(Backend.str(body, "orderBy", ""))) {
            list.sort(Comparator.comparing(c -> c.name.toLowerCase(Locale.ROOT)));
        }
        JsonArray out = new JsonArray();
        String pic = Backend.str(body, "sPicSize", "70x52");
        for (Channel c : list) {
            out.add(backend.catalog.epgChannelJson(c, pic));
        }
        return Reply.json(out);
    }

    private static final Pattern DATE = Pattern.compile("(-?\\d+)");

    private static long msOf(String value, long def) {
        Matcher m = DATE.matcher(value == null ? "" : value);
        return m.find() ? Long.parseLong(m.group(1)) : def;
    }

    private Reply programmesByDates(JsonObject body) {
        Channel c = backend.catalog.channelByEpgOrChannelId(Backend.str(body, "channelID", ""));
        JsonArray out = new JsonArray();
        if (c == null) {
            return Reply.json(out);
        }
        long from = msOf(Backend.str(body, "fromDate", ""), 0);
        long to = msOf(Backend.str(body, "toDate", ""), Long.MAX_VALUE);
        if (to <= from) {
            to = from + 1;
        }
        String pic = Backend.str(body, "picSize", "70x52");
        for (Programme p : backend.catalog.programmesOf(c, from, to)) {
            out.add(backend.catalog.programmeJson(p, pic));
        }
        return Reply.json(out);
    }

    private static boolean matches(Programme p, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        return p.title().toLowerCase(Locale.ROOT).contains(t) || p.subtitle().toLowerCase(Locale.ROOT).contains(t);
    }

    private Reply search(JsonObject body) {
        String text = Backend.str(body, "searchText", "").trim();
        JsonArray out = new JsonArray();
        if (text.isEmpty()) {
            return Reply.json(out);
        }
        long now = System.currentTimeMillis();
        List<Programme> hits = new ArrayList<>();
        for (Programme p : backend.catalog.programmes) {
            if (p.end > now && matches(p, text)) {
                hits.add(p);
            }
        }
        hits.sort(Comparator.comparingLong(p -> p.start));
        for (Programme p : page(hits, intOf(body, "pageSize", 300), intOf(body, "pageIndex", 0))) {
            out.add(backend.catalog.programmeJson(p, Backend.str(body, "picSize", "70x52")));
        }
        return Reply.json(out);
    }

    private Reply autoComplete(JsonObject body) {
        String text = Backend.str(body, "searchText", "").trim().toLowerCase(Locale.ROOT);
        TreeSet<String> titles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (!text.isEmpty()) {
            for (Programme p : backend.catalog.programmes) {
                if (p.title().toLowerCase(Locale.ROOT).contains(text)) {
                    titles.add(p.title());
                }
            }
        }
        JsonArray out = new JsonArray();
        for (String t : page(new ArrayList<>(titles), intOf(body, "pageSize", 100), intOf(body, "pageIndex", 0))) {
            out.add(t);
        }
        return Reply.json(out);
    }

    // ------------------------------------------------------------------ playback

    private boolean alive(Stream s, long now) {
        return now - s.lastSeen < Backend.num(gw, "streamTimeoutSeconds", 120) * 1000L;
    }

    private Reply mark(String method, User u, JsonObject body, JsonObject init) {
        String udid = Backend.str(init, "UDID", "");
        String mediaId = Backend.str(body, "iMediaID", Backend.str(body, "NPVRID", ""));
        String action = method.equals("MediaHit") ? "hit" : Backend.str(body, "Action", "");
        long now = System.currentTimeMillis();
        boolean concurrent = false;
        for (Map.Entry<String, Stream> e : u.streams.entrySet()) {
            if (!e.getKey().equals(udid) && alive(e.getValue(), now)) {
                concurrent = true;
            }
        }
        String answer;
        if (concurrent && !action.equals("stop") && !action.equals("finish")) {
            answer = "Concurrent";
        } else {
            answer = "OK";
            if (action.equals("stop") || action.equals("finish")) {
                u.streams.remove(udid);
            } else {
                Stream s = new Stream();
                s.mediaId = mediaId;
                s.lastSeen = now;
                u.streams.put(udid, s);
            }
        }
        marks.add(new Mark(method, u.userName, udid, mediaId, Backend.str(body, "iFileID", ""), action,
                Backend.str(body, "iLocation", ""), answer));
        return Reply.json(new com.google.gson.JsonPrimitive(answer));
    }

    private Reply licensedLinks(User u, JsonObject body, JsonObject init) {
        JsonObject out = new JsonObject();
        out.addProperty("mainUrl", "");
        out.addProperty("altUrl", "");
        if (u == null || !u.insideHomeNetwork()) {
            return Reply.json(out);
        }
        Channel c = backend.catalog.channelByAnyId(Backend.str(body, "mediaFileID", ""));
        if (c == null) {
            String base = Backend.str(body, "baseLink", "");
            for (Channel ch : backend.catalog.channels) {
                if (base.contains("/live/" + ch.fileId + "/")) {
                    c = ch;
                }
            }
        }
        if (c == null || !c.playable) {
            return Reply.json(out);
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        Ticket t = new Ticket();
        t.user = u;
        t.fileId = c.fileId;
        t.udid = Backend.str(init, "UDID", "");
        t.expires = System.currentTimeMillis() + Backend.num(gw, "ticketSeconds", 300) * 1000L;
        tickets.put(ticket, t);
        out.addProperty("mainUrl", backend.url("cdn1") + "/licensed/" + c.fileId + "?t=" + ticket);
        out.addProperty("altUrl", backend.url("cdn2") + "/licensed/" + c.fileId + "?t=" + ticket);
        return Reply.json(out);
    }
}
