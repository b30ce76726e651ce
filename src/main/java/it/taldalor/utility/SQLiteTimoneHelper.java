/*
 * Reads articles from an SQLite file in two passes. First every row of the article table becomes
 * an Article with its section and id. Then every row of article_fts whose article_id matches one
 * of those ids sets that article's headline and page. The returned list keeps the order in which
 * the first query returned its rows.
 */
package it.taldalor.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.db.models.Article;

import java.util.ArrayList;

public class SQLiteTimoneHelper
{

    private static final String TAG = "SQLiteTimoneHelper";

    public static ArrayList<Article> getArticlesItems(String file)
    {
        ArrayList<Article> returnlist = new ArrayList<Article>();

        // NO_LOCALIZED_COLLATORS opens read-write without creating the file, so a missing file
        // throws SQLiteException here.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor c = db.rawQuery("SELECT * FROM article", null);
        if (c != null && c.moveToFirst())
        {
            do
            {
                Article art = new Article();
                art.setSectionId(c.getString(c.getColumnIndex("section_id")));
                art.setArticleId(c.getString(c.getColumnIndex("id")));
                returnlist.add(art);
            } while (c.moveToNext());

        }
        c.close();
        Cursor cfts = db.rawQuery("SELECT * FROM article_fts", null);
        String headline = "";
        String page = "";
        if (cfts != null && cfts.moveToFirst())
        {
            do
            {
                String article_id = cfts.getString(cfts.getColumnIndex("article_id"));
                // Each fts row is compared with every article, so the cost is fts rows times
                // articles. A row with no matching id changes nothing, and a later fts row for the
                // same id overwrites the earlier headline and page.
                for (Article art : returnlist)
                {
                    if (art.getArticleId().equals(article_id))
                    {
                        headline = cfts.getString(cfts.getColumnIndex("headline"));
                        page = cfts.getString(cfts.getColumnIndex("page"));
                        returnlist.get(returnlist.indexOf(art)).setHeadline(headline);
                        returnlist.get(returnlist.indexOf(art)).setPage(page);
                    }
                }


            } while (cfts.moveToNext());
        }
        cfts.close();
        db.close();
        return returnlist;
    }
}
