/*
 * Checks that the app's screens and menu picks become Google Analytics hits and that the Data
 * protection switch stops new ones, by reading the hits store Google Analytics keeps in the app's
 * database. hit looks for one stored hit holding all given URL-encoded parts; hits returns every
 * stored hit string, or an empty list while the store does not exist. The dry-run step records a
 * baseline count after the switch and compares it after further navigation.
 */
package com.seldevel.kdg.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.WebViewFragment;
import com.seldevel.kdg.activities.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Job 29: screens and events go through AnalyticsManager to Google Analytics; the Data page's switch makes it a dry run. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu dialog draws the screen behind it
public class AnalyticsTest {

  @Test
  public void screensAndEventsReachGoogleAnalyticsUntilTheUserOptsOut() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Shell.closeWelcome(main);
    // The Home screen's view arrives as a screenview hit whose screen name has its space encoded
    // as %20.
    assertTrue(AppDriver.until(5000, () -> hit(main, "t=screenview", "cd=Home%20Page")));

    Shell.pickRow(Shell.openPhoneMenu(main), 1);
    // Menu row 1 opens the EPG page and sends a Menu event labelled EPG.
    assertTrue(AppDriver.until(5000, () -> hit(main, "t=event", "ec=Menu", "ea=Open%20page", "el=EPG")));

    // settings, Data protection: the switch turns analytics off
    Shell.openPhoneMenu(main).findViewById(R.id.imageViewSettings).performClick();
    AppDriver.run(500);
    AppDriver.tap(Shell.viewWithText(main.findViewById(R.id.main_content_container), "Data protection"));
    AppDriver.run(500);
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof WebViewFragment);
    View analyticsSwitch = main.findViewById(R.id.switcher);
    assertTrue(analyticsSwitch.isShown());
    AppDriver.tap(analyticsSwitch);
    // The switch puts Google Analytics into dry run at once.
    assertTrue(GoogleAnalytics.getInstance(main).isDryRunEnabled());
    AppDriver.run(1000);
    // Waiting a second lets hits queued before the switch reach the store, so the baseline holds
    // them.
    int sent = hits(main).size();
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    // Two backs leave settings and Data protection; menu row 0 then opens a page that would
    // otherwise send a hit.
    Shell.pickRow(Shell.openPhoneMenu(main), 0);
    AppDriver.run(2000);
    assertEquals("a dry run stores no hits", sent, hits(main).size());
  }

  private static boolean hit(Context context, String... parts) {
    for (String hit : hits(context)) {
      boolean all = true;
      // All parts must occur in the same hit; parts spread over several hits do not match.
      for (String part : parts) all &= hit.contains(part);
      if (all) return true;
    }
    return false;
  }

  /** The hits Google Analytics has taken for sending (its store; its servers are not reachable from the tests). */
  private static List<String> hits(Context context) {
    List<String> hits = new ArrayList<>();
    // Opened read-only; both the database and the cursor are closed by the try block.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("google_analytics_v4.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
         Cursor c = db.rawQuery("SELECT hit_string FROM hits2", null)) {
      while (c.moveToNext()) hits.add(c.getString(0));
    } catch (RuntimeException e) {
      // not created yet
    }
    return hits;
  }
}
