/*
 * Shared steps for the account tests: reading the SDK's access token, checking the page the web
 * view loaded, finding shown views by their text, finding showing dialogs by fragment tag, and
 * driving the phone menu and the login dialog. All of them work on live views; only phoneMenu
 * waits, with 300 ms runs after each click.
 */
package com.seldevel.kdg.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.WebViewFragment;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.PhoneMenuDialogFragment;
import com.seldevel.sdk.logic.SeldevelSDK;

/** Steps the account tests share: finding and tapping what the user sees. */
final class Ui {
  private Ui() {}

  static String token() {
    // Read from the SDK's session, so it changes when the app renews the token.
    return SeldevelSDK.getClientSettings().session.getAccessToken();
  }

  /** The web page on screen loads this address. */
  static void assertPage(MainActivity main, String url) {
    WebViewFragment page = (WebViewFragment) content(main);
    // getLastLoadedUrl is Robolectric's record of the last loadUrl call. The content fragment must
    // be a WebViewFragment.
    assertEquals(url, shadowOf((WebView) page.getView().findViewById(R.id.webview_webview)).getLastLoadedUrl());
  }

  /** The shown TextView with exactly this text under root, or null. */
  static View withText(View root, String text) {
    // isShown is false when the view or any parent is not visible, so hidden subtrees never match;
    // the first match depth first wins.
    if (!root.isShown()) return null;
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = withText(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The window of the dialog fragment shown under this tag, or null. */
  static View dialog(MainActivity main, String tag) {
    DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    // Null when the fragment is missing, its dialog not yet created, or the dialog no longer
    // showing, so tests can assert that a dialog has closed.
    return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
  }

  static Fragment content(MainActivity main) {
    // The fragment now placed in the main content container.
    return main.getFragmentManager().findFragmentById(R.id.main_content_container);
  }

  /** Phone: the menu icon of the action bar, then a button of the phone menu. */
  static void phoneMenu(MainActivity main, int button) {
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_menu).performClick();
    AppDriver.run(300);
    // Needs the phone menu dialog to be showing after the 300 ms run.
    dialog(main, PhoneMenuDialogFragment.TAG).findViewById(button).performClick();
    AppDriver.run(300);
  }

  /** Types into the login dialog's fields and taps its login button. */
  static void signIn(View login, String user, String password) {
    ((EditText) login.findViewById(R.id.login_user)).setText(user);
    ((EditText) login.findViewById(R.id.login_pass)).setText(password);
    // Nothing waits here; callers wait for the outcome themselves.
    login.findViewById(R.id.login_btn).performClick();
  }
}
