// Stand-in of the newsstand service (its data and state): issues and pages from the data files, users, sign-ins, device bindings, purchases, daily devices, search.
package stubs.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the service knows: the newsstand (items, editions, issues with their pages worked out
 * from contents.json), the users, and what happened while it ran. Issue dates count back from today.
 */
class ServiceData {

    private static final String[] MESI = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno",
            "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};
    private static final long OTP_VALIDITY_MS = 5 * 60 * 1000L;

    static class PageRec {
        int page;
        int section;
        String sectionDescription;
        String headline;
        String text;
        /** Headlines listed on the cover (page 0 only). */
        List<String> coverHeadlines = new ArrayList<>();
        String secret;
    }

    static class IssueRec {
        int item;
        String newspaper, newspaperDescription, edition, editionDescription, contents, color, version;
        int order;
        String code;
        int monthsAgo;
        LocalDate date;
        String description;
        List<PageRec> pages = new ArrayList<>();
        JsonArray enrichments;

        String coverPath(String file) {
            return newspaper + "/" + edition + "/" + code + "/" + file;
        }

        String versionPath(String file) {
            return newspaper + "/" + edition + "/" + code + "/" + version + "/" + file;
        }

        /** The words drawn on a page, as the search reads them. */
        String pageText(PageRec p) {
            StringBuilder sb = new StringBuilder();
            if (p.page == 0) {
                sb.append(newspaperDescription).append(' ').append(editionDescription).append(" - ").append(description).append(" In questo numero:");
                for (String h : p.coverHeadlines)
                    sb.append(' ').append(h).append('.');
            } else {
                sb.append(p.sectionDescription).append(". ").append(p.headline).append(". ").append(p.text);
            }
            sb.append(' ').append(footer(p));
            return sb.toString();
        }

        String footer(PageRec p) {
            return newspaperDescription + " - " + description + " - pag. " + (p.page + 1);
        }
    }

    static class EditionRec {
        String newspaper, newspaperDescription, edition, editionDescription;
        int order;
        List<IssueRec> issues = new ArrayList<>();
    }

    static class ItemRec {
        String name;
        List<EditionRec> editions = new ArrayList<>();
    }

    static class User {
        int userId;
        String username, password;
        Map<String, String> subscriptions = new HashMap<>();
        int devicesPerDay;
        Map<String, String> social = new HashMap<>();
    }

    static class Otp {
        final String username;
        final long expires;

        Otp(String username, long expires) {
            this.username = username;
            this.expires = expires;
        }
    }

    final File dataDir;
    final List<ItemRec> items = new ArrayList<>();
    final Map<String, IssueRec> issues = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final int newsstandIssues;
    final int previewPages;
    final JsonObject newsstandJson, serviceJson, menuJson, rssJson;

    private final String serverKey;
    private final SecureRandom random = new SecureRandom();

    // state while the service runs
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();       // token -> username
    private final Map<String, String> bindings = new HashMap<>();       // device_id -> token
    private final Set<String> purchases = new HashSet<>();              // username|n|e|i
    private final Map<String, Set<String>> dailyDevices = new HashMap<>(); // username|day -> device ids
    private final Map<String, Otp> otps = new HashMap<>();

    ServiceData(File dataDir) throws IOException {
        this.dataDir = dataDir;
        serverKey = randomHex(16);
        newsstandJson = read("newsstand.json");
        serviceJson = read("service.json");
        menuJson = read("menu.json");
        rssJson = read("rss.json");
        JsonObject contents = read("contents.json");
        newsstandIssues = newsstandJson.get("newsstand_issues").getAsInt();
        previewPages = newsstandJson.get("preview_pages").getAsInt();
        String version = newsstandJson.get("version").getAsString();
        LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);

        JsonArray jItems = newsstandJson.getAsJsonArray("items");
        for (int i = 0; i < jItems.size(); i++) {
            JsonObject jItem = jItems.get(i).getAsJsonObject();
            ItemRec item = new ItemRec();
            item.name = jItem.get("name").getAsString();
            for (JsonElement je : jItem.getAsJsonArray("editions")) {
                JsonObject jEd = je.getAsJsonObject();
                EditionRec ed = new EditionRec();
                ed.newspaper = jEd.get("newspaper").getAsString();
                ed.newspaperDescription = jEd.get("newspaper_description").getAsString();
                ed.edition = jEd.get("edition").getAsString();
                ed.editionDescription = jEd.get("edition_description").getAsString();
                ed.order = jEd.get("order").getAsInt();
                JsonObject content = contents.getAsJsonObject(jEd.get("contents").getAsString());
                for (JsonElement ji : jEd.getAsJsonArray("issues")) {
                    JsonObject jIs = ji.getAsJsonObject();
                    IssueRec is = new IssueRec();
                    is.item = i;
                    is.newspaper = ed.newspaper;
                    is.newspaperDescription = ed.newspaperDescription;
                    is.edition = ed.edition;
                    is.editionDescription = ed.editionDescription;
                    is.order = ed.order;
                    is.contents = jEd.get("contents").getAsString();
                    is.color = jEd.get("color").getAsString();
                    is.version = version;
                    is.code = jIs.get("issue").getAsString();
                    is.monthsAgo = jIs.get("months_ago").getAsInt();
                    is.date = firstOfMonth.minusMonths(is.monthsAgo);
                    is.description = MESI[is.date.getMonthValue() - 1] + " " + is.date.getYear();
                    buildPages(is, content);
                    is.enrichments = content.getAsJsonArray("enrichments");
                    ed.issues.add(is);
                    issues.put(key(is.newspaper, is.edition, is.code), is);
                }
                item.editions.add(ed);
            }
            items.add(item);
        }

        for (JsonElement ju : read("users.json").getAsJsonArray("users")) {
            JsonObject o = ju.getAsJsonObject();
            User u = new User();
            u.userId = o.get("user_id").getAsInt();
            u.username = o.get("username").getAsString();
            u.password = o.get("password").getAsString();
            u.devicesPerDay = o.get("devices_per_day").getAsInt();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("subscriptions").entrySet())
                u.subscriptions.put(e.getKey(), e.getValue().getAsString());
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("social").entrySet())
                u.social.put(e.getKey(), e.getValue().getAsString());
            users.put(u.username, u);
        }
    }

    private JsonObject read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Page p shows the article (monthsAgo + n) of its section's pool, n counting that section's earlier pages. */
    private void buildPages(IssueRec is, JsonObject content) {
        JsonArray layout = content.getAsJsonArray("pages");
        JsonObject articles = content.getAsJsonObject("articles");
        Map<Integer, Integer> seen = new HashMap<>();
        for (int p = 0; p < layout.size(); p++) {
            JsonObject jp = layout.get(p).getAsJsonObject();
            PageRec page = new PageRec();
            page.page = p;
            page.section = jp.get("section").getAsInt();
            page.sectionDescription = jp.get("section_description").getAsString();
            page.secret = md5(serverKey + "|" + key(is.newspaper, is.edition, is.code) + "|" + is.version + "|" + p);
            if (p > 0) {
                JsonArray pool = articles.getAsJsonArray(String.valueOf(page.section));
                int n = seen.containsKey(page.section) ? seen.get(page.section) : 0;
                seen.put(page.section, n + 1);
                JsonObject art = pool.get((is.monthsAgo + n) % pool.size()).getAsJsonObject();
                page.headline = art.get("headline").getAsString();
                page.text = art.get("text").getAsString();
            }
            is.pages.add(page);
        }
        PageRec cover = is.pages.get(0);
        cover.headline = is.newspaperDescription;
        cover.text = "";
        for (PageRec p : is.pages)
            if (p.page > 0 && !cover.coverHeadlines.contains(p.headline))
                cover.coverHeadlines.add(p.headline);
    }

    static String key(String newspaper, String edition, String issue) {
        return newspaper + "|" + edition + "|" + issue;
    }

    IssueRec issue(String newspaper, String edition, String issue) {
        return issues.get(key(newspaper, edition, issue));
    }

    /** The issues of an edition in the newsstand: the newest ones. */
    static List<IssueRec> newest(EditionRec ed, int count) {
        return ed.issues.subList(0, Math.min(count, ed.issues.size()));
    }

    // ---- users, sign-in, devices ----

    synchronized User userForToken(String token) {
        if (token == null)
            return null;
        String username = sessions.get(token);
        return username == null ? null : users.get(username);
    }

    synchronized User checkPassword(String username, String password) {
        User u = username == null ? null : users.get(username);
        return u != null && u.password.equals(password) ? u : null;
    }

    /** Binds the device to the user with a new session token; a previous binding of the device ends. */
    synchronized String bindDevice(String deviceId, User user) {
        unbindDevice(deviceId);
        String token = randomHex(20);
        sessions.put(token, user.username);
        bindings.put(deviceId, token);
        return token;
    }

    /** Ends the device's binding and its session; false when the device was not bound. */
    synchronized boolean unbindDevice(String deviceId) {
        String token = deviceId == null ? null : bindings.remove(deviceId);
        if (token != null)
            sessions.remove(token);
        return token != null;
    }

    synchronized String tokenForDevice(String deviceId) {
        return deviceId == null ? null : bindings.get(deviceId);
    }

    synchronized User userForDevice(String deviceId) {
        return userForToken(tokenForDevice(deviceId));
    }

    synchronized void setPushToken(String deviceId, String token) {
        pushTokens.put(deviceId, token);
    }

    synchronized String getPushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    synchronized String newOtp(User user) {
        String otp = randomHex(12);
        otps.put(otp, new Otp(user.username, System.currentTimeMillis() + OTP_VALIDITY_MS));
        return otp;
    }

    /** The user of a one-time code; the code is used up. Null when unknown or expired. */
    synchronized User useOtp(String otp) {
        Otp o = otp == null ? null : otps.remove(otp);
        if (o == null || o.expires < System.currentTimeMillis())
            return null;
        return users.get(o.username);
    }

    synchronized User userForSocial(String socialType, String accessToken) {
        if (socialType == null || accessToken == null)
            return null;
        for (User u : users.values())
            if (accessToken.equals(u.social.get(socialType)))
                return u;
        return null;
    }

    // ---- access ----

    synchronized void grantPurchase(String username, String newspaper, String edition, String issue) {
        purchases.add(username + "|" + key(newspaper, edition, issue));
    }

    /** The kind of access the user has to the issue (subscription type, or "single_copy"); null when none. */
    synchronized String accessType(User user, IssueRec is) {
        if (user == null || is == null)
            return null;
        String subscription = user.subscriptions.get(is.newspaper);
        if (subscription != null)
            return subscription;
        if (purchases.contains(user.username + "|" + key(is.newspaper, is.edition, is.code)))
            return "single_copy";
        return null;
    }

    /**
     * Records the device among the user's devices of today; false when it is a new device and the
     * user already used as many as allowed today.
     */
    synchronized boolean useDeviceToday(User user, String deviceId) {
        String dayKey = user.username + "|" + LocalDate.now();
        Set<String> devices = dailyDevices.get(dayKey);
        if (devices == null) {
            devices = new HashSet<>();
            dailyDevices.put(dayKey, devices);
        }
        if (devices.contains(deviceId))
            return true;
        if (devices.size() >= user.devicesPerDay)
            return false;
        devices.add(deviceId);
        return true;
    }

    // ---- search ----

    static class Hit {
        IssueRec issue;
        PageRec page;
        String snippet;
    }

    /**
     * Pages of the edition's issues dated within [from, to] holding the words (all of them when
     * strict, else any), newest issue first, each with a snippet around the first word found that
     * marks every word found in it.
     */
    List<Hit> search(String newspaper, String edition, String words, LocalDate from, LocalDate to, boolean strict, String mark) {
        List<Pattern> patterns = new ArrayList<>();
        for (String w : words.trim().split("\\s+"))
            if (!w.isEmpty())
                patterns.add(Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(w) + "(?![\\p{L}\\p{N}])",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        List<Hit> hits = new ArrayList<>();
        if (patterns.isEmpty())
            return hits;
        for (IssueRec is : issues.values()) {
            if (!is.newspaper.equals(newspaper) || !is.edition.equals(edition))
                continue;
            if ((from != null && is.date.isBefore(from)) || (to != null && is.date.isAfter(to)))
                continue;
            for (PageRec p : is.pages) {
                String text = is.pageText(p);
                Matcher first = null;
                int found = 0;
                for (Pattern pt : patterns) {
                    Matcher m = pt.matcher(text);
                    if (m.find()) {
                        found++;
                        if (first == null)
                            first = m;
                    }
                }
                if (found == 0 || (strict && found < patterns.size()))
                    continue;
                Hit h = new Hit();
                h.issue = is;
                h.page = p;
                h.snippet = snippet(text, first.start(), first.end(), mark, patterns);
                hits.add(h);
            }
        }
        return hits;
    }

    private static String snippet(String text, int start, int end, String mark, List<Pattern> patterns) {
        int from = Math.max(0, start - 70);
        int to = Math.min(text.length(), end + 90);
        while (from > 0 && from < start && text.charAt(from - 1) != ' ')
            from++;
        while (to < text.length() && to > end && text.charAt(to) != ' ')
            to--;
        StringBuilder words = new StringBuilder();
        for (Pattern pt : patterns)
            words.append(words.length() > 0 ? "|" : "").append(pt.pattern());
        String window = Pattern.compile(words.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text.substring(from, to)).replaceAll("<" + mark + ">$0</" + mark + ">");
        return (from > 0 ? "..." : "") + window + (to < text.length() ? "..." : "");
    }

    // ---- helpers ----

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }

    String ownerPassword() {
        return md5(serverKey + "|owner");
    }
}
