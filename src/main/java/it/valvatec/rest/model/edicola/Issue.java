/*
 * Serializable Gson model for a single issue, with its code, an issue_check_auth value, a
 * description, a version, four cover image strings, cover dimensions, two dttm strings and a
 * position. Four fields, newspaper, edition and their descriptions, have neither @SerializedName
 * nor @Expose. They share names with fields of Edition, so an issue can carry its parent's values
 * once code copies them in through the setters. All fields are Strings or number and boolean
 * wrappers, so the object serializes without extra types.
 */
package it.valvatec.rest.model.edicola;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Issue implements Serializable {

    @Expose
    @SerializedName("issue")
    private String issue;

    @Expose
    @SerializedName("issue_check_auth")
    private String issue_check_auth;

    @Expose
    @SerializedName("issue_description")
    private String issueDescription;

    private String newspaperDescription;

    private String editionDescription;

    @Expose
    @SerializedName("version")
    private String version;

    /**
     * Four cover strings come in low and high forms, each with a 2x variant, and any of them is
     * null when its key is missing, so a caller picking one needs a null fallback.
     */
    @Expose
    @SerializedName("cover_low")
    private String coverLow;

    @Expose
    @SerializedName("cover_low_2x")
    private String coverLow2x;

    @Expose
    @SerializedName("cover_high")
    private String coverHigh;

    @Expose
    @SerializedName("cover_high_2x")
    private String coverHigh2x;

    /**
     * Double keeps fractional sizes from JSON. Width and height are null when absent, so any ratio
     * computed from them needs a null check first.
     */
    @Expose
    @SerializedName("cover_width")
    private Double coverWidth;

    @Expose
    @SerializedName("cover_height")
    private Double coverHeight;

    /**
     * Both dttm values stay as raw strings, and no parsing or format check happens in this class.
     */
    @Expose
    @SerializedName("dttm")
    private String dttm;

    /**
     * Integer, so a missing position is null and unboxing it for sorting throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("position")
    private Integer position;

    @Expose
    @SerializedName("reference_dttm")
    private String referenceDttm;

    /**
     * Same names as Edition's fields but a separate copy. Changing an Edition later does not
     * update an Issue that already holds the value.
     */
    private String newspaper;

    private String edition;





    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getIssue_check_auth() {
        return issue_check_auth;
    }

    public void setIssue_check_auth(String issue_check_auth) {
        this.issue_check_auth = issue_check_auth;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String issueDescription) {
        this.issueDescription = issueDescription;
    }

    public String getNewspaperDescription() {
        return newspaperDescription;
    }

    public void setNewspaperDescription(String newspaperDescription) {
        this.newspaperDescription = newspaperDescription;
    }

    public String getEditionDescription() {
        return editionDescription;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCoverLow() {
        return coverLow;
    }

    public void setCoverLow(String coverLow) {
        this.coverLow = coverLow;
    }

    public String getCoverLow2x() {
        return coverLow2x;
    }

    public void setCoverLow2x(String coverLow2x) {
        this.coverLow2x = coverLow2x;
    }

    public String getCoverHigh() {
        return coverHigh;
    }

    public void setCoverHigh(String coverHigh) {
        this.coverHigh = coverHigh;
    }

    public String getCoverHigh2x() {
        return coverHigh2x;
    }

    public void setCoverHigh2x(String coverHigh2x) {
        this.coverHigh2x = coverHigh2x;
    }

    public Double getCoverWidth() {
        return coverWidth;
    }

    public void setCoverWidth(Double coverWidth) {
        this.coverWidth = coverWidth;
    }

    public Double getCoverHeight() {
        return coverHeight;
    }

    public void setCoverHeight(Double coverHeight) {
        this.coverHeight = coverHeight;
    }

    public String getDttm() {
        return dttm;
    }

    public void setDttm(String dttm) {
        this.dttm = dttm;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getReferenceDttm() {
        return referenceDttm;
    }

    public void setReferenceDttm(String referenceDttm) {
        this.referenceDttm = referenceDttm;
    }

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }
}
