/*
 * Local SQLite store, opened through SQLiteOpenHelper, for three kinds of reader data: downloaded
 * issues, page bookmarks and saved articles. Each public method opens its own database handle,
 * runs one insert, delete or query, maps rows to or from the model objects, and in most cases
 * closes the handle before returning. Downloaded issues are read back either one at a time, keyed
 * by newspaper, edition and issue, or as ArchiveItem trees that group issues under their newspaper
 * and edition. Tables are created in onCreate, and any schema version change drops and rebuilds
 * them all.
 */
package it.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.db.models.Bookmark;
import it.db.models.Favorite;
import it.valvatec.rest.model.arretrati.ArchiveItem;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.utility.DSLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfigurationDB extends SQLiteOpenHelper
{

    /**
     * Log tag used for every debug line written by this class.
     */
    private static final String TAG = "ConfigurationDB";

    private final static String DEFAULT_TESTATA = "QRT";

    /**
     * File name passed to SQLiteOpenHelper, so all instances built from any Context share the same
     * on-disk database.
     */
    private static final String DATABASE_NAME="db_configuration";
    /**
     * SQLiteOpenHelper compares this with the stored version on open; raising it runs onUpgrade,
     * which deletes every stored row in all three tables.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Table names are used both in the CREATE statements and in every query, so renaming one here
     * changes the schema and the queries together.
     */
    private static final String TABLE_BOOKMARK = "bookmark";
    private static final String TABLE_ISSUE    = "downloaded_issues";
    private static final String TABLE_FAVORITES = "favorites";


    public ConfigurationDB(Context ctx)
    {
        // No CursorFactory is passed, so the default cursor implementation is used; the database
        // file is only created or upgraded on the first getReadable/getWritableDatabase call.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Removes the download record for one issue; rows are matched on the key fields only, so every
     * duplicate row for that key goes at once.
     */
    public boolean deleteDownloadedIssue(Issue iss){
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches newspaper, issue and edition, the same key as getDownloadedIssue. It always
        // returns true.
        db.execSQL("DELETE FROM " + TABLE_ISSUE + " WHERE newspaper = ? AND issue = ? AND edition = ?", new Object[]{iss.getNewspaper(), iss.getIssue(), iss.getEdition()});
        return true;
    }



    /**
     * Adds one downloaded issue row built from the Issue getters; no uniqueness is enforced, so
     * inserting the same issue twice yields two rows.
     */
    public boolean insertDownloadedIssue(Issue iss){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues val = new ContentValues();

        val.put("newspaper", iss.getNewspaper());
        val.put("newspaper_description", iss.getNewspaperDescription());
        val.put("edition", iss.getEdition());
        val.put("edition_description", iss.getEditionDescription());
        val.put("issue", iss.getIssue());
        val.put("issue_description", iss.getIssueDescription());
        val.put("version", iss.getVersion());
        val.put("cover_path_low", iss.getCoverLow());
        val.put("cover_path_high", iss.getCoverHigh());
        val.put("position",iss.getPosition());

        // The row id returned by insert, -1 on failure, is not checked, and the method reports
        // true either way.
        db.insert(TABLE_ISSUE, null, val);

        db.close();

        DSLog.d(TAG, "insertDownloadedIssue: "+iss);

        return true;
    }

    /**
     * Builds a three-level tree: one ArchiveItem per distinct newspaper description, each holding
     * Editions that carry that newspaper's issues, newest issue text first.
     */
    public List<ArchiveItem> getArchivedItems() {

        List<ArchiveItem> archivedItems = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // DISTINCT on the description means two newspaper codes sharing one description merge into
        // a single ArchiveItem.
        Cursor mainCursor = db.rawQuery("SELECT DISTINCT newspaper_description FROM " + ConfigurationDB.TABLE_ISSUE, null);
        if (mainCursor != null && mainCursor.moveToFirst()) {
            do {
                final String newspaperDescription = mainCursor.getString(mainCursor.getColumnIndex("newspaper_description"));
                final ArchiveItem ai = new ArchiveItem();
                ai.setName(newspaperDescription);

                // This edition list is taken from the whole table, and each candidate is then kept
                // only if the filtered query below finds issues for it.
                final Cursor cursor = db.rawQuery("SELECT DISTINCT edition_description FROM " + ConfigurationDB.TABLE_ISSUE, null);
                if (cursor != null && cursor.moveToFirst()) {

                    final ArrayList<Edition> editions = new ArrayList<>();
                    do {
                        final String editionDescription = cursor.getString(cursor.getColumnIndex("edition_description"));
                        final Edition ed = new Edition();
                        ed.setEditionDescription(editionDescription);

                        // Selects the issues of this newspaper/edition pair; issue is TEXT, so
                        // ORDER BY issue DESC is a string comparison, where "9" sorts above "10".
                        final Cursor cursor1 = db.rawQuery("SELECT * FROM " + ConfigurationDB.TABLE_ISSUE + " WHERE newspaper_description = ? AND edition_description = ? ORDER BY issue DESC", new String[]{newspaperDescription, editionDescription});
                        if (cursor1 != null && cursor1.moveToFirst()) {
                            final ArrayList<Issue> issues = new ArrayList<>();
                            do {
                                issues.add(fillArchivedIssue(cursor1));
                            } while (cursor1.moveToNext());
                            ed.setIssues(issues);
                            // An Edition is added only when it has at least one issue, so the
                            // pairs with no rows never appear as empty editions.
                            editions.add(ed);
                        }
                        if (cursor1 != null)
                            cursor1.close();

                    } while (cursor.moveToNext());
                    cursor.close();
                    // When the edition query finds nothing, setEditions is never called and the
                    // ArchiveItem keeps whatever editions value its constructor gives.
                    ai.setEditions(editions);
                }
                archivedItems.add(ai);
            } while (mainCursor.moveToNext());
        }
        if (mainCursor != null)
            mainCursor.close();
        // Closing here releases the handle opened by getReadableDatabase; all cursors have been
        // closed before this point.
        db.close();
        return archivedItems;
    }

    /**
     * Builds one ArchiveItem per newspaper code, each with a single Edition holding every issue of
     * that newspaper regardless of edition, newest issue text first.
     */
    public List<ArchiveItem> getArchivedIssues() {

        List<ArchiveItem> archivedItems = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // GROUP BY newspaper with SELECT * returns one row per newspaper whose other columns come
        // from one of its rows, and the CASE puts newspaper 'QRT' ahead of all others.
        Cursor mainCursor = db.rawQuery("SELECT * FROM " + ConfigurationDB.TABLE_ISSUE + " GROUP BY newspaper " +
                "ORDER BY CASE newspaper WHEN 'QRT' THEN 0 ELSE 1 END;", null);
        if (mainCursor != null && mainCursor.moveToFirst()) {
            do {
                // The edition description is read from that single representative row and is then
                // used as the item name and stamped onto every issue below.
                final String editionDescription = mainCursor.getString(mainCursor.getColumnIndex("edition_description"));
                final String newspaper = mainCursor.getString(mainCursor.getColumnIndex("newspaper"));
                final ArchiveItem ai = new ArchiveItem();
                ai.setName(editionDescription);

                final Cursor cursor1 = db.rawQuery("SELECT * FROM " + ConfigurationDB.TABLE_ISSUE + " WHERE newspaper = ? ORDER BY issue DESC", new String[]{newspaper});
                if (cursor1 != null && cursor1.moveToFirst()) {

                    final ArrayList<Issue> issues = new ArrayList<>();
                    do {
                        final Issue iss = fillArchivedIssue(cursor1);
                        // Overwrites each issue's own edition description, so issues from
                        // different editions of one newspaper all show the same label.
                        iss.setEditionDescription(editionDescription);
                        issues.add(iss);
                    } while (cursor1.moveToNext());

                    // Only one Edition is built per newspaper, without an edition code or
                    // description set here.
                    final Edition ed = new Edition();
                    ed.setIssues(issues);


                    final ArrayList<Edition> editions = new ArrayList<>();
                    editions.add(ed);

                    ai.setEditions(editions);

                    cursor1.close();
                }

                // The item is added even when the issue query returns no rows, in which case it
                // has no editions set.
                archivedItems.add(ai);
            } while (mainCursor.moveToNext());
        }
        if (mainCursor != null)
            mainCursor.close();
        db.close();
        return archivedItems;
    }

    /**
     * Maps the cursor's current row to a new Issue without moving the cursor; callers must have
     * positioned it with moveToFirst or moveToNext.
     */
    private Issue fillArchivedIssue(Cursor cursor){

        final Issue iss = new Issue();

        iss.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
        iss.setNewspaperDescription(cursor.getString(cursor.getColumnIndex("newspaper_description")));
        iss.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
        iss.setEditionDescription(cursor.getString(cursor.getColumnIndex("edition_description")));
        iss.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
        iss.setIssueDescription(cursor.getString(cursor.getColumnIndex("issue_description")));
        iss.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        iss.setCoverLow(cursor.getString(cursor.getColumnIndex("cover_path_low")));
        iss.setCoverHigh(cursor.getString(cursor.getColumnIndex("cover_path_high")));
        // position is stored as INTEGER and read with getInt, so a NULL value comes back as 0.
        iss.setPosition(cursor.getInt(cursor.getColumnIndex("position")));

        return iss;
    }


    /**
     * Returns the first stored row for newspaper, edition and issue, or null when none matches;
     * the parameter order differs from the bind order below.
     */
    public Issue getDownloadedIssue(String newspaper, String edition, String issue){

        SQLiteDatabase db = this.getReadableDatabase();

        // Placeholders are bound in query order: newspaper, issue, edition.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ISSUE +" WHERE newspaper = ? AND issue = ? AND edition = ?",
                new String[]{newspaper, issue,edition});

        Issue iss = null;

        if (cursor != null && cursor.moveToFirst()) {
            iss = fillArchivedIssue(cursor);
        }
        cursor.close();
        db.close();

        DSLog.d(TAG, "getDownloadedIssue: "+iss);

        return iss;
    }

    /**
     * Same lookup as getDownloadedIssue but only reports whether any matching row exists, without
     * building an Issue.
     */
    public Boolean checkIssueDownloaded(String newspaper, String edition, String issue){

        SQLiteDatabase db = this.getReadableDatabase();

        Boolean downloaded = false;

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ISSUE +" WHERE newspaper = ? AND issue = ? AND edition = ?",
                new String[]{newspaper, issue,edition});

        if (cursor != null && cursor.moveToFirst()) {
            downloaded = true;
        }
        cursor.close();
        db.close();

        DSLog.d(TAG, "getDownloadedIssue: "+downloaded);

        return downloaded;
    }



    /**
     * Deletes by the bookmark's row ID, so the Bookmark must carry the ID set by insertBookmark or
     * loadBookmark.
     */
    public boolean deleteBookmark(Bookmark bk){
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Any exception from execSQL is turned into a false return, while finally still closes
            // the handle.
            db.execSQL("DELETE FROM " + TABLE_BOOKMARK + " WHERE ID = ?", new String[]{String.valueOf(bk.getID())});
        }catch (Exception e){
            return false;
        }finally {
            db.close();
        }
        return true;
    }

    /**
     * Returns the first bookmark for the given issue, or null; a second bookmark for the same
     * issue is never returned here.
     */
    public Bookmark loadBookmark(String newspaper, String issue, String edition){

        SQLiteDatabase db = this.getReadableDatabase();

        Bookmark book = null;

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BOOKMARK + " WHERE newspaper = ? AND issue = ? AND edition = ?", new String[]{newspaper, issue, edition});

        if (cursor != null && cursor.moveToFirst()) {
            book = new Bookmark();
            book.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
            book.setPage(cursor.getString(cursor.getColumnIndex("page")));
            book.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
            book.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
            // Copying the ID lets the caller later pass this object to deleteBookmark.
            book.setID(cursor.getInt(cursor.getColumnIndex("ID")));
        }

        cursor.close();
        db.close();

        DSLog.d(TAG, "Loaded: " + book);

        return book;
    }

    /**
     * Inserts a bookmark and writes the new row id back into the given object; on failure insert
     * returns -1, so the ID becomes -1.
     */
    public boolean insertBookmark(Bookmark bk){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues val = new ContentValues();

        val.put("newspaper", bk.getNewspaper());
        val.put("edition", bk.getEdition());
        val.put("issue", bk.getIssue());
        val.put("page", bk.getPage());

        long newRowId = db.insert(TABLE_BOOKMARK, null, val);

        // Row ids are long; the cast to int keeps the value unchanged while ids stay below
        // Integer.MAX_VALUE.
        bk.setID((int)newRowId);

        db.close();

        DSLog.d(TAG, "insertBookmark: newspaper: " + bk.getNewspaper() + " edition: " + bk.getEdition() + " issue: " + bk.getIssue() + " page: " + bk.getPage());


        return true;
    }

    /**
     * Stores one saved article with all its text fields; duplicates are not prevented here, so
     * callers can use isFavoriteInArchive first.
     */
    public boolean insertFavorite(Favorite fav){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues val = new ContentValues();

        val.put("pathDB", fav.getPathDB());
        val.put("newspaper", fav.getNewspaper());
        val.put("newspaper_description",fav.getNewspaper_description());
        val.put("edition", fav.getEdition());
        val.put("edition_description", fav.getEdition_description());
        val.put("issue", fav.getIssue());
        val.put("issue_description", fav.getIssue_description());
        val.put("version", fav.getVersion());
        val.put("article_id", fav.getArticle_id());
        val.put("text", fav.getText());
        val.put("headline", fav.getHeadline());
        val.put("subheading", fav.getSubheading());
        val.put("subhead", fav.getSubhead());
        val.put("path_image", fav.getPathImage());
        val.put("signature", fav.getSignature());

        // The insert result is ignored and the method returns true regardless.
        db.insert(TABLE_FAVORITES, null, val);

        db.close();

        DSLog.d(TAG, "insertFavorite: "+fav);

        return true;
    }

    /**
     * Deletes by the five-field key also used by isFavoriteInArchive: article id, newspaper,
     * edition, issue and version.
     */
    public boolean deleteFavorite(Favorite fav){

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // article_id is an INTEGER column bound as a string; SQLite's type affinity converts
            // it so the comparison matches the stored integer.
            db.execSQL("DELETE FROM " + TABLE_FAVORITES + " WHERE article_id = ? AND newspaper = ? AND edition = ? AND issue = ? AND version = ?",
                    new String[]{String.valueOf(fav.getArticle_id()),fav.getNewspaper(),fav.getEdition(),fav.getIssue(),fav.getVersion()});
        }catch (Exception e){
            return false;
        }finally {
            db.close();
        }
        return true;
    }

    /** Carica tutti i favoriti con stessa testata edizione data */
    public LinkedList<Favorite> loadFavorites(String newspaper, String edition, String issue){

        LinkedList<Favorite> list = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Every row here shares the same issue value, so the ORDER BY issue clause does not change
        // the order of the results.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FAVORITES + " WHERE newspaper = ? AND edition = ? AND issue = ? ORDER BY issue DESC", new String[]{newspaper,edition,issue});

        if (cursor != null && cursor.moveToFirst()) {

            do{
                final Favorite fav = new Favorite();

                // subhead is stored by insertFavorite but is not copied back here, and the ID
                // column is not read either.
                fav.setArticle_id(cursor.getInt(cursor.getColumnIndex("article_id")));
                fav.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
                fav.setNewspaper_description(cursor.getString(cursor.getColumnIndex("newspaper_description")));
                fav.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
                fav.setEdition_description(cursor.getString(cursor.getColumnIndex("edition_description")));
                fav.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
                fav.setIssue_description(cursor.getString(cursor.getColumnIndex("issue_description")));
                fav.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                fav.setPathImage(cursor.getString(cursor.getColumnIndex("path_image")));
                fav.setPathDB(cursor.getString(cursor.getColumnIndex("pathDB")));
                fav.setText(cursor.getString(cursor.getColumnIndex("text")));
                fav.setHeadline(cursor.getString(cursor.getColumnIndex("headline")));
                fav.setSubheading(cursor.getString(cursor.getColumnIndex("subheading")));
                fav.setSignature(cursor.getString(cursor.getColumnIndex("signature")));

                list.add(fav);
            }while(cursor.moveToNext());
        }

        // Closing the database before the cursor works because every row has already been copied
        // into the list.
        db.close();
        cursor.close();

        return list;
    }

    /** Carica tutti i favoriti di tutte le testate-edizioni-data */
    public LinkedList<Favorite> loadFavorites(){

        LinkedList<Favorite> list = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // An empty selection-args array is passed because the query has no placeholders; results
        // are sorted by issue as text, newest string first.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FAVORITES + " ORDER BY issue DESC", new String[]{});

        if (cursor != null && cursor.moveToFirst()) {

            do{
                final Favorite fav = new Favorite();

                fav.setArticle_id(cursor.getInt(cursor.getColumnIndex("article_id")));
                fav.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
                fav.setNewspaper_description(cursor.getString(cursor.getColumnIndex("newspaper_description")));
                fav.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
                fav.setEdition_description(cursor.getString(cursor.getColumnIndex("edition_description")));
                fav.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
                fav.setIssue_description(cursor.getString(cursor.getColumnIndex("issue_description")));
                fav.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                fav.setPathImage(cursor.getString(cursor.getColumnIndex("path_image")));
                fav.setPathDB(cursor.getString(cursor.getColumnIndex("pathDB")));
                fav.setText(cursor.getString(cursor.getColumnIndex("text")));
                fav.setHeadline(cursor.getString(cursor.getColumnIndex("headline")));
                fav.setSubheading(cursor.getString(cursor.getColumnIndex("subheading")));
                fav.setSignature(cursor.getString(cursor.getColumnIndex("signature")));

                list.add(fav);
            }while(cursor.moveToNext());
        }

        db.close();
        cursor.close();

        return list;
    }

    /**
     * Checks for a saved copy of the article using the same key as deleteFavorite; a second insert
     * of the same article makes both rows match.
     */
    public boolean isFavoriteInArchive(Favorite fav){

        SQLiteDatabase db = this.getReadableDatabase();

        // Only the ID is selected because the method needs just the existence of a row.
        Cursor cursor = db.rawQuery("SELECT ID FROM " + TABLE_FAVORITES + " WHERE article_id = ? AND newspaper = ? AND edition = ? AND issue = ? AND version = ?",
                new String[]{String.valueOf(fav.getArticle_id()),fav.getNewspaper(),fav.getEdition(),fav.getIssue(),fav.getVersion()});

        if (cursor != null && cursor.moveToFirst()) {
            db.close();
            cursor.close();
            return true;
        }

        db.close();
        cursor.close();

        return false;
    }


    /**
     * Runs once when the database file is first created, and again from onUpgrade after the old
     * tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // AUTOINCREMENT IDs are never reused, so a deleted bookmark's ID cannot later identify a
        // different row.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ( " +
                "ID                    INTEGER        PRIMARY KEY AUTOINCREMENT, " +

                "pathDB                TEXT, " +
                "newspaper             TEXT, " +
                "newspaper_description TEXT, " +
                "edition               TEXT, " +
                "edition_description   TEXT, " +
                "issue                 TEXT, " +
                "issue_description     TEXT, " +
                "version               TEXT, " +
                "article_id            INTEGER, " +

                "text                  TEXT, " +
                "headline              TEXT, " +
                "subheading            TEXT, " +
                "signature             TEXT, " +
                "path_image            TEXT, " +
                "subhead               TEXT  " +
                ");");


        // Column names here must match the keys used in insertDownloadedIssue and the
        // getColumnIndex lookups in fillArchivedIssue, or getColumnIndex returns -1.
        db.execSQL("CREATE TABLE " + TABLE_ISSUE + " ( " +
                "ID                    INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                "newspaper             TEXT, " +
                "newspaper_description TEXT, " +
                "issue                 TEXT, " +
                "issue_description     TEXT, " +
                "edition               TEXT, " +
                "edition_description   TEXT, " +
                "version               TEXT, " +
                "cover_path_low        TEXT, " +
                "cover_path_high       TEXT, " +
                "position            INTEGER " +
                ");");


        // A bookmark stores its page as TEXT and has no unique key, so several bookmarks for one
        // issue can coexist.
        db.execSQL("CREATE TABLE " + TABLE_BOOKMARK + " ( " +
                "ID        INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                "newspaper TEXT, " +
                "edition   TEXT, " +
                "issue     TEXT, " +
                "page      TEXT  " +
                ");");

        DSLog.d(TAG, "CREATED TABLES: " + TABLE_BOOKMARK + " - " + TABLE_ISSUE + " - " + TABLE_FAVORITES);

    }

    /**
     * Any change in version, up or down, discards all bookmarks, favorites and download records,
     * then recreates empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_ISSUE);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_BOOKMARK);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FAVORITES);
        // Reuses onCreate so the recreated schema always matches that of a fresh install.
        onCreate(db);
    }
}
