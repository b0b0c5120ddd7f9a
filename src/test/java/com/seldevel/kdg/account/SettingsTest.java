/*
 * Tests the settings menu while logged out. On the phone, every row of the settings list is tried:
 * imprint, data protection with its analytics switch, account, contact mail and login. On the
 * tablet, the gear popup lists no Login row and closes once an entry is chosen.
 */
package com.seldevel.kdg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.settings.account.AccountFragment;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.sdk.logic.SeldevelSDK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

  @Test
  public void phoneSettings() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Ui.phoneMenu(main, R.id.imageViewSettings);
    View list = main.findViewById(R.id.main_content_container);
    // Logged out, the last row reads Login.
    assertEquals("Imprint\nData protection\nMy account\nContact\nLogin\n", AppDriver.texts(list));

    AppDriver.tap(Ui.withText(list, "Imprint"));
    AppDriver.run(300);
    Ui.assertPage(main, driver.backend.url("api") + "/pages/imprint.html");
    assertTrue(AppDriver.texts(main.actionBarController.getRootView()).contains("IMPRINT"));
    // The data container holding the analytics switch is shown only on the privacy page.
    assertFalse(Ui.content(main).getView().findViewById(R.id.relativeLayout_data_container).isShown());
    main.onBackPressed();
    AppDriver.run(300);

    AppDriver.tap(Ui.withText(list, "Data protection"));
    AppDriver.run(300);
    Ui.assertPage(main, driver.backend.url("api") + "/pages/privacy.html");
    View data = Ui.content(main).getView().findViewById(R.id.relativeLayout_data_container);
    assertTrue(data.isShown());
    // Analytics starts on; the switch turns it off in the preferences and puts Google Analytics
    // into dry run, so no hits are sent.
    assertFalse(GoogleAnalytics.getInstance(main).isDryRunEnabled());
    AppDriver.tap(data.findViewById(R.id.switcher));
    assertFalse(AppPreferences.getBoolean(AppPreferences.PrefKey.GOOGLE_ANALYTICS));
    assertTrue(GoogleAnalytics.getInstance(main).isDryRunEnabled());
    main.onBackPressed();
    AppDriver.run(300);

    AppDriver.tap(Ui.withText(list, "My account"));
    AppDriver.run(300);
    assertTrue(Ui.content(main) instanceof AccountFragment);
    // The account page shows this device's id under App identifier and, logged out, has no
    // Customer ID row.
    assertTrue(AppDriver.texts(list).startsWith("Personal details\nApp identifier\n" + SeldevelSDK.getApiClient().deviceId + "\nApp version\n"));
    main.onBackPressed();
    AppDriver.run(300);

    AppDriver.tap(Ui.withText(list, "Contact"));
    // Contact starts a chooser, whose EXTRA_INTENT is the send intent checked below.
    Intent chooser = shadowOf(main).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("support@iptv.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The mail text carries the device id.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("App identifier: " + SeldevelSDK.getApiClient().deviceId));

    AppDriver.tap(Ui.withText(list, "Login"));
    AppDriver.run(300);
    // The login dialog's need-help link opens the help page.
    Ui.dialog(main, "login").findViewById(R.id.need_help).performClick();
    AppDriver.run(300);
    Ui.assertPage(main, driver.backend.url("api") + "/pages/help.html");
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tabletSettings() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_gear).performClick();
    AppDriver.run(300);
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    // The tablet popup has no Login row.
    assertEquals("Imprint\nData protection\nMy account\nContact\n", AppDriver.texts(popup.getContentView()));
    AppDriver.tap(Ui.withText(popup.getContentView(), "My account"));
    AppDriver.run(300);
    assertFalse(popup.isShowing());
    assertTrue(Ui.content(main) instanceof AccountFragment);
    assertTrue(AppDriver.texts(main.findViewById(R.id.main_content_container)).contains("App identifier\n" + SeldevelSDK.getApiClient().deviceId));
  }
}
