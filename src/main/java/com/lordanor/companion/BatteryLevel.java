/*
 * Converts a raw battery level and scale into a percentage capped at 100, with -1 for unknown, and
 * formats it as a status label.
 */
package com.lordanor.companion;

final class BatteryLevel {
  static int percentage(int level, int scale) {
    if (level < 0 || scale <= 0) return -1;
    return Math.min(100, (int) Math.round((level * 100d) / scale));
  }

  static String label(int percentage, boolean charging) {
    String value = percentage < 0 ? "—" : percentage + "%";
    return "Battery " + value + (charging ? " · Plugged in" : "");
  }
}
