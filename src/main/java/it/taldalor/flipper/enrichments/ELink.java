package it.taldalor.flipper.enrichments;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.valvatec.rest.model.arricchimenti.Enrichment;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

/**
 * Link enrichment of a page (types 2 and 3): its url shown in a WebView screen. The enrichment
 * comes in the "enrichment" extra from FlipperSurface.openEnrichment.
 */
public class ELink extends Activity {

    private static final String TAG = "ELink";
    private WebView webview_enrichment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrichment_link);

        webview_enrichment = (WebView) findViewById(R.id.webview_enrichment);
        webview_enrichment.getSettings().setJavaScriptEnabled(true);
        webview_enrichment.getSettings().setDomStorageEnabled(true);
        // Wide viewport with overview mode opens desktop-width pages zoomed out to fit the screen.
        webview_enrichment.getSettings().setUseWideViewPort(true);
        webview_enrichment.getSettings().setLoadWithOverviewMode(true);
        // Links followed inside the page stay in this screen.
        webview_enrichment.setWebViewClient(new WebViewClient());

        // The key must match the one the sender puts the enrichment under.
        Enrichment enrichment = (Enrichment) getIntent().getSerializableExtra("enrichment");
        // Without an enrichment or a url there is nothing to show.
        if (enrichment == null || enrichment.getUrl() == null || enrichment.getUrl().equals("")) {
            DSLog.e(TAG, "No link to open");
            finish();
            // finish() does not end onCreate. Without this return, loadUrl would run with no url.
            return;
        }

        DSLog.d(TAG, "ENRICHMENT URL: " + enrichment.getUrl());
        webview_enrichment.loadUrl(enrichment.getUrl());
    }

    @Override
    public void onBackPressed() {
        // Back walks the pages opened inside the link first.
        if (webview_enrichment != null && webview_enrichment.canGoBack()) {
            webview_enrichment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
