/*
 * Tests the life of a session started from a stored login: the start signs in before it loads the
 * menu, an access token close to running out is renewed, and an ended session asks for the login
 * again. Each test drives the app's session checks by pausing and resuming MainActivity through
 * mainController.
 */
package com.seldevel.kdg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

  @Test
  public void storedLoginSignsInAgainAndItsTokenIsRenewed() {
    AppDriver driver = new AppDriver();
    // the app renews a token 300 s (the config's safety margin) before it runs out
    driver.backend.ott().setTokenLifetimes(302, 3600);
    MainActivity main = driver.startSignedIn();
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    assertTrue(AppDriver.until(5000, () -> InsideNetworkManager.isConnected() && status.isShown()));
    String requests = driver.backend.requests().toString();
    assertTrue(requests, requests.indexOf("m=SSOSignIn") < requests.indexOf("m=GetMenu"));
    String before = Ui.token();
    assertEquals("anna", driver.backend.ott().userOfToken(before));

    // Lets the token's remaining time fall below the margin.
    AppDriver.run(2500);
    // Cleared so the first call recorded after the resume is the one being checked.
    driver.backend.clearRequests();
    driver.mainController.pause().resume();
    assertTrue(AppDriver.until(5000, () -> driver.backend.requests().toString().contains("m=GetUserItems")));
    List<String> calls = driver.backend.requests();
    // Keeps only the JSON gateway calls, so images or other downloads cannot come first.
    calls.removeIf(r -> !r.contains("jsonpostgw"));
    // The first gateway call after the resume must be the refresh, and its log entry must end in
    // 200.
    assertTrue(calls.toString(), calls.get(0).contains("m=RefreshAccessToken") && calls.get(0).endsWith("200"));
    assertNotEquals(before, Ui.token());
    assertEquals("anna", driver.backend.ott().userOfToken(Ui.token()));
    // The old token is no longer valid on the server.
    assertNull(driver.backend.ott().userOfToken(before));
  }

  @Test
  public void expiredSessionAsksForLoginAgain() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startSignedIn();
    assertTrue(AppDriver.until(5000, InsideNetworkManager::isConnected));
    // The session ends on the server only; the app finds out on the next resume.
    driver.backend.ott().expireSession("anna");
    driver.mainController.pause().resume();
    assertTrue(AppDriver.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
    AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(AppDriver.texts(alert.getWindow().getDecorView()).contains("Your session has expired"));
    // The alert comes first, and the login dialog only after it is answered.
    assertNull(Ui.dialog(main, "login"));
    // The negative button leads on to the login dialog.
    alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppDriver.run(300);
    assertNotNull(Ui.dialog(main, "login"));
    assertFalse(InsideNetworkManager.isConnected());
  }
}
