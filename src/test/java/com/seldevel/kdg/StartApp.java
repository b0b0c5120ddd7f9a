/*
 * A single test starts the app against the Backend, prints what MainActivity shows, saves a PNG of
 * the screen named after the kdg.device property (phone when it is unset) and stops the Backend.
 * NATIVE graphics mode makes drawing produce real pixels.
 */
package com.seldevel.kdg;

import com.seldevel.kdg.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app under Robolectric against the backend stand-in, follows
 * it into MainActivity, prints the texts on screen and writes target/start-phone.png (or -tablet.png).
 * mvn -q test -Dtest=StartApp [-Dkdg.device=tablet]
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    System.out.println(AppDriver.texts(main));
    AppDriver.screenshot(main, "target/start-" + System.getProperty("kdg.device", "phone") + ".png");
    // Stops the server at the end of this run.
    driver.backend.stop();
  }
}
