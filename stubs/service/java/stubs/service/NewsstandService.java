// Stand-in of the newsstand service: its API (api/v1/...), CDN, RSS feed, web pages and sign-in pages, served on 127.0.0.1 from the data files in stubs/service/data.
package stubs.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The newsstand service the app talks to, in-process on the loopback interface. start() picks a
 * free port and points the app at it through the system properties edicola.endpoint, edicola.cdn
 * and edicola.covers (read once by it.valvatec.rest.Params, so start the service before the app's
 * classes are used). Purchases answer unpaid: only grantPurchase gives one.
 */
public class NewsstandService {

    private static final String API = "/api/v1/";
    private static final DateTimeFormatter DTTM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern ISSUE_PATH = Pattern.compile("newspaper/([^/]+)/edition/([^/]+)/issue/([^/]+)/(timone|version/([^/]+)/page/-/enrichment)");
    private static final Pattern AUTH_PATH = Pattern.compile("auth/newspaper/([^/]+)/edition/([^/]+)/issue/([^/]+)");
    private static final Pattern SEARCH_PATH = Pattern.compile("newspaper/([^/]+)/edition/([^/]+)/search");
    private static final Pattern PAGE_FILE = Pattern.compile("(page|thumb|large)_(\\d+)\\.(pdf|jpg)");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final ServiceData data;
    private final IssueFiles files;
    private final File cacheDir;
    private final String base;
    private final String secureBase;

    private NewsstandService(int port) throws IOException {
        File dataDir = new File(System.getProperty("user.dir"), "stubs/service/data");
        data = new ServiceData(dataDir);
        cacheDir = Files.createTempDirectory("newsstand-stand-in").toFile();
        files = new IssueFiles(cacheDir, data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        base = "http://" + host + "/";
        secureBase = "https://" + host + "/";
    }

    /** Starts on a free port of 127.0.0.1 and sets edicola.endpoint, edicola.cdn and edicola.covers. */
    public static NewsstandService start() throws IOException {
        return start(0);
    }

    public static NewsstandService start(int port) throws IOException {
        NewsstandService service = new NewsstandService(port);
        System.setProperty("edicola.endpoint", service.base + "api/v1/");
        System.setProperty("edicola.cdn", service.base);
        System.setProperty("edicola.covers", service.base);
        return service;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> walk = Files.walk(cacheDir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // the temporary folder stays behind
        }
    }

    /** http://127.0.0.1:PORT/ */
    public String getBaseUrl() {
        return base;
    }

    /** Test only: the user bought the issue, so auth and issue_check_auth let them read it. */
    public void grantPurchase(String username, String newspaper, String edition, String issue) {
        data.grantPurchase(username, newspaper, edition, issue);
    }

    /** The push token device_push_reg stored for the device; null when none arrived. */
    public String getPushToken(String deviceId) {
        return data.getPushToken(deviceId);
    }

    /** The username the device is bound to by a sign-in; null when unbound. */
    public String getBoundUsername(String deviceId) {
        ServiceData.User u = data.userForDevice(deviceId);
        return u == null ? null : u.username;
    }

    public static void main(String[] args) throws Exception {
        final NewsstandService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        System.out.println("Newsstand service stand-in: " + service.getBaseUrl()
                + " (API " + service.getBaseUrl() + "api/v1/)");
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(API))
                api(ex, decode(path.substring(API.length())));
            else
                site(ex, decode(path.substring(1)));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            sendText(ex, 500, "text/plain; charset=utf-8", "errore: " + e);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        String method = ex.getRequestMethod();
        Matcher m;
        if (path.startsWith("conf/service/device_type/")) {
            confList(ex, data.serviceJson.getAsJsonObject("device_type"), path.substring("conf/service/device_type/".length()));
        } else if (path.startsWith("conf/service/")) {
            confList(ex, data.serviceJson.getAsJsonObject("services"), path.substring("conf/service/".length()));
        } else if (path.equals("device_push_reg") && method.equals("POST")) {
            pushRegistration(ex, form(ex));
        } else if (path.equals("device_status")) {
            deviceStatus(ex, q.get("device_id"));
        } else if (path.equals("device/unbind_mobile") && method.equals("DELETE")) {
            unbind(ex, q);
        } else if (path.equals("newsstand")) {
            newsstand(ex, caller(ex), false);
        } else if (path.equals("archive")) {
            newsstand(ex, caller(ex), true);
        } else if (path.equals("menu")) {
            menu(ex, q.get("devicetype"));
        } else if ((m = AUTH_PATH.matcher(path)).matches()) {
            auth(ex, m.group(1), m.group(2), m.group(3), q.get("device_id"));
        } else if ((m = ISSUE_PATH.matcher(path)).matches()) {
            ServiceData.IssueRec is = data.issue(m.group(1), m.group(2), m.group(3));
            if (is == null)
                sendError(ex, 404, "ISSUE_NOT_FOUND", "Uscita inesistente");
            else if (m.group(4).equals("timone"))
                timone(ex, is, caller(ex));
            else if (!is.version.equals(m.group(5)))
                sendError(ex, 404, "VERSION_NOT_FOUND", "Versione inesistente");
            else
                enrichments(ex, is);
        } else if ((m = SEARCH_PATH.matcher(path)).matches()) {
            search(ex, m.group(1), m.group(2), q);
        } else {
            sendError(ex, 404, "NOT_FOUND", "Chiamata sconosciuta: " + path);
        }
    }

    private void site(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        Matcher m;
        if (path.startsWith("covers/")) {
            cdn(ex, path.substring("covers/".length()));
        } else if (path.startsWith("_deploy/media/")) {
            cdn(ex, path.substring("_deploy/media/".length()));
        } else if (path.startsWith("_deploy/magazine/")) {
            cdn(ex, path.substring("_deploy/magazine/".length()));
        } else if (path.equals("promo/top.png") || path.equals("promo/bottom.png")) {
            String name = path.substring(6, path.length() - 4);
            sendFile(ex, files.promo(name, data.newsstandJson.getAsJsonObject("promo").get(name).getAsString()), "image/png");
        } else if (path.equals("rss.xml")) {
            rss(ex);
        } else if (path.equals("news.json")) {
            newsJson(ex);
        } else if ((m = Pattern.compile("news/(\\d+)\\.(html|jpg)").matcher(path)).matches()) {
            newsItem(ex, Integer.parseInt(m.group(1)), m.group(2));
        } else if ((m = Pattern.compile("web/([a-z]+)\\.html").matcher(path)).matches()
                && new File(data.dataDir, "web/" + m.group(1) + ".html").exists()) {
            sendHtml(ex, 200, readData("web/" + m.group(1) + ".html"));
        } else if (path.equals("redeem")) {
            redeem(ex, method.equals("POST") ? form(ex) : query(ex), method.equals("POST"));
        } else if (path.equals("login/authorize")) {
            loginPage(ex, query(ex));
        } else if (path.equals("login/signin") && method.equals("POST")) {
            signIn(ex, form(ex));
        } else if (path.equals("login/social/token") && method.equals("POST")) {
            socialToken(ex);
        } else if (path.startsWith("login/redirect/")) {
            sendHtml(ex, 200, page("Accesso eseguito", "<p>Accesso eseguito. Puoi tornare all'app.</p>"));
        } else {
            sendText(ex, 404, "text/plain; charset=utf-8", "non trovato: " + path);
        }
    }

    // ---- configuration ----

    private void confList(HttpExchange ex, JsonObject lists, String name) throws IOException {
        JsonArray list = lists.getAsJsonArray(name);
        if (list == null) {
            sendError(ex, 404, "CONF_NOT_FOUND", "Configurazione inesistente: " + name);
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("url", urls(o.get("url").getAsString()));
            out.add(o);
        }
        JsonObject result = result("OK", null);
        result.add("data", out);
        sendJson(ex, 200, envelope(result));
    }

    /** Fills the stand-in's own addresses into a url of the data files. */
    private String urls(String s) {
        return s.replace("{base}", base).replace("{secure_base}", secureBase);
    }

    // ---- devices ----

    private void pushRegistration(HttpExchange ex, Map<String, String> f) throws IOException {
        String device = f.get("device_id"), token = f.get("push_token");
        if (device == null || device.isEmpty() || token == null || token.isEmpty()) {
            sendError(ex, 400, "PUSH_REG_KO", "device_id e push_token sono obbligatori");
            return;
        }
        data.setPushToken(device, token);
        sendJson(ex, 200, envelope(result("PUSH_REG_OK", "Registrazione eseguita")));
    }

    private void deviceStatus(HttpExchange ex, String deviceId) throws IOException {
        JsonObject d = new JsonObject();
        ServiceData.User u = data.userForDevice(deviceId);
        if (u != null) {
            d.addProperty("token", data.tokenForDevice(deviceId));
            d.addProperty("user_id", u.userId);
            d.addProperty("username", u.username);
            d.addProperty("subscribed", !u.subscriptions.isEmpty());
            d.addProperty("login", true);
            JsonObject soglie = new JsonObject();
            soglie.addProperty("active", true);
            soglie.addProperty("mobile", u.devicesPerDay);
            d.add("soglie", soglie);
        } else {
            d.addProperty("login", false);
            d.addProperty("subscribed", false);
        }
        JsonObject result = result("OK", null);
        result.add("data", d);
        sendJson(ex, 200, envelope(result));
    }

    private void unbind(HttpExchange ex, Map<String, String> q) throws IOException {
        String deviceId = q.get("device_id");
        String body = body(ex);
        if (!body.trim().isEmpty()) {
            JsonElement j = JsonParser.parseString(body);
            if (j.isJsonObject() && j.getAsJsonObject().has("device_id"))
                deviceId = j.getAsJsonObject().get("device_id").getAsString();
        }
        if (deviceId == null) {
            sendError(ex, 400, "DEVICE_UNBIND_KO", "device_id mancante");
            return;
        }
        boolean bound = data.unbindDevice(deviceId);
        sendJson(ex, 200, envelope(result(bound ? "DEVICE_UNBIND_OK" : "DEVICE_NOT_BOUND",
                bound ? "Dispositivo scollegato" : "Il dispositivo non era collegato")));
    }

    private ServiceData.User caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer "))
            return null;
        return data.userForToken(auth.substring("Bearer ".length()).trim());
    }

    // ---- newsstand, archive, menu ----

    private void newsstand(HttpExchange ex, ServiceData.User user, boolean archive) throws IOException {
        JsonArray items = new JsonArray();
        for (int i = 0; i < data.items.size(); i++) {
            ServiceData.ItemRec item = data.items.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("name", item.name);
            if (i == 0 && !archive) {
                o.addProperty("promo", base + "promo/top.png");
                o.addProperty("promo_bottom", base + "promo/bottom.png");
            }
            JsonArray editions = new JsonArray();
            for (ServiceData.EditionRec ed : item.editions) {
                JsonObject e = new JsonObject();
                e.addProperty("newspaper", ed.newspaper);
                e.addProperty("newspaper_description", ed.newspaperDescription);
                e.addProperty("edition", ed.edition);
                e.addProperty("edition_description", ed.editionDescription);
                e.addProperty("order", ed.order);
                JsonArray issues = new JsonArray();
                List<ServiceData.IssueRec> list = archive ? ed.issues : ServiceData.newest(ed, data.newsstandIssues);
                for (int p = 0; p < list.size(); p++)
                    issues.add(issueJson(list.get(p), p, user));
                e.add("issues", issues);
                editions.add(e);
            }
            o.add("editions", editions);
            items.add(o);
        }
        JsonObject out = new JsonObject();
        out.add(archive ? "archive" : "newsstand", items);
        sendJson(ex, 200, out);
    }

    private JsonObject issueJson(ServiceData.IssueRec is, int position, ServiceData.User user) {
        JsonObject o = new JsonObject();
        o.addProperty("issue", is.code);
        o.addProperty("issue_check_auth", String.valueOf(data.accessType(user, is) != null));
        o.addProperty("issue_description", is.description);
        o.addProperty("version", is.version);
        o.addProperty("cover_low", is.coverPath("cover_low.jpg"));
        o.addProperty("cover_low_2x", is.coverPath("cover_low_2x.jpg"));
        o.addProperty("cover_high", is.coverPath("cover_high.jpg"));
        o.addProperty("cover_high_2x", is.coverPath("cover_high_2x.jpg"));
        o.addProperty("cover_width", (double) IssueFiles.COVER_HIGH);
        o.addProperty("cover_height", (double) Math.round(IssueFiles.COVER_HIGH * IssueFiles.H / IssueFiles.W));
        o.addProperty("dttm", is.date.atTime(6, 0).format(DTTM));
        o.addProperty("position", position);
        o.addProperty("reference_dttm", is.date.atStartOfDay().format(DTTM));
        return o;
    }

    private void menu(HttpExchange ex, String deviceType) throws IOException {
        JsonArray sections = new JsonArray();
        for (JsonElement s : data.menuJson.getAsJsonArray("menu")) {
            JsonObject section = s.getAsJsonObject().deepCopy();
            JsonArray items = new JsonArray();
            for (JsonElement i : section.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                if (item.has("device") && !item.get("device").getAsString().equals(deviceType))
                    continue;
                item.remove("device");
                items.add(item);
            }
            section.add("items", items);
            sections.add(section);
        }
        JsonObject out = new JsonObject();
        out.add("menu", sections);
        sendJson(ex, 200, out);
    }

    // ---- issues ----

    private void auth(HttpExchange ex, String newspaper, String edition, String issue, String deviceId) throws IOException {
        ServiceData.IssueRec is = data.issue(newspaper, edition, issue);
        if (is == null) {
            sendError(ex, 404, "DEVICE_AUTH_ISSUE_KO_NOT_FOUND", "Uscita inesistente");
            return;
        }
        ServiceData.User user = caller(ex);
        if (user != null && deviceId != null && !data.useDeviceToday(user, deviceId)) {
            sendError(ex, 403, "DEVICE_AUTH_KO_SOGLIE_MOBILE_FINISHED", "Numero massimo di dispositivi raggiunto per oggi");
            return;
        }
        String type = data.accessType(user, is);
        if (type == null) {
            sendError(ex, 403, "DEVICE_AUTH_ISSUE_KO_NO_ACCESS", user == null ? "Accesso richiesto" : "Uscita non acquistata");
            return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("type", type);
        d.add("paywall", new JsonArray());
        JsonObject result = result("DEVICE_AUTH_ISSUE_OK", null);
        result.add("data", d);
        sendJson(ex, 200, envelope(result));
    }

    /** The issue's pages; a caller without access to the issue gets the first preview_pages only. */
    private void timone(HttpExchange ex, ServiceData.IssueRec is, ServiceData.User user) throws IOException {
        int count = data.accessType(user, is) != null ? is.pages.size() : Math.min(data.previewPages, is.pages.size());
        JsonObject t = new JsonObject();
        t.add("newspaper", codeDescription(is.newspaper, is.newspaperDescription));
        t.add("edition", codeDescription(is.edition, is.editionDescription));
        t.add("issue", codeDescription(is.code, is.description));
        t.addProperty("version", is.version);
        t.addProperty("sqLite", is.versionPath("sqlite.db"));
        JsonObject cover = new JsonObject();
        for (String c : new String[]{"cover_low", "cover_low_2x", "cover_high", "cover_high_2x"})
            cover.addProperty(c, is.coverPath(c + ".jpg"));
        t.add("cover", cover);
        JsonArray pages = new JsonArray();
        for (ServiceData.PageRec p : is.pages.subList(0, count)) {
            JsonObject o = new JsonObject();
            o.addProperty("page", p.page);
            o.addProperty("section", p.section);
            o.addProperty("section_description", p.sectionDescription);
            o.addProperty("thumb", is.versionPath("thumb_" + p.page + ".jpg"));
            o.addProperty("pdf", is.versionPath("page_" + p.page + ".pdf"));
            o.addProperty("secret", p.secret);
            pages.add(o);
        }
        t.add("pages", pages);
        JsonObject out = new JsonObject();
        out.add("timone", t);
        sendJson(ex, 200, out);
    }

    private static JsonObject codeDescription(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("description", description);
        return o;
    }

    /** Enrichments by 1-based page: links (type 2, 3) and galleries (type 1) of the issue's page images. */
    private void enrichments(HttpExchange ex, ServiceData.IssueRec is) throws IOException {
        Map<Integer, JsonArray> byPage = new java.util.TreeMap<>();
        for (JsonElement je : is.enrichments) {
            JsonObject src = je.getAsJsonObject();
            int page = src.get("page").getAsInt();
            if (page < 1 || page > is.pages.size())
                continue;
            JsonObject e = new JsonObject();
            e.addProperty("type_id", src.get("type_id").getAsInt());
            e.add("geometry", src.get("geometry").deepCopy());
            if (src.has("url"))
                e.addProperty("url", urls(src.get("url").getAsString()));
            if (src.has("gallery_pages")) {
                JsonArray images = new JsonArray();
                for (JsonElement g : src.getAsJsonArray("gallery_pages"))
                    if (g.getAsInt() >= 1 && g.getAsInt() <= is.pages.size())
                        images.add(base + "_deploy/magazine/" + is.versionPath("large_" + (g.getAsInt() - 1) + ".jpg"));
                e.add("images", images);
            }
            byPage.computeIfAbsent(page, k -> new JsonArray()).add(e);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, JsonArray> e : byPage.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("page", e.getKey());
            o.add("enrichments", e.getValue());
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("enrichment", list);
        sendJson(ex, 200, out);
    }

    private void search(HttpExchange ex, String newspaper, String edition, Map<String, String> q) throws IOException {
        String words = q.get("words") == null ? "" : q.get("words");
        LocalDate from, to;
        try {
            from = q.get("from") == null ? null : LocalDate.parse(q.get("from"));
            to = q.get("to") == null ? null : LocalDate.parse(q.get("to"));
        } catch (DateTimeParseException e) {
            sendSearchError(ex, "Data non valida");
            return;
        }
        if (words.trim().isEmpty()) {
            sendSearchError(ex, "Nessuna parola da cercare");
            return;
        }
        int start = intParam(q.get("start"), 0), rows = intParam(q.get("rows"), 40);
        String mark = q.get("highlight") == null || q.get("highlight").isEmpty() ? "mark" : q.get("highlight");
        List<ServiceData.Hit> hits = data.search(newspaper, edition, words, from, to, "true".equals(q.get("strict")), mark);
        JsonArray items = new JsonArray();
        for (int i = Math.max(0, start); i < hits.size() && i < start + rows; i++) {
            ServiceData.Hit h = hits.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("newspaper", h.issue.newspaper);
            o.addProperty("edition", h.issue.edition);
            o.addProperty("edition_descr", h.issue.editionDescription);
            o.addProperty("issue", h.issue.code);
            o.addProperty("issue_descr", h.issue.description);
            o.addProperty("page", h.page.page + 1);
            o.addProperty("image", base + "_deploy/magazine/" + h.issue.versionPath("thumb_" + h.page.page + ".jpg"));
            JsonObject highlight = new JsonObject();
            JsonArray content = new JsonArray();
            content.add(h.snippet);
            highlight.add("attr_content", content);
            o.add("highlight", highlight);
            items.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("items", items);
        d.addProperty("rows", rows);
        d.addProperty("start", start);
        d.addProperty("total_articles", hits.size());
        JsonObject result = result("OK", null);
        result.add("data", d);
        JsonObject out = new JsonObject();
        out.addProperty("status", "OK");
        out.add("result", result);
        sendJson(ex, 200, out);
    }

    private void sendSearchError(HttpExchange ex, String msg) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status", "KO");
        out.add("result", result("SEARCH_KO", msg));
        sendJson(ex, 400, out);
    }

    private static int intParam(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- CDN ----

    /** n/e/i/cover_*.jpg, or n/e/i/version/{page_N.pdf, thumb_N.jpg, large_N.jpg, sqlite.db}. */
    private void cdn(HttpExchange ex, String rel) throws IOException {
        String[] s = rel.split("/");
        ServiceData.IssueRec is = s.length >= 4 ? data.issue(s[0], s[1], s[2]) : null;
        if (is != null && s.length == 4) {
            int width;
            switch (s[3]) {
                case "cover_low.jpg": width = IssueFiles.COVER_LOW; break;
                case "cover_low_2x.jpg": width = 2 * IssueFiles.COVER_LOW; break;
                case "cover_high.jpg": width = IssueFiles.COVER_HIGH; break;
                case "cover_high_2x.jpg": width = 2 * IssueFiles.COVER_HIGH; break;
                default: width = 0;
            }
            if (width > 0) {
                sendFile(ex, files.cover(is, s[3], width), "image/jpeg");
                return;
            }
        } else if (is != null && s.length == 5 && s[3].equals(is.version)) {
            if (s[4].equals("sqlite.db")) {
                sendFile(ex, files.sqlite(is), "application/x-sqlite3");
                return;
            }
            Matcher m = PAGE_FILE.matcher(s[4]);
            int n = m.matches() ? Integer.parseInt(m.group(2)) : -1;
            if (n >= 0 && n < is.pages.size()) {
                ServiceData.PageRec p = is.pages.get(n);
                if (m.group(1).equals("page") && m.group(3).equals("pdf")) {
                    sendFile(ex, files.pagePdf(is, p), "application/pdf");
                    return;
                } else if (m.group(3).equals("jpg") && !m.group(1).equals("page")) {
                    int width = m.group(1).equals("thumb") ? IssueFiles.THUMB : IssueFiles.LARGE;
                    sendFile(ex, files.pageImage(is, p, s[4], width), "image/jpeg");
                    return;
                }
            }
        }
        sendText(ex, 404, "text/plain; charset=utf-8", "file inesistente: " + rel);
    }

    // ---- news ----

    private void rss(HttpExchange ex) throws IOException {
        JsonObject rss = data.rssJson;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        sb.append("<title>").append(esc(rss.get("title").getAsString())).append("</title>\n");
        sb.append("<link>").append(base).append("</link>\n");
        sb.append("<description>").append(esc(rss.get("description").getAsString())).append("</description>\n");
        sb.append("<language>it</language>\n");
        JsonArray items = rss.getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            int n = i + 1;
            File image = files.newsImage(n, it.get("title").getAsString());
            sb.append("<item>\n<title>").append(esc(it.get("title").getAsString())).append("</title>\n");
            sb.append("<link>").append(base).append("news/").append(n).append(".html</link>\n");
            sb.append("<description>").append(esc(it.get("description").getAsString())).append("</description>\n");
            sb.append("<pubDate>").append(pubDate(it.get("days_ago").getAsInt())).append("</pubDate>\n");
            sb.append("<guid>").append(base).append("news/").append(n).append(".html</guid>\n");
            sb.append("<enclosure url=\"").append(base).append("news/").append(n).append(".jpg\" length=\"")
                    .append(image.length()).append("\" type=\"image/jpeg\"/>\n</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        sendText(ex, 200, "application/rss+xml; charset=utf-8", sb.toString());
    }

    private static String pubDate(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atTime(8, 0).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.ENGLISH));
    }

    /** The same news as the feed in the JSON of it.taldalor.news.NewsHandler: one FULL block per news in portrait, blocks of three in landscape. */
    private void newsJson(HttpExchange ex) throws IOException {
        JsonArray items = data.rssJson.getAsJsonArray("items");
        JsonArray portrait = new JsonArray(), landscape = new JsonArray();
        JsonArray group = null;
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            JsonObject a = new JsonObject();
            a.addProperty("title", it.get("title").getAsString());
            a.addProperty("link", base + "news/" + (i + 1) + ".html");
            a.addProperty("description", it.get("description").getAsString());
            a.addProperty("image", base + "news/" + (i + 1) + ".jpg");
            a.addProperty("category", "Notizie");
            a.addProperty("category_color", "1F5F8B");
            JsonObject full = new JsonObject();
            full.addProperty("type", "FULL");
            JsonArray one = new JsonArray();
            one.add(a);
            full.add("articles", one);
            portrait.add(full);
            if (group == null || group.size() == 3) {
                JsonObject block = new JsonObject();
                block.addProperty("type", landscape.size() % 2 == 0 ? "3LEFT" : "3RIGHT");
                group = new JsonArray();
                block.add("articles", group);
                landscape.add(block);
            }
            group.add(a);
        }
        JsonObject out = new JsonObject();
        out.add("layout_portrait", portrait);
        out.add("layout_landscape", landscape);
        sendJson(ex, 200, out);
    }

    private void newsItem(HttpExchange ex, int n, String kind) throws IOException {
        JsonArray items = data.rssJson.getAsJsonArray("items");
        if (n < 1 || n > items.size()) {
            sendText(ex, 404, "text/plain; charset=utf-8", "notizia inesistente");
            return;
        }
        JsonObject it = items.get(n - 1).getAsJsonObject();
        if (kind.equals("jpg")) {
            sendFile(ex, files.newsImage(n, it.get("title").getAsString()), "image/jpeg");
        } else {
            sendHtml(ex, 200, page(it.get("title").getAsString(),
                    "<p><img src=\"" + base + "news/" + n + ".jpg\" style=\"width:100%\" alt=\"\"></p>"
                            + "<p>" + esc(it.get("description").getAsString()) + "</p>"));
        }
    }

    // ---- web pages, redeem, sign-in ----

    private void redeem(HttpExchange ex, Map<String, String> p, boolean posted) throws IOException {
        ServiceData.User user = data.userForToken(p.get("token"));
        String close = "<p><a href=\"dsh://get.redeem.close/\">Chiudi</a></p>";
        StringBuilder body = new StringBuilder();
        if (user == null) {
            body.append("<p>Accedi con il tuo account per riscattare un codice.</p>");
        } else {
            body.append("<p>Account: ").append(esc(user.username)).append("</p>");
            if (posted)
                body.append("<p style=\"color:#B00020\">Il codice ").append(esc(p.get("code") == null ? "" : p.get("code")))
                        .append(" non è valido.</p>");
            body.append("<form method=\"post\" action=\"").append(base).append("redeem\">")
                    .append("<input type=\"hidden\" name=\"token\" value=\"").append(esc(p.get("token"))).append("\">")
                    .append("<p><label>Codice<br><input type=\"text\" name=\"code\"></label></p>")
                    .append("<p><button type=\"submit\">Riscatta</button></p></form>");
        }
        body.append(close);
        sendHtml(ex, 200, page("Riscatta un codice", body.toString()));
    }

    /** The login form; with a valid appOauthOtp (social sign-in) the device is bound and the page hands the answer to the app. */
    private void loginPage(HttpExchange ex, Map<String, String> q) throws IOException {
        String deviceId = q.get("device_id"), otp = q.get("appOauthOtp");
        String answer = "null", message = "";
        if (otp != null && !otp.isEmpty()) {
            ServiceData.User user = data.useOtp(otp);
            if (user != null && deviceId != null && !deviceId.isEmpty()) {
                answer = gson.toJson(loginAnswer(data.bindDevice(deviceId, user), user));
            } else {
                message = "Codice di accesso non valido o scaduto";
            }
        }
        Map<String, String> values = new HashMap<>();
        values.put("message", esc(message));
        values.put("device_id", esc(deviceId));
        values.put("redirect_uri", esc(q.get("redirect_uri")));
        values.put("answer", answer.replace("</", "<\\/"));
        Matcher m = Pattern.compile("\\{(message|device_id|redirect_uri|answer)\\}").matcher(readData("login.html"));
        StringBuffer html = new StringBuffer();
        while (m.find())
            m.appendReplacement(html, Matcher.quoteReplacement(values.get(m.group(1))));
        m.appendTail(html);
        sendHtml(ex, 200, html.toString());
    }

    private void signIn(HttpExchange ex, Map<String, String> f) throws IOException {
        String deviceId = f.get("device_id");
        ServiceData.User user = data.checkPassword(f.get("username"), f.get("password"));
        JsonObject out = new JsonObject();
        if (deviceId == null || deviceId.isEmpty()) {
            out.addProperty("error", "Dispositivo sconosciuto");
            sendJson(ex, 400, out);
        } else if (user == null) {
            out.addProperty("error", "Nome utente o password errati");
            sendJson(ex, 401, out);
        } else {
            sendJson(ex, 200, loginAnswer(data.bindDevice(deviceId, user), user));
        }
    }

    private static JsonObject loginAnswer(String token, ServiceData.User user) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("username", user.username);
        return o;
    }

    /** A social provider's token for a one-time code, which the login page (appOauthOtp) turns into a sign-in. */
    private void socialToken(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        ServiceData.User user = null;
        try {
            JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
            if (req.has("socialType") && req.has("accessToken"))
                user = data.userForSocial(req.get("socialType").getAsString(), req.get("accessToken").getAsString());
        } catch (RuntimeException e) {
            user = null;
        }
        if (user == null) {
            out.addProperty("error", "Token non riconosciuto");
            sendJson(ex, 401, out);
        } else {
            out.addProperty("otp", data.newOtp(user));
            sendJson(ex, 200, out);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"it\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head>\n"
                + "<body style=\"font-family:sans-serif;margin:16px;color:#222\">\n<h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private String readData(String name) throws IOException {
        return urls(new String(Files.readAllBytes(new File(data.dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- http helpers ----

    private static JsonObject result(String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        if (msg != null)
            r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject envelope(JsonObject result) {
        JsonObject o = new JsonObject();
        o.add("result", result);
        return o;
    }

    private void sendError(HttpExchange ex, int status, String code, String msg) throws IOException {
        JsonObject o = envelope(result(code, msg));
        o.addProperty("status", "KO");
        sendJson(ex, status, o);
    }

    private void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        sendText(ex, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        sendText(ex, status, "text/html; charset=utf-8", html);
    }

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        return pairs(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return pairs(body(ex));
    }

    private static Map<String, String> pairs(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                map.put(decodeForm(pair), "");
            else
                map.put(decodeForm(pair.substring(0, eq)), decodeForm(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Path segments are percent-decoded; '+' stays a plus there. */
    private static String decode(String path) {
        return decodeForm(path.replace("+", "%2B"));
    }

    private static String esc(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
