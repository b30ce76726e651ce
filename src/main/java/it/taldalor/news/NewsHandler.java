/*
 * Downloads a news JSON file to a given path and turns it into lists of NewsItem keyed by layout
 * name. downloadAndParse builds a handler, records whether the download succeeded or threw and
 * whether the file exists, then hands the path to parse. parse reads the whole file and calls
 * parseLayout once for the portrait key and once for the landscape key. parseLayout calls
 * parseItem for each array entry, and parseItem calls parseArticle for each article. A failure
 * inside an item or an article drops only that entry, while a JSON error at layout level ends
 * parsing and keeps only the layouts stored before it.
 */
package it.taldalor.news;

import android.content.Context;

import it.taldalor.news.model.NewsItem;
import it.taldalor.news.model.NewsItemArticle;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.network.NetworkUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News file handler.
 * <p>
 * Parsing downloaded news file.
 */
public class NewsHandler implements Serializable {

    private static final String TAG = "NewsParser";
    public static final String LAYOUT_PORTRAIT = "layout_portrait";
    public static final String LAYOUT_LANDSCAPE = "layout_landscape";
    /**
     * These flags are set only by downloadAndParse; error becomes true only when the download
     * throws an IOException, so a download that returns false leaves it false.
     */
    private boolean downloaded = false;
    private boolean file_existing = false;
    private boolean error = false;
    /**
     * Keyed by LAYOUT_PORTRAIT or LAYOUT_LANDSCAPE; stays null when no file existed at the path
     * after the download.
     */
    private HashMap<String, ArrayList<NewsItem>> layout_items;

    /**
     * Instances come only from downloadAndParse, which fills the fields directly.
     */
    private NewsHandler() {
        // Empty
    }


    public boolean isError() {
        return error;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFile_existing() {
        return file_existing;
    }


    /**
     * Returns null when no file was parsed, for a type other than the two layout keys, or for a
     * layout whose parse was cut short by a JSON error; a layout absent from the JSON maps to an
     * empty list because parseLayout never returns null.
     */
    public ArrayList<NewsItem> getNewsItems(String type) {
        if (layout_items == null) return null;
        return layout_items.get(type);
    }

    /**
     * The file check runs after the download whatever its outcome, so whatever file exists at
     * pathfiletemp at that point is parsed, even when the download returned false or threw.
     */
    public static NewsHandler downloadAndParse(Context context, String newsurl,
                                               String pathfiletemp, NetworkUtility.DownloadListener downloadListener, boolean forceDownload) {
        NewsHandler newsParser = new NewsHandler();
        try {
            newsParser.downloaded = NetworkUtility.downloadFile(context, newsurl, pathfiletemp, null, true);
        } catch (IOException e) {
            newsParser.error = true;
            e.printStackTrace();
        }

        File file = new File(pathfiletemp);
        newsParser.file_existing = file.exists();
        if (newsParser.file_existing) {
            newsParser.layout_items = parse(pathfiletemp);
        } else {
            DSLog.e(TAG, "FileNews - Exists " + newsParser.file_existing);
        }
        return newsParser;
    }


    /**
     * Always returns a non-null map, empty when the file is missing, unreadable or not a JSON
     * object. Portrait is parsed and stored before landscape, so a JSONException in the landscape
     * array still leaves the portrait list in the map, while one in the portrait array leaves the
     * map empty.
     */
    public static HashMap<String, ArrayList<NewsItem>> parse(String pathfile) {
        HashMap<String, ArrayList<NewsItem>> layout_items = new HashMap<String, ArrayList<NewsItem>>();
        File file = new File(pathfile);
        if (file.exists()) {
            try {
                String s = FileUtility.readFromFile(file);
                DSLog.d(TAG, s);
                JSONObject json_root_node = new JSONObject(s);
                ArrayList<NewsItem> items_portrait = parseLayout(json_root_node, LAYOUT_PORTRAIT);
                if (items_portrait != null) {
                    layout_items.put(LAYOUT_PORTRAIT, items_portrait);
                }
                ArrayList<NewsItem> items_landscape = parseLayout(json_root_node, LAYOUT_LANDSCAPE);
                if (items_landscape != null) {
                    layout_items.put(LAYOUT_LANDSCAPE, items_landscape);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            DSLog.e(TAG, "File news non esiste.");
        }
        return layout_items;

    }

    /**
     * A missing or JSON-null key gives an empty list, not null. getJSONArray and getJSONObject
     * throw when the value is not an array or an entry is not an object, and that exception goes
     * to the caller, ending the whole layout instead of skipping one entry.
     */
    private static ArrayList<NewsItem> parseLayout(JSONObject root_node, String layout_name) throws JSONException {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        if (root_node.has(layout_name) && root_node.isNull(layout_name) == false) {
            JSONArray json_items = root_node.getJSONArray(layout_name);
            if (json_items != null && json_items.length() > 0) {
                for (int i = 0; i < json_items.length(); i++) {
                    JSONObject json_item = json_items.getJSONObject(i);
                    NewsItem item = parseItem(json_item);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }


    /**
     * Needs a type and an articles array, and if either is missing the whole item is dropped by
     * returning null. An article entry that is not an object also throws here and drops the item,
     * while an article object that lacks a field drops only that article.
     */
    private static NewsItem parseItem(JSONObject json_item) {
        NewsItem item = new NewsItem();
        try {
            item.setType(json_item.getString("type"));
            JSONArray json_articles = json_item.getJSONArray("articles");
            for (int i = 0; i < json_articles.length(); i++) {
                JSONObject json_article = json_articles.getJSONObject(i);
                NewsItemArticle article = parseArticle(json_article);
                if (article != null) {
                    item.addNewsItemArticle(article);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }

    /**
     * All six fields are required, and any one missing rejects the article with null before any
     * setter runs. category_color is stored with a leading '#', so a value of FF0000 becomes
     * #FF0000.
     */
    private static NewsItemArticle parseArticle(JSONObject json_article) {
        NewsItemArticle news_article = new NewsItemArticle();
        try {
            String title = json_article.getString("title");
            String link = json_article.getString("link");
            String description = json_article.getString("description");
            String image = json_article.getString("image");
            String category = json_article.getString("category");
            String category_color = json_article.getString("category_color");
            news_article.setTitle(title);
            news_article.setLink(link);
            news_article.setDescription(description);
            news_article.setImage(image);
            news_article.setCategory(category);
            news_article.setCategoryColor("#" + category_color);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return news_article;
    }
}
