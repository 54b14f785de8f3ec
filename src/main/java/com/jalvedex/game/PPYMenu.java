/*
 * A tree node for the options menu: each entry holds a title, an icon id and an ObjNative action,
 * with its children in subs. clean recurses, so every action at any depth under an entry is
 * dropped.
 */
package com.jalvedex.game;

import java.util.List;
import java.util.Vector;

/**
 * An options-menu entry registered by the script. An entry with subs shows as a submenu.
 */
public class PPYMenu {
  private String title;
  private int icon;
  private ObjNative action;
  /**
   * The list is a Vector, so adds from several threads are synchronized. getSubs returns this same
   * list, and callers add children through it.
   */
  private List<PPYMenu> subs = new Vector<PPYMenu>();

  public PPYMenu(String title, int icon, ObjNative action) {
    this.title = title;
    this.icon = icon;
    this.action = action;
  }

  public String getTitle() {
    return title;
  }

  /** A drawable resource id, 0 for none. */
  public int getIcon() {
    return icon;
  }

  public ObjNative getAction() {
    return action;
  }

  public List<PPYMenu> getSubs() {
    return subs;
  }

  public boolean isSubMenu() {
    return subs.size() > 0;
  }

  /** Drops the action, here and in every sub. */
  public void clean() {
    action = null;
    for (PPYMenu sub : subs) {
      sub.clean();
    }
  }
}
