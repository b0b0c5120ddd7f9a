/*
 * Drives MainActivity through AppDriver and the shared Shell steps to check how sections switch.
 * The phone menu and the tablet tabs put a new fragment in main_content_container, and the back
 * key unwinds the sections to Home and then finishes the activity. Volume and media keys reach a
 * playing PlayerFragment. Every test builds its own AppDriver and closes the welcome dialog first,
 * and after each tap or key the app gets a fixed time through AppDriver.run before the asserts
 * read the screen.
 */
package com.seldevel.kdg.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.PhoneMenuDialogFragment;
import com.seldevel.kdg.fragments.epg.EpgFragment;
import com.seldevel.kdg.fragments.home.HomeFragment;
import com.seldevel.kdg.fragments.player.PlayerFragment;
import com.seldevel.kdg.fragments.search.SearchResultFragment;
import com.seldevel.kdg.fragments.settings.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: the phone menu, the tablet tabs and the back key switch the sections; hardware keys reach the player. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu and login dialogs draw the screen behind them
public class NavigationTest {

  /**
   * One phone session, in order: a menu row opens the guide, and the settings icon opens Settings
   * on top of it, so two backs return through the guide to Home. Search lives in its own
   * container, and the login dialog opens and closes from the menu. Last comes the order of back
   * presses: an open menu takes the first back, and only a back on Home with nothing open finishes
   * the activity.
   */
  @Test
  public void thePhoneMenuSwitchesSectionsAndBackWalksHome() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Shell.closeWelcome(main);

    View menu = Shell.openPhoneMenu(main);
    // Signed out, the menu holds only these two rows; toUpperCase makes the comparison ignore the
    // case of the rows.
    assertEquals("HOME\nTV GUIDE\n", AppDriver.texts(menu.findViewById(R.id.listViewMenu)).toUpperCase());
    assertTrue(menu.findViewById(R.id.buttonLogin).isShown());
    Shell.pickRow(menu, 1);
    assertSection(main, EpgFragment.class, "TV GUIDE");
    assertNull("the menu closes", Shell.dialogView(main, PhoneMenuDialogFragment.TAG));

    Shell.openPhoneMenu(main).findViewById(R.id.imageViewSettings).performClick();
    // A direct performClick skips Shell.pickRow and its wait, so the wait for the section change
    // is made here.
    AppDriver.run(300);
    assertSection(main, SettingsFragment.class, "SETTINGS");
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    assertSection(main, EpgFragment.class, "TV GUIDE");
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    assertSection(main, HomeFragment.class, "HOME");

    Shell.openPhoneMenu(main).findViewById(R.id.imageViewSearchIcon).performClick();
    AppDriver.run(300);
    // Search does not replace the section: its fragment goes into main_search_container and the
    // action bar enters search mode, and back undoes both.
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_search_container) instanceof SearchResultFragment);
    assertTrue(main.actionBarController.isSearching());
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    assertNull(main.fragmentManager.findFragmentById(R.id.main_search_container));
    assertFalse(main.actionBarController.isSearching());

    Shell.openPhoneMenu(main).findViewById(R.id.buttonLogin).performClick();
    AppDriver.run(300);
    assertNotNull(Shell.dialogView(main, "login"));
    Shell.dialogView(main, "login").findViewById(R.id.imageview_close).performClick();
    AppDriver.run(300);
    assertNull(Shell.dialogView(main, "login"));

    Shell.openPhoneMenu(main).findViewById(R.id.imageViewClose).performClick();
    AppDriver.run(300);
    assertNull(Shell.dialogView(main, PhoneMenuDialogFragment.TAG));
    Shell.openPhoneMenu(main);
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    assertNull("back closes the menu first", Shell.dialogView(main, PhoneMenuDialogFragment.TAG));
    assertFalse(main.isFinishing());
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    assertTrue("back on Home leaves the app", main.isFinishing());
  }

  /**
   * On the tablet the sections are action bar tabs. The selected tab must follow both taps and the
   * back key, and a tap on Home after the guide must show Home again.
   */
  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void theTabletTabsSwitchSections() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Shell.closeWelcome(main);
    View bar = main.actionBarController.getRootView();
    // There is no toUpperCase here, because the tab labels are upper case themselves; Shell.tab
    // depends on that, since it matches the exact text.
    assertEquals("HOME\nTV GUIDE\n", AppDriver.texts(bar.findViewById(R.id.linearLayout_actionbar_tabs)));

    Shell.tab(main, "TV GUIDE").performClick();
    AppDriver.run(300);
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof EpgFragment);
    assertTrue(Shell.tab(main, "TV GUIDE").isSelected() && !Shell.tab(main, "HOME").isSelected());
    Shell.key(main, KeyEvent.KEYCODE_BACK);
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof HomeFragment);
    assertTrue(Shell.tab(main, "HOME").isSelected());

    Shell.tab(main, "TV GUIDE").performClick();
    AppDriver.run(300);
    Shell.tab(main, "HOME").performClick();
    AppDriver.run(300);
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof HomeFragment);

    AppDriver.run(1000); // the action bar takes taps one second after it was built
    bar.findViewById(R.id.button_login).performClick();
    AppDriver.run(300);
    assertNotNull(Shell.dialogView(main, "login"));
  }

  /**
   * Starts signed in so that a channel can play. AppDriver.createSurface gives the player its
   * surface, and the keys are sent only once playback runs and the multitask view is visible.
   */
  @Test
  public void theHardwareKeysReachThePlayer() {
    AppDriver driver = new AppDriver();
    MainActivity main = Shell.startSignedIn(driver);
    AppDriver.tap(((android.view.ViewGroup) main.findViewById(R.id.recycler_home)).getChildAt(0).findViewById(R.id.imageView_big));
    PlayerFragment player = (PlayerFragment) main.fragmentManager.findFragmentById(R.id.main_player_container);
    AppDriver.createSurface(player);
    assertTrue(AppDriver.until(10000, () -> player.playerController.isPlaying() && player.isMultitaskVisible()));

    AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
    int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    Shell.key(main, KeyEvent.KEYCODE_VOLUME_UP);
    // One up and one down must each move the music stream by exactly one step, so a key is neither
    // lost nor handled twice.
    assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    Shell.key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
    assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

    Shell.key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(AppDriver.until(3000, () -> !player.playerController.isPlaying()));
    // Counted after the pause so that only the resume is measured: playing again shows up as
    // exactly one more GetLicensedLinks request, which is how the test sees that the second key
    // reached the player.
    int links = Shell.count(driver, "m=GetLicensedLinks");
    Shell.key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue("playback starts again", AppDriver.until(5000, () -> Shell.count(driver, "m=GetLicensedLinks") == links + 1));
  }

  /**
   * Checks both halves of a section change, the fragment type in main_content_container and the
   * action bar title; String.valueOf(shown) puts the actual fragment, or null, into the failure
   * message.
   */
  private static void assertSection(MainActivity main, Class<? extends Fragment> type, String title) {
    Fragment shown = main.fragmentManager.findFragmentById(R.id.main_content_container);
    assertTrue(String.valueOf(shown), type.isInstance(shown));
    View bar = main.actionBarController.getRootView();
    assertEquals(title, ((android.widget.TextView) bar.findViewById(R.id.textView_actionbar_title)).getText().toString());
  }
}
