/*
 * Drives MainActivity under Robolectric end to end, acting both as the person at the tablet and as
 * a paired computer. Each test opens the activity with open and works its menu and dialogs through
 * find, click and press. It talks to the tablet as a computer with raw HTTP/1.1 requests over TLS
 * to port 17835, each sent by send from a thread of its own. Meanwhile the test thread pumps the
 * main looper through until, because answers such as the screen picture and the page's privacy
 * check need main-looper work. Results of the page's scripts are fed back by hand through the
 * WebView shadow's last callback, and keystore installs an empty in-memory key store before every
 * test.
 */
package com.lordanor.companion;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** What the tablet does, through MainActivity; computers talk to it from PEER over TLS. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Both the local and the remote end of every test socket, so requests reach the tablet from this
   * address.
   */
  private static final String PEER = "10.203.0.1";
  private static final String TRACKER = "https://scoreboard.iplayacl.com/score-tracker/123/";
  private static final String SIGN_IN = "https://scoreboard.iplayacl.com/login";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * A fresh, empty store for each test, so each activity creates its keys anew.
   */
  @Before public void keystore() {
    AndroidKeyStoreStandIn.install();
  }

  @After public void close() throws Exception {
    // The discovery socket opens on a thread of its own; closing before it opens would keep the port.
    until(() -> ReflectionHelpers.getField(activity, "discovery") != null);
    // Only the last controller is closed here; a test that reopens the activity destroys the
    // earlier one itself.
    controller.pause().stop().destroy();
  }

  @Test public void startShowsVersionNameStatusAndBattery() {
    // Sent as a sticky broadcast before open so the activity finds it when it starts; a level of
    // 37 on a scale of 50 is 74%.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
      .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    open();
    // Only the first three lines are checked; more status lines may follow.
    assertTrue(menu().startsWith("Version: 1.0\nTablet: " + Build.MODEL
      + "\nReady · pair or open scoring from the tablet menu\n"));
    assertTrue(find(decor(), "Battery 74% · Plugged in").isShown());
  }

  @Test public void pairingGivesTokenAndBlocksAfterFiveWrongCodes() throws Exception {
    open();
    String token = pair("Laptop");
    assertTrue(token.matches("[0-9a-f]{64}"));
    assertEquals(200, get("/reading", token).code);
    assertEquals(401, get("/reading", null).code);
    String code = code();
    // Any code other than the real one: "000001" only when the real one is "000000".
    String wrong = code.equals("000000") ? "000001" : "000000";
    for (int i = 0; i < 5; i++) assertEquals(401, post("/pair", null, codeBody(wrong, "PC"), null).code);
    // After five wrong tries, even the right code is refused.
    assertEquals(401, post("/pair", null, codeBody(code, "PC"), null).code);
  }

  @Test public void discoveryAnswersProbeWithSavedNameAndCertificateFingerprint() throws Exception {
    open();
    // Opens the pairing dialog, whose name field starts out holding the device model, which is how
    // it is found; saving the field renames the tablet.
    code();
    ((TextView) find(dialog(), Build.MODEL)).setText("Court 3");
    press(AlertDialog.BUTTON_POSITIVE);
    until(() -> ReflectionHelpers.getField(activity, "discovery") != null);
    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
    // Bound to PEER so that the reply comes back here; the 5 s timeout fails the test instead of
    // hanging when no reply comes.
    try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(PEER))) {
      probe.setSoTimeout(5000);
      byte[] text = "ACL_OBS_DISCOVER_V1".getBytes(UTF_8);
      // The probe goes to UDP port 17834; the reply names port 17835, where the TLS API listens.
      probe.send(new DatagramPacket(text, text.length, InetAddress.getByName(PEER), 17834));
      probe.receive(packet);
    }
    JSONObject reply = new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8));
    assertEquals("Court 3", reply.getString("name"));
    assertEquals(17835, reply.getInt("port"));
    try (SSLSocket socket = tls()) {
      socket.startHandshake();
      byte[] certificate = socket.getSession().getPeerCertificates()[0].getEncoded();
      // The fingerprint is the lower-case hex SHA-256 of the certificate's encoded form:
      // BigInteger with sign 1 reads the digest as unsigned, and %064x keeps leading zeros, giving
      // 64 digits.
      assertEquals(String.format("%064x", new BigInteger(1,
        MessageDigest.getInstance("SHA-256").digest(certificate))), reply.getString("fingerprint"));
    }
  }

  @Test public void pairedComputersSurviveRestartAndLoseAccessWhenRemoved() throws Exception {
    open();
    String kept = pair("Laptop A");
    String removed = pair("Laptop B");
    // Destroying and then opening again shows that the pairings are read back from storage.
    controller.pause().stop().destroy();
    open();
    click("Paired computers");
    assertEquals("[Laptop A, Laptop B]",
      Arrays.toString(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()));
    // Item 1 is Laptop B, in pairing order.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    assertEquals("Remove Laptop B?", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    // Started before the removal is confirmed. Once the main looper has pending work, this
    // computer's capture is waiting there, and confirming the other computer's removal still lets
    // it finish with 200.
    FutureTask<Reply> screen = send("GET", "/screen", kept, "");
    while (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5); // capture waits on the main thread
    press(AlertDialog.BUTTON_POSITIVE);
    until(screen::isDone);
    assertEquals(200, screen.get().code);
    // Only the removed computer's token stops working.
    assertEquals(401, get("/reading", removed).code);
    assertEquals(200, get("/reading", kept).code);
  }

  @Test public void updateCheckOffersNewerVersionElseSaysLatestOrFailed() throws Exception {
    // An array so that the server's handler sees later edits to the feed.
    String[] feed = {"{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"https://example.com/c.apk\"}"};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = feed[0].getBytes(UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Saved before open so that the updater fetches from this local server instead of the default
    // feed.
    prefs().edit().putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    open();
    click("Check for updates");
    // The check runs on the updater's worker, so the dialog appears only after polling.
    until(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals("Update available", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    press(AlertDialog.BUTTON_POSITIVE);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/c.apk", view.getDataString());
    // Turns versionCode 2 into 1, the only "2" in the feed; with the code now equal to the
    // installed one, the check reports the latest version.
    feed[0] = feed[0].replace("2", "1");
    click("Check for updates");
    until(() -> "This is the latest version.".equals(ShadowToast.getTextOfLatestToast()));
    // With the server stopped, the fetch fails and gives the failure toast.
    server.stop(0);
    click("Check for updates");
    until(() -> "Could not check for updates. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void openScoreboardLoadsOnlyHttpsAddressesAndBackReturnsToMenu() {
    open();
    enter("http://scoreboard.iplayacl.com/");
    activity.onBackPressed();
    // A plain HTTP address is refused with a hint in the status, and nothing loads.
    assertTrue(menu().contains("Use an HTTPS ACL scoring address."));
    assertNull(web().getUrl());
    enter(TRACKER);
    // The accepted address is saved under "url" in the preferences.
    assertEquals(TRACKER, prefs().getString("url", ""));
    assertEquals(TRACKER, web().getUrl());
    assertTrue(web().isShown());
    // The page replaces the menu; back swaps them again.
    assertFalse(find(decor(), "Version: ").isShown());
    activity.onBackPressed();
    assertTrue(find(decor(), "Version: ").isShown());
    assertFalse(web().isShown());
  }

  @Test public void readingServesObservationUntilPageLeftUnlessFinalSubmitted() throws Exception {
    open();
    String token = pair("Laptop");
    // The same steps run twice, once without and once with the final score submitted.
    for (boolean submitted : new boolean[] {false, true}) {
      web().loadUrl(TRACKER);
      JSONObject observation = new JSONObject().put("page", TRACKER).put("finalSubmitted", submitted)
        .put("teams", new JSONArray("[{\"name\":\"Blue\",\"score\":12},{\"name\":\"Red\",\"score\":9}]"));
      // 250 ms of looper time lets the activity's periodic observe script come due.
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
      assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("TabletScoreParser.observe("));
      // Answers that script as the page would, with the observation's JSON.
      shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(observation.toString());
      assertEquals(observation.toString(), new JSONObject(get("/reading", token).text()).toString());
      web().loadUrl("https://scoreboard.iplayacl.com/");
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
      // Leaving the page clears the reading to JSON null, unless the observation was marked final,
      // in which case it is kept.
      assertEquals(submitted ? observation.toString() : "null", get("/reading", token).text());
    }
  }

  @Test public void savedLoginIsSavedFilledAndForgotten() throws Exception {
    open();
    web().loadUrl(SIGN_IN);
    // A second vault on the same preferences reads what the activity saved.
    LoginVault vault = new LoginVault(prefs());
    click("Saved ACL login");
    View form = dialog();
    press(AlertDialog.BUTTON_POSITIVE);
    // With both fields empty, the save is refused and nothing is stored.
    assertTrue(find(form, "Could not save.").isShown());
    assertNull(vault.load());
    ((TextView) find(form, "ACL email")).setText("ann@example.com");
    ((TextView) find(form, "ACL password")).setText("secret");
    press(AlertDialog.BUTTON_POSITIVE);
    JSONObject saved = vault.load();
    assertEquals("ann@example.com", saved.getString("username"));
    assertEquals("secret", saved.getString("password"));
    String script = shadowOf(web()).getLastEvaluatedJavascript();
    assertTrue(script.contains("const TabletLogin"));
    // After saving on the sign-in page, the fill script runs with the saved JSON inlined.
    assertTrue(script.contains("TabletLogin.fill(document,location," + saved + ")"));
    click("Saved ACL login");
    // The neutral button forgets the login.
    press(AlertDialog.BUTTON_NEUTRAL);
    assertNull(vault.load());
  }

  @Test public void screenMirrorsMenuAndHidesSignInPages() throws Exception {
    open();
    String token = pair("Laptop");
    Reply menu = get("/screen", token);
    assertEquals(200, menu.code);
    assertEquals("image/jpeg", menu.headers.get("content-type"));
    // FF D8 is the JPEG start-of-image marker.
    assertTrue(menu.body[0] == (byte) 0xFF && menu.body[1] == (byte) 0xD8);
    assertTrue(menu.headers.get("x-acl-frame-id").length() > 0);
    assertEquals("false", menu.headers.get("x-acl-control"));
    enter(SIGN_IN);
    Thread.sleep(600); // the menu's picture stays cached for 500 ms
    // Answers the privacy check with "true": the picture is still sent, but remote control is off.
    Reply hidden = request("GET", "/screen", token, "", "true");
    assertEquals(200, hidden.code);
    assertEquals("false", hidden.headers.get("x-acl-control"));
  }

  @Test public void tapOnScoringPageIsAppliedOnceAndRefusedElsewhere() throws Exception {
    open();
    String token = pair("Laptop");
    // A tap before any scoring page is open is refused with an error body.
    String onMenu = post("/tap", token, tapBody("none", "request-000000001"), null).text();
    assertEquals("Open ACL scoring on the tablet first.", new JSONObject(onMenu).getString("error"));
    enter(TRACKER);
    Thread.sleep(600); // the menu's picture stays cached for 500 ms
    WebView web = web();
    // Sets the WebView's bounds by hand, from its top margin down to the content view's full width
    // and height; with these bounds, the screen answer below offers control.
    ReflectionHelpers.setField(View.class, web, "mTop", ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
    ReflectionHelpers.setField(View.class, web, "mRight", activity.findViewById(android.R.id.content).getWidth());
    ReflectionHelpers.setField(View.class, web, "mBottom", activity.findViewById(android.R.id.content).getHeight());
    Reply screen = request("GET", "/screen", token, "", "false");
    assertEquals("true", screen.headers.get("x-acl-control"));
    // A tap must name the frame id of the picture just fetched.
    String body = tapBody(screen.headers.get("x-acl-frame-id"), "request-000000002");
    long epoch = ReflectionHelpers.getField(activity, "controlEpoch");
    assertEquals("{\"applied\":true,\"duplicate\":false}", post("/tap", token, body, "false").text());
    // An applied tap moves controlEpoch on by one.
    assertEquals(epoch + 1, (long) ReflectionHelpers.getField(activity, "controlEpoch"));
    // The same request id is answered as a duplicate instead of being applied twice.
    assertEquals("{\"applied\":true,\"duplicate\":true}", post("/tap", token, body, "false").text());
    // An unknown frame id gets 409 Conflict.
    Reply stale = post("/tap", token, tapBody("unknown", "request-000000003"), "false");
    assertEquals(409, stale.code);
    assertEquals("The tablet screen changed. Wait for a fresh picture and click again.",
      new JSONObject(stale.text()).getString("error"));
  }

  @Test public void unreadablePairedListIsShownInStatus() {
    prefs().edit().putString("computers", "not json").commit();
    open();
    // A corrupt saved list shows up as a status line, and the activity still opens.
    assertTrue(menu().contains("\nCould not read paired computers. Pair this computer again.\n"));
  }

  private void open() {
    // setup brings the activity to resumed and visible; window focus is given after that.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.windowFocusChanged(true);
    activity = controller.get();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("companion", 0);
  }

  private WebView web() {
    return ReflectionHelpers.getField(activity, "web");
  }

  private View decor() {
    return activity.getWindow().getDecorView();
  }

  private static View dialog() {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  private String menu() {
    return ((TextView) find(decor(), "Version: ")).getText().toString();
  }

  /** Enters an address in the menu's Open dialog. */
  private void enter(String url) {
    click("Open ACL Scoreboard");
    ((TextView) find(dialog(), "https://")).setText(url);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  /** The first view under root whose text or hint starts with prefix. */
  private static View find(View root, String prefix) {
    // Searches depth first, checking each view before its children, and gives null when nothing
    // matches.
    if (root instanceof TextView) {
      TextView text = (TextView) root;
      if (text.getText().toString().startsWith(prefix)
        || text.getHint() != null && text.getHint().toString().startsWith(prefix)) return root;
    }
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      View found = find(((ViewGroup) root).getChildAt(i), prefix);
      if (found != null) return found;
    }
    return null;
  }

  private void click(String label) {
    find(decor(), label).performClick();
    // Idling runs the work the click posted, such as showing a dialog.
    shadowOf(getMainLooper()).idle();
  }

  private static void press(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(getMainLooper()).idle();
  }

  /** Opens the pairing dialog and reads its code. */
  private String code() {
    click("Pair / name tablet");
    // "Pairing code: " is 14 characters long, so 14 to 20 takes the six characters after it.
    return ((TextView) find(dialog(), "Pairing code: ")).getText().toString().substring(14, 20);
  }

  private String pair(String computer) throws Exception {
    Reply reply = post("/pair", null, codeBody(code(), computer), null);
    assertEquals(200, reply.code);
    return new JSONObject(reply.text()).getString("token");
  }

  private static String codeBody(String code, String computer) throws Exception {
    return new JSONObject().put("code", code).put("computerName", computer).toString();
  }

  private static String tapBody(String frame, String request) throws Exception {
    return new JSONObject().put("frameId", frame).put("requestId", request).put("x", 0.5).put("y", 0.5).toString();
  }

  /** Runs the main looper, without moving its clock, until done holds. */
  private static void until(BooleanSupplier done) throws InterruptedException {
    // Fails with "timed out" after 10 s; the 5 ms sleeps let worker threads make progress between
    // idles.
    for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(getMainLooper()).idle();
    }
  }

  /**
   * Holds the status code, the headers keyed by lower-case name, and the raw body bytes.
   */
  private static final class Reply {
    int code;
    final Map<String, String> headers = new HashMap<>();
    byte[] body;

    String text() {
      return new String(body, UTF_8);
    }
  }

  private Reply get(String path, String token) throws Exception {
    return request("GET", path, token, "", null);
  }

  private Reply post(String path, String token, String body, String privacy) throws Exception {
    return request("POST", path, token, body, privacy);
  }

  /**
   * Sends one request from another thread while the main looper runs. With privacy set, it
   * answers the page's privacy check with that value.
   */
  private Reply request(String method, String path, String token, String body, String privacy)
    throws Exception {
    ShadowWebView page = shadowOf(web());
    // Remembered so that a new callback, the privacy check this request triggers, can be told
    // apart from an older one.
    ValueCallback<String> before = page.getLastEvaluatedJavascriptCallback();
    FutureTask<Reply> call = send(method, path, token, body);
    if (privacy != null) {
      until(() -> page.getLastEvaluatedJavascriptCallback() != before);
      assertTrue(page.getLastEvaluatedJavascript().contains("TabletMirror.privatePage(document)"));
      page.getLastEvaluatedJavascriptCallback().onReceiveValue(privacy);
    }
    until(call::isDone);
    return call.get();
  }

  /** Starts one request on another thread. */
  private static FutureTask<Reply> send(String method, String path, String token, String body) {
    // One request per connection; readAllBytes returns only when the tablet closes the connection.
    FutureTask<Reply> call = new FutureTask<>(() -> {
      try (SSLSocket socket = tls()) {
        byte[] data = body.getBytes(UTF_8);
        socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\n"
          + (token == null ? "" : "Authorization: Bearer " + token + "\r\n")
          + "Content-Length: " + data.length + "\r\n\r\n" + body).getBytes(UTF_8));
        byte[] all = socket.getInputStream().readAllBytes();
        // ISO-8859-1 maps each byte to one char, so the index of the blank line is also a byte
        // offset, and the binary body can be cut from the bytes at end + 4.
        String raw = new String(all, ISO_8859_1);
        int end = raw.indexOf("\r\n\r\n");
        Reply reply = new Reply();
        String[] lines = raw.substring(0, end).split("\r\n");
        // The second word of the status line, for example 401 from "HTTP/1.1 401 Unauthorized".
        reply.code = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
          // The limit of 2 keeps any ": " inside a header value.
          String[] header = lines[i].split(": ", 2);
          reply.headers.put(header[0].toLowerCase(), header[1]);
        }
        reply.body = Arrays.copyOfRange(all, end + 4, all.length);
        return reply;
      }
    });
    new Thread(call).start();
    return call;
  }

  private static SSLSocket tls() throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] {new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
      @Override public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    InetAddress peer = InetAddress.getByName(PEER);
    // Binds the local side to PEER on a free port and connects to the tablet's TLS port 17835
    // there.
    return (SSLSocket) context.getSocketFactory().createSocket(peer, 17835, peer, 0);
  }
}
