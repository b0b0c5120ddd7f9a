/*
 * Read-only helpers that compare the Home grid with the catalog held by driver.backend. They pull
 * media ids from on-screen tiles through HomeAdapter.getMedia, map them back to catalog channels
 * and programmes, and format programme times as the tiles show them. Only laid-out children are
 * inspected, so checks compare the tiles against a prefix of the expected order.
 */
package com.seldevel.kdg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.home.HomeAdapter;
import com.seldevel.sdk.catalog.Media;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import stubs.backend.Catalog;

/** What the Home tests look at, shared by them. */
final class HomeSteps {
  private HomeSteps() {}

  /** The channels Home lists (DVR-only channels are left out), in the stand-in's order. */
  static List<Catalog.Channel> liveChannels(AppDriver driver) {
    List<Catalog.Channel> out = new ArrayList<>();
    for (Catalog.Channel c : driver.backend.catalog().channels) if (c.playable) out.add(c);
    return out;
  }

  static List<String> ids(List<Catalog.Channel> channels) {
    List<String> ids = new ArrayList<>();
    for (Catalog.Channel c : channels) ids.add(c.mediaId);
    return ids;
  }

  /**
   * The stand-in's programme a tile shows: of the tile's channel, on air at some moment since the given time (the
   * programme on now when the tile was bound), with the tile's time range; null when there is none.
   */
  static Catalog.Programme shownProgramme(AppDriver driver, View tile, long since) {
    // The tile's adapter position gives its Media, whose id leads back to the catalog channel; the
    // programme is then picked by matching the tile's time text against each candidate's formatted
    // range, and the first match wins.
    RecyclerView list = (RecyclerView) tile.getParent();
    Media media = (Media) ((HomeAdapter) list.getAdapter()).getMedia(list.getChildAdapterPosition(tile));
    Catalog.Channel channel = driver.backend.catalog().channelByMediaId(media.getId());
    for (Catalog.Programme p : driver.backend.catalog().programmesOf(channel, since, System.currentTimeMillis() + 1)) {
      if (range(p).equals(text(tile, R.id.textView_time_details))) return p;
    }
    return null;
  }

  static String range(Catalog.Programme p) {
    // HH:mm in the default time zone; e.g. a programme from 20:15 to 21:00 gives "20:15 - 21:00".
    SimpleDateFormat f = new SimpleDateFormat("HH:mm");
    return f.format(new Date(p.start)) + " - " + f.format(new Date(p.end));
  }

  static RecyclerView grid(MainActivity main) {
    return main.findViewById(R.id.recycler_home);
  }

  /** Every tile on screen shows a programme line. */
  static boolean allTilesBound(RecyclerView list) {
    // An empty header text means the tile is laid out but not bound yet.
    if (list == null || list.getChildCount() == 0) return false;
    for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i), R.id.textView_header).isEmpty()) return false;
    return true;
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Media ids of the tiles on screen, top left first. */
  static List<String> shownMediaIds(RecyclerView list) {
    List<String> ids = new ArrayList<>();
    HomeAdapter adapter = (HomeAdapter) list.getAdapter();
    for (int i = 0; i < list.getChildCount(); i++) ids.add(((Media) adapter.getMedia(list.getChildAdapterPosition(list.getChildAt(i)))).getId());
    return ids;
  }

  /** Home shows the user's favourites in the stand-in first, each with its star, then the other channels. */
  static void assertFavouritesFirst(AppDriver driver, MainActivity main, String user) {
    // The expected order is the favourites in catalog order, then the remaining playable channels;
    // e.g. playable [c1, c2, c3] with favourite c3 gives [c3, c1, c2], and with two tiles on
    // screen the grid must show [c3, c1].
    List<String> favourites = driver.backend.ott().favorites(user);
    List<String> order = new ArrayList<>();
    for (Catalog.Channel c : liveChannels(driver)) if (favourites.contains(c.mediaId)) order.add(c.mediaId);
    for (Catalog.Channel c : liveChannels(driver)) if (!favourites.contains(c.mediaId)) order.add(c.mediaId);
    List<String> shown = new ArrayList<>();
    // The poll's result is not checked; the assertEquals after it reports the last seen ids if the
    // order never matched.
    AppDriver.until(10000, () -> {
      RecyclerView list = grid(main);
      if (!allTilesBound(list)) return false;
      shown.clear();
      shown.addAll(shownMediaIds(list));
      return shown.equals(order.subList(0, shown.size()));
    });
    assertEquals(order.subList(0, shown.size()), shown);
    RecyclerView list = grid(main);
    for (int i = 0; i < list.getChildCount(); i++) {
      // Each on-screen tile's star must be shown exactly when its channel is a favourite; the
      // media id is the failure message.
      assertEquals(shown.get(i), favourites.contains(shown.get(i)), list.getChildAt(i).findViewById(R.id.home_favorite_icon).isShown());
    }
  }

  /** The shown window of the dialog fragment with that tag, once it is there (null if it does not come). */
  static View dialog(MainActivity main, String tag) {
    // The fragment is looked up again after the wait, because until only reports whether it
    // appeared.
    AppDriver.until(5000, () -> main.getFragmentManager().findFragmentByTag(tag) != null);
    DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    return f == null ? null : f.getDialog().getWindow().getDecorView();
  }
}
