/*
 * Paywall dialog that offers a single copy, a subscription, a preview or a login, with a subtitle
 * built from the issue description and the app name. The caller must supply the
 * "ISSUE_DESCRIPTION" and "IS_LAST_ISSUE" arguments before the dialog is shown. Every registered
 * button routes to onClick, which reports the choice to the PaywallCallback if one is set and then
 * always dismisses.
 */
package it.taldalor.edicola.views;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.valvatec.cache.AppSettings;
import it.taldalor.edicola.R;
import it.taldalor.utility.Utility;

public class PaywallDialog extends DialogFragment implements View.OnClickListener {

    public static String TAG = "PaywallDialog";

    private PaywallCallback paywallCallback;

    public void setPaywallCallback(PaywallCallback paywallCallback) {
        this.paywallCallback = paywallCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        final Dialog dialog = super.onCreateDialog(savedInstance);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_paywall, null);
        dialog.setContentView(view);

        /**
         * Subtitle
         */
        Resources res = getResources();
        // getArguments must return a bundle here. A missing IS_LAST_ISSUE reads as false, which
        // leaves the subscription option as the layout declares it.
        String descIssue = getArguments().getString("ISSUE_DESCRIPTION");
        boolean isLastIssue = getArguments().getBoolean("IS_LAST_ISSUE");
        String title = res.getString(R.string.app_name);
        Spanned spanText = null;

        // Phone and tablet use different subtitle strings. Both are formatted with the issue
        // description first and the app name second, then parsed as HTML.
        if(Utility.isNormalScreen(getActivity())) {
            spanText = Html.fromHtml(String.format(res.getString(R.string.paywall_subtitle_phone), descIssue, title));
        } else {
            spanText = Html.fromHtml(String.format(res.getString(R.string.paywall_subtitle), descIssue, title));
        }

        TextView paywallSubtitle = view.findViewById(R.id.paywall_subtitle);
        paywallSubtitle.setText(spanText);

        // Logged-in users see neither the login footer text nor the login button.
        if (AppSettings.isLogged(getActivity())) {
            view.findViewById(R.id.footerText).setVisibility(View.GONE);
            view.findViewById(R.id.login_button).setVisibility(View.GONE);
        }

        view.findViewById(R.id.login_close).setOnClickListener(this);
        view.findViewById(R.id.paywall_item_singola).setOnClickListener(this);
        // The subscription item is made visible and clickable only for the latest issue.
        if(isLastIssue) {
            view.findViewById(R.id.paywall_item_abbonamento).setVisibility(View.VISIBLE);
            view.findViewById(R.id.paywall_item_abbonamento).setOnClickListener(this);
        }
        view.findViewById(R.id.paywall_item_preview).setOnClickListener(this);
        view.findViewById(R.id.login_button).setOnClickListener(this);

        return dialog;
    }

    /**
     * The close button matches none of the ids, so it only dismisses. Dismissal also happens when
     * no callback is set.
     */
    @Override
    public void onClick(View view) {
        if (paywallCallback != null) {
            if (view.getId() == R.id.paywall_item_singola) {
                paywallCallback.onSingleCopySelected();
            } else if (view.getId() == R.id.paywall_item_abbonamento) {
                paywallCallback.onSubscriptionSelected();
            } else if (view.getId() == R.id.paywall_item_preview) {
                paywallCallback.onPreviewSelected();
            } else if (view.getId() == R.id.login_button) {
                paywallCallback.onLoginSelected();
            }
        }

        dismiss();
    }

    /**
     * Implemented by the screen that shows the paywall; each method matches one option chosen in
     * the dialog.
     */
    public interface PaywallCallback {

        void onSingleCopySelected();

        void onSubscriptionSelected();

        void onPreviewSelected();

        void onLoginSelected();

    }
}
