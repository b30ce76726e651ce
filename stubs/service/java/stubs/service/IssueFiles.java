// Stand-in of the newsstand service's CDN files: page PDFs (PDFBox, encrypted), covers and thumbnails rendered from them, the issue SQLite, promo and news images; made at first request and cached.
package stubs.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.sqlite.JDBC;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Makes the files the app downloads. Each file is made once, under a lock of its own, into a
 * temporary name and then moved into the cache folder, so a reader never sees half a file.
 */
class IssueFiles {

    /** Page size in points (A5). */
    static final float W = 420, H = 595;
    static final int COVER_LOW = 160, COVER_HIGH = 400, THUMB = 150, LARGE = 840;

    private final File cacheDir;
    private final ServiceData data;
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    interface Maker {
        void make(File target) throws Exception;
    }

    IssueFiles(File cacheDir, ServiceData data) {
        this.cacheDir = cacheDir;
        this.data = data;
    }

    File cached(String relPath, Maker maker) throws IOException {
        File target = new File(cacheDir, relPath);
        Object lock = locks.computeIfAbsent(relPath, k -> new Object());
        synchronized (lock) {
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                File tmp = new File(target.getParentFile(), target.getName() + ".part");
                try {
                    maker.make(tmp);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        }
        return target;
    }

    // ---- issue files ----

    /** The page's PDF, protected with the password the app computes from the page secret. */
    File pagePdf(final ServiceData.IssueRec is, final ServiceData.PageRec p) throws IOException {
        return cached("magazine/" + is.versionPath("page_" + p.page + ".pdf"), target -> {
            try (PDDocument doc = pageDocument(is, p)) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(data.ownerPassword(), password(p), new AccessPermission());
                policy.setEncryptionKeyLength(128);
                policy.setPreferAES(true);
                doc.protect(policy);
                doc.save(target);
            }
        });
    }

    /** What PDFUtility.getPassword gives for the page: MD5 of the secret and the salt. */
    static String password(ServiceData.PageRec p) {
        return ServiceData.md5(p.secret + "YOUR_PDF_PASSWORD_SALT");
    }

    File pageImage(final ServiceData.IssueRec is, final ServiceData.PageRec p, String name, final int width) throws IOException {
        return cached("magazine/" + is.versionPath(name), target -> {
            try (PDDocument doc = pageDocument(is, p)) {
                writeImage(doc, width, "jpg", target);
            }
        });
    }

    /** Covers are the first page rendered at the asked width. */
    File cover(final ServiceData.IssueRec is, String name, final int width) throws IOException {
        return cached("covers/" + is.coverPath(name), target -> {
            try (PDDocument doc = pageDocument(is, is.pages.get(0))) {
                writeImage(doc, width, "jpg", target);
            }
        });
    }

    /** The issue's SQLite: article(id, section_id) and article_fts(article_id, headline, page), page 0-based. */
    File sqlite(final ServiceData.IssueRec is) throws IOException {
        return cached("magazine/" + is.versionPath("sqlite.db"), target -> {
            // The driver is used directly: DriverManager refuses a driver of another class loader (Robolectric's sandbox).
            try (Connection c = new JDBC().connect("jdbc:sqlite:" + target.getAbsolutePath(), new Properties())) {
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("CREATE TABLE article (id TEXT PRIMARY KEY, section_id TEXT)");
                    st.executeUpdate("CREATE TABLE article_fts (article_id TEXT, headline TEXT, page INTEGER)");
                }
                c.setAutoCommit(false);
                try (PreparedStatement art = c.prepareStatement("INSERT INTO article (id, section_id) VALUES (?, ?)");
                     PreparedStatement fts = c.prepareStatement("INSERT INTO article_fts (article_id, headline, page) VALUES (?, ?, ?)")) {
                    for (ServiceData.PageRec p : is.pages) {
                        if (p.page == 0)
                            continue;
                        String id = is.code + "_" + p.page;
                        art.setString(1, id);
                        art.setString(2, String.valueOf(p.section));
                        art.executeUpdate();
                        fts.setString(1, id);
                        fts.setString(2, p.headline);
                        fts.setInt(3, p.page);
                        fts.executeUpdate();
                    }
                }
                c.commit();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        });
    }

    // ---- banners ----

    /** The top promo fills the 110 x 150 dp box over the tablet's right list; the bottom one is a banner. */
    File promo(final String name, final String text) throws IOException {
        final boolean top = name.equals("top");
        return cached("promo/" + name + ".png", target -> {
            try (PDDocument doc = top ? bannerDocument(330, 450, new Color(0x1F5F8B), text, 40)
                    : bannerDocument(1024, 160, new Color(0x1F5F8B), text, 34)) {
                writeImage(doc, top ? 330 : 1024, "png", target);
            }
        });
    }

    File newsImage(final int n, final String title) throws IOException {
        return cached("news/" + n + ".jpg", target -> {
            float hue = (n * 0.13f) % 1f;
            try (PDDocument doc = bannerDocument(640, 360, Color.getHSBColor(hue, 0.55f, 0.55f), title, 30)) {
                writeImage(doc, 640, "jpg", target);
            }
        });
    }

    // ---- drawing ----

    private static void writeImage(PDDocument doc, int width, String format, File target) throws IOException {
        float scale = width / doc.getPage(0).getMediaBox().getWidth();
        BufferedImage img = new PDFRenderer(doc).renderImage(0, scale, ImageType.RGB);
        if (!ImageIO.write(img, format, target))
            throw new IOException("no writer for " + format);
    }

    /** One page: the cover (colour of the issue, title, month, headlines) or an article page. */
    PDDocument pageDocument(ServiceData.IssueRec is, ServiceData.PageRec p) throws IOException {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(new PDRectangle(W, H));
        doc.addPage(page);
        Color base = issueColor(is);
        PDFont bold = PDType1Font.HELVETICA_BOLD, regular = PDType1Font.HELVETICA;
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            if (p.page == 0) {
                fill(cs, base, 0, 0, W, H);
                fill(cs, base.darker(), 0, H - 130, W, 130);
                text(cs, bold, 40, Color.WHITE, 28, H - 75, is.newspaperDescription);
                text(cs, regular, 18, Color.WHITE, 28, H - 108, is.editionDescription + " - " + is.description);
                picture(cs, base, 28, H - 330, W - 56, 180);
                text(cs, bold, 16, Color.WHITE, 28, H - 370, "In questo numero");
                float y = H - 396;
                for (String h : p.coverHeadlines) {
                    for (String line : wrap(regular, 13, "- " + h, W - 56)) {
                        text(cs, regular, 13, Color.WHITE, 28, y, line);
                        y -= 18;
                    }
                }
                text(cs, regular, 9, Color.WHITE, 28, 20, is.footer(p));
            } else {
                fill(cs, Color.WHITE, 0, 0, W, H);
                fill(cs, base, 0, H - 36, W, 36);
                text(cs, bold, 12, Color.WHITE, 24, H - 23, is.newspaperDescription);
                float sw = bold.getStringWidth(clean(bold, p.sectionDescription)) / 1000 * 12;
                text(cs, bold, 12, Color.WHITE, W - 24 - sw, H - 23, p.sectionDescription);
                float y = H - 70;
                for (String line : wrap(bold, 20, p.headline, W - 48)) {
                    text(cs, bold, 20, Color.BLACK, 24, y, line);
                    y -= 24;
                }
                picture(cs, base, 24, H - 265, W - 48, 140);
                text(cs, regular, 9, Color.GRAY, 24, H - 278, "Foto: " + p.headline);
                y = H - 300;
                for (String line : wrap(regular, 11, p.text, W - 48)) {
                    text(cs, regular, 11, Color.DARK_GRAY, 24, y, line);
                    y -= 15;
                }
                for (JsonElement je : is.enrichments) {
                    JsonObject e = je.getAsJsonObject();
                    if (e.get("page").getAsInt() != p.page + 1)
                        continue;
                    JsonObject g = e.getAsJsonObject("geometry");
                    float gx = g.get("x").getAsFloat() * W, gw = g.get("width").getAsFloat() * W;
                    float gh = g.get("height").getAsFloat() * H;
                    float gy = H - g.get("y").getAsFloat() * H - gh;
                    fill(cs, base, gx, gy, gw, gh);
                    text(cs, bold, 13, Color.WHITE, gx + 12, gy + gh / 2 - 4, e.get("label").getAsString() + " >");
                }
                fill(cs, base, 24, 36, W - 48, 1);
                text(cs, regular, 9, Color.GRAY, 24, 20, is.footer(p));
            }
        }
        return doc;
    }

    private PDDocument bannerDocument(float w, float h, Color color, String text, float size) throws IOException {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(new PDRectangle(w, h));
        doc.addPage(page);
        PDFont bold = PDType1Font.HELVETICA_BOLD;
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            fill(cs, color, 0, 0, w, h);
            fill(cs, color.darker(), 0, 0, w, h / 8);
            List<String> lines = wrap(bold, size, text, w - 60);
            float y = h / 2 + (lines.size() - 1) * size * 0.6f - size / 3;
            for (String line : lines) {
                text(cs, bold, size, Color.WHITE, 30, y, line);
                y -= size * 1.2f;
            }
        }
        return doc;
    }

    /** A plain picture: sky, sun and two hills in tints of the issue colour. */
    private static void picture(PDPageContentStream cs, Color base, float x, float y, float w, float h) throws IOException {
        fill(cs, lighter(base, 0.7f), x, y, w, h);
        cs.setNonStrokingColor(new Color(0xF2C14E));
        float r = h / 7, cx = x + w * 0.78f, cy = y + h * 0.72f, k = 0.552f * r;
        cs.moveTo(cx + r, cy);
        cs.curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
        cs.curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
        cs.curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
        cs.curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
        cs.fill();
        cs.setNonStrokingColor(lighter(base, 0.35f));
        cs.moveTo(x, y);
        cs.lineTo(x + w * 0.35f, y + h * 0.75f);
        cs.lineTo(x + w * 0.7f, y);
        cs.closePath();
        cs.fill();
        cs.setNonStrokingColor(base.darker());
        cs.moveTo(x + w * 0.3f, y);
        cs.lineTo(x + w * 0.62f, y + h * 0.55f);
        cs.lineTo(x + w, y + h * 0.1f);
        cs.lineTo(x + w, y);
        cs.closePath();
        cs.fill();
    }

    private static Color issueColor(ServiceData.IssueRec is) {
        Color c = Color.decode(is.color);
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        return Color.getHSBColor((hsb[0] + is.monthsAgo * 0.06f) % 1f, hsb[1], hsb[2]);
    }

    private static Color lighter(Color c, float amount) {
        return new Color(c.getRed() + (int) ((255 - c.getRed()) * amount),
                c.getGreen() + (int) ((255 - c.getGreen()) * amount),
                c.getBlue() + (int) ((255 - c.getBlue()) * amount));
    }

    private static void fill(PDPageContentStream cs, Color color, float x, float y, float w, float h) throws IOException {
        cs.setNonStrokingColor(color);
        cs.addRect(x, y, w, h);
        cs.fill();
    }

    private static void text(PDPageContentStream cs, PDFont font, float size, Color color, float x, float y, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        cs.setNonStrokingColor(color);
        cs.newLineAtOffset(x, y);
        cs.showText(clean(font, s));
        cs.endText();
    }

    /** Characters the standard font cannot encode become '?'. */
    private static String clean(PDFont font, String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            try {
                font.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static List<String> wrap(PDFont font, float size, String text, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (font.getStringWidth(clean(font, candidate)) / 1000 * size > width && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0)
            lines.add(line.toString());
        return lines;
    }
}
