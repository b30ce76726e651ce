package it.valvatec.rest.model.timone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One page of a timone: its number, its section, the CDN paths of its thumbnail and PDF, and the
 * secret from which the PDF password is made. The local files of a page sit directly in the
 * version folder, named after the page number.
 */
public class Page implements Serializable {

    @SerializedName("page")
    @Expose
    private Integer page;
    @SerializedName("section")
    @Expose
    private Integer section;
    @SerializedName("section_description")
    @Expose
    private String sectionDescription;
    @SerializedName("thumb")
    @Expose
    private String thumb;
    @SerializedName("pdf")
    @Expose
    private String pdf;
    @SerializedName("secret")
    @Expose
    private String secret;

    // field not in Json: set once the page image has been rendered from the PDF
    private boolean ready = false;

    public Integer getPage() {
        return page;
    }

    public Integer getSection() {
        return section;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    /**
     * Thumbnail path relative to the CDN base.
     */
    public String getThumb() {
        return thumb;
    }

    /**
     * PDF path relative to the CDN base.
     */
    public String getPdf() {
        return pdf;
    }

    public String getSecret() {
        return secret;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The downloaded, password-protected PDF of the page, e.g. ".../v1//3.pdf" for page 3.
     */
    public String getPathPDF(String folderVersion) {
        // With a null page number the name becomes "null.pdf", shared by every such page.
        return folderVersion + "/" + page + ".pdf";
    }

    /**
     * The JPEG rendered from the PDF, drawn by the flipper.
     */
    public String getPathLow(String folderVersion) {
        // All three files of one page share the version folder and differ only by suffix. For page
        // 3 they are 3.pdf, 3_low.jpg and 3_thumb.jpg.
        return folderVersion + "/" + page + "_low.jpg";
    }

    public String getPathThumbnail(String folderVersion) {
        return folderVersion + "/" + page + "_thumb.jpg";
    }
}
