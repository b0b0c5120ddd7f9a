/*
 * Helpers that the player tests call in sequence to act as both user and host under Robolectric.
 * They tap a home tile, sign in, create the video surface and wait for playback. They read popups,
 * dialog windows, view texts and the backend stub's records, and they fake keys, swipes, network
 * changes and rotation. Most actions end with AppDriver.run, so the main looper settles before the
 * test asserts. surfaceCreated remembers the surfaces it already handled in a weakly held set, so
 * each call waits for a new SurfaceView.
 */
package com.seldevel.kdg.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.player.PlayerFragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

/** The user's and the host's steps around the player, shared by the player tests. */
final class PlayerSteps {
  private PlayerSteps() {}

  /**
   * The cast fails if another fragment occupies the player container.
   */
  static PlayerFragment player(MainActivity main) {
    return (PlayerFragment) main.getFragmentManager().findFragmentById(R.id.main_player_container);
  }

  /** Taps the image of the home tile at the position; a user who is not signed in gets the login dialog. */
  static void tapHomeChannel(MainActivity main, int position) {
    RecyclerView list = main.findViewById(R.id.recycler_home);
    // getChildAt counts only the tiles laid out as children, so position is relative to the first
    // visible tile.
    AppDriver.tap(list.getChildAt(position).findViewById(R.id.imageView_big));
    // Gives the tap's handlers 300 ms on the looper before the caller continues.
    AppDriver.run(300);
  }

  /**
   * Surfaces already announced to their callbacks. Weak keys let views that are gone be collected
   * rather than held across tests.
   */
  private static final Set<View> created = Collections.newSetFromMap(new WeakHashMap<>());

  /** What the host does once a new video surface is on screen: it creates the surface and tells the holder's callbacks. */
  static void surfaceCreated(PlayerFragment player) {
    ViewGroup container = player.getView().findViewById(R.id.player_container);
    // Waits for a SurfaceView not handled before. After a channel switch or a resume, a call
    // therefore waits for the replacement view instead of taking the one already announced.
    assertTrue("video view attached", AppDriver.until(8000, () -> container.getChildAt(0) instanceof SurfaceView && !created.contains(container.getChildAt(0))));
    created.add(container.getChildAt(0));
    // Robolectric's fake holder keeps the callbacks the app registered on it.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) container.getChildAt(0)).getFakeSurfaceHolder();
    // Iterates over a copy, so the loop is not disturbed if a callback changes the holder's list
    // while it runs.
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
  }

  /** The host creates the new video surface and the stream plays. */
  static void awaitPlaying(PlayerFragment player) {
    surfaceCreated(player);
    assertTrue("playing", AppDriver.until(8000, () -> player.playerController.isPlaying()));
  }

  /** Taps the first home channel, signs in as the user and waits until the channel plays. */
  static PlayerFragment playFirstChannel(MainActivity main, String user, String password) {
    // The tap must come first: it opens the login dialog that signIn completes.
    tapHomeChannel(main, 0);
    AppDriver.signIn(main, user, password);
    PlayerFragment player = player(main);
    awaitPlaying(player);
    return player;
  }

  /** The latest tutorial popup, when it shows. */
  static PopupWindow tutorial() {
    // Only the latest popup is checked, so a tutorial lying under a newer popup counts as not
    // showing.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    return popup != null && popup.isShowing() ? popup : null;
  }

  static String tutorialText() {
    PopupWindow popup = tutorial();
    // Returns "" when no tutorial shows, which lets tests assert that none appears.
    return popup == null ? "" : AppDriver.texts(popup.getContentView()).trim();
  }

  /** A tap on the tutorial popup that shows, as a user does to go on. */
  static void dismissTutorial() {
    PopupWindow popup = tutorial();
    // Does nothing when no tutorial shows.
    if (popup != null) AppDriver.tap(popup.getContentView());
  }

  /** The texts of the windows over the activity (dialogs, popups), each line ended by '|'. */
  static String dialogs(MainActivity main) {
    StringBuilder sb = new StringBuilder();
    // Checks every root view in the process, skipping the activity's own decor view and hidden
    // windows. Only dialogs and popups on screen are read, concatenated in the window manager's
    // order.
    for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (v != main.getWindow().getDecorView() && v.isShown()) sb.append(AppDriver.texts(v).replace('\n', '|'));
    }
    return sb.toString();
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static int drawableRes(ImageView icon) {
    // The resource id the drawable was created from, which lets tests tell which icon is set.
    return shadowOf(icon.getDrawable()).getCreatedFromResId();
  }

  /** The media marks and hits at the stand-in, as "mediaId action answer". */
  static List<String> marks(AppDriver driver) {
    // Each mark becomes one string, for example "1001 first_play OK".
    return driver.backend.ott().marks().stream().map(m -> m.mediaId + " " + m.action + " " + m.answer).collect(Collectors.toList());
  }

  static long count(AppDriver driver, String request) {
    // Counts the recorded request lines that contain the fragment, for example
    // "m=GetLicensedLinks".
    return driver.backend.requests().stream().filter(r -> r.contains(request)).count();
  }

  /** A key pressed and released on the device. */
  static void key(MainActivity main, int code) {
    // Sent straight to the activity, so its key handling sees a down followed by an up, as from
    // hardware.
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    AppDriver.run(200);
  }

  /** A finger fling over the middle of the view, dy pixels up (negative) or down. */
  static void swipe(View v, int dy) {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    // The centre of the view in window coordinates.
    float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    View root = v.getRootView();
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // All events share the down time t. The moves come 10 ms apart and the up at t+50. With dy of
    // -300 the finger passes y-75, y-150, y-225 and y-300.
    for (int i = 1; i <= 4; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
    // Events go to the root view in window coordinates, so every parent's touch handling sees them
    // as with a real finger.
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
    AppDriver.run(200);
  }

  /** The host's network changes to the given active and mobile network and says so. */
  static void network(MainActivity main, NetworkInfo active, NetworkInfo mobile) {
    ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The shadow only changes what the manager reports. The broadcast below is what makes the app
    // react.
    shadowOf(manager).setActiveNetworkInfo(active);
    shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /** The device moves to a Bluetooth tether with no internet behind it; returns the network it had. */
  static NetworkInfo loseInternet(MainActivity main) {
    NetworkInfo had = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // The active network becomes a connected Bluetooth one, and the mobile network is reported as
    // disconnected.
    network(main, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_BLUETOOTH, 0, true, State.CONNECTED),
        ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED));
    // Callers pass this back to network to restore the earlier connection.
    return had;
  }

  /** The device turns: the configuration changes to the orientation and the activity is told. */
  static void rotate(AppDriver driver, String orientation) {
    // The "+" adds the orientation to the current qualifiers instead of replacing them, so a
    // tablet configuration stays a tablet.
    RuntimeEnvironment.setQualifiers("+" + orientation);
    // The new configuration is handed to the activity's controller explicitly, so the activity
    // handles the change.
    driver.mainController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    AppDriver.run(500);
  }
}
