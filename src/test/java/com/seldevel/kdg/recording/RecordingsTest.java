/*
 * Drives the Recordings screen of a signed-in app through the Dvr helpers and checks each list it
 * shows against what Dvr derives from the driver's backend for id "40001". Index 0 of the
 * expectations is matched against the list first shown, 1 against it after the scheduled button, 2
 * against the folder strip, and the first entry of 3 is tapped as a series. Folder, series and
 * failure views are each opened from the main list and closed again with back, so the next step
 * starts from that list.
 */
package com.seldevel.kdg.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 26: the Recordings screen. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {
  @Test
  public void listsRecordingsByTabAndOpensAFolder() {
    AppDriver driver = new AppDriver();
    MainActivity main = Dvr.startSignedIn(driver);
    Dvr.openRecordings(main);
    List<List<String>> expected = Dvr.expected(driver, "40001");
    RecyclerView list = main.findViewById(R.id.recycler_recording);
    Set<String> shown = Dvr.rowTexts(list);
    assertTrue(shown + " " + expected, shown.containsAll(expected.get(0)));
    assertEquals(expected.get(0).size(), list.getAdapter().getItemCount());
    RecyclerView folders = main.findViewById(R.id.recording_folders);
    // Folder rows carry a count after the name that the expectation lacks, so the regex strips it:
    // "Movies, 3 recordings" becomes "Movies" before the two lists are compared as strings.
    assertEquals(expected.get(2).toString(), Dvr.rowTexts(folders).toString().replaceAll(", \\d+ recordings", ""));

    // a folder of the strip opens its own list
    AppDriver.tap(Dvr.row(folders, "Movies"));
    AppDriver.run(500);
    // The folder's list opens on top of the main screen, so its RecyclerView is looked up in the
    // top view; main's own lookup would still find the original list.
    RecyclerView inFolder = Dvr.top(main).findViewById(R.id.recycler_recording);
    // Rows load asynchronously; until polls for up to 5000 ms and returns false if none appear.
    assertTrue(AppDriver.until(5000, () -> inFolder.getChildCount() > 0));
    assertTrue(Dvr.rowTexts(inFolder).containsAll(Dvr.titlesIn(driver, "40001", "Movies")));
    // Back returns to the main list, which the series tap below reuses as `list`.
    main.onBackPressed();
    AppDriver.run(500);
    // so does a series of the list, with its recorded episodes
    String series = expected.get(3).get(0);
    AppDriver.tap(Dvr.row(list, series));
    AppDriver.run(500);
    RecyclerView episodes = Dvr.top(main).findViewById(R.id.recycler_recording);
    assertTrue(AppDriver.until(5000, () -> episodes.getChildCount() > 0));
    assertEquals(Dvr.titlesIn(driver, "40001", series).size(), episodes.getAdapter().getItemCount());
    main.onBackPressed();
    AppDriver.run(500);
    // a failed recording shows why it failed
    AppDriver.tap(Dvr.row(list, "Failed").findViewById(R.id.imageView_big));
    AppDriver.run(500);
    String failure = AppDriver.texts(Dvr.window(R.id.dismiss));
    assertTrue(failure, failure.contains("Reisen") && failure.contains("No signal during the recording."));
    // Closes the failure dialog so the scheduled button on the main screen can be reached.
    ShadowDialog.getLatestDialog().onBackPressed();

    main.findViewById(R.id.recording_scheduled_btn).performClick();
    AppDriver.run(300);
    shown = Dvr.rowTexts(list);
    // The same `list` view is refilled by the scheduled tab, so the earlier reference still holds
    // the current rows.
    assertTrue(shown + " " + expected, shown.containsAll(expected.get(1)));
    assertEquals(expected.get(1).size(), list.getAdapter().getItemCount());
  }
}
