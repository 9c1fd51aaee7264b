/*
 * Logs a phone-number account into the carrier's web site using the OpenID Connect
 * authorization-code flow and reads that account's Flex balance from a JSON usage report.
 * loginAndFetch checks the input, installs a process-wide cookie store, then runs login and usage.
 * login loads the login page by hand-following redirects, finds the form in its HTML and posts the
 * credentials. It then reads the authorization code from the Location header and trades it for a
 * bearer token, which usage sends to the report endpoint before parse picks the best Flex bucket.
 * Every HTTP step goes through open and read, and every URL is built from the shared mutable base.
 * Any failure reaches the caller as Fail.
 */
package eg.mahros.vfwidget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * عميل ببروتوكول فودافون:
 *   1) تحميل صفحة الدخول -> استخراج الفورم وحقوله
 *   2) إضافة username + password -> POST -> كود التصريح من Location
 *   3) تبادل الكود بـ access token
 *   4) طلب الاستهلاك بالتوكن
 */
final class VfClient {

    static final String BASE = "https://web.vodafone.com.eg";
    /**
     * The endpoint builders and abs read this field on every call, so changing it redirects all
     * later requests, not ones already built.
     */
    static String base = BASE;   // الدومين الحالي

    static final class Fail extends Exception {
        /**
         * Set true for a bad number, bad password or rejected session, which retrying will not
         * cure; false for network, server or format failures.
         */
        final boolean auth; // true = غلط في الرقم أو الباسورد أو الجلسة (مش مؤقت)
        Fail(String m, boolean auth) { super(m); this.auth = auth; }
    }

    static final class Flex {
        /**
         * A value of -1 means no bucket has been chosen yet; parse checks it to detect an empty
         * report.
         */
        double remaining = -1;   // المتبقي
        double total = -1;       // المحفظة الكاملة (المتبقي + المستهلك) = حجم الـ Flex Value
        /**
         * Zero when the bucket carries no end date that validUntil can parse.
         */
        long renewAt = 0;        // موعد التجديد (ms)
    }

    private static final class Resp {
        final int code;
        final String body;
        final String location;
        Resp(int code, String body, String location) {
            this.code = code; this.body = body; this.location = location;
        }
    }

    private static final String UA =
            "Mozilla/5.0 (Linux; Android 13; SM-A525F) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    // ------------- endpoints -------------
    private static String authUrl() {
        return base + "/auth/realms/vf-realm/protocol/openid-connect/auth";
    }
    private static String tokenUrl() {
        return base + "/auth/realms/vf-realm/protocol/openid-connect/token";
    }
    private static String redirectUrl() {
        return base + "/ar/KClogin";
    }

    /** تنظيف الرقم: 0020 / +20 / 20xxx -> 01xxxxxxxxx */
    static String normalize(String msisdn) {
        // Strips every non-digit first, so "+20 100 123 4567" becomes "201001234567" (12 digits,
        // starting with 20) and then "01001234567". A 10-digit "1001234567" gains a leading 0, and
        // null yields an empty string.
        String p = (msisdn == null) ? "" : msisdn.replaceAll("[^0-9]", "");
        if (p.startsWith("0020")) p = "0" + p.substring(4);
        else if (p.startsWith("20") && p.length() == 12) p = "0" + p.substring(2);
        else if (!p.startsWith("0") && p.length() == 10 && p.startsWith("1")) p = "0" + p;
        return p;
    }

    // =====================================================================
    // التدفّق الرئيسي
    // =====================================================================

    /** يسجّل دخول ويرجّع الفلكس. يرمي Fail معلوم (مع auth لو الغلط في الداتا). */
    static Flex loginAndFetch(String msisdn, String password) throws Fail {
        // The raw number must already be 01 followed by nine digits; it is not passed through
        // normalize here.
        if (msisdn == null || !msisdn.matches("01\\d{9}")) {
            throw new Fail("رقم غلط", true);
        }
        if (password == null || password.isEmpty()) {
            throw new Fail("لازم الباسورد", true);
        }
        // كوكيز للجلسة
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // The cookie handler must be installed before login, because the session cookies set by
        // the login page have to travel with the credential POST.
        String token = login(msisdn, password);
        return usage(msisdn, token);
    }

    private static String login(String msisdn, String password) throws Fail {
        try {
            // 1) صفحة الدخول
            long state = System.currentTimeMillis();
            // The current time in milliseconds is sent as the state value, and the redirect_uri
            // here must match the one sent in the token exchange.
            String loginUrl = authUrl()
                    + "?client_id=website"
                    + "&redirect_uri=" + enc(redirectUrl())
                    + "&state=" + state
                    + "&response_mode=query&response_type=code&scope=openid&kc_locale=ar";

            Resp r = get(loginUrl);
            int hops = 0;
            // Redirects are off in open, so this loop follows at most five 3xx hops itself,
            // resolving relative Location values through abs.
            while (r.code >= 300 && r.code < 400 && r.location != null && hops++ < 5) {
                r = get(abs(r.location));
            }
            if (r.code != 200) {
                throw new Fail("الموقع رد بكود " + r.code, false);
            }

            // 2) الفورم
            Form form = findForm(r.body);
            if (form == null) {
                throw new Fail("صفحة الدخول اتغيرت", false);
            }

            String action = form.action;
            Map<String, String> fields = form.fields;
            // Prefilled username or password inputs are dropped so the appended credentials are
            // the only ones in the body.
            fields.remove("username");   // نضيف الرقم
            fields.remove("password");

            StringBuilder postBody = new StringBuilder();
            // Hidden fields are re-sent in page order, since the LinkedHashMap from findForm keeps
            // that order.
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (postBody.length() > 0) postBody.append('&');
                postBody.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
            postBody.append("&username=").append(enc(msisdn))
                    .append("&password=").append(enc(password));

            // 3) الدخول -> الكود من الـ Location
            Resp auth = post(abs(action), postBody.toString());
            // A successful login answers with a redirect whose Location carries code=...; the
            // capture stops at the next '&'.
            String code = (auth.location == null) ? null : match(auth.location, "[?&]code=([^&]+)");
            if (code == null) {
                // A 200 with no code means the login page was shown again, which is treated as
                // wrong credentials.
                if (auth.code == 200) throw new Fail("الرقم أو الباسورد غلط", true);
                throw new Fail("الدخول ماكملش (كود " + auth.code + ")", false);
            }

            // 4) تبادل الكود بالتوكن
            String tokenBody = "grant_type=authorization_code"
                    + "&client_id=website"
                    + "&code=" + enc(code)
                    + "&redirect_uri=" + enc(redirectUrl());
            Resp tok = post(tokenUrl(), tokenBody);
            if (tok.code != 200) {
                throw new Fail("التوكن مرفوض (كود " + tok.code + ")", false);
            }

            // A body without access_token, or with an empty one, gives "" and fails just below.
            String accessToken = new JSONObject(tok.body).optString("access_token", "");
            if (accessToken.isEmpty()) {
                throw new Fail("مفيش توكن", false);
            }
            return accessToken;

        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            // IO, URL and JSON errors all become a non-auth Fail that names only the exception
            // class.
            throw new Fail("مشكلة نت: " + e.getClass().getSimpleName(), false);
        }
    }

    /**
     * Runs with the token from login and turns the report body into a Flex through parse.
     */
    private static Flex usage(String msisdn, String token) throws Fail {
        try {
            String url = base + "/services/dxl/usage/usageConsumptionReport"
                    + "?bucket.product.publicIdentifier=" + enc(msisdn)
                    + "&@type=aggregated";
            HttpURLConnection c = open(url, "GET");
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("clientId", "WebsiteConsumer");
            c.setRequestProperty("msisdn", msisdn);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept-Language", "en");
            c.setRequestProperty("Origin", base);
            c.setRequestProperty("Referer", redirectUrl());

            Resp r = read(c);
            // 401 or 403 counts as an auth failure, unlike other non-200 codes.
            if (r.code == 401 || r.code == 403) {
                throw new Fail("الجلسة انتهت", true);
            }
            if (r.code != 200) {
                throw new Fail("سيرفر فودافون رد بكود " + r.code, false);
            }
            return parse(r.body);

        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail("مشكلة نت: " + e.getClass().getSimpleName(), false);
        }
    }

    // =====================================================================
    // قراءة بيانات الفلكس
    // =====================================================================
    static Flex parse(String body) throws Fail {
        try {
            Flex f = new Flex();
            // The body must be a top-level JSON array of categories, each holding a bucket array;
            // anything else ends in the "not understood" Fail below.
            JSONArray arr = new JSONArray(body);
            int bestScore = -1;
            for (int ci = 0; ci < arr.length(); ci++) {
                JSONObject item = arr.optJSONObject(ci);
                if (item == null) {
                    continue;
                }
                String cat = item.optString("@type", "").toLowerCase(Locale.US);
                JSONArray buckets = item.optJSONArray("bucket");
                if (buckets == null) {
                    continue;
                }
                for (int bi = 0; bi < buckets.length(); bi++) {
                    JSONObject b = buckets.optJSONObject(bi);
                    if (b == null) {
                        continue;
                    }
                    String usage = b.optString("usageType", "").toLowerCase(Locale.US);
                    // Only the first bucketBalance entry is checked. An entry with no @type counts
                    // as remaining, and its units must be FLEX in any case.
                    if (usage.equals("negativebalance")) {
                        continue;
                    }
                    JSONArray remainArr = b.optJSONArray("bucketBalance");
                    if (remainArr == null || remainArr.length() == 0) {
                        continue;
                    }
                    JSONObject rem = remainArr.optJSONObject(0);
                    if (rem == null || !"remaining".equalsIgnoreCase(rem.optString("@type", "remaining"))) {
                        continue;
                    }
                    JSONObject remVal = rem.optJSONObject("remainingValue");
                    if (remVal == null) {
                        continue;
                    }
                    if (!remVal.optString("units", "").toUpperCase(Locale.US).equals("FLEX")) {
                        continue;
                    }
                    double remaining = remVal.optDouble("amount", Double.NaN);
                    if (Double.isNaN(remaining)) {
                        continue;
                    }

                    // Used comes from the first bucketCounter value and stays 0 when it is absent.
                    // For example, remaining 300 and used 200 give a total of 500.
                    double used = 0;
                    JSONArray counters = b.optJSONArray("bucketCounter");
                    if (counters != null && counters.length() > 0) {
                        JSONObject c0 = counters.optJSONObject(0);
                        if (c0 != null) {
                            JSONObject v = c0.optJSONObject("value");
                            if (v != null) {
                                used = v.optDouble("amount", 0);
                            }
                        }
                    }
                    double total = remaining + used;

                    // إن وجد أكثر من محفظة Flex خُذ الأكبر، مع أولوية لفئة flex
                    int score = (cat.contains("flex") ? 1000000 : 0) + (int) Math.min(999999.0, total);
                    if (score > bestScore) {
                        f.remaining = remaining;
                        f.total = total;
                        f.renewAt = validUntil(rem, b);
                        bestScore = score;
                    }
                }
            }
            // Also fails when the chosen bucket has a negative remaining amount.
            if (f.remaining < 0) {
                throw new Fail("مفيش بيانات فليكس في الرد", false);
            }
            // A negative used amount could leave total below remaining, so total is raised to at
            // least remaining.
            if (f.total < f.remaining) {
                f.total = f.remaining;
            }
            return f;
        } catch (Fail fl) {
            throw fl;
        } catch (Exception e) {
            throw new Fail("الرد مش مفهوم", false);
        }
    }

    /**
     * Prefers the validFor of the balance entry and falls back to the bucket's own validFor.
     */
    private static long validUntil(JSONObject rem, JSONObject bucket) {
        String s = null;
        JSONObject vf = rem.optJSONObject("validFor");
        if (vf == null) {
            vf = bucket.optJSONObject("validFor");
        }
        if (vf != null) {
            s = vf.optString("endDateTime", null);
        }
        if (s == null || s.isEmpty()) {
            return 0;
        }
        // The most specific pattern is tried first, because SimpleDateFormat.parse accepts a
        // leading match and a shorter pattern would drop the time and zone. XXX accepts "Z" or an
        // offset like +02:00, and the zone-less patterns use the device's default time zone.
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                Date d = new SimpleDateFormat(p, Locale.US).parse(s);
                if (d != null) {
                    return d.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        // Returns 0 when no pattern parses the text.
        return 0;
    }

    // =====================================================================
    // HTTP
    // =====================================================================
    private static Resp get(String url) throws IOException {
        return read(open(url, "GET"));
    }

    private static Resp post(String url, String body) throws IOException {
        HttpURLConnection c = open(url, "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The declared fixed length is the UTF-8 byte count, not the character count, so non-ASCII
        // passwords stay correctly sized.
        byte[] data = body.getBytes("UTF-8");
        c.setFixedLengthStreamingMode(data.length);
        OutputStream os = c.getOutputStream();
        os.write(data);
        os.flush();
        os.close();
        return read(c);
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are never followed automatically, so callers can read the Location header,
        // which is where login finds the authorization code.
        c.setInstanceFollowRedirects(false);
        // Connect times out after 15 seconds and reads after 25, and each failure surfaces as an
        // IOException.
        c.setConnectTimeout(15000);
        c.setReadTimeout(25000);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept-Language", "ar-EG,ar;q=0.9,en;q=0.8");
        return c;
    }

    private static Resp read(HttpURLConnection c) throws IOException {
        int code;
        try {
            // If the request itself fails, the connection is released before the exception goes to
            // the caller's catch.
            code = c.getResponseCode();
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
        // Codes of 400 and up must be read from the error stream, which may be null; the body is
        // then left empty.
        InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] buf = new char[4096];
            int n;
            try {
                while ((n = br.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
            } catch (IOException e) {
                // A body read that fails, such as on a timeout, also releases the connection and
                // closes the reader.
                c.disconnect();
                br.close();
                throw e;
            }
            br.close();
        }
        // The Location header is captured before disconnect, and the connection is always closed
        // before returning.
        Resp r = new Resp(code, sb.toString(), c.getHeaderField("Location"));
        c.disconnect();
        return r;
    }

    // =====================================================================
    // parsing helpers
    // =====================================================================
    static final class Form {
        String action;
        Map<String, String> fields;
    }

    /** يلاقي الفورم الصح (action يحوي login-actions/authenticate). */
    static Form findForm(String html) {
        // Returns the first form whose action contains login-actions/authenticate and that has a
        // password input or the kc-form-login marker. Failing that it returns the first matching
        // form, or null if there is none.
        Matcher fm = Pattern.compile("(?is)<form\\b[^>]*>").matcher(html);
        Form firstAny = null;
        while (fm.find()) {
            String tag = fm.group();
            Matcher am = Pattern.compile("(?is)action\\s*=\\s*\"([^\"]*)\"").matcher(tag);
            if (!am.find()) {
                continue;
            }
            String action = unesc(am.group(1));
            if (!action.contains("login-actions/authenticate")) {
                continue;
            }
            int bodyStart = fm.end();
            // The form body runs to the first lowercase "</form>" after the opening tag; if none
            // is found, the form has no fields.
            int bodyEnd = html.indexOf("</form>", bodyStart);
            String body = (bodyEnd > bodyStart) ? html.substring(bodyStart, bodyEnd) : "";
            Form f = new Form();
            f.action = action;
            f.fields = new LinkedHashMap<String, String>();
            Matcher im = Pattern.compile("(?is)<input\\b[^>]*>").matcher(body);
            boolean hasPw = false;
            while (im.find()) {
                String it = im.group();
                String n = attr(it, "name");
                String v = attr(it, "value");
                // Only inputs with a non-empty name and a double-quoted value are kept, and a
                // repeated name keeps its last value.
                if (n != null && !n.isEmpty() && v != null) {
                    f.fields.put(n, v);
                }
                if ("password".equalsIgnoreCase(attr(it, "type"))) {
                    hasPw = true;
                }
            }
            if (hasPw || tag.toLowerCase(Locale.US).contains("kc-form-login")) {
                return f;
            }
            if (firstAny == null) {
                firstAny = f;
            }
        }
        return firstAny;
    }

    private static String attr(String tag, String name) {
        // Matches only double-quoted attribute values and decodes the same few entities as unesc.
        Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return m.find() ? unesc(m.group(1)) : null;
    }

    private static String match(String s, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String abs(String url) {
        // Any value starting with "http" is treated as absolute; anything else is joined to base,
        // adding a '/' when needed.
        if (url.startsWith("http")) {
            return url;
        }
        if (url.startsWith("/")) {
            return base + url;
        }
        return base + "/" + url;
    }

    private static String unesc(String s) {
        // Decodes only these four HTML entities, which is enough for action URLs and hidden field
        // values.
        return s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#x2F;", "/").replace("&#39;", "'");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // If encoding throws, the raw string is used unencoded.
            return s;
        }
    }
}
