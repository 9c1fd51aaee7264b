/*
 * Stand-in for the carriers' servers, which can't be reached here: one HTTP server on 127.0.0.1
 * holding the accounts its caller adds, and answering each endpoint VfClient and OrangeClient call
 * from the request and those accounts. Vodafone: the OpenID login page and its session cookie, the
 * credential post, the code-for-token exchange and the usage report. Orange: sign-in (three wrong
 * passwords in a row lock the account), token renewal, the line check and the bucket calls.
 */
package eg.mahros.vfwidget;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class CarrierServerStub {

    /** One line at one carrier; its figures may be changed while the server runs. */
    public static final class Account {
        final String carrier, number;
        public volatile String password;
        final String userId = UUID.randomUUID().toString();
        public volatile double remaining, total;
        public volatile String unit = "GB";
        public volatile long renewAt;
        public volatile double balance;
        public volatile String plan = "";
        public volatile boolean hasBucket = true;
        int wrong;
        boolean locked;
        Account(String carrier, String number, String password) {
            this.carrier = carrier; this.number = number; this.password = password;
        }
    }

    /** A login page handed out: its cookie, the client's redirect and state, then who signed in. */
    private static final class Session {
        final String id = UUID.randomUUID().toString(), code = UUID.randomUUID().toString();
        String redirect, state;
        Account account;
    }

    private static final String REALM = "/auth/realms/vf-realm";
    private static final String LOCKED = "Account is locked after too many wrong passwords";

    private final List<Account> accounts = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> codes = new HashMap<>();   // one-time code -> signed-in session
    private final Map<String, Account> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    /** The path of every call answered, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;

    public CarrierServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { reply(ex, 500, "text/plain", String.valueOf(e)); }
        });
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Points VfClient and OrangeClient at this server. */
    public void pointClients() {
        VfClient.base = url();
        OrangeClient.backend = url();
        OrangeClient.services = url();
    }

    public Account add(String carrier, String number, String password) {
        Account a = new Account(carrier, number, password);
        accounts.add(a);
        return a;
    }

    public void stop() { http.stop(0); }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        calls.add(path);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        // The authorization request's response_type and client_id are never checked here, whereas
        // an OAuth 2.0 server refuses a request that lacks them.
        if (path.equals(REALM + "/protocol/openid-connect/auth")) loginPage(ex, form(ex.getRequestURI().getRawQuery()), null);
        else if (path.equals(REALM + "/login-actions/authenticate")) authenticate(ex, body);
        else if (path.equals(REALM + "/protocol/openid-connect/token")) token(ex, form(body));
        else if (path.equals("/services/dxl/usage/usageConsumptionReport")) usageReport(ex);
        else if (path.equals("/SignIn.svc/SignInUser")) json(ex, 200, signIn(new JSONObject(body)));
        else if (path.equals("/APIs/Profile/api/Authentications/RefreshToken")) json(ex, 200, renew(ex, new JSONObject(body)));
        else {
            Account a = tokens.get(ex.getRequestHeaders().getFirst("token"));
            if (a == null || !"or".equals(a.carrier)) json(ex, 401, status(401, "Unauthorized"));
            else if (path.equals("/api/V2/Account/GetDialInfo")) json(ex, 200, dialInfo(a));
            else if (path.endsWith("/GetActivatedBuckets") || path.endsWith("/GetCurrentActiveBuckets")
                    || path.endsWith("/Dashboard/GetConsumption")) json(ex, 200, buckets(a));
            else reply(ex, 404, "text/plain", "no such endpoint");
        }
    }

    // ---------------- Vodafone ----------------

    private void loginPage(HttpExchange ex, Map<String, String> q, Session s) throws IOException {
        if (s == null) {
            s = new Session();
            s.redirect = q.get("redirect_uri");
            s.state = q.get("state");
            sessions.put(s.id, s);
        }
        ex.getResponseHeaders().add("Set-Cookie", "AUTH_SESSION_ID=" + s.id + "; Path=" + REALM + "/; HttpOnly");
        reply(ex, 200, "text/html; charset=utf-8", "<html><body>"
                + "<form id=\"kc-form-login\" method=\"post\" action=\"" + REALM
                + "/login-actions/authenticate?session_code=" + s.code + "&amp;client_id=website\">"
                + "<input type=\"text\" name=\"username\" value=\"\">"
                + "<input type=\"password\" name=\"password\">"
                + "<input type=\"hidden\" name=\"credentialId\" value=\"\">"
                + "</form></body></html>");
    }

    private void authenticate(HttpExchange ex, String body) throws IOException {
        Session s = sessions.get(cookie(ex, "AUTH_SESSION_ID"));
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (s == null || !s.code.equals(q.get("session_code"))) {
            reply(ex, 400, "text/html", "<html><body>Cookie not found.</body></html>");
            return;
        }
        Map<String, String> f = form(body);
        Account a = find("vf", f.get("username"));
        if (a == null || !a.password.equals(f.get("password"))) {
            loginPage(ex, q, s);
            return;
        }
        sessions.remove(s.id);
        s.account = a;
        String code = UUID.randomUUID().toString();
        codes.put(code, s);
        ex.getResponseHeaders().add("Location", s.redirect + "?state=" + s.state + "&code=" + code);
        reply(ex, 302, "text/html", "");
    }

    private void token(HttpExchange ex, Map<String, String> f) throws Exception {
        Session s = codes.remove(f.get("code"));
        // The exchange checks only the code, the grant type and the redirect URI. It never asks
        // for client_id, which the OAuth 2.0 code grant requires from a client that does not
        // authenticate.
        if (s == null || !"authorization_code".equals(f.get("grant_type")) || !s.redirect.equals(f.get("redirect_uri"))) {
            json(ex, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        json(ex, 200, new JSONObject().put("access_token", issue(s.account)).put("token_type", "Bearer"));
    }

    private void usageReport(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account a = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (a == null || !a.number.equals(form(ex.getRequestURI().getRawQuery()).get("bucket.product.publicIdentifier"))) {
            json(ex, 401, new JSONObject().put("message", "Unauthorized"));
            return;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject balance = new JSONObject().put("@type", "Remaining")
                .put("remainingValue", new JSONObject().put("amount", a.remaining).put("units", "FLEX"))
                .put("validFor", new JSONObject().put("endDateTime", iso.format(new Date(a.renewAt))));
        JSONObject bucket = new JSONObject().put("usageType", "Flex")
                .put("bucketBalance", new JSONArray().put(balance))
                .put("bucketCounter", new JSONArray().put(new JSONObject().put("value",
                        new JSONObject().put("amount", a.total - a.remaining).put("units", "FLEX"))));
        String report = new JSONArray().put(new JSONObject().put("@type", "Flex")
                .put("bucket", new JSONArray().put(bucket))).toString();
        reply(ex, 200, "application/json", report);
    }

    // ---------------- Orange ----------------

    private JSONObject signIn(JSONObject b) throws Exception {
        Account a = find("or", b.optString("dialNumber"));
        if (a == null) return result(status(16, "Dial is not registered"));
        if (a.locked) return result(status(5, LOCKED));
        if (!a.password.equals(b.optString("password"))) {
            a.locked = ++a.wrong >= 3;
            return result(a.locked ? status(5, LOCKED) : status(9, "Wrong password"));
        }
        a.wrong = 0;
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, a);
        return result(status(0, "Success").put("AccessToken", issue(a)).put("RefreshToken", refresh)
                .put("UserData", new JSONObject().put("UserID", a.userId)));
    }

    private JSONObject renew(HttpExchange ex, JSONObject b) throws Exception {
        Account a = refreshTokens.get(ex.getRequestHeaders().getFirst("refreshtoken"));
        if (a == null || !a.number.equals(b.optString("Dial"))) return status(401, "Invalid refresh token");
        if (a.locked) return status(5, LOCKED);
        return status(0, "Success").put("AccessToken", issue(a))
                .put("ProfileInfo", new JSONObject().put("UserID", a.userId));
    }

    private JSONObject dialInfo(Account a) throws Exception {
        return status(0, "Success").put("IsMobinil", true).put("PlanName", a.plan).put("Balance", a.balance)
                .put("DialPackage", "Prepaid").put("ExpiryDate", "/Date(" + a.renewAt + "+0200)/")
                .put("RpCode", "RP-" + a.plan).put("ServiceClassID", "SC-" + a.plan);
    }

    private JSONObject buckets(Account a) throws Exception {
        JSONArray list = new JSONArray();
        if (a.hasBucket) {
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
            list.put(new JSONObject().put("bucketName", "Internet").put("remainingSize", a.remaining)
                    .put("bucketSize", a.total).put("sizeUnit", a.unit).put("isRnR", false)
                    .put("expiryDate", day.format(new Date(a.renewAt))));
        }
        return status(0, "Success").put("Buckets", list);
    }

    private String issue(Account a) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, a);
        return t;
    }

    private static JSONObject status(int code, String description) throws Exception {
        return new JSONObject().put("ErrorCode", code).put("ErrorDescription", description);
    }

    private static JSONObject result(JSONObject r) throws Exception {
        return new JSONObject().put("SignInUserResult", r);
    }

    // ---------------- plumbing ----------------

    private Account find(String carrier, String number) {
        synchronized (accounts) {
            for (Account a : accounts) if (a.carrier.equals(carrier) && a.number.equals(number)) return a;
        }
        return null;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String c : h.split(";\\s*"))
                if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
        return null;
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", o.toString());
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }
}
