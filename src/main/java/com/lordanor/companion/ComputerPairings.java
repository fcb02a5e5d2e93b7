/*
 * Keeps up to 32 paired computers, each with an id, display name and token, in insertion order.
 * add and restore both pass through the validation in restore, and authorized matches a request
 * header against "Bearer " plus each stored token. Every method is synchronized on the instance,
 * so the map is only touched under that lock.
 */
package com.lordanor.companion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ComputerPairings {
  static final class Computer {
    final String id;
    final String name;
    final String token;

    Computer(String id, String name, String token) {
      this.id = id;
      this.name = name;
      this.token = token;
    }
  }

  private static final int MAX_COMPUTERS = 32;
  private final Map<String, Computer> computers = new LinkedHashMap<>();

  synchronized void restore(String id, String name, String token) {
    // Bad ids or tokens, a token that is already paired, or a full list make this return silently
    // without any change.
    if (id == null || !id.matches("[a-f0-9-]{36}")
      || token == null || !token.matches("[a-f0-9]{64}")) return;
    for (Computer computer : computers.values()) {
      if (computer.token.equals(token)) return;
    }
    if (computers.size() >= MAX_COMPUTERS) return;
    String clean = name == null ? "Computer" : name.trim();
    if (clean.isEmpty()) clean = "Computer";
    // An existing id is overwritten in place; names are trimmed, default to "Computer" when blank,
    // and are cut to 60 characters.
    computers.put(id, new Computer(id, clean.substring(0, Math.min(60, clean.length())), token));
  }

  synchronized boolean add(String name, String token) {
    if (computers.size() >= MAX_COMPUTERS) return false;
    int before = computers.size();
    restore(UUID.randomUUID().toString(), name, token);
    // restore reports nothing, so growth of the map is the only sign that the token was accepted.
    return computers.size() > before;
  }

  synchronized boolean authorized(String header) {
    if (header == null) return false;
    byte[] supplied = header.getBytes(StandardCharsets.UTF_8);
    // Constant-time comparison against each paired token
    for (Computer computer : computers.values()) {
      byte[] expected = ("Bearer " + computer.token).getBytes(StandardCharsets.UTF_8);
      if (MessageDigest.isEqual(supplied, expected)) return true;
    }
    return false;
  }

  synchronized void remove(String id) {
    computers.remove(id);
  }

  synchronized List<Computer> list() {
    return new ArrayList<>(computers.values());
  }
}
