/*
 * Shows a rating dialog that cannot be cancelled and lets the user close it, open the app's store
 * page, or send a suggestion through an embedded web form. The suggestion path swaps the rating
 * layout for the web view layout. It fills an asset HTML page with the user's e-mail and device
 * id, and the send button submits it through a JavaScript call. RatingWebViewClient toggles the
 * progress bar around each page load. When a page finishes at the form's fixed submission URL, it
 * records the message in shared preferences, shows the sent layout and closes the dialog. The
 * store and submission paths each write a flag through EdicolaContainer.editor.
 */
package it.taldalor.edicola.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.valvatec.cache.AppSettings;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.UUIDHandler;

public class RatingFragment extends DialogFragment {
    /**
     * These layouts and the progress bar are fields because RatingWebViewClient reads them in its
     * callbacks, long after onCreateView has returned.
     */
    View headerLayout;
    View messageSentLayout;
    View webviewLayout;
    ProgressBar progressBar = null;

    public static RatingFragment newInstance() {
        return new RatingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.rating_dialog, container, false);
        // Back presses and outside touches do not close the dialog, so it ends only through the
        // close, nonso and store buttons or the delayed close after a submission.
        this.setCancelable(false);
        ImageView imageLogo = rootView.findViewById(R.id.image_logo);
        ImageView iconClose = rootView.findViewById(R.id.close_button);
        TextView consiglioButton = rootView.findViewById(R.id.consiglio_button);
        TextView nonsoButton = rootView.findViewById(R.id.nonso_button);
        TextView suggerimentoButton = rootView.findViewById(R.id.suggerimento_button);
        TextView description = rootView.findViewById(R.id.description);
        TextView annullaButton = rootView.findViewById(R.id.annulla_button);
        TextView inviaButton = rootView.findViewById(R.id.invia_button);
        progressBar = rootView.findViewById(R.id.progressBar);
        final WebView webview = rootView.findViewById(R.id.webview);
        webviewLayout = rootView.findViewById(R.id.webview_layout);
        messageSentLayout = rootView.findViewById(R.id.message_sent_layout);
        headerLayout = rootView.findViewById(R.id.header_layout);
        final View ratingLayout = rootView.findViewById(R.id.rating_layout);
        imageLogo.setImageResource(R.drawable.logo);
        description.setText("Ti piace l'app di " + getString(R.string.app_name) + "?");


        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        nonsoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        annullaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the rating question; the web view keeps its loaded page, so choosing
                // a suggestion again reloads the form from scratch.
                webviewLayout.setVisibility(View.GONE);
                ratingLayout.setVisibility(View.VISIBLE);
            }
        });

        suggerimentoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webviewLayout.setVisibility(View.VISIBLE);
                ratingLayout.setVisibility(View.GONE);
                // A null username becomes an empty string, because String.replace throws
                // NullPointerException on a null replacement.
                String email = AppSettings.getUsername(getContext()) != null ? AppSettings.getUsername(getContext()) : "";
                String html = FileUtility.readFromAssets(getActivity(), "rating.html");
                html = html.replace("{User-Email}", email);
                html = html.replace("{Device-id}", UUIDHandler.getDeviceId(getContext()));
                WebSettings webSettings = webview.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                // The client is installed before loadData, so onPageStarted for this very load
                // hides the web view and shows the progress bar.
                webview.setWebViewClient(new RatingWebViewClient());
                // Base64 encoding keeps characters such as '#' or '%' in the HTML from being read
                // as part of the data URL.
                String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
                webview.loadData(encodedHtml, "text/html; charset=UTF-8", "base64");
            }
        });

        inviaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This relies on the loaded rating.html defining submitform(); the null callback
                // means the script's result is ignored.
                webview.evaluateJavascript("javascript:submitform();", null);
            }
        });

        consiglioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getContext().getPackageName();
                try {
                    // The market: scheme opens the store app with id set to this package; if no
                    // activity handles it, the catch opens the same listing as an https page
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // This line is reached only when one of the two store intents started, because an
                // exception from the fallback startActivity is not caught.
                EdicolaContainer.editor.putBoolean("hasVoted", true);
                EdicolaContainer.editor.apply();
                dismiss();
            }
        });

        return rootView;
    }

    private class RatingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The web view stays hidden until onPageFinished, so the user sees the progress bar
            // instead of a half-loaded form.
            view.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            // This is an exact string match, query included, so any other finished page only
            // becomes visible again.
            if (url.equals("https://webto.salesforce.com/servlet/servlet.WebToCase?encoding=UTF-8")) {
                EdicolaContainer.editor.putBoolean("hasSendMessage", true);
                EdicolaContainer.editor.apply();
                webviewLayout.setVisibility(View.GONE);
                headerLayout.setVisibility(View.GONE);
                messageSentLayout.setVisibility(View.VISIBLE);
                // Leaves the sent message on screen for 3000 ms before closing, if still shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delay may outlast the fragment, so it dismisses only while still
                        // added; dismissAllowingStateLoss avoids an exception if the activity
                        // state was already saved.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }, 3000);
            }
        }
    }
}
