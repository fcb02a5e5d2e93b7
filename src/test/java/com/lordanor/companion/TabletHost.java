package com.lordanor.companion;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.time.Duration;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tablet's host here: starts MainActivity under Robolectric and keeps its main looper running
 * for -Dtablet.seconds (300), so that computers can reach it. Left out of the test run; start it
 * with mvn -q test -Dtest=TabletHost, and -Dupdate.url to point the update check at a feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletHost {
  @Test public void run() throws Exception {
    AndroidKeyStoreStandIn.install();
    String feed = System.getProperty("update.url");
    if (feed != null) {
      RuntimeEnvironment.getApplication().getSharedPreferences("companion", 0).edit()
        .putString("update_url", feed).commit();
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.windowFocusChanged(true);
    System.out.println("Tablet: " + ((TextView) ReflectionHelpers.getField(controller.get(), "status")).getText());
    for (long end = System.currentTimeMillis() + 1000 * Long.getLong("tablet.seconds", 300);
         System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    controller.pause().stop().destroy();
  }
}
