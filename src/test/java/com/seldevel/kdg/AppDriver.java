/*
 * Sets up and drives one start of the app under Robolectric for the tests. The constructor must
 * run first: it resets the shared Backend, gives PinnedTrustManager the key to check and grants
 * location permissions, so the app's first calls and location checks go through. startMain runs
 * the splash, takes the intent it starts and builds MainActivity from that intent. until and run
 * are the clock every wait in the tests uses: they idle the main looper in 100 ms steps while
 * background threads keep running on real time. The static helpers read texts, tap, sign in and
 * attach a video surface on live views.
 */
package com.seldevel.kdg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.activities.SplashActivity;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.security.PinnedTrustManager;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.backend.Backend;

/** Does the host's part of a start: the stand-in, the pin, the granted permissions, the launcher. */
public final class AppDriver {
  /**
   * One server for all tests, because AppRunner keeps its package out of the sandboxes; the
   * constructor resets it so each test starts from fresh data and an empty request log.
   */
  public final Backend backend;
  /**
   * Set by startSplash; startMain reads the intents this activity starts.
   */
  public Activity splash;
  /** MainActivity's lifecycle as Android drives it (pause, resume, stop...), once startMain has run. */
  public ActivityController<MainActivity> mainController;

  public AppDriver() {
    // -Dkdg.log=true sends Robolectric's log output to standard output.
    if (Boolean.getBoolean("kdg.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
    backend = Backend.start();
    // Backend.start hands back the server that outlives each sandbox, so state left by an earlier
    // test is cleared here.
    backend.reset();
    // Set before any activity exists, so the app's very first secure connection is checked against
    // the Backend's key.
    PinnedTrustManager.expectedKeyHex = Backend.pinnedKeyHex();
    Application app = RuntimeEnvironment.getApplication();
    // Granted up front so no runtime permission prompt holds up the start.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** Starts the launcher activity as Android does. */
  public Activity startSplash() {
    // setup runs create, start, post-create, resume and visible; windowFocusChanged(true) then
    // delivers the focus callback a real window would get.
    splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
    return splash;
  }

  /** Starts the app and follows it into MainActivity. */
  public MainActivity startMain() {
    startSplash();
    // Waits up to 30 s for the splash to start the next activity.
    Intent next = waitForIntent(splash);
    // The failure message carries the splash's texts and the Backend's request log, so the test
    // report shows where the start stopped.
    if (next == null) throw new AssertionError("no MainActivity; splash shows: " + texts(splash) + "\nrequests: " + backend.requests());
    // Built from the splash's own intent, so MainActivity receives whatever extras the splash put
    // in it.
    mainController = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true);
    // Gives MainActivity 3 s of looper time for its first loads; run never ends early.
    run(3000);
    return mainController.get();
  }

  /** Starts the app with anna's login stored by an earlier sign-in (the start signs in again with it). */
  public MainActivity startSignedIn() {
    // Stored before the splash starts, so the start finds a saved login and signs in with it.
    AppPreferences.saveCredentials("anna", "anna-pass");
    return startMain();
  }

  /**
   * Returns the first started intent that names a component, or null after 30 s.
   * getNextStartedActivity removes each intent it returns, so intents without a component are
   * consumed and skipped.
   */
  public Intent waitForIntent(Activity from) {
    final Intent[] found = new Intent[1];
    // The one-element array lets the lambda hand its last intent back to the method.
    until(30000, () -> (found[0] = shadowOf(from).getNextStartedActivity()) != null
        && found[0].getComponent() != null);
    return found[0];
  }

  /** Runs the main looper and lets background work go on, until the condition or the time is up. */
  public static boolean until(long millis, BooleanSupplier done) {
    // Wall-clock time, not the looper's clock, because background threads advance on real time.
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // idleFor advances the looper's clock by 100 ms and runs every task that falls due, so a
      // task posted with a 250 ms delay runs in the third step.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // The condition is checked only after a step, so even a condition already true costs one 100
      // ms step.
      if (done.getAsBoolean()) return true;
      // The short sleep gives real time to background threads; an interrupt is rethrown unchecked
      // and ends the test.
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    // Time ran out. Callers either assert on this result or ignore it and check afterwards.
    return false;
  }

  /**
   * Idles for the full time, because the condition never holds.
   */
  public static void run(long millis) {
    until(millis, () -> false);
  }

  /** The texts on screen, in view order. */
  public static String texts(Activity activity) {
    StringBuilder sb = new StringBuilder();
    texts(activity.getWindow().getDecorView(), sb);
    return sb.toString();
  }

  /** The texts shown inside one view (a container, a list, a dialog's decor view), in view order. */
  public static String texts(View v) {
    StringBuilder sb = new StringBuilder();
    texts(v, sb);
    return sb.toString();
  }

  /** A finger tap on the middle of a view, dispatched from its window's root as the touch screen does. */
  public static void tap(View v) {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    // Window coordinates of the view's centre: a 200x60 view at (100, 40) is tapped at (200, 70).
    float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
    long t = android.os.SystemClock.uptimeMillis();
    // Dispatched from the root, the event goes through the hierarchy's hit testing, so whatever
    // view lies on top at that point gets it, as on a device.
    v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    // Lifted 50 ms after the press, well before a long press would start.
    v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    // Runs the click that the view posts after ACTION_UP.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Signs in with the login dialog the app has just opened, then Continue on its welcome part. */
  public static void signIn(Activity main, String user, String password) {
    // Lets the login dialog come up before it is looked up.
    run(300);
    // Expects a dialog fragment tagged "login" that is already showing.
    View login = ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("login")).getDialog().getWindow().getDecorView();
    ((android.widget.EditText) login.findViewById(R.id.login_user)).setText(user);
    ((android.widget.EditText) login.findViewById(R.id.login_pass)).setText(password);
    login.findViewById(R.id.login_btn).performClick();
    // The welcome part appears only after the server has accepted the sign-in.
    if (!until(10000, () -> login.findViewById(R.id.welcome_container).isShown())) throw new AssertionError("not signed in");
    // Continue on the welcome part closes the dialog.
    login.findViewById(R.id.continue_btn).performClick();
  }

  /** What the host does when the player's video view comes on screen: it creates the surface and tells the holder's callbacks. */
  public static void createSurface(com.seldevel.kdg.fragments.player.PlayerFragment player) {
    ViewGroup container = player.getView().findViewById(R.id.player_container);
    // The player adds its SurfaceView as the first child of the container, possibly some time
    // after the fragment shows.
    if (!until(8000, () -> container.getChildAt(0) instanceof android.view.SurfaceView)) throw new AssertionError("no video view");
    org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) container.getChildAt(0)).getFakeSurfaceHolder();
    // Robolectric never creates the surface itself, so surfaceCreated is called on every callback
    // the player registered; the loop runs over a copy in case a callback changes the holder's
    // list.
    for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
  }

  /**
   * Depth first: invisible and gone views are skipped with their whole subtree, and empty texts
   * are left out, so a list gives for example "Imprint\nLogout\n".
   */
  static void texts(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
  }

  /**
   * The decor view must already be laid out, because createBitmap rejects a width or height of 0.
   * PNG is lossless, so the quality value of 100 has no effect.
   */
  public static void screenshot(Activity activity, String file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bm));
    try (FileOutputStream out = new FileOutputStream(file)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
  }
}
