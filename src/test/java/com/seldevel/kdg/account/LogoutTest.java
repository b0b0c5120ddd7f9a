/*
 * Tests logging out, on the phone through the settings list and on the tablet through the gear
 * popup; both end in confirmLogout. Each test starts signed in with a stored login and keeps the
 * access token from before the logout, so it can check that the Backend no longer knows it.
 */
package com.seldevel.kdg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

  @Test
  public void phoneLogout() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startSignedIn();
    // The start signs in again with the stored login before the test goes on.
    assertTrue(AppDriver.until(5000, InsideNetworkManager::isConnected));
    // Taken now, because the logout clears the session the token comes from.
    String token = Ui.token();
    Ui.phoneMenu(main, R.id.imageViewSettings);
    View list = main.findViewById(R.id.main_content_container);
    // Signed in, the last row reads Logout; SettingsTest shows Login there while logged out.
    assertEquals("Imprint\nData protection\nMy account\nContact\nLogout\n", AppDriver.texts(list));
    AppDriver.tap(Ui.withText(list, "My account"));
    AppDriver.run(300);
    // The Customer ID row appears only when signed in and shows the user name.
    assertTrue(AppDriver.texts(list).startsWith("Personal details\nCustomer ID\nanna\nApp identifier\n"));
    // Back returns to the settings list.
    main.onBackPressed();
    AppDriver.run(300);
    AppDriver.tap(Ui.withText(list, "Logout"));
    confirmLogout(driver, token);
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tabletLogout() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startSignedIn();
    assertTrue(AppDriver.until(5000, InsideNetworkManager::isConnected));
    String token = Ui.token();
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_gear).performClick();
    AppDriver.run(300);
    // The gear opens a PopupWindow, and Robolectric records it on the application.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertEquals("Imprint\nData protection\nMy account\nContact\nLogout\n", AppDriver.texts(popup.getContentView()));
    AppDriver.tap(Ui.withText(popup.getContentView(), "Logout"));
    confirmLogout(driver, token);
    View login = main.actionBarController.getRootView().findViewById(R.id.button_login);
    // Once signed out, the action bar shows its login button again.
    assertTrue(AppDriver.until(2000, login::isShown));
  }

  /** The confirmation's Log out ends the session on the server and forgets the stored login. */
  static void confirmLogout(AppDriver driver, String token) {
    // Gives the confirmation alert time to show, so the latest alert is that one.
    AppDriver.run(300);
    AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(AppDriver.texts(alert.getWindow().getDecorView()).contains("Do you really want to log out?"));
    // The positive button is Log out.
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppDriver.until(5000, () -> !InsideNetworkManager.isConnected()));
    assertTrue(driver.backend.requests().toString().contains("m=SignOut"));
    // The server no longer maps the old token to any user.
    assertNull(driver.backend.ott().userOfToken(token));
    assertNull(AppPreferences.getUser());
    assertNull(AppPreferences.getToken());
  }
}
