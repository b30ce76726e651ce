/*
 * Shows a title-less dialog with a transparent window background that holds a web view. The web
 * view loads either a URL from the arguments or one fetched from the service for an action key.
 * For an action, a background thread asks the API for service data, fills placeholders in the
 * first entry's URL and posts the load back to the UI thread. The web view client watches for a
 * close link, and when the page navigates to it the dialog dismisses itself after 4000 ms. The
 * close button dismisses at once.
 */
package it.taldalor.edicola.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import it.valvatec.cache.AppSettings;
import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.response.KabotoResponse;
import it.taldalor.edicola.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

import java.io.IOException;

import retrofit2.Call;

public class RedeemDialog extends DialogFragment implements View.OnClickListener {
	/**
	 * Keys read from getArguments(), which must be non-null when the dialog is created.
	 */
	private static final String ARG_URL = "url";
	private static final String ARG_ACTION = "action";
	private ImageView mClose;
	public View mRootView;
	private WebView mWebView;
	private Activity activity;
	private String TAG = "RedeemDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When both are present, a non-empty url wins over the action (see the if below).
		String toloadUrl = getArguments().getString(ARG_URL);
		String toloadAction = getArguments().getString(ARG_ACTION);
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The keyboard starts hidden, and the transparent window lets the layout's own background
		// shape show.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mRootView = getActivity().getLayoutInflater().inflate(R.layout.redeem_dialog, null);

		dialog.setContentView(mRootView);

		mClose = mRootView.findViewById(R.id.login_close);

		mWebView = mRootView.findViewById(R.id.dialog_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mClose.setOnClickListener(this);

		// Kept so the background thread can reach the API, the package name and runOnUiThread.
		activity = (Activity) mRootView.getContext();

		if (toloadUrl != null && !toloadUrl.equals("")) {
			loadUrl(toloadUrl);
			DSLog.e(TAG, "URL: " + toloadUrl);
		} else if (toloadAction != null && !toloadAction.equals("")) {
			DSLog.e(TAG, "ACTION: " + toloadAction);
			// The split is on a literal dot and the third part is the key, so "a.b.key" gives
			// "key"; fewer than three parts throws ArrayIndexOutOfBoundsException here, outside
			// any try.
			String[] splittedAction = toloadAction.split("\\.");
			String cachingKey = splittedAction[2];
			loadFromAction(cachingKey);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	private void loadFromAction(final String action) {
		new Thread() {
			@Override
			public void run() {
				// call.execute() runs the request synchronously, which is why this code is on a
				// separate thread rather than the main one.
				Call<KabotoResponse> call = ApiEndPointHandler.getApiService(activity)
						.getServiceUrl(action, ApiEndPointHandler.getDefaultParams(activity));
				try {
					KabotoResponse response = call.execute().body();
					// A null body or result throws NullPointerException, which is caught below
					// and shown to the user like a failed call.
					if (response.getResult().getData() != null && response.getResult().getData().size() > 0) {
						if (response.getResult().getData().get(0).getUrl() != null) {
							String loadingUrl = response.getResult().getData().get(0).getUrl();
							// With no token, the {usertoken} placeholder stays in the URL as
							// written.
							loadingUrl = loadingUrl.replace("{app_id}", activity.getPackageName());
							loadingUrl = loadingUrl.replace("{appversion}", Utility.getAppVersion(activity));
							if (AppSettings.getToken(activity) != null) {
								loadingUrl = loadingUrl.replace("{usertoken}", AppSettings.getToken(activity));
							}
							// A final copy is needed because the anonymous Runnable cannot capture
							// the reassigned loadingUrl.
							final String finalLoadingUrl = loadingUrl;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(finalLoadingUrl);
								}
							});
						} else {
							Utility.showErrorLoadingPage(activity);
						}
					} else {
						Utility.showErrorLoadingPage(activity);
					}
				} catch (IOException | NullPointerException e) {
					e.printStackTrace();
					Utility.showErrorLoadingPage(activity);
				}
			}
		}.start();
	}

	private void loadUrl(String url) {
		// mWebView is set in onCreateDialog, so this guard only matters if loadUrl runs before
		// that.
		if (mWebView != null) {
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The match is by contains, so the close link may appear anywhere in the URL;
					// returning true stops the web view from navigating to it.
					if (url.contains("dsh://get.redeem.close/")) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						}, 4000);
						return true;
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {

				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

				}


			});

			mWebView.loadUrl(url);
		}
	}


}
