/*
 * Unit tests of ComputerPairings, BatteryLevel, LoginCipher and RemoteTapState with no activity,
 * each checked at its limits.
 */
package com.lordanor.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The rules under pairing, the battery strip, saved logins and remote taps. */
public class RulesTest {
  private static final String CHANGED = "The tablet screen changed. Wait for a fresh picture and click again.";

  @Test public void computerPairingsKeepWellFormedUniqueEntriesAndExactBearerHeaders() {
    ComputerPairings pairings = new ComputerPairings();
    String id = "01234567-89ab-cdef-0123-456789abcdef";
    // An upper-case id and a 63-digit token are both refused, so nothing is restored.
    pairings.restore(id.toUpperCase(), "A", token(1));
    pairings.restore(id, "A", token(1).substring(1));
    assertTrue(pairings.list().isEmpty());
    // The name is trimmed and cut to 60 characters.
    pairings.restore(id, "  " + "n".repeat(70) + " ", token(1));
    assertEquals("n".repeat(60), pairings.list().get(0).name);
    // A token that is already paired is refused under any name, and a blank name becomes
    // "Computer".
    assertFalse(pairings.add("Other", token(1)));
    assertTrue(pairings.add("   ", token(2)));
    assertEquals("Computer", pairings.list().get(1).name);
    for (int i = 3; i < 40; i++) pairings.add("PC", token(i));
    // 37 more adds are tried, but the list stops at 32.
    assertEquals(32, pairings.list().size());
    assertTrue(pairings.authorized("Bearer " + token(1)));
    // Only the exact "Bearer " prefix followed by the token matches; a change of case or a
    // trailing space fails.
    assertFalse(pairings.authorized("bearer " + token(1)));
    assertFalse(pairings.authorized("Bearer " + token(1) + " "));
    assertFalse(pairings.authorized(null));
    pairings.remove(id);
    assertFalse(pairings.authorized("Bearer " + token(1)));
  }

  @Test public void batteryLevelRoundsCapsAndLabels() {
    assertEquals(74, BatteryLevel.percentage(37, 50));
    // 2 of 3 is 66.7%, rounded to 67. A level over the scale caps at 100, and a negative level or
    // a zero scale gives -1, shown as a dash.
    assertEquals(67, BatteryLevel.percentage(2, 3));
    assertEquals(100, BatteryLevel.percentage(120, 100));
    assertEquals(-1, BatteryLevel.percentage(-1, 100));
    assertEquals(-1, BatteryLevel.percentage(5, 0));
    assertEquals("Battery 74%", BatteryLevel.label(74, false));
    assertEquals("Battery — · Plugged in", BatteryLevel.label(-1, true));
  }

  @Test public void loginCipherOpensOnlyWhatItSealedUnderTheSameKey() throws Exception {
    SecretKey key = new SecretKeySpec(new byte[32], "AES");
    byte[] sealed = LoginCipher.seal(key, "secret");
    assertEquals("secret", LoginCipher.open(key, sealed));
    byte[] other = new byte[32];
    other[0] = 1;
    assertThrows(AEADBadTagException.class, () -> LoginCipher.open(new SecretKeySpec(other, "AES"), sealed));
    // Flipping one bit of the sealed bytes fails the tag check, just as a wrong key does.
    sealed[sealed.length - 1] ^= 1;
    assertThrows(AEADBadTagException.class, () -> LoginCipher.open(key, sealed));
    // A 27-byte input is refused with IllegalArgumentException rather than with a tag failure.
    assertThrows(IllegalArgumentException.class, () -> LoginCipher.open(key, new byte[27]));
  }

  @Test public void remoteTapStateChecksFramesAndAnswersRepeatedIdsFirst() {
    RemoteTapState taps = new RemoteTapState();
    // Frame f is recorded for page p at epoch 1, taken at 1000 ms, 1080 by 800.
    taps.frame("f", "p", 1, 1000, 1080, 800);
    String id = "request-00000001";
    assertEquals("Invalid click request.", refusal(() -> tap(taps, "request-0001", "f", 0.5, "p", 1, 1000, 1080)));
    assertEquals("Click inside the tablet picture.", refusal(() -> tap(taps, id, "f", 1.0, "p", 1, 1000, 1080)));
    assertEquals("Click inside the tablet picture.", refusal(() -> tap(taps, id, "f", Double.NaN, "p", 1, 1000, 1080)));
    assertEquals(CHANGED, refusal(() -> tap(taps, id, "f", 0.5, "p", 1, 6001, 1080)));
    // 6001 ms is 5001 ms after the frame and is refused, and 999 comes before it, while 6000 below
    // is accepted.
    assertEquals(CHANGED, refusal(() -> tap(taps, id, "f", 0.5, "p", 1, 999, 1080)));
    assertEquals(CHANGED, refusal(() -> tap(taps, id, "f", 0.5, "p", 2, 1000, 1080)));
    assertEquals(CHANGED, refusal(() -> tap(taps, id, "f", 0.5, "q", 1, 1000, 1080)));
    assertEquals(CHANGED, refusal(() -> tap(taps, id, "f", 0.5, "p", 1, 1000, 1079)));
    // Any mismatch with the frame, whether epoch, page, width or frame id, gets the changed
    // message.
    assertEquals(CHANGED, refusal(() -> tap(taps, id, "g", 0.5, "p", 1, 1000, 1080)));
    RemoteTapState.Point point = tap(taps, id, "f", 0.5, "p", 1, 6000, 1080);
    assertEquals(540f, point.x, 0);
    assertEquals(200f, point.y, 0);
    // A repeated id returns null before any check, even with every value wrong.
    assertNull(tap(taps, id, "g", 7, "q", 2, 0, 1));
    for (int i = 0; i < 128; i++) tap(taps, "request-1" + String.format("%07d", i), "f", 0.5, "p", 1, 1000, 1080);
    // After 128 newer ids, the first id is forgotten and is applied again.
    assertEquals(540f, tap(taps, id, "f", 0.5, "p", 1, 1000, 1080).x, 0);
    for (int i = 0; i < 32; i++) taps.frame("frame" + i, "p", 1, 1000, 1080, 800);
    // 32 newer frames push f out while frame0 is still known; the refused id was not remembered,
    // so the same id then succeeds with frame0.
    assertEquals(CHANGED, refusal(() -> tap(taps, "request-00000002", "f", 0.5, "p", 1, 1000, 1080)));
    assertEquals(540f, tap(taps, "request-00000002", "frame0", 0.5, "p", 1, 1000, 1080).x, 0);
  }

  private static String token(int n) {
    return String.format("%064x", n);
  }

  private static RemoteTapState.Point tap(RemoteTapState taps, String id, String frame, double x,
                                          String page, long epoch, long at, int width) {
    return taps.begin(id, frame, x, 0.25, page, epoch, at, width, 800);
  }

  private static String refusal(Runnable tap) {
    return assertThrows(IllegalArgumentException.class, tap::run).getMessage();
  }
}
