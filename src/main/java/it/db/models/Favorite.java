/*
 * Serializable value object describing one saved article: its four text parts, the newspaper,
 * edition, issue and version it belongs to, its page number, two file paths, a signature and
 * whether it sits in the archive. Callers fill it through the setters and read it back through the
 * getters. No method here checks or derives a value, so every field holds exactly what was last
 * set, or its Java default.
 */
package it.db.models;

import java.io.Serializable;

/**
 * Instances are written with Java serialization, so any field added later must itself be
 * Serializable or transient, or writing the object will fail.
 */
public class Favorite implements Serializable {

    /**
     * Four distinct codes, 1 to 4, each named after one of the text fields below; the class keeps
     * the texts themselves as strings and does not map codes to fields.
     */
    public static final int TEXT = 1;
    public static final int HEADLINE = 2;
    public static final int SUBHEADING = 3;
    public static final int SUBHEAD = 4;

    /**
     * The four text parts are independent strings that start as null; setting one never touches
     * the others.
     */
    private String text;
    private String headline;
    private String subhead;
    private String subheading;

    /**
     * Primitive ints default to 0, so a Favorite whose page or article id was never set reads back
     * 0, not null.
     */
    private int page_number;
    private int ID;
    private int article_id;
    /**
     * Both paths are stored as given; nothing here checks that the files exist.
     */
    private String pathDB;
    private String pathImage;
    private String signature;
    /**
     * Each identifier travels with a separate human-readable description field, so code and
     * description are set and read independently.
     */
    private String newspaper;
    private String newspaper_description;
    private String edition;
    private String edition_description;
    private String issue;
    private String issue_description;
    private String version;
    /**
     * Starts false, so a new Favorite counts as outside the archive until setInArchive(true) is
     * called.
     */
    private boolean inArchive = false;


    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getNewspaper_description() {
        return newspaper_description;
    }

    public void setNewspaper_description(String newspaper_description) {
        this.newspaper_description = newspaper_description;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getEdition_description() {
        return edition_description;
    }

    public void setEdition_description(String edition_description) {
        this.edition_description = edition_description;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getIssue_description() {
        return issue_description;
    }

    public void setIssue_description(String issue_description) {
        this.issue_description = issue_description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getArticle_id() {
        return article_id;
    }

    public void setArticle_id(int article_id) {
        this.article_id = article_id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPathImage() {
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubhead() {
        return subhead;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public String getSubheading() {
        return subheading;
    }

    public void setSubheading(String subheading) {
        this.subheading = subheading;
    }

    public String getPathDB() {
        return pathDB;
    }

    public void setPathDB(String pathDB) {
        this.pathDB = pathDB;
    }

    public boolean isInArchive() {
        return inArchive;
    }

    public void setInArchive(boolean inArchive) {
        this.inArchive = inArchive;
    }

    public int getPage_number() {
        return page_number;
    }

    public void setPage_number(int page_number) {
        this.page_number = page_number;
    }
}
