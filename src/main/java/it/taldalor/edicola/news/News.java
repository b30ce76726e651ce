/*
 * Builds an HTML page of news items from asset templates and shows it in a NewsWebView whose view
 * becomes this fragment's view. onCreateView reads the news list held by the ApplicationDS
 * application object and picks one of two builders by screen size. On normal screens every item
 * gets the same card; on other screens one full-width lead item is followed by alternating
 * three-item blocks. Each builder fills placeholder tokens in template fragments with escaped
 * titles, links and image URLs, joins the fragments, and puts the result at ___BODY in a page
 * template. onActivityCreated asks the host activity, which must be an EdicolaContainer, to hide
 * its menu.
 */
package it.taldalor.edicola.news;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.valvatec.rest.model.news.NewsData;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.news.NewsWebView;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.util.ArrayList;

/**
 * Fragment che mostra le notizie in una WebView
 */

public class News extends Fragment {
	private ApplicationDS applicationDS;

	private NewsWebView newsContainer;

	private final static String TAG = "News";

	public News() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((EdicolaContainer) getActivity()).nascondiMenu();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//prende come contesto l'activitymain
		applicationDS = ((ApplicationDS) getActivity().getApplication());
		// Both builders read applicationDS, so it has to be assigned before this choice; normal
		// screens get the single-column card layout.
		if (Utility.isNormalScreen(getContext())) {
			newsContainer = NewsWebView.createNewsContainer(loadStringHtmlSmp(),
					container, getActivity());
		} else {
			newsContainer = NewsWebView.createNewsContainer(loadStringHtml(),
					container, getActivity());
		}

		return newsContainer.getView();

	}

	/**
	 * Encodes HTML special characters such as <, >, & and quotes, so a title cannot break the
	 * markup around it.
	 */
	private static String escapeText(String value) {
		return TextUtils.htmlEncode(value);
	}

	/**
	 * Percent-encodes only backslash, both quote kinds and angle brackets, which keeps a URL
	 * inside a quoted attribute or a single-quoted url('...') in the templates; every other
	 * character passes through unchanged.
	 */
	private static String escapeUrl(String value) {
		return value.replace("\\", "%5C").replace("'", "%27")
				.replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");
	}

	/**
	 * Returns an empty string when there is no news list; otherwise it builds one bigImg card per
	 * item, in list order. The card template is read again for each item because String.replace
	 * overwrites every occurrence of a token in the copy it works on.
	 */
	private String loadStringHtmlSmp() {
		String newsData = "";
		String newsSmp = "";
		if (applicationDS.getNewsData() != null) {
			newsSmp = FileUtility.readFromAssets(getActivity(),
					"news_webview/newsSmp.html");
			for (int i = 0; i < applicationDS.getNewsData().size(); i++) {

				String bigImg = FileUtility.readFromAssets(getActivity(),
						"news_webview/bigImg.html");
				// A null or empty enclosure URL falls back to the bundled logo.png image.
				if (applicationDS.getNewsData().get(i).getEnclosure()
								.getUrl() != null
						&& !applicationDS.getNewsData().get(i).getEnclosure()
								.getUrl().equals(""))
					bigImg = bigImg.replace("__imgBig", escapeUrl(applicationDS
							.getNewsData().get(i).getEnclosure().getUrl()));
				else
					bigImg = bigImg.replace("__imgBig", "logo.png");
				bigImg = bigImg.replace("__txtBig", escapeText(applicationDS
						.getNewsData().get(i).getTitle()));

				bigImg = bigImg.replace("__urlBig", escapeUrl(applicationDS
						.getNewsData().get(i).getLink()));

				newsData = newsData.concat(bigImg);

			}

			newsSmp = newsSmp.replace("___BODY", newsData);
		}
		return newsSmp;
	}

	/**
	 * Item 0 becomes a full-width block, and the remaining items are grouped in blocks of three:
	 * one large slot and two small ones. Returns an empty string when there is no news list.
	 */
	private String loadStringHtml() {
		String newsData = "";
		String newsHtml = "";
		if (applicationDS.getNewsData() != null) {
			newsHtml = FileUtility.readFromAssets(getActivity(),
					"news_webview/news.html");
			for (int i = 0; i < applicationDS.getNewsData().size(); i++) {
				if (i == 0) {

					String imgBild = FileUtility.readFromAssets(getActivity(),
							"news_webview/imgFull.html");
					if (applicationDS.getNewsData().get(i)
									.getEnclosure().getUrl() != null
							&& !applicationDS
							.getNewsData().get(i).getEnclosure().getUrl()
							.equals(""))
						imgBild = imgBild.replace(
								"__imgFull",
								escapeUrl(applicationDS
										.getNewsData().get(i).getEnclosure()
										.getUrl()));
					else
						imgBild = imgBild.replace("__imgFull", "logo.png");
					imgBild = imgBild.replace("__txtFull", escapeText(applicationDS
							.getNewsData().get(i).getTitle()));
					imgBild = imgBild.replace("__urlFull", escapeUrl(applicationDS
							.getNewsData().get(i).getLink()));
					newsData = newsData.concat(imgBild);
					// Skips the block code so item 0 is not used again as a large slot.
					continue;
				}
				String container;
				// Blocks start at 1, 4, 7, 10 and so on, so the parity alternates and the layout
				// switches between templates: the block at 1 uses 3left and the block at 4 uses
				// 3right.
				if (i % 2 == 0) {
					container = FileUtility.readFromAssets(getActivity(),
							"news_webview/3right.html");
				} else {
					container = FileUtility.readFromAssets(getActivity(),
							"news_webview/3left.html");
				}
				
				if (i < applicationDS.getNewsData().size()) {

					if (applicationDS.getNewsData().get(i)
									.getEnclosure().getUrl() != null
							&& !applicationDS.getNewsData().get(i).getEnclosure()
							.getUrl().equals(""))
						container = container.replace(
								"__imgBig",
								escapeUrl(applicationDS.getNewsData().get(i)
										.getEnclosure().getUrl()));
					else
						container = container.replace("__imgBig",
								"logo.png");
					container = container.replace("__txtBig",
							escapeText(applicationDS.getNewsData().get(i).getTitle()));
					container = container.replace(
							"__urlBig",
							escapeUrl(applicationDS
									.getNewsData().get(i).getLink()));

					// secondo rettangolo
					if ((i + 1) < applicationDS.getNewsData().size()) {
						if (applicationDS.getNewsData().get(i + 1)
										.getEnclosure().getUrl() != null
								&& !applicationDS.getNewsData().get(i + 1)
								.getEnclosure().getUrl().equals(""))
							container = container.replace(
									"__imgSmall1",
									escapeUrl(applicationDS.getNewsData().get(i + 1)
											.getEnclosure().getUrl()));
						else
							container = container.replace("__imgSmall1",
									"logo.png");
						container = container.replace("__txtSmall1",
								escapeText(applicationDS.getNewsData().get(i + 1).getTitle()));
						container = container.replace(
								"__urlSmall1",
								escapeUrl(applicationDS
										.getNewsData().get(i + 1).getLink()));
					} else {
						// When no item exists for a slot, a display:none style is appended after
						// the image placeholder's closing ')'. The slot's other tokens stay in the
						// text but are not shown.
						container = container.replace("__imgSmall1')",
								"__imgSmall1'); style=\"display: none;\"");
						// Replaces every title" occurrence in the block; the templates give that
						// class to the second small slot alone, and the first one's caption hides
						// with its image.
						container = container.replace("title\"",
								"title\"; style=\"display: none;\"");

					}
					// terzo rettangolo
					if ((i + 2) < applicationDS.getNewsData().size()) {

						if (applicationDS.getNewsData().get(i + 2)
										.getEnclosure().getUrl() != null
								&& !applicationDS.getNewsData().get(i + 2)
								.getEnclosure().getUrl().equals(""))
							container = container.replace(
									"__imgSmall2",
									escapeUrl(applicationDS.getNewsData().get(i + 2)
											.getEnclosure().getUrl()));
						else
							container = container.replace("__imgSmall2",
									"logo.png");
						container = container.replace("__txtSmall2",
								escapeText(applicationDS.getNewsData().get(i + 2).getTitle()));
						container = container.replace(
								"__urlSmall2",
								escapeUrl(applicationDS
										.getNewsData().get(i + 2).getLink()));

					} else {
						container = container.replace("__imgSmall2')",
								"__imgSmall2'); style=\"display: none;\"");
						container = container.replace("title\"",
								"title\"; style=\"display: none;\"");
					}
				} else {
					container = container.replace(
							"container\"",
							"container\" style=\"display: none;\"");
				}
				// Together with the loop's i++, this moves ahead by three so that no item lands in
				// two blocks. Example with six items: 0 is full width, the block at 1 holds items
				// 1 to 3, and the block at 4 holds 4 and 5 and hides its second small slot.
				i = i + 2;
				newsData = newsData.concat(container);
				

			}

			newsHtml = newsHtml.replace("___BODY", newsData);
		}
		return newsHtml;
	}
}
