/*
 * Signs a mobile line in to the carrier's back-end and reads its remaining data allowance,
 * balance, plan and renewal date into a Usage. fetch is the entry point. It normalises the number
 * with dial, tries renew with a stored refresh token and falls back to signIn. It then makes a
 * best-effort line-check call and asks up to four consumption endpoints in turn until findBucket
 * finds a data bucket in a reply. Every HTTP call goes through post, which turns network errors,
 * block pages, empty replies and non-JSON replies into Fail codes. The static volatile fields
 * lastDetail, callLast, callPrev, lastSession and lastStage are overwritten by each call and hold
 * trouble-shooting state for whoever reads them after a fetch.
 */
package eg.mahros.vfwidget;

import android.util.Log;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads usage from the Orange Egypt app's API, sending the same version and channel fields as that app.
 */
final class OrangeClient {

    static final String BACKEND = "https://backend.orange.eg";
    static final String SERVICES = "https://services.orange.eg";

    /**
     * Every URL is built from these mutable copies rather than from the constants, so the hosts
     * can be changed at run time.
     */
    static String backend = BACKEND;
    static String services = SERVICES;

    /**
     * Sent both as the appversion header and in request bodies; the line-check strips its dots, so
     * 10.4.3 goes out as CurrentVersion 1043.
     */
    static final String APP_VERSION = "10.4.3";
    static final String OS_VERSION = "14";
    static final String CHANNEL_NAME = "MobinilAndMe";
    /**
     * channel and the flat body fields send this under ChannelPassword, while channel2 sends it
     * under Password.
     */
    static final String CHANNEL_PASSWORD = "CHANNEL_PASSWORD_PLACEHOLDER";

    // Trouble-shoot: what the last request got back.
    static volatile String lastDetail = "";

    // the last two calls and what came back from each
    static volatile String callLast = "";
    static volatile String callPrev = "";

    /**
     * Moves the newest entry into callPrev before storing s, so the pair holds the two latest
     * outcomes. post records once per reply and again when the reply is not JSON, so one non-JSON
     * call fills both slots.
     */
    private static void record(String s) {
        callPrev = callLast;
        callLast = s;
    }

    // the session of the last fetch
    static volatile Session lastSession;
    /**
     * Written only by note, so it holds the latest progress message from fetch or dataBucket.
     */
    static volatile String lastStage = "";

    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    /**
     * A value of -1 in remaining, total or balance, or 0 in renewAt, means that value was never
     * found; fetch leaves these defaults whenever no source supplies the value.
     */
    static final class Usage {
        double remaining = -1;
        double total = -1;
        /**
         * Kept when the bucket gives neither sizeUnit nor unityType.
         */
        String unit = "GB";
        /**
         * Epoch milliseconds as returned by date.
         */
        long renewAt = 0;
        String plan = "";
        // the bucket is flagged isRnR and reports no remaining size
        boolean inactive = false;
        /**
         * Set when no source gave a data bucket, or when the chosen bucket had neither a remaining
         * size nor a total size.
         */
        boolean noBucket = false;
        double balance = -1;
        // the line's DialPackage names a prepaid package
        boolean prepaid = false;
    }
    // ---------------------------------------------------------------------------------------

    static final class Session {
        /**
         * The access token, which is sent as the token header on every call after sign-in.
         */
        String token;
        String refresh;
        String userId;
        String name;
    }

    /** Carrier refusals we can tell the user about plainly. */
    static final class Fail extends Exception {
        final String code; // otp | locked | auth | number | tryagain | renew | line | net | waf | parse | buckets | blocked | other
        Fail(String code, String message) { super(message); this.code = code; }
    }

    // Egyptian mobile number -> the 11-digit 01XXXXXXXXX form this back-end wants. Anything else fails.
    //---------------------------------------------------------------------------------
    static String dial(String raw) throws Fail {
        // Strips every non-digit first, so spaces, dashes and a leading plus vanish; null becomes
        // empty and then fails the length check.
        String n = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        // 0020 is always removed, but a bare 20 only when more than 11 digits remain. Example: +20
        // 100 123 4567 becomes 201001234567, loses the 20 to leave 1001234567, and then gains a 0
        // below to give 01001234567.
        if (n.startsWith("0020")) n = n.substring(4);
        else if (n.startsWith("20") && n.length() > 11) n = n.substring(2);
        // Ten digits means the leading zero was left off.
        if (n.length() == 10) n = "0" + n;
        if (n.length() != 11 || !n.startsWith("01")) {
            throw new Fail("number", "bad number");
        }
        return n;
    }

    // ---------------------- HTTP ---------------------------------------------------------------------------

    private static OkHttpClient client() {
        // A new client is built for every request, offering HTTP/2 first with HTTP/1.1 as the
        // fallback.
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .build();
    }

    // the headers the Orange app sends; token and lang only where given
    private static Headers headers(String token, boolean lang) {
        // The fixed fields mirror the mobile app's own request headers.
        Headers.Builder h = new Headers.Builder()
                .add("Content-Type", "application/json; charset=UTF-8")
                .add("appversion", APP_VERSION)
                .add("osversion", OS_VERSION)
                .add("isandroid", "true")
                .add("iseasylogin", "false")
                .add("User-Agent", "okhttp/3.14.9");
        // signIn and renew pass null because they run before a token exists; later calls pass the
        // session's access token.
        if (token != null) h.add("token", token);
        // Only the consumption endpoints ask for lang; the line-check and the buckets service do
        // not.
        if (lang) h.add("lang", "en");
        return h.build();
    }

    private static JSONObject channel() {
        JSONObject c = new JSONObject();
        try {
            c.put("ChannelName", CHANNEL_NAME);
            c.put("ChannelPassword", CHANNEL_PASSWORD);
        } catch (Exception ignored) {}
        return c;
    }

    // same channel, with the password under "Password"
    private static JSONObject channel2() {
        JSONObject c = new JSONObject();
        try {
            c.put("ChannelName", CHANNEL_NAME);
            c.put("Password", CHANNEL_PASSWORD);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Callers always get a parsed JSON object or a Fail, never null; the status code alone never
     * causes a Fail, so a JSON error body is returned whatever the status.
     */
    private static JSONObject post(String url, JSONObject body, Headers headers) throws Fail {
        Request request = new Request.Builder().url(url).headers(headers)
                .post(RequestBody.create(JSON, body.toString())).build();
        Response response = null;
        try {
            response = client().newCall(request).execute();
            // The whole body is read into memory as a string before any checks run.
            String raw = response.body() == null ? "" : response.body().string();
            // Keeps the status and at most the first 220 characters; a 1000-character body stores
            // characters 0 to 219.
            lastDetail = "HTTP " + response.code() + " " + (raw.length() > 220 ? raw.substring(0, 220) : raw);
            record(brief(url) + " -> " + lastDetail);
            Log.w("Estahlaki", url + " -> HTTP " + response.code());

            // the firewall's block page
            if (raw.contains("<title>Request Rejected</title>") || raw.contains("The requested URL was rejected")
                    || raw.contains("Access Denied")) {
                throw new Fail("waf", "firewall rejected the request");
            }
            if (raw.length() == 0) {
                throw new Fail("other", "empty reply " + response.code());
            }
            String t = raw.trim();
            // Drops a leading byte order mark that would otherwise make the JSON parser reject the
            // text.
            if (t.startsWith("\ufeff")) t = t.substring(1).trim();
            try {
                return new JSONObject(t);
            } catch (Exception e) {
                // Overwrites lastDetail with the trimmed text and records a second entry, which
                // pushes this call's first record into callPrev.
                lastDetail = "not json, HTTP " + response.code() + " " + (t.length() > 220 ? t.substring(0, 220) : t);
                record(brief(url) + " -> " + lastDetail);
                Log.w("Estahlaki", url + " -> not json, HTTP " + response.code());
                throw new Fail("parse", "not json " + response.code());
            }
        } catch (IOException e) {
            // Timeouts and connection failures surface as net, which fetch passes straight up
            // instead of trying another path.
            throw new Fail("net", e.getMessage() == null ? "network" : e.getMessage());
        } finally {
            // Runs on every path, including the Fail throws inside the try, so the response is
            // always closed.
            if (response != null) response.close();
        }
    }

    // ---------------------- AUTH ---------------------------------------------------------------------------

    static Session signIn(String dial, String password) throws Fail {
        // Password sign-in. The result may sit under SignInUserResult or at the top level of the
        // reply, and both shapes are read the same way.
        JSONObject body = new JSONObject();
        try {
            body.put("dialNumber", dial);
            body.put("password", password);
            body.put("channel", channel());
            body.put("lang", "en-US");
            body.put("isAndroid", true);
            body.put("appVersion", APP_VERSION);
        } catch (Exception ignored) {}

        JSONObject reply = post(services + "/SignIn.svc/SignInUser", body, headers(null, false));
        JSONObject r = reply.optJSONObject("SignInUserResult");
        if (r == null) r = reply;

        String token = text(r, "AccessToken");
        // A missing or blank AccessToken is the failure signal, and signInError classifies it from
        // the error fields.
        if (token == null) throw signInError(r);

        Session s = new Session();
        s.token = token;
        s.refresh = text(r, "RefreshToken");
        JSONObject user = r.optJSONObject("UserData");
        if (user != null) {
            s.userId = text(user, "UserID");
            // name stays null when both FirstName and LastName are missing or blank.
            s.name = person(user);
        }
        return s;
    }

    /** Turn Orange's ErrorCode/ErrorDescription into a plain reason. */
    private static Fail signInError(JSONObject r) {
        // Text matches run before the code checks, so a locked or OTP description wins over any
        // ErrorCode. Example: ErrorCode 9 with the description Account locked yields locked, not
        // auth.
        String desc = text(r, "ErrorDescription");
        String d = desc == null ? "" : desc.toLowerCase(Locale.US);
        // Yields -1 when ErrorCode is absent, which matches none of 9, 16 and 8 and falls through
        // to the remaining text checks and then other.
        int code = (int) num(r, "ErrorCode", -1);
        // Replaces the HTTP summary that post already stored for this reply.
        lastDetail = "ErrorCode " + code + " " + (desc == null ? "" : desc);
        Log.w("Estahlaki", "orange sign-in -> " + lastDetail);

        if (d.contains("too many") || d.contains("locked") || d.contains("exceeded")) {
            return new Fail("locked", desc);
        }
        if (d.contains("otp") || d.contains("verification code") || d.contains("one time")) {
            return new Fail("otp", desc);
        }
        if (code == 9) return new Fail("auth", desc == null ? "auth" : desc);
        if (code == 16) return new Fail("number", desc == null ? "number" : desc);
        if (code == 8) return new Fail("tryagain", desc == null ? "tryagain" : desc);
        // Runs after the numeric codes, so a known code takes precedence over a vague description
        // that merely contains invalid.
        if (d.contains("password") || d.contains("incorrect") || d.contains("invalid")) {
            return new Fail("auth", desc == null ? "auth" : desc);
        }
        return new Fail("other", desc == null ? "ErrorCode " + code : desc);
    }

    // trades the refresh token for a new access token
    static Session renew(String dial, String password, String refreshToken) throws Fail {
        // The refresh token travels as a refreshtoken header, not in the body; the body repeats
        // the dial, password and channel fields both flat and nested.
        JSONObject body = new JSONObject();
        try {
            body.put("ChannelName", CHANNEL_NAME);
            body.put("ChannelPassword", CHANNEL_PASSWORD);
            body.put("isBiometric", false);
            body.put("channel", channel2());
            body.put("Dial", dial);
            body.put("Password", password);
            body.put("lang", "en");
            body.put("IsEasyLogin", false);
        } catch (Exception ignored) {}

        Headers h = headers(null, false).newBuilder().add("refreshtoken", refreshToken).build();
        JSONObject reply = post(services + "/APIs/Profile/api/Authentications/RefreshToken", body, h);

        String token = text(reply, "AccessToken");
        // A reply without an AccessToken becomes renew, which fetch treats as a cue to sign in
        // with the password.
        if (token == null) throw new Fail("renew", "renew refused");

        Session s = new Session();
        s.token = token;
        s.refresh = text(reply, "RefreshToken");
        // When the reply carries no new refresh token, the one passed in is kept.
        if (s.refresh == null) s.refresh = refreshToken;
        JSONObject profile = reply.optJSONObject("ProfileInfo");
        if (profile != null) {
            s.userId = text(profile, "UserID");
            s.name = person(profile);
        }
        return s;
    }

    //------------------------ APIs to get remaining buckets

    static Usage fetch(String dialRaw, String password, String refreshToken) throws Fail {
        // Throws number for a malformed input before any network call is made.
        String dial = dial(dialRaw);

        Session s = null;
        // A null or empty refresh token skips renewal and goes straight to signIn.
        if (refreshToken != null && refreshToken.length() > 0) {
            try {
                s = renew(dial, password, refreshToken);
            } catch (Fail f) {
                // Blocked, locked and network failures stop the fetch; any other renewal failure,
                // such as renew or parse, falls back to a full sign-in.
                if ("blocked".equals(f.code) || "locked".equals(f.code) || "net".equals(f.code)) throw f;
                s = null;
            }
        }
        if (s == null) s = signIn(dial, password);
        // Set before the data calls, so it holds the new session even when a later step throws.
        lastSession = s;

        String token = s.token;

        // the line-check. Best effort.
        JSONObject line = null;
        // This reply supplies the RpCode, ServiceClassID, plan, balance, package and expiry used
        // below. When it fails for a soft reason, line stays null and those values come out empty,
        // -1 or 0.
        try {
            JSONObject b = new JSONObject();
            try {
                b.put("channel", channel2());
                b.put("CurrentVersion", APP_VERSION.replace(".", ""));
                b.put("dial", dial);
                b.put("isCoin", true);
                b.put("lang", "en");
                b.put("password", password);
                b.put("isEasyLogin", false);
            } catch (Exception ignored) {}
            line = post(backend + "/api/V2/Account/GetDialInfo", b, headers(token, false));
            int ec = (int) num(line, "ErrorCode", -1);
            // ErrorCode 7, or IsMobinil set to false, ends the fetch; a missing IsMobinil counts
            // as true.
            if (ec == 7 || !line.optBoolean("IsMobinil", true)) {
                throw new Fail("line", "not an orange line");
            }
            note("dialinfo ErrorCode " + ec + " " + text(line, "ErrorDescription"));
        } catch (Fail f) {
            // line, net, blocked and waf stop the fetch, while auth, parse and other codes are
            // only noted.
            if ("line".equals(f.code) || "net".equals(f.code) || "blocked".equals(f.code) || "waf".equals(f.code)) throw f;
            note("dialinfo failed: " + f.code + " " + f.getMessage());
            line = null;
        }

        // text returns null for a null object, so these reads just come back empty when the
        // line-check failed.
        String rp = text(line, "RpCode");
        String scID = text(line, "ServiceClassID");

        Usage u = new Usage();
        u.plan = text(line, "PlanName") == null ? "" : text(line, "PlanName");
        u.balance = num(line, "Balance", -1);
        String pkg = text(line, "DialPackage");
        // Only a DialPackage containing prepaid, in any letter case, sets prepaid; a missing
        // package leaves it false.
        u.prepaid = pkg != null && pkg.toLowerCase(Locale.US).contains("prepaid");
        // This is 0 when ExpiryDate is missing or unreadable, and a positive bucket date later
        // replaces it.
        u.renewAt = date(text(line, "ExpiryDate"));

        // find a data bucket. Each source tried in order until one shipped it.
        String source = "";
        // A later source is asked only when an earlier reply parsed but held no data bucket. A
        // Fail thrown by any of these calls leaves fetch at once.
        JSONObject bucket = dataBucket(activated(dial, password, rp, scID, token), "activated");
        if (bucket != null) source = "activated";
        if (bucket == null) {
            bucket = dataBucket(bucketsService(dial, password, token, s.userId), "buckets");
            if (bucket != null) source = "buckets";
        }
        if (bucket == null) {
            bucket = dataBucket(dashboard(dial, rp, scID, token), "dashboard");
            if (bucket != null) source = "dashboard";
        }
        if (bucket == null) {
            bucket = dataBucket(tariffs(dial, password, rp, scID, token), "tariffs");
            if (bucket != null) source = "tariffs";
        }
        if (bucket == null) {
            u.noBucket = true;
            note("no data bucket; balance " + u.balance + ", plan " + u.plan);
            // With no bucket the fetch still returns if the line-check gave a balance, an expiry
            // or a plan name. It throws buckets only when all three are missing.
            if (u.balance < 0 && u.renewAt == 0 && u.plan.length() == 0) {
                throw new Fail("buckets", "no bucket and nothing else");
            }
            return u;
        }

        // Sizes are taken as found, with no unit conversion; u.unit records which unit they are
        // in.
        u.remaining = num(bucket, "remainingSize", -1);
        u.total = num(bucket, "bucketSize", -1);
        // A bucketSize that is missing, zero or negative falls back to totalSize.
        if (u.total <= 0) u.total = num(bucket, "totalSize", -1);
        String unit = text(bucket, "sizeUnit");
        if (unit == null) unit = text(bucket, "unityType");
        // Upper-cased, so mb becomes MB; an empty or missing unit keeps the GB default.
        if (unit != null && unit.length() > 0) u.unit = unit.toUpperCase(Locale.US);
        // Needs both the isRnR flag and no readable remainingSize, so an isRnR bucket that reports
        // a size counts as active.
        u.inactive = bucket.optBoolean("isRnR", false) && u.remaining < 0;

        long expiry = date(text(bucket, "expiryDate"));
        // renewalDate is read only when expiryDate is missing or unreadable.
        if (expiry == 0) expiry = date(text(bucket, "renewalDate"));
        if (expiry > 0) u.renewAt = expiry;

        if (u.remaining < 0 && u.total <= 0) {
            u.noBucket = true;
            note("bucket had no numbers at " + source);
        }
        note("bucket from " + source + ": remaining " + u.remaining + " of " + u.total + " " + u.unit);
        return u;
    }

    // keep just "host + path", at most 70 characters
    //-----------------------------------------------------------------------
    private static String brief(String url) {
        // Drops the scheme and cuts the rest to 70 characters, so a long path loses its tail.
        int s = url.indexOf("://");
        if (s > 0) url = url.substring(s + 3);
        return url.length() > 70 ? url.substring(0, 70) : url;
    }

    // Trouble-shoot: the latest progress note, also logged
    private static void note(String s) {
        // Each note replaces the previous one, so lastStage keeps only the latest.
        lastStage = s;
        Log.w("Estahlaki", "orange: " + s);
    }

    //---------------------------------------------------------------------------------------------

    // GetActivatedBuckets
    private static JSONObject activated(String dial, String password, String rp, String scID, String token) throws Fail {
        // Sends the dial twice under different key casing, along with the rate-plan and
        // service-class codes from the line-check, which are empty when it failed.
        JSONObject b = new JSONObject();
        try {
            b.put("channel", channel2());
            b.put("lang", "en");
            b.put("Dial", dial);
            b.put("Password", password);
            b.put("IsEasyLogin", false);
            b.put("dial", dial);
            b.put("rPCode", rp == null ? "" : rp);
            b.put("serviceClassId", scID == null ? "" : scID);
        } catch (Exception ignored) {}
        return post(backend + "/APIs/CoreAPIs/Internet/api/InternetConsumption/GetActivatedBuckets", b, headers(token, true));
    }

    // BucketsService
    private static JSONObject bucketsService(String dial, String password, String token, String userId) throws Fail {
        JSONObject b = new JSONObject();
        try {
            b.put("channel", channel2());
            b.put("dial", dial);
            b.put("lang", "en");
            b.put("password", password);
            b.put("isEasyLogin", false);
            // userId comes from the sign-in or renewal profile and is sent empty when that reply
            // lacked one.
            b.put("userID", userId == null ? "" : userId);
            b.put("hasBonusBucket", true);
            b.put("roamingBuckets", false);
        } catch (Exception ignored) {}
        return post(services + "/BucketsService.svc/GetCurrentActiveBuckets", b, headers(token, false));
    }

    // the dashboard consumption call
    private static JSONObject dashboard(String dial, String rp, String scID, String token) throws Fail {
        // Unlike the other bodies this one carries no user password, and the channel fields are
        // flat rather than nested.
        JSONObject b = new JSONObject();
        try {
            b.put("ChannelName", CHANNEL_NAME);
            b.put("ChannelPassword", CHANNEL_PASSWORD);
            b.put("dial", dial);
            b.put("isGoldUser", false);
            b.put("language", "en");
            b.put("isRoamer", false);
            b.put("rpCode", rp == null ? "" : rp);
            b.put("serviceClassId", scID == null ? "" : scID);
        } catch (Exception ignored) {}
        return post(backend + "/APIs/CoreAPIs/Internet/api/Dashboard/GetConsumption", b, headers(token, true));
    }

    // the tariffs consumption call
    private static JSONObject tariffs(String dial, String password, String rp, String scID, String token) throws Fail {
        JSONObject b = new JSONObject();
        try {
            b.put("ChannelName", CHANNEL_NAME);
            b.put("ChannelPassword", CHANNEL_PASSWORD);
            b.put("dial", dial);
            b.put("isGoldUser", false);
            b.put("language", "en");
            b.put("isCoin", false);
            b.put("rpCode", rp == null ? "" : rp);
            // Same shape as the dashboard body except isCoin and a capital D in serviceClassID,
            // posted to the Tariffs path.
            b.put("serviceClassID", scID == null ? "" : scID);
        } catch (Exception ignored) {}
        return post(backend + "/APIs/CoreAPIs/Tariffs/api/Dashboard/GetConsumption", b, headers(token, true));
    }

    // A data bucket, biased toward the main one.
    private static JSONObject dataBucket(JSONObject reply, String source) throws Fail {
        // Depth 3 lets the search reach the reply object and three levels below it, for example
        // reply, Result, Buckets element, and then one more child, accepting only data-looking
        // buckets.
        JSONObject b = findBucket(reply, 3, true);
        if (b == null) note(source + ": no data bucket in reply");
        return b;
    }

    /**
     * A unit starting with GB, MB or KB is enough. Otherwise unitTitle or bucketName must mention
     * data or internet, or contain one of the two Arabic words checked. Anything else is rejected.
     */
    private static boolean isData(JSONObject o) {
        String unit = text(o, "sizeUnit");
        if (unit == null) unit = text(o, "unityType");
        if (unit != null) {
            String u = unit.toUpperCase(Locale.US);
            if (u.startsWith("GB") || u.startsWith("MB") || u.startsWith("KB")) return true;
        }
        String name = text(o, "unitTitle");
        if (name == null) name = text(o, "bucketName");
        if (name != null) {
            String n = name.toLowerCase(Locale.US);
            if (n.contains("data") || n.contains("internet") || name.contains("جيجا") || name.contains("ميجا")) return true;
        }
        return false;
    }

    private static boolean hasSize(JSONObject o) {
        // A remaining size of 0 counts, so an exhausted bucket is still found, but a total must be
        // positive.
        return num(o, "remainingSize", -1) >= 0 || num(o, "bucketSize", -1) > 0 || num(o, "totalSize", -1) > 0;
    }

    // Depth-first search, down to the given depth, for a bucket object in the reply.
    private static JSONObject findBucket(JSONObject o, int depth, boolean dataOnly) {
        // Only a depth below 0 ends a branch, so objects at depth 0 are still tested themselves.
        if (o == null || depth < 0) return null;
        // The object is tested before its children, so a wrapper carrying its own sizes wins over
        // anything nested inside it.
        if (hasSize(o) && (!dataOnly || isData(o))) return o;

        // single-object wrappers, then arrays of buckets
        final String[] objectKeys = {"mainBucket", "MainBucket", "bucket", "Bucket",
                "result", "Result", "data", "Data", "value", "Value", "consumption", "Consumption"};
        // The fixed key order, with the main-bucket names first, is what biases the result toward
        // the main bucket.
        for (String k : objectKeys) {
            JSONObject v = o.optJSONObject(k);
            if (v != null) {
                JSONObject f = findBucket(v, depth - 1, dataOnly);
                if (f != null) return f;
            }
        }
        final String[] arrayKeys = {"buckets", "Buckets", "addOnBuckets", "AddOnBuckets",
                "socialBuckets", "dataBuckets", "DataBuckets", "internetBuckets",
                "units", "Units", "extraUnits", "items", "Items"};
        for (String k : arrayKeys) {
            JSONArray a = o.optJSONArray(k);
            if (a == null) continue;
            for (int i = 0; i < a.length(); i++) {
                // optJSONObject yields null for non-object elements, which the recursive call
                // rejects straight away.
                JSONObject f = findBucket(a.optJSONObject(i), depth - 1, dataOnly);
                if (f != null) return f;
            }
        }
        // any other object or array value
        JSONArray names = o.names();
        // Covers buckets under any other key; keys already searched above are searched again with
        // the same outcome.
        for (int i = 0; names != null && i < names.length(); i++) {
            Object v = o.opt(names.optString(i, ""));
            if (v instanceof JSONObject) {
                JSONObject f = findBucket((JSONObject) v, depth - 1, dataOnly);
                if (f != null) return f;
            } else if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                for (int j = 0; j < a.length(); j++) {
                    JSONObject f = findBucket(a.optJSONObject(j), depth - 1, dataOnly);
                    if (f != null) return f;
                }
            }
        }
        return null;
    }

    //----------- Helper methods--------------------------------------------------------------------------------

    private static String person(JSONObject user) {
        // Joins the first and last names with one space and trims the result, returning null
        // rather than an empty string when both are blank.
        String f = text(user, "FirstName");
        String l = text(user, "LastName");
        String n = ((f == null ? "" : f) + " " + (l == null ? "" : l)).trim();
        return n.length() == 0 ? null : n;
    }

    /**
     * An exact key wins, and a blank value or the literal text null counts as absent. The
     * case-insensitive fallback runs only when the exact key is missing or JSON null, and it takes
     * the first name that matches.
     */
    private static String text(JSONObject o, String key) {
        if (o == null) return null;
        Object v = o.opt(key);
        if (v != null && v != JSONObject.NULL) {
            String s = String.valueOf(v).trim();
            return s.length() == 0 || "null".equals(s) ? null : s;
        }
        // fall back to a key that differs only in case
        JSONArray names = o.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String k = names.optString(i, "");
            if (k.equalsIgnoreCase(key)) {
                Object m = o.opt(k);
                if (m == null || m == JSONObject.NULL) return null;
                String s = String.valueOf(m).trim();
                return s.length() == 0 ? null : s;
            }
        }
        return null;
    }

    /**
     * Numbers are used directly and strings are parsed, so 2.5 and "2.5" both give 2.5, while text
     * such as "2 GB" gives def.
     */
    private static double num(JSONObject o, String key, double def) {
        if (o == null) return def;
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) {
            JSONArray names = o.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String k = names.optString(i, "");
                if (k.equalsIgnoreCase(key)) { v = o.opt(k); break; }
            }
        }
        if (v == null || v == JSONObject.NULL) return def;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Milliseconds from /Date(ms+zone)/ or a short date string in Cairo time; 0 when it cannot be read. */
    static long date(String s) {
        if (s == null) return 0;
        s = s.trim();
        try {
            if (s.startsWith("/Date(")) {
                String inner = s.substring(6);
                int p = inner.indexOf(')');
                if (p > 0) inner = inner.substring(0, p);
                int cut = -1;
                // Starting at index 1 keeps a leading minus as the sign; a negative result is then
                // turned into 0.
                for (int i = 1; i < inner.length(); i++) {
                    char c = inner.charAt(i);
                    if (c == '+' || c == '-') { cut = i; break; }
                }
                if (cut > 0) inner = inner.substring(0, cut);
                long ms = Long.parseLong(inner);
                return ms > 0 ? ms : 0;
            }
            String[] shapes = {"dd/MM/yyyy", "yyyy-MM-dd", "yyyyMMdd", "MM/dd/yyyy"};
            for (String fmt : shapes) {
                // Only patterns as long as the text are tried, in the listed order. The parse is
                // strict and a failed one moves on, so 12/20/2026 is read as MM/dd/yyyy.
                if (s.length() != fmt.length()) continue;
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
                f.setLenient(false);
                // Read as midnight in Cairo, whatever the device's time zone.
                f.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
                Date d = f.parse(s, new ParsePosition(0));
                if (d != null) return d.getTime();
            }
        } catch (Exception ignored) {}
        return 0;
    }
}
