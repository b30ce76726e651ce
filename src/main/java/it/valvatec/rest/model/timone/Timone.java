/*
 * Describes one issue as deserialized from JSON: newspaper, edition, issue, version, a SQLite
 * name, the cover and the page list. Two more fields are filled at runtime: the screen density and
 * the per-page enrichments. The path methods build the on-disk layout under the app's files
 * directory from the newspaper, issue and edition codes, with the version folder nested below it,
 * and append the cover folder and database file name to folders passed in. Cover paths depend on
 * the device density, which is read once from the Context and then cached. Enrichments must be set
 * before getPageEnrichments can return any.
 */
package it.valvatec.rest.model.timone;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.valvatec.rest.model.arricchimenti.Enrichment;
import it.valvatec.rest.model.arricchimenti.PageEnrichments;
import it.taldalor.utility.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Timone implements Serializable {

    @SerializedName("newspaper")
    @Expose
    private Newspaper newspaper;

    @SerializedName("edition")
    @Expose
    private Edition edition;

    @SerializedName("issue")
    @Expose
    private Issue issue;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("sqLite")
    @Expose
    private String sqLite;

    @SerializedName("cover")
    @Expose
    private Cover cover;

    @SerializedName("pages")
    @Expose
    private List<Page> pages = null;

    // fields not in Json
    private float density = 0;
    /**
     * Starts empty rather than null, so getPageEnrichments can loop over it before any enrichments
     * are set.
     */
    private List<PageEnrichments> enrichments = new ArrayList<>();

    public Newspaper getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(Newspaper newspaper) {
        this.newspaper = newspaper;
    }

    public Edition getEdition() {
        return edition;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSqLite() {
        return sqLite;
    }

    public void setSqLite(String sqLite) {
        this.sqLite = sqLite;
    }

    public Cover getCover() {
        return cover;
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * Counts a missing pages array as zero pages, unlike getPage, which needs a non-null list.
     */
    public int getNpagine() {

        if (pages != null) {
            return pages.size();
        } else {
            return  0;
        }
    }

    /**
     * Wraps the index around the page count: with 10 pages, i = 12 returns the page at index 2.
     * The list must be non-null and non-empty, because the modulo divides by its size.
     */
    public Page getPage(int i) {
        return getPages().get(i % getPages().size());
    }

    public List<PageEnrichments> getEnrichments() {
        return enrichments;
    }

    public void setEnrichments(List<PageEnrichments> enrichments) {
        this.enrichments = enrichments;
    }

    /**
     * Returns the enrichments of the first entry whose page number equals pageNumber, so later
     * duplicate entries for that page are ignored. With no match it returns a new empty list.
     */
    public List<Enrichment> getPageEnrichments(int pageNumber) {
        List<Enrichment> listaEnrichments = new ArrayList<>();

        for (PageEnrichments pageEnrichments : enrichments) {
            if (pageEnrichments.getPage().intValue() == pageNumber) {
                listaEnrichments = pageEnrichments.getEnrichments();
                break;
            }
        }
        return  listaEnrichments;
    }

    public String getPathFolderTimone(Context context) {

        return context.getFilesDir().toString() + "/issues/" +
                getNewspaper().getCode() + "/" + getIssue().getCode() + "/" + getEdition().getCode() + "/";

    }

    /**
     * Nests the version one level below the issue folder and keeps the trailing slash, so file
     * names can be appended directly.
     */
    public String getPathFolderVersion(Context context) {

        return getPathFolderTimone(context) + getVersion() + "/";
    }

    /**
     * Appends /COVER/ to whatever folder it is given; both cover path methods pass the issue
     * folder, not the version folder.
     */
    public String getFolderCover(String _pathFolderVersion) {

        return _pathFolderVersion + "/COVER/";

    }

    public String getPathCover(Context context) {

        // A density of 0 means it has not been read yet; the first cover lookup stores the display
        // density, so later calls skip the Context.
        if(density==0){
        density = context.getResources().getDisplayMetrics().density;
        }

        // Density times DENSITY_DEFAULT (160) gives dpi, which reaches DENSITY_XHIGH (320) from
        // density 2.0 upward. At density 3.0, 480 ≥ 320 selects the 2x image; at 1.5, 240 < 320
        // selects the plain high one.
        if ((density*DisplayMetrics.DENSITY_DEFAULT)>= DisplayMetrics.DENSITY_XHIGH) {
            // The file name is Utility.MD5 of the chosen cover string followed by
            // Utility.getExtension of it, so cover must be non-null.
            return getFolderCover(getPathFolderTimone(context)) +
                    Utility.MD5(cover.getCoverHigh2x()) +
                    Utility.getExtension(cover.getCoverHigh2x());
        }  else {
            return getFolderCover(getPathFolderTimone(context)) +
                    Utility.MD5(cover.getCoverHigh()) +
                    Utility.getExtension(cover.getCoverHigh());
        }
    }

    public String getPathCoverLow(Context context) {
        if(density==0){
            density = context.getResources().getDisplayMetrics().density;
        }

        // Uses the same density threshold as getPathCover but chooses between the low-quality
        // variants.
        if ((density*DisplayMetrics.DENSITY_DEFAULT)>= DisplayMetrics.DENSITY_XHIGH) {
            return getFolderCover(getPathFolderTimone(context)) +
                    Utility.MD5(cover.getCoverLow2x()) +
                    Utility.getExtension(cover.getCoverLow2x());
        }  else {
            return getFolderCover(getPathFolderTimone(context)) +
                    Utility.MD5(cover.getCoverLow()) +
                    Utility.getExtension(cover.getCoverLow());
        }
    }

    /**
     * Appends /sqlite.db to the given folder path.
     */
    public String getPathSQLite(String folderVersion) {
        return folderVersion +
                "/" +
                "sqlite.db";

    }
}
