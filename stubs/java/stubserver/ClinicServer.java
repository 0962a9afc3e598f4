/*
 * Stands for the clinic's server, which can't be had here: the API the app calls (tokens, customers, OTP,
 * company, contacts, app settings, version information), the booking and payment pages and the images.
 * The company, its contacts and app settings come from stubs/clinic-data.json, the images from stubs/images;
 * customers, codes and tokens live in memory. The SMS gateway is a device: its stand-in (sendSms) only keeps
 * the last code per phone, which a run reads with GET /stub/otp?phone=... (and the log shows).
 * It listens on 127.0.0.1:18080: alone through main, in-process through ensureStarted().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ClinicServer {
    static final int PORT = 18080;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    static final String COMPANY_USER = "clinic21";
    static final String COMPANY_PASSWORD = "clinic21-secret";
    static final int PAGE_SIZE = 2;
    static final long TOKEN_MILLIS = 60 * 60 * 1000L;

    private static HttpServer server;

    private final File dir;
    private final JsonObject data;
    private final Map<String, JsonObject> customers = new ConcurrentHashMap<>();
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private volatile JsonObject version = new JsonObject();
    private volatile boolean companyListed = true;
    // POST /stub/down?on=1 makes the server go quiet: the app's requests are closed unanswered, as when it is down.
    private volatile boolean down;

    private static final class Session {
        final String token;
        final String kind;
        final String phone;
        final long expires;

        Session(String token, String kind, String phone, long expires) {
            this.token = token;
            this.kind = kind;
            this.phone = phone;
            this.expires = expires;
        }
    }

    /** Starts the server once per class loader; does nothing when the port is already served (by another loader). */
    public static synchronized void ensureStarted() {
        if (server != null) return;
        try {
            server = start();
        } catch (BindException e) {
            // Another class loader (a second Robolectric sandbox) or process serves the port already.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Clinic stand-in server on " + BASE + " (data from stubs/)");
    }

    static HttpServer start() throws IOException {
        ClinicServer clinic = new ClinicServer(new File("stubs"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", clinic::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "clinic-stub");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return http;
    }

    ClinicServer(File dir) throws IOException {
        this.dir = dir;
        try (Reader reader = new InputStreamReader(Files.newInputStream(new File(dir, "clinic-data.json").toPath()), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        setVersion("7", BASE + "download/app.apk", "0");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (down && !path.startsWith("/stub/")) {
                System.out.println("[clinic-stub] " + ex.getRequestMethod() + " " + path + " -> no answer (down)");
                return;
            }
            JsonObject body = "POST".equals(ex.getRequestMethod()) ? readJson(ex) : null;
            status = route(ex, ex.getRequestMethod() + " " + path, query, body);
        } catch (JsonParseException | IllegalStateException e) {
            status = reply(ex, 400, error(400, "Bad request"));
        } catch (Exception e) {
            e.printStackTrace();
            status = reply(ex, 500, error(500, "Server error"));
        } finally {
            ex.close();
        }
        System.out.println("[clinic-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private int route(HttpExchange ex, String route, Map<String, String> query, JsonObject body) throws IOException {
        switch (route) {
            case "POST /api/authenticate": return authenticate(ex, body);
            case "GET /api/open/contacts": return list(ex, query, "contacts");
            case "GET /api/open/app-settings": return list(ex, query, "app_settings");
            case "GET /api/open/version": return reply(ex, 200, version);
            case "POST /api/open/otp/request": return sendCode(ex, body, false);
            case "POST /api/open/otp/verify": return verifyCode(ex, body, false);
            case "POST /api/open/customer/reset-password": return sendCode(ex, body, true);
            case "POST /api/open/customer/reset-password/verify": return verifyCode(ex, body, true);
            case "POST /api/open/customer/create": return createCustomer(ex, body);
            case "POST /api/customer/update": return updateCustomer(ex, body);
            case "POST /booking/customer/login": return bookingLogin(ex);
            case "GET /booking/": return bookingPage(ex, query);
            case "GET /stub/otp": return lastSms(ex, query);
            case "POST /stub/version":
                setVersion(query.get("version"), query.get("link"), query.get("status"));
                return reply(ex, 200, version);
            case "POST /stub/down":
                down = "1".equals(query.get("on"));
                return reply(ex, 200, ok());
            case "POST /stub/company":
                companyListed = !"0".equals(query.get("listed"));
                return reply(ex, 200, ok());
            default:
                if (route.startsWith("GET /api/open/company/")) return company(ex, route.substring("GET /api/open/company/".length()), query);
                if (route.startsWith("GET /images/")) return image(ex, route.substring("GET /images/".length()));
                if (route.startsWith("GET /payment/")) return paymentPage(ex, query);
                return reply(ex, 404, error(404, "Not found"));
        }
    }

    // Token: the company's credentials, or a customer's phone and password.
    private int authenticate(HttpExchange ex, JsonObject body) throws IOException {
        String user = text(body, "username");
        String password = text(body, "password");
        Session session;
        if (COMPANY_USER.equals(user) && COMPANY_PASSWORD.equals(password)) {
            session = newSession("company", null);
        } else {
            JsonObject customer = customers.get(user);
            if (customer == null) return reply(ex, 500, error(500, "Unknown customer"));
            if (!text(customer, "password").equals(password)) return reply(ex, 400, error(400, "Wrong password"));
            session = newSession("customer", user);
        }
        JsonObject answer = ok();
        answer.addProperty("token", session.token);
        answer.addProperty("expire", formatDate(session.expires));
        return reply(ex, 200, answer);
    }

    private int company(HttpExchange ex, String id, Map<String, String> query) throws IOException {
        if (!isCompany(id)) return reply(ex, 404, error(404, "Company not found"));
        JsonObject answer = data.getAsJsonObject("company").deepCopy();
        for (String part : new String[]{"setting", "about"}) {
            if (!includes(query.get("include"), part)) answer.remove(part);
        }
        return reply(ex, 200, answer);
    }

    // Contacts or app settings of the company, one page, only those updated after the date when date_type is 1.
    private int list(HttpExchange ex, Map<String, String> query, String table) throws IOException {
        if (!isCompany(query.get("company_id"))) return reply(ex, 404, error(404, "Company not found"));
        Date after = null;
        if ("1".equals(query.get("date_type"))) {
            after = parseDate(query.get("date"));
            if (after == null) return reply(ex, 400, error(400, "Bad date"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(table)) {
            JsonObject row = element.getAsJsonObject();
            if (after == null || parseDate(text(row, "updated_at")).after(after)) rows.add(row);
        }
        if ("updated_at:asc".equals(query.get("order_by"))) rows.sort(Comparator.comparing(row -> parseDate(text(row, "updated_at"))));
        int pageCount = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, parseInt(query.get("page")));
        JsonArray pageRows = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, rows.size()); i++) {
            JsonObject row = rows.get(i).deepCopy();
            if (!includes(query.get("include"), "attachments")) row.remove("attachments");
            pageRows.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", pageRows);
        answer.addProperty("page", page);
        answer.addProperty("page_count", pageCount);
        return reply(ex, 200, answer);
    }

    // A company that POST /stub/company?listed=0 took off the server is not found, as a removed clinic.
    private boolean isCompany(String id) {
        return companyListed && text(data.getAsJsonObject("company"), "id").equals(id);
    }

    // OTP for a phone (reset: only a known customer's); the code goes out through the SMS gateway.
    private int sendCode(HttpExchange ex, JsonObject body, boolean reset) throws IOException {
        String phone = text(body, "phone");
        if (phone.isEmpty()) return reply(ex, 400, error(400, "Phone missing"));
        if (reset && !customers.containsKey(phone)) return reply(ex, 404, error(404, "Unknown customer"));
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        pendingCodes.put((reset ? "reset " : "") + phone, code);
        sendSms(phone, code);
        return reply(ex, 200, ok());
    }

    private int verifyCode(HttpExchange ex, JsonObject body, boolean reset) throws IOException {
        String key = (reset ? "reset " : "") + text(body, "phone");
        String code = text(body, "code");
        if (code.isEmpty() || !code.equals(pendingCodes.get(key))) return reply(ex, 400, error(400, "Wrong code"));
        pendingCodes.remove(key);
        JsonObject answer = ok();
        if (reset) answer.addProperty("reset_token", newSession("reset", text(body, "phone")).token);
        return reply(ex, 200, answer);
    }

    private int createCustomer(HttpExchange ex, JsonObject body) throws IOException {
        String phone = text(body, "phone");
        if (phone.isEmpty() || text(body, "password").isEmpty()) return reply(ex, 400, error(400, "Phone or password missing"));
        if (customers.putIfAbsent(phone, body) != null) return reply(ex, 409, error(409, "Customer exists"));
        return reply(ex, 201, ok());
    }

    // Needs the token of that customer: from its login, or from its reset-password verify.
    private int updateCustomer(HttpExchange ex, JsonObject body) throws IOException {
        String phone = text(body, "phone");
        Session session = session(bearer(ex), "customer", "reset");
        if (session == null || !phone.equals(session.phone)) return reply(ex, 401, error(401, "Not authorised"));
        if (customers.replace(phone, body) == null) return reply(ex, 404, error(404, "Unknown customer"));
        return reply(ex, 200, ok());
    }

    private int bookingLogin(HttpExchange ex) throws IOException {
        Session session = session(bearer(ex), "customer");
        JsonObject answer = new JsonObject();
        answer.addProperty("success", session != null);
        answer.addProperty("token", session == null ? "" : newSession("booking", session.phone).token);
        return reply(ex, session == null ? 401 : 200, answer);
    }

    private int bookingPage(HttpExchange ex, Map<String, String> query) throws IOException {
        Session session = session(query.get("token"), "booking");
        JsonObject customer = session == null ? null : customers.get(session.phone);
        if (customer == null) return replyHtml(ex, 401, "Session expired", "<p>Please open the booking again from the app.</p>");
        StringBuilder doctors = new StringBuilder();
        for (JsonElement element : data.getAsJsonArray("contacts")) {
            JsonObject contact = element.getAsJsonObject();
            if ("0".equals(text(contact, "status"))) doctors.append("<li>").append(escape(text(contact, "title"))).append("</li>");
        }
        return replyHtml(ex, 200, "Book an appointment", "<p>Welcome, " + escape(text(customer, "name")) + ".</p><ul>" + doctors
                + "</ul><p><a href=\"/payment/result?order=1&amp;status=paid\">Pay the booking fee</a></p>");
    }

    private int paymentPage(HttpExchange ex, Map<String, String> query) throws IOException {
        return replyHtml(ex, 200, "Payment", "<p>Order " + escape(query.getOrDefault("order", "")) + ": "
                + escape(query.getOrDefault("status", "unknown")) + "</p>");
    }

    private int image(HttpExchange ex, String name) throws IOException {
        File file = new File(dir, "images/" + name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !file.isFile()) return reply(ex, 404, error(404, "Not found"));
        return reply(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // The SMS gateway's stand-in: keeps only the last code sent to each phone.
    private void sendSms(String phone, String code) {
        smsOutbox.put(phone, code);
        System.out.println("[clinic-stub] SMS to " + phone + ": " + code);
    }

    private int lastSms(HttpExchange ex, Map<String, String> query) throws IOException {
        String code = smsOutbox.get(query.getOrDefault("phone", ""));
        if (code == null) return reply(ex, 404, "text/plain; charset=utf-8", "no code".getBytes(StandardCharsets.UTF_8));
        return reply(ex, 200, "text/plain; charset=utf-8", code.getBytes(StandardCharsets.UTF_8));
    }

    private void setVersion(String number, String link, String status) {
        JsonObject next = version.deepCopy();
        if (number != null) next.addProperty("version", number);
        if (link != null) next.addProperty("link", link);
        if (status != null) next.addProperty("status", status);
        version = next;
    }

    private Session newSession(String kind, String phone) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format(Locale.ROOT, "%02x", b));
        Session session = new Session(token.toString(), kind, phone, System.currentTimeMillis() + TOKEN_MILLIS);
        sessions.put(session.token, session);
        return session;
    }

    private Session session(String token, String... kinds) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expires < System.currentTimeMillis() || !Arrays.asList(kinds).contains(session.kind)) return null;
        return session;
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
    }

    private JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = text.isBlank() ? null : gson.fromJson(text, JsonObject.class);
        return json == null ? new JsonObject() : json;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static boolean includes(String include, String part) {
        return include != null && Arrays.asList(include.split("\\|")).contains(part);
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static Date parseDate(String text) {
        try {
            return text == null ? null : dateFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatDate(long millis) {
        return dateFormat().format(new Date(millis));
    }

    private static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return json;
    }

    private static JsonObject error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private int reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        return reply(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static int replyHtml(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return reply(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static int reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        return status;
    }
}
