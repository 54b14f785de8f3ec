/*
 * Persists any Serializable value by key. kvSaveObject writes Java-serialized bytes into the kv
 * table, and kvGet reads them back and deserializes them. The static context must be set through
 * setContext before any instance is constructed, because the constructor hands it to
 * SQLiteOpenHelper; PPYGameDatabaseManager checks for this. Each instance keeps one writable
 * connection for its lifetime.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A key/value store of the engine's values (Vector, byte[], Integer, Long), kept Java-serialized
 * in one SQLite table.
 */
public class PPYGameDatabase {
  /**
   * Shared by every instance. It is package-private so PPYGameDatabaseManager can test it for
   * null.
   */
  static Context context;
  private final SQLiteDatabase db;

  public static void setContext(Context c) {
    context = c;
  }

  PPYGameDatabase(String name, int version) {
    db = new SQLiteOpenHelper(context, name, null, version) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each key has at most one row and INSERT OR REPLACE overwrites
        // it.
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value BLOB)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    }.getWritableDatabase();
  }

  /** The object stored under key, or null. */
  public Object kvGet(String key) {
    Cursor c = db.rawQuery("SELECT value FROM kv WHERE key = ?", new String[] { key });
    try {
      // Null values are deleted rather than stored, so null here always means the key is absent.
      if (!c.moveToFirst()) return null;
      return new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0))).readObject();
    } catch (IOException | ClassNotFoundException e) {
      // Unreadable bytes or an unknown class become an unchecked exception, so callers need no
      // throws clause.
      throw new IllegalStateException(e);
    } finally {
      // Runs on every path, including the early null return.
      c.close();
    }
  }

  /** Stores value under key; null removes the key. */
  public void kvSaveObject(String key, Object value) {
    if (value == null) {
      db.execSQL("DELETE FROM kv WHERE key = ?", new Object[] { key });
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      // Closing flushes the object stream's buffer into bytes; reading bytes before this could
      // miss the end of the data.
      out.close();
      db.execSQL("INSERT OR REPLACE INTO kv (key, value) VALUES (?, ?)",
          new Object[] { key, bytes.toByteArray() });
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
