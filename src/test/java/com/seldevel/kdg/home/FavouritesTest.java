/*
 * Drives the signed-in app through favourite toggling, on the phone channel page and in the tablet
 * guide, and checks after each tap both the UI (the star's colour filter or MediaListManager
 * state) and what driver.backend's ott() stores for "anna". Each test first checks the Home order
 * with assertFavouritesFirst and adds a channel. It then sets the backend down and toggles again,
 * to see the instant flip reverted once the request fails. It ends back on Home, where the order
 * is checked again. phoneMenu, channelNames and withText are the view helpers the tests share.
 */
package com.seldevel.kdg.home;

import static com.seldevel.kdg.home.HomeSteps.assertFavouritesFirst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.logic.MediaListManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.Catalog;

/** Favourites (job 13): added and removed through ActionDone, first on Home, the flip undone on an error. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesTest {

  @Test
  public void aFavouriteAddedOnTheChannelPageComesFirstOnHomeAndAnErrorUndoesTheFlip() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startSignedIn();
    assertFavouritesFirst(driver, main, "anna");
    // The test assumes the guide's row 2 is this channel; the assertion makes sure the first tap
    // adds it rather than removes it.
    Catalog.Channel channel = driver.backend.catalog().channels.get(2);
    assertFalse(driver.backend.ott().favorites("anna").contains(channel.mediaId));

    // the phone guide, then the channel's page
    phoneMenu(main, 1);
    assertTrue(AppDriver.until(10000, () -> main.findViewById(R.id.listView_epg) != null
        && ((ListView) main.findViewById(R.id.listView_epg)).getChildCount() > 2));
    ((ListView) main.findViewById(R.id.listView_epg)).getChildAt(2).findViewById(R.id.channel_layout).performClick();
    assertTrue(AppDriver.until(5000, () -> main.findViewById(R.id.header) != null));
    ImageView star = main.findViewById(R.id.header).findViewById(R.id.imageView_favorite);
    // A colour filter on the star marks a channel that is not a favourite; a favourite's star has
    // none, as the following taps check.
    assertNotNull(star.getColorFilter());

    star.performClick();
    assertNull(star.getColorFilter());
    // The star changes at once, while the backend write completes later, so the stored list is
    // polled.
    assertTrue(AppDriver.until(5000, () -> driver.backend.ott().favorites("anna").contains(channel.mediaId)));

    // the backend fails the removal: the star and the state flip back
    driver.backend.setDown(true);
    star.performClick();
    // With the backend down the tap still flips star and state at once; only after the request
    // fails do they come back, so isFavorite is first false and then polled until true again.
    assertNotNull(star.getColorFilter());
    assertFalse(MediaListManager.getInstance().isFavorite(channel.mediaId));
    assertTrue(AppDriver.until(5000, () -> MediaListManager.getInstance().isFavorite(channel.mediaId)));
    assertNull(star.getColorFilter());
    driver.backend.setDown(false);
    // The failed removal left the backend's list unchanged.
    assertTrue(driver.backend.ott().favorites("anna").contains(channel.mediaId));

    phoneMenu(main, 0);
    assertFavouritesFirst(driver, main, "anna");
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void theTabletGuidesStarAddsAFavouriteThatTheFilterAndHomeShow() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startSignedIn();
    assertFavouritesFirst(driver, main, "anna");
    Catalog.Channel channel = driver.backend.catalog().channels.get(1);

    AppDriver.run(1000); // the tablet bar takes taps one second after it was built
    withText(main.getWindow().getDecorView(), "TV GUIDE").performClick();
    ListView rows = main.findViewById(R.id.listView_epg);
    assertTrue(AppDriver.until(10000, () -> rows != null && rows.getChildCount() > 1));
    rows.getChildAt(1).findViewById(R.id.epg_chan_fav_icon).performClick();
    // The state is checked in MediaListManager straight after the tap, before the backend write is
    // confirmed.
    assertTrue(MediaListManager.getInstance().isFavorite(channel.mediaId));
    assertTrue(AppDriver.until(5000, () -> driver.backend.ott().favorites("anna").contains(channel.mediaId)));

    // the backend fails the next toggle: the state flips back
    driver.backend.setDown(true);
    rows.getChildAt(1).findViewById(R.id.epg_chan_fav_icon).performClick();
    assertFalse(MediaListManager.getInstance().isFavorite(channel.mediaId));
    assertTrue(AppDriver.until(5000, () -> MediaListManager.getInstance().isFavorite(channel.mediaId)));
    driver.backend.setDown(false);

    // the favourites filter lists exactly the favourites
    withText(main.getWindow().getDecorView(), "Favourites").performClick();
    // Expected rows are the favourites in catalog order, each as "number name" and ending in a
    // newline, and they must match channelNames exactly, so the filter may show no other channel;
    // e.g. favourites numbered 2 and 5 give "2 <name>\n5 <name>\n".
    StringBuilder expected = new StringBuilder();
    for (Catalog.Channel c : driver.backend.catalog().channels) {
      if (driver.backend.ott().favorites("anna").contains(c.mediaId)) expected.append(c.number).append(' ').append(c.name).append('\n');
    }
    assertTrue(AppDriver.until(5000, () -> channelNames(main.findViewById(R.id.listView_epg)).equals(expected.toString())));

    withText(main.getWindow().getDecorView(), "HOME").performClick();
    assertFavouritesFirst(driver, main, "anna");
  }

  /** Phone: the action bar's menu icon, then a row of the menu (0 Home, 1 TV guide). */
  static void phoneMenu(MainActivity main, int row) {
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_menu).performClick();
    // Lets the menu dialog open before ShadowDialog.getLatestDialog picks it up; the second pause
    // lets the chosen page start.
    AppDriver.run(300);
    ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listViewMenu);
    menu.performItemClick(menu.getChildAt(row), row, row);
    AppDriver.run(300);
  }

  /**
   * Reads only the rows currently laid out as children, not the whole adapter, one text per line.
   */
  static String channelNames(ListView rows) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rows.getChildCount(); i++) sb.append(((TextView) rows.getChildAt(i).findViewById(R.id.epg_channel_row_text)).getText()).append('\n');
    return sb.toString();
  }

  /**
   * Depth-first search for the first shown TextView whose text equals the given string;
   * contentEquals compares the characters, so styled text matches too. Returns null when nothing
   * matches.
   */
  static View withText(View v, String text) {
    if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = withText(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
