/*
 * A dialog fragment that shows the page named in its "url" argument. onCreateView builds the
 * WebView, onActivityCreated loads the page once that view exists, and onDismiss stops a load
 * still running. Progress goes to the host activity's progress bar, and redirects and errors are
 * logged before the default WebViewClient handling.
 */
package com.seldevel.sdk.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldevel.resources.R;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

public class WebDialogFragment
    extends DialogFragment {

  private WebView webView;
  private String url;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.webdialogfragment, container, false);
    webView = (WebView) v.findViewById(R.id.webview);
    // Overview mode with a wide viewport zooms the page out to the view's width; clearCache(true)
    // also removes cached disk files each time.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.clearCache(true);
    webView.setWebViewClient(new LoggingWebViewClient());
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (getActivity() != null) {
          // Activity progress runs 0 to 10000, so the WebView's percent is scaled by 100, e.g. 42
          // becomes 4200; visibility is true only from 100 on.
          getActivity().setProgress(newProgress * 100);
          getActivity().setProgressBarVisibility(newProgress >= 100);
        }
      }
    });
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // getDialog() is null when the fragment is embedded rather than shown as a dialog, so this
    // window setup runs only for a dialog.
    if (getDialog() != null) {
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
      getDialog().requestWindowFeature(Window.FEATURE_PROGRESS);
      getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT);
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The page to load comes in the "url" argument.
    if (getArguments() != null) {
      url = getArguments().getString("url");
    }
    // Nothing loads when arguments are missing or the url is null or empty.
    if (webView != null) {
      if (!TextUtils.isEmpty(url)) {
        webView.loadUrl(url);
      }
    }

  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (webView != null) {
      webView.stopLoading();
    }
  }

  final class LoggingWebViewClient
      extends WebViewClient {

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      SeldevelSDK.getLogger();
      Logger.info(WebDialogFragment.class.getName(),
          String.format("redirect to %s", url));
      // The default returns false, so the WebView follows the logged redirect itself.
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
      SeldevelSDK.getLogger();
      Logger.error(
          WebDialogFragment.class.getName(),
          String.format("loading %s failed with error %d, description is %s",
              failingUrl, errorCode, description));
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler,
        SslError error) {
      SeldevelSDK.getLogger();
      Logger.error(
          WebDialogFragment.class.getName(),
          String.format("loading %s received ssl error with error %s",
              error.getUrl(), error.getPrimaryError()));
      // The default handling cancels the load, so an SSL error ends it after logging.
      super.onReceivedSslError(view, handler, error);
    }

  }

}
