/*
 * Collects the steps the shell tests repeat: finding the visible window of a dialog fragment by
 * its tag, opening the phone menu and picking its rows, signing in the way each form factor does,
 * pressing keys, faking connectivity changes through Robolectric's shadows, and counting backend
 * requests by substring. The helpers act on the real views with performClick or dispatchKeyEvent
 * and then let AppDriver run for a fixed time, so callers can assert straight after most of them.
 * Failures are thrown as AssertionError so that they read as test failures.
 */
package com.seldevel.kdg.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.PhoneMenuDialogFragment;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.activities.MainActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Steps the shell tests share. */
final class Shell {
  /**
   * Must match, character for character and including its last character, the tag the app shows
   * the welcome dialog under, since dialogView looks the dialog up by it.
   */
  static final String WELCOME = "fragment_tag_welcome_dialog\u00a8";

  private Shell() {
  }

  /** The programme the stand-in airs now on a channel. */
  static stubs.backend.Catalog.Programme airing(AppDriver driver, int channel) {
    stubs.backend.Catalog catalog = driver.backend.catalog();
    long now = System.currentTimeMillis();
    // A window of one millisecond starting now selects the programme running at this moment;
    // get(0) fails when the channel has nothing on air.
    return catalog.programmesOf(catalog.channelByNumber(channel), now, now + 1).get(0);
  }

  /** The device's mobile data on or off, announced as Android does. */
  static void setOnline(boolean online) {
    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The mobile network is set as the TYPE_MOBILE entry and, when online, also as the active
    // network. Offline clears the active network to null, which reads as no connection, and the
    // broadcast then makes receivers look again.
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    shadowOf(cm).setActiveNetworkInfo(online ? mobile : null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /** The alert dialog that shows up within the time, or an AssertionError. */
  static AlertDialog alert(long millis) {
    // The latest dialog may be an old one that was already dismissed, so isShowing is checked as
    // well.
    if (!AppDriver.until(millis, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())) {
      throw new AssertionError("no alert dialog");
    }
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The window of the dialog fragment shown under the tag, or null. */
  static View dialogView(MainActivity main, String tag) {
    DialogFragment fragment = (DialogFragment) main.fragmentManager.findFragmentByTag(tag);
    // Null covers three cases alike: no fragment under the tag, a fragment without a dialog, and a
    // dismissed dialog whose fragment is still found. Callers take null to mean the dialog is
    // closed. A fragment under the tag that is not a DialogFragment fails the cast.
    return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null
        : fragment.getDialog().getWindow().getDecorView();
  }

  /**
   * Counts the recorded requests whose text contains the given piece, such as m=GetMenu. Tests
   * take a count before an action and compare it after, since requests from earlier steps stay in
   * the list.
   */
  static int count(AppDriver driver, String call) {
    int n = 0;
    for (String r : driver.backend.requests()) {
      if (r.contains(call)) n++;
    }
    return n;
  }

  /** Closes the backend message that the stand-in's menu carries (job 4), so that other steps see the screen. */
  static void closeWelcome(MainActivity main) {
    View welcome = dialogView(main, WELCOME);
    // Does nothing when the dialog is not up, so it can be called after any step that might bring
    // it back.
    if (welcome != null) {
      welcome.findViewById(R.id.ok).performClick();
      AppDriver.run(300);
    }
  }

  /** Taps the phone action bar's menu icon; returns the menu dialog's window. */
  static View openPhoneMenu(MainActivity main) {
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_menu).performClick();
    AppDriver.run(300);
    View menu = dialogView(main, PhoneMenuDialogFragment.TAG);
    if (menu == null) throw new AssertionError("no phone menu");
    return menu;
  }

  /** Taps a row of the phone menu. */
  static void pickRow(View menu, int position) {
    ListView rows = menu.findViewById(R.id.listViewMenu);
    // Passes the row's view, position and id as a tap would, so the list's item listener runs.
    // getChildAt gives null for a position beyond the laid-out children.
    rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
    AppDriver.run(300);
  }

  /** Signs in through the login dialog that the action bar (tablet) or the phone menu opens, as the user does. */
  static void signIn(MainActivity main, String user, String password) {
    if (com.seldevel.kdg.util.DeviceUtils.isTablet()) {
      AppDriver.run(1000); // the tablet bar takes taps one second after it was built
      main.actionBarController.getRootView().findViewById(R.id.button_login).performClick();
    } else {
      openPhoneMenu(main).findViewById(R.id.buttonLogin).performClick();
    }
    AppDriver.signIn(main, user, password); // lets the dialog open first
    // The welcome dialog can come up again after the sign-in, so after this wait it is closed too.
    AppDriver.run(1000);
    closeWelcome(main);
  }

  /** AppDriver.startSignedIn, then closes the backend message and waits until the action bar shows anna's recorder. */
  static MainActivity startSignedIn(AppDriver driver) {
    MainActivity main = driver.startSignedIn();
    closeWelcome(main);
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    // Signed-in state is judged by the device name in the action bar status, which appears only
    // once the user data is in.
    if (!AppDriver.until(10000, () -> AppDriver.texts(status).contains("Living room receiver"))) throw new AssertionError("not signed in");
    return main;
  }

  /** A tablet action bar tab by its text. */
  static View tab(MainActivity main, String text) {
    ViewGroup tabs = main.actionBarController.getRootView().findViewById(R.id.linearLayout_actionbar_tabs);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      // Every child of the tab strip is taken as a TextView, and the match is exact, case
      // included.
      if (((TextView) tabs.getChildAt(i)).getText().toString().equals(text)) return tabs.getChildAt(i);
    }
    throw new AssertionError("no tab " + text);
  }

  /** The first view under root that shows the text. */
  static View viewWithText(View root, String text) {
    // Searches depth-first in child order and returns null when nothing matches.
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** A hardware key pressed and released. */
  static void key(Activity activity, int code) {
    // Sends down and then up through the activity, so its key handling sees a complete press. This
    // constructor leaves the repeat count and meta state at zero.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    AppDriver.run(300);
  }

  /** The user leaves the app and comes back. */
  static void pauseResume(AppDriver driver) {
    // Runs the transitions in the order Android uses when the app goes to the background and
    // returns; the run afterwards lets the work started on resume, such as a menu reload, begin.
    driver.mainController.pause().stop().restart().start().resume();
    AppDriver.run(1000);
  }
}
