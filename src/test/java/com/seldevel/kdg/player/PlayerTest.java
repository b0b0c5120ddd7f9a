/*
 * Drives the main screen through AppDriver against a stub backend to check live playback. Each
 * test starts MainActivity, opens a channel, signs in where asked, then checks the player's views,
 * the backend's request log and the playback marks read through marks(). Helpers imported from
 * PlayerSteps do the taps, keys and waits, and AppDriver.until polls a condition for up to the
 * given milliseconds. Each test starts from a new AppDriver, and the one test that changes the
 * static SDK_INT restores it. Native graphics mode gives views real sizes, which the width checks
 * on the tablet rely on.
 */
package com.seldevel.kdg.player;

import static com.seldevel.kdg.player.PlayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.player.PlayerFragment;
import com.seldevel.kdg.logic.OrientationManager;
import com.seldevel.kdg.popup.VolumePopup;
import com.seldevel.sdk.player.BasePlayerView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 19 to 24 of the live player, from the start, on the phone (and the tablet where the code branches). */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {

  @Test
  public void tappingChannelPlaysIt() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    // The channel is tapped before signing in: the sign-in comes up on the way to the player, and
    // playback then goes on with no second tap.
    tapHomeChannel(main, 0);
    AppDriver.signIn(main, "anna", "anna-pass");
    PlayerFragment player = player(main);
    View screen = player.getView();
    View loading = screen.findViewById(R.id.player_progress_bar);
    ViewGroup video = screen.findViewById(R.id.player_container);
    // Before the stream is ready, the container's first child is a SurfaceView and the loading
    // overlay shows; both are checked before the surface exists.
    assertTrue("video view", AppDriver.until(8000, () -> video.getChildAt(0) instanceof SurfaceView));
    assertTrue("loading overlay while the stream opens", loading.isShown());

    // The test hands the player its surface through surfaceCreated, and playing is awaited only
    // after this step.
    surfaceCreated(player);
    assertTrue("playing", AppDriver.until(8000, () -> player.playerController.isPlaying() && !loading.isShown()));
    assertEquals("1 Eins HD", text(screen, R.id.player_title));
    // Start and end times show as HH:mm, for example 20:15. The seek bar then lies strictly
    // between 0 and its max, so the programme on now has begun and has not yet ended.
    assertTrue(AppDriver.until(3000, () -> text(screen, R.id.player_start_time).matches("\\d\\d:\\d\\d")));
    assertTrue(text(screen, R.id.player_end_time).matches("\\d\\d:\\d\\d"));
    SeekBar progress = screen.findViewById(R.id.player_seekbar);
    assertTrue("programme progress", progress.getProgress() > 0 && progress.getProgress() < progress.getMax());

    // The log is joined into one string so a regex can span entries: the licensed link must answer
    // 302 with a token t and a user u, and the live playlist of the same stream id must answer
    // 200.
    String requests = String.join("\n", driver.backend.requests());
    assertTrue(requests, requests.contains("m=GetLicensedLinks"));
    assertTrue(requests, requests.matches("(?s).*GET cdn1\\.iptv\\.example/licensed/2001\\?t=\\w+&u=[-\\w]+ -> 302.*"));
    assertTrue(requests, requests.contains("GET cdn1.iptv.example/live/2001/index.m3u8 -> 200"));
    // The marks name the first channel 1001, while its CDN paths use 2001.
    assertTrue(marks(driver).toString(), AppDriver.until(8000, () -> marks(driver).contains("1001 first_play OK")));
    // Advancing the main looper by 31 seconds, one more than half a minute, is what makes the
    // media hit due; without it the wait below fails.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertTrue("a media hit after half a minute", AppDriver.until(3000, () -> marks(driver).contains("1001 hit OK")));

    // the same user's stream on another device makes the next stream stop
    driver.backend.ott().startOtherDeviceStream("anna", "1005");
    // Two play/pause presses stop and restart the stream, so a new first_play is sent while
    // another device of the same user streams. The restart builds a new SurfaceView, which needs
    // its surface again.
    key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    surfaceCreated(player);
    // The backend answers that first_play with Concurrent; the player then removes its video view
    // and does not play.
    assertTrue(marks(driver).toString(), AppDriver.until(8000, () -> marks(driver).contains("1001 first_play Concurrent")));
    assertTrue("stopped", AppDriver.until(3000, () -> !(video.getChildAt(0) instanceof SurfaceView)));
    assertFalse(player.playerController.isPlaying());
  }

  @Test
  public void oldDevicePlaysWithMediaPlayer() {
    AppDriver driver = new AppDriver();
    // the host's MediaPlayer opens any stream as an hour of video
    ShadowMediaPlayer.setMediaInfoProvider(stream -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
    // The media info above gives every stream a duration of 3600000 ms, one hour, and 100 ms to
    // prepare. It is set before startMain, so it covers every data source the player opens.
    MainActivity main = driver.startMain();
    // The real SDK level is saved because SDK_INT is a static field shared by every test in the
    // process; the finally block puts it back even when an assert fails.
    int sdk = Build.VERSION.SDK_INT;
    try {
      // a device older than Jelly Bean, where the app plays with Android's MediaPlayer
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
      tapHomeChannel(main, 0);
      AppDriver.signIn(main, "anna", "anna-pass");
      PlayerFragment player = player(main);
      ViewGroup video = player.getView().findViewById(R.id.player_container);
      // At this SDK level the player's view is a TextureView, not a SurfaceView.
      assertTrue("video view", AppDriver.until(8000, () -> video.getChildAt(0) instanceof TextureView));
      TextureView view = (TextureView) video.getChildAt(0);
      // the host makes the texture's surface
      view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
      assertTrue("playing", AppDriver.until(8000, () -> player.playerController.isPlaying()));
      assertEquals("1 Eins HD", text(player.getView(), R.id.player_title));
      assertTrue(marks(driver).toString(), AppDriver.until(8000, () -> marks(driver).contains("1001 first_play OK")));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void playerControls() {
    AppDriver driver = new AppDriver();
    // Auto-rotation is switched on in the system settings before startMain; the orientation part
    // of this test runs with it on.
    Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "accelerometer_rotation", 1);
    MainActivity main = driver.startMain();
    PlayerFragment player = playFirstChannel(main, "anna", "anna-pass");
    dismissTutorial();
    View screen = player.getView();

    // pause and resume with the media key
    key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    // The media key pauses at once: isPlaying is false with no wait, and the pause mark follows.
    assertFalse(player.playerController.isPlaying());
    assertTrue(marks(driver).toString(), AppDriver.until(3000, () -> marks(driver).contains("1001 pause OK")));
    // the engine's own play after its pause goes on from where it stopped
    BasePlayerView engine = player.playerController.player;
    // The position before play shows whether the engine resumes rather than starting over: paused
    // at 12000, it must report more than 12000.
    int pausedAt = engine.getPosition();
    engine.play();
    assertTrue("plays on after pause", AppDriver.until(8000, () -> engine.isPlaying() && engine.getPosition() > pausedAt));
    // The engine is paused again so that the next media key resumes through the controller. The
    // count of 2 GetLicensedLinks means the first play fetched links and this resume fetched them
    // again, while the engine's own play and pause fetched none.
    engine.pause();
    key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    awaitPlaying(player);
    assertEquals(2, count(driver, "m=GetLicensedLinks"));

    // switch from the channel list, then by swiping up
    screen.findViewById(R.id.player_allchanels_button).performClick();
    ListView list = screen.findViewById(R.id.player_allchannel_listview);
    assertTrue("channel list", AppDriver.until(2000, list::isShown));
    // Only rows on screen are searched. The position passed is the adapter position, the first
    // visible position plus the child index, so a scrolled list still clicks channel 2.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (text(row, R.id.player_allchannel_list_ch_number).equals("2")) list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
    }
    awaitPlaying(player);
    assertEquals("2 Zwei HD", text(screen, R.id.player_title));
    assertFalse("list closes", list.isShown());
    // A swipe of -300, upwards, on the video moves from channel 2 to the next, channel 3.
    swipe(screen.findViewById(R.id.player_container), -300);
    awaitPlaying(player);
    assertEquals("3 News 24", text(screen, R.id.player_title));
    assertTrue(marks(driver).toString(), AppDriver.until(8000, () -> marks(driver).contains("1003 first_play OK")));

    // minimise to the mini player with the programme, back by a tap, minimise from the bottom dock
    AppDriver.run(1000);
    // Each minimise or restore comes a second after the step before it.
    screen.findViewById(R.id.player_minimize_button_top).performClick();
    assertFalse(player.isFullscreen);
    View mini = screen.findViewById(R.id.player_multitask);
    assertTrue(mini.isShown());
    assertEquals("3 News 24", text(mini, R.id.player_multtask_channel_name));
    // The mini player shows the channel's name and a programme name that is not empty.
    assertFalse(text(mini, R.id.player_multtask_program_name).isEmpty());
    AppDriver.run(1000);
    AppDriver.tap(screen.findViewById(R.id.player_container));
    assertTrue(player.isFullscreen);
    AppDriver.run(1000);
    screen.findViewById(R.id.player_minimize_button_bottom).performClick();
    assertFalse(player.isFullscreen);

    // the phone turned to landscape plays full screen, turned back the mini player
    OrientationManager.getInstance(main).orientationListener.onOrientationChanged(0);
    // A reading of 0 and then 90 degrees makes the activity request SCREEN_ORIENTATION_SENSOR;
    // rotate then sets land and the player goes full screen. A reading of 0 again asks for
    // portrait, and back in port the player returns to the mini player.
    OrientationManager.getInstance(main).orientationListener.onOrientationChanged(90);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
    rotate(driver, "land");
    assertTrue(player.isFullscreen);
    OrientationManager.getInstance(main).orientationListener.onOrientationChanged(0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    rotate(driver, "port");
    assertFalse(player.isFullscreen);

    // closing the mini player stops playback
    screen.findViewById(R.id.player_multtask_close).performClick();
    // Closing the mini player stops playback: the bottom panel hides and the backend gets a stop
    // mark for channel 1003.
    assertFalse(player.playerController.isPlaying());
    assertFalse(player.isBottomPanelVisible());
    assertTrue(marks(driver).toString(), AppDriver.until(3000, () -> marks(driver).contains("1003 stop OK")));
  }

  @Test
  public void volumeAndHeadset() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    PlayerFragment player = playFirstChannel(main, "anna", "anna-pass");
    dismissTutorial();
    View screen = player.getView();
    AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
    // The last focus request is read after playback started. Its hint must be
    // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, and its listener is used below to act as another app
    // taking focus.
    ShadowAudioManager.AudioFocusRequest focus = Shadows.shadowOf(audio).getLastAudioFocusRequest();
    assertEquals("playback takes audio focus", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);
    // The music stream starts at 5 so each step has a known value: volume up gives 6, the popup
    // slider shows 6, mute gives 0 with the mute icon, and a second mute brings 6 back.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

    key(main, KeyEvent.KEYCODE_VOLUME_UP);
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    ImageView volume = screen.findViewById(R.id.player_volume_button);
    volume.performClick();
    PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue("volume popup", popup instanceof VolumePopup && popup.isShowing());
    SeekBar slider = popup.getContentView().findViewById(R.id.player_volume_popup_seekbar);
    assertEquals(6, slider.getProgress());

    key(main, KeyEvent.KEYCODE_VOLUME_MUTE);
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(R.drawable.volume_icon_mute, drawableRes(volume));
    key(main, KeyEvent.KEYCODE_VOLUME_MUTE);
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(R.drawable.volume_icon, drawableRes(volume));

    // another app ducks the sound for a moment
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    // A transient duck lowers the stream from 6 to 1, and regaining focus sets it back to 6.
    assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

    // plugging a headset in goes on playing, pulling it out pauses and offers resume
    main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    AppDriver.run(300);
    assertTrue(player.playerController.isPlaying());
    // Plug state 1 kept playback going. State 0 pauses, closes the volume popup and shows the
    // resume button, whose click plays again and hides it.
    main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    AppDriver.run(300);
    assertFalse(player.playerController.isPlaying());
    assertFalse("the popup closes", popup.isShowing());
    View resume = screen.findViewById(R.id.player_resume_button);
    assertTrue(resume.isShown());
    resume.performClick();
    awaitPlaying(player);
    assertFalse(resume.isShown());
  }

  @Test
  public void playerPanels() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    PlayerFragment player = playFirstChannel(main, "anna", "anna-pass");
    dismissTutorial();
    View screen = player.getView();

    // the mini EPG: a page per channel, favourites first, with its programmes of the next 24 hours
    screen.findViewById(R.id.player_info_button).performClick();
    View panel = screen.findViewById(R.id.program_info_container);
    ListView channels = screen.findViewById(R.id.programInfoListView);
    // The wait covers the panel, its first page and that page's programmes, so the asserts below
    // read loaded data.
    assertTrue("info panel", AppDriver.until(3000, () -> panel.isShown() && channels.getChildCount() > 0
        && ((AdapterView<?>) channels.getChildAt(0).findViewById(R.id.player_infopanel_programs_view)).getAdapter().getCount() > 0));
    View page = channels.getChildAt(0);
    assertEquals("1 Eins HD", text(page, R.id.textView_program_title));
    AdapterView<?> programmes = page.findViewById(R.id.player_infopanel_programs_view);
    assertTrue("programmes ahead", programmes.getAdapter().getCount() > 4);
    // The joined texts must hold at least two programmes, each a line such as "20:15 - 21:45"
    // followed by a title line.
    assertTrue(AppDriver.texts(programmes), AppDriver.texts(programmes).matches("(?s)\\d\\d:\\d\\d - \\d\\d:\\d\\d\n.+\n.*\\d\\d:\\d\\d - \\d\\d:\\d\\d\n.+"));
    // The bottom arrow turns to the next page and the top arrow turns back; with this data the
    // page after the first channel is channel 5. Each turn gets a second before its page is read.
    screen.findViewById(R.id.imageView_bottom).performClick();
    AppDriver.run(1000);
    assertEquals("5 Kino Plus", text(channels.getChildAt(0), R.id.textView_program_title));
    screen.findViewById(R.id.imageView_top).performClick();
    AppDriver.run(1000);
    assertEquals("1 Eins HD", text(channels.getChildAt(0), R.id.textView_program_title));
    screen.findViewById(R.id.imageView_bottom).performClick();
    AppDriver.run(1000);
    // Tapping the page's title plays that channel and closes the panel.
    AppDriver.tap(channels.getChildAt(0).findViewById(R.id.textView_program_title));
    awaitPlaying(player);
    assertEquals("5 Kino Plus", text(screen, R.id.player_title));
    assertFalse("the panel closes", panel.isShown());

    // the channel list goes round: the first channel follows the last; it takes the info panel's place
    screen.findViewById(R.id.player_info_button).performClick();
    assertTrue(AppDriver.until(2000, panel::isShown));
    // Opening the channel list while the info panel shows replaces the panel. In the list, the row
    // of channel 7 comes directly before channel 1, so the list wraps round.
    screen.findViewById(R.id.player_allchanels_button).performClick();
    ListView list = screen.findViewById(R.id.player_allchannel_listview);
    assertTrue(AppDriver.until(2000, () -> list.isShown() && !panel.isShown()));
    assertTrue(AppDriver.texts(list), AppDriver.texts(list).contains("7\n1\n"));
    screen.findViewById(R.id.player_allchanels_button).performClick();
    assertTrue(AppDriver.until(2000, () -> !list.isShown()));

    // untouched controls hide after a while
    View dock = screen.findViewById(R.id.player_top_dock);
    // The top dock shows after the panels close and hides within 8 seconds without a touch.
    assertTrue(dock.isShown());
    assertTrue("controls hide", AppDriver.until(8000, () -> !dock.isShown()));
  }

  @Test
  public void tutorialShownOnce() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    PlayerFragment player = playFirstChannel(main, "anna", "anna-pass");
    View screen = player.getView();
    // tutorialText() is empty when no tutorial shows. Three tutorials come in turn: on the first
    // full screen, on the first minimise and on the first return from the mini player.
    assertEquals("Swipe to browse channels", tutorialText());
    dismissTutorial();
    assertEquals("", tutorialText());
    AppDriver.run(1000);
    screen.findViewById(R.id.player_minimize_button_top).performClick();
    AppDriver.run(1000);
    assertEquals("Tap to return to full screen TV", tutorialText());
    AppDriver.tap(screen.findViewById(R.id.player_container));
    assertTrue(player.isFullscreen);
    assertEquals("Browse the channels and their programmes here", tutorialText());
    dismissTutorial();

    // each shows once
    AppDriver.run(1000);
    // The same minimise and return now leave tutorialText empty both times.
    screen.findViewById(R.id.player_minimize_button_top).performClick();
    AppDriver.run(1000);
    assertEquals("", tutorialText());
    AppDriver.tap(screen.findViewById(R.id.player_container));
    assertTrue(player.isFullscreen);
    assertEquals("", tutorialText());
  }

  @Test
  public void playerErrors() {
    AppDriver driver = new AppDriver();
    // cdn1 is down before the app starts, so the first play must end on cdn2: exactly one licensed
    // request to cdn1 and at least one playlist from cdn2.
    driver.backend.cdn().setCdnDown("cdn1", true);
    MainActivity main = driver.startMain();
    PlayerFragment player = playFirstChannel(main, "anna", "anna-pass");
    dismissTutorial();
    assertTrue("the alternative CDN plays", count(driver, "GET cdn1.iptv.example/licensed/2001") == 1
        && count(driver, "GET cdn2.iptv.example/live/2001/index.m3u8 -> 200") > 0);
    // the failed main link signs in again before the alternative is fetched
    String requests = String.join("\n", driver.backend.requests());
    // indexOf with a start index finds the first SSOSignIn after the failed cdn1 request, and it
    // must come before the first cdn2 licensed request. A missing sign-in gives -1, and a missing
    // cdn2 request makes the right side -1, so either case fails the check.
    int signIn = requests.indexOf("m=SSOSignIn", requests.indexOf("GET cdn1.iptv.example/licensed/2001"));
    assertTrue(requests, signIn > 0 && signIn < requests.indexOf("GET cdn2.iptv.example/licensed/2001"));

    // with both CDNs down the player offers a reload
    driver.backend.cdn().setCdnDown("cdn2", true);
    // With cdn2 down as well, the restart has no CDN left: the dialog offers Reload and nothing
    // plays.
    key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(dialogs(main), AppDriver.until(5000, () -> dialogs(main).contains("The service is not available at the moment.|Reload|")));
    assertFalse(player.playerController.isPlaying());
    // cdn1 comes back before the dialog's button is clicked, so the reload finds a working CDN and
    // awaitPlaying succeeds.
    driver.backend.cdn().setCdnDown("cdn1", false);
    DialogFragment error = (DialogFragment) main.getFragmentManager().findFragmentByTag("satelite_dialog");
    error.getDialog().findViewById(R.id.dismiss).performClick();
    awaitPlaying(player);

    // a network without internet: the mini player tells so, and plays again once the network is back
    NetworkInfo mobile = loseInternet(main);
    AppDriver.run(1000);
    player.getView().findViewById(R.id.player_minimize_button_top).performClick();
    View mini = player.getView().findViewById(R.id.bottom_panel_container);
    // On the phone the message spans two text views, shown here joined with |; the tablet test
    // expects one line.
    assertEquals("No internet connection. |Please check your settings|", AppDriver.texts(mini).replace('\n', '|'));
    assertFalse(player.playerController.isPlaying());
    // The NetworkInfo returned by loseInternet is passed to network() to bring the connection
    // back, after which the mini player shows the channel again.
    network(main, mobile, mobile);
    awaitPlaying(player);
    assertTrue(AppDriver.texts(mini), AppDriver.texts(mini).startsWith("1 Eins HD\n"));

    // leaving the home network stops playback with the out-of-home panel
    AppDriver.run(1000);
    AppDriver.tap(player.getView().findViewById(R.id.player_container));
    assertTrue(player.isFullscreen);
    // The backend now places the user outside the home network, and a connectivity broadcast makes
    // the app check again; playback stops with the Only at home dialog.
    driver.backend.ott().setInsideHomeNetwork("anna", false);
    main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(dialogs(main), AppDriver.until(5000, () -> dialogs(main).contains("Only at home|TV can only be watched in your home network.")));
    assertFalse(player.playerController.isPlaying());
  }

  @Test
  public void userOutsideHomeGetsOutOfHomePanel() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    tapHomeChannel(main, 0);
    AppDriver.signIn(main, "ben", "ben-pass");
    assertTrue(dialogs(main), AppDriver.until(5000, () -> dialogs(main).contains("Only at home|TV can only be watched in your home network.")));
    // For ben the out-of-home panel comes before any stream: no GetLicensedLinks request is made
    // and nothing plays.
    assertEquals(0, count(driver, "m=GetLicensedLinks"));
    assertFalse(player(main).playerController.isPlaying());
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tabletPlaysAndResizes() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    PlayerFragment player = playFirstChannel(main, "anna", "anna-pass");
    View screen = player.getView();
    View video = screen.findViewById(R.id.player_container);
    // On the tablet the player opens full screen.
    assertTrue(player.isFullscreen);
    assertEquals("1 Eins HD", text(screen, R.id.player_title));
    dismissTutorial();
    View root = main.getWindow().getDecorView();
    AppDriver.run(1000);
    screen.findViewById(R.id.player_minimize_button_top).performClick();
    // The mini width is read from the dimension resource, so the check holds at any density; back
    // in full screen, the container's width must equal the decor view's.
    int miniWidth = main.getResources().getDimensionPixelSize(R.dimen.player_multtask_player_player_width);
    assertTrue("shrinks to the mini player", AppDriver.until(2000, () -> video.getWidth() == miniWidth));
    assertEquals("at once on the tablet", "Tap to return to full screen TV", tutorialText());
    assertEquals("1 Eins HD", text(screen, R.id.player_multtask_channel_name));
    AppDriver.run(1000);
    AppDriver.tap(video);
    assertTrue(player.isFullscreen);
    assertTrue("grows to the screen", AppDriver.until(2000, () -> video.getWidth() == root.getWidth()));
    assertTrue(player.playerController.isPlaying());

    // On the tablet the same message is one text: "No internet connection. Please check your
    // settings" with a single trailing newline.
    loseInternet(main);
    AppDriver.run(1000);
    screen.findViewById(R.id.player_minimize_button_top).performClick();
    assertTrue(AppDriver.until(2000, () -> AppDriver.texts(screen.findViewById(R.id.bottom_panel_container))
        .equals("No internet connection. Please check your settings\n")));
  }
}
