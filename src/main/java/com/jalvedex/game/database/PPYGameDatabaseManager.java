/*
 * A single shared instance that opens databases. It returns null instead of constructing one while
 * PPYGameDatabase has no context set.
 */
package com.jalvedex.game.database;

public class PPYGameDatabaseManager {
  private static final PPYGameDatabaseManager instance = new PPYGameDatabaseManager();

  public static PPYGameDatabaseManager getInstance() {
    return instance;
  }

  /** Opens the database name with the context PPYGameDatabase holds; null when it holds none. */
  public PPYGameDatabase openDatabase(String name, int version) {
    return PPYGameDatabase.context == null ? null : new PPYGameDatabase(name, version);
  }
}
