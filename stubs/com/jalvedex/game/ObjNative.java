// Stand-in for the script engine's handle on a script object (a function or a value). It holds
// the name it was made with.
package com.jalvedex.game;

public class ObjNative {
  private final String name;

  public ObjNative(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
