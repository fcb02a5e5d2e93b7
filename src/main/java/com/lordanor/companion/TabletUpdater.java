/*
 * Checks a JSON update feed on one background thread and, back on the main thread, offers a newer
 * build in a dialog or reports the outcome in a toast. check runs a check that always reports its
 * outcome, while resume runs a quiet one only when more than a day has passed since
 * "update_checked" was last saved. Both go through run, which fetches the feed, compares its
 * versionCode with the installed package and posts the result to the main looper. close sets a
 * flag that run and each posted result read, so a check started or finishing after close shows
 * nothing.
 */
package com.lordanor.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reads the update feed, a JSON object with versionCode, versionName and url, and offers a newer
 * build. The feed address is "update_url" in the "companion" preferences.
 */
final class TabletUpdater {
  // Placeholder: the real feed's address is not known.
  private static final String FEED = "https://updates.example.com/companion/latest.json";
  private static final long DAY_MS = 24L * 60 * 60 * 1000;
  private final Activity activity;
  private final SharedPreferences prefs;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One thread, so checks run one at a time in the order asked; a second check waits behind the
   * first.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile boolean closed;

  TabletUpdater(Activity activity) {
    this.activity = activity;
    this.prefs = activity.getSharedPreferences("companion", Activity.MODE_PRIVATE);
  }

  String version() {
    try {
      return installed().versionName;
    } catch (Exception e) {
      return "unknown";
    }
  }

  void check() {
    run(false);
  }

  // Quiet: only an available update is shown, at most once a day.
  void resume() {
    // The saved time starts at 0, so the first resume always checks; the time is saved only after
    // a fetch succeeds, so a failed check is tried again at the next resume.
    if (System.currentTimeMillis() - prefs.getLong("update_checked", 0) > DAY_MS) run(true);
  }

  void close() {
    closed = true;
    worker.shutdownNow();
  }

  @SuppressWarnings("deprecation")
  private PackageInfo installed() throws Exception {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
  }

  @SuppressWarnings("deprecation")
  private void run(boolean quiet) {
    if (closed) return;
    worker.execute(() -> {
      JSONObject update = null;
      // This message stays when anything in the try throws (network, JSON, a missing field or the
      // package lookup), so every failure gives this toast.
      String message = "Could not check for updates. Try again later.";
      try {
        JSONObject feed = fetch();
        prefs.edit().putLong("update_checked", System.currentTimeMillis()).apply();
        // Only a strictly higher code is offered: feed 2 against installed 1 offers the update,
        // while 1 against 1 says this is the latest version.
        if (feed.getInt("versionCode") > installed().versionCode) update = feed;
        else message = "This is the latest version.";
      } catch (Exception ignored) {
      }
      JSONObject offer = update;
      String text = message;
      ui.post(() -> {
        if (closed || activity.isFinishing()) return;
        // An offer is shown even on a quiet check; only the toasts are held back.
        if (offer != null) offer(offer);
        else if (!quiet) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
      });
    });
  }

  private JSONObject fetch() throws Exception {
    HttpURLConnection connection =
      (HttpURLConnection) new URL(prefs.getString("update_url", FEED)).openConnection();
    // Both limits are 10 s, so a stalled server ends as a failed check instead of holding the
    // single worker.
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    try (InputStream input = connection.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
      JSONObject feed = new JSONObject(out.toString("UTF-8"));
      // Every field is required, so an incomplete feed counts as a failed check.
      feed.getString("versionName");
      feed.getString("url");
      return feed;
    } finally {
      connection.disconnect();
    }
  }

  private void offer(JSONObject feed) {
    new AlertDialog.Builder(activity).setTitle("Update available")
      .setMessage("Version " + feed.optString("versionName") + " is available.")
      .setPositiveButton("Download", (d, w) -> activity.startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(feed.optString("url")))))
      .setNegativeButton("Later", null).show();
  }
}
