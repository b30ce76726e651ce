/*
 * Builds the fallback menu used when the application supplies none, and holds the action strings
 * that menu items carry so click handlers can tell destinations apart. createMenu returns an
 * "Offline" header, then a "Download" entry with the archive action, then an "Online" entry with
 * the offline action.
 */
package it.taldalor.edicola.menu;

import it.valvatec.rest.model.menu.MenuItem;

import java.util.ArrayList;

public class MenuBuilder {
	
	public final static String 	ACTION_EDICOLA			= "open.home";
	public final static String 	ACTION_NEWSPAPER		= "open.newspaper";
	public final static String 	ACTION_ARCHIVIO			= "open.archivio";
	public final static String 	ACTION_EDIZIONI			= "open.arretrati";
	public final static String 	ACTION_OFFLINE			= "open.offline";
	public final static String 	ACTION_WEB				= "open.webview";
	public final static String 	ACTION_FEED				= "open.rss";
	public final static String 	ACTION_SEARCH			= "open.search";
	public final static String 	ACTION_LOGIN			= "open.webview.login";

	public final static String ACTION_BASE_LOGIN_URL = "base_login_url";
	public final static String ACTION_LOGIN_REDIRECT = "open.webview.auth_redirect_url";
	public final static String ACTION_SEND_TOKEN_LOGIN = "send_token_login_action";

	/**
	 * Returns a new list on each call. With the header at index 0, "Download" sits at index 1, the
	 * position MenuDrawer selects at start.
	 */
	public static ArrayList<MenuItem> createMenu() {
		ArrayList<MenuItem> array = new ArrayList<MenuItem>();
		
		MenuItem header = new MenuItem();
		header.setHeader(true);
		header.setName("Offline");
		array.add(header);

		MenuItem item_archivio = new MenuItem();
		item_archivio.setHeader(false);
		item_archivio.setName("Download");
		item_archivio.setAction(ACTION_ARCHIVIO);
		item_archivio.setIcon("menu_icon_download");
		array.add(item_archivio);
		
		MenuItem item = new MenuItem();
		item.setName("Online");
		item.setHeader(false);
		item.setAction(ACTION_OFFLINE);
		item.setIcon("menu_icon_home");
		array.add(item);
		
		return array;
	}
}
