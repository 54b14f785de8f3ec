/*
 * Dispatches server frames by command number. registerCmds maps each command to an
 * insertion-ordered set of handlers, and frameReceived reads element 0 of a frame and calls that
 * command's handlers in registration order. setConnected stores the flag and calls every
 * delegate's established or lost method on the calling thread. The handler map is guarded by this
 * object's lock. Delegates sit in a copy-on-write list, so a delegate may add or remove delegates
 * while being notified without breaking the loop.
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub of the game-server connection: handlers register for commands, delegates hear when the
 * connection is established or lost. The connection itself calls frameReceived and setConnected.
 */
public class PapayaThreadManager {
  public interface PotpConnectionDelegate {
    void onConnectionLost();

    void onConnectionEstablished();
  }

  public interface CmdHandler {
    void handleServerResponse(Vector<Object> data);
  }

  /**
   * Each command has a LinkedHashSet, so registering the same handler twice for a command keeps
   * one entry at its first position.
   */
  private final Map<Integer, Set<CmdHandler>> handlers = new HashMap<Integer, Set<CmdHandler>>();
  private final List<PotpConnectionDelegate> delegates =
      new CopyOnWriteArrayList<PotpConnectionDelegate>();
  /**
   * The flag is volatile, so isConnected sees the latest setConnected from any thread without
   * locking.
   */
  private volatile boolean connected = false;

  public synchronized void registerCmds(CmdHandler handler, int... cmds) {
    for (int cmd : cmds) {
      Set<CmdHandler> set = handlers.get(cmd);
      if (set == null) {
        set = new LinkedHashSet<CmdHandler>();
        handlers.put(cmd, set);
      }
      set.add(handler);
    }
  }

  public synchronized void unregisterCmd(CmdHandler handler, int cmd) {
    Set<CmdHandler> set = handlers.get(cmd);
    // An emptied set stays in the map, and frameReceived then copies an empty list and calls no
    // handler.
    if (set != null) set.remove(handler);
  }

  public boolean isConnected() {
    return connected;
  }

  public void addConnectionDelegate(PotpConnectionDelegate delegate) {
    delegates.add(delegate);
  }

  public void removeConnectionDelegate(PotpConnectionDelegate delegate) {
    delegates.remove(delegate);
  }

  /** Hands a received frame, whose element 0 is the command, to each handler of that command. */
  public void frameReceived(Vector<Object> frame) {
    List<CmdHandler> targets;
    synchronized (this) {
      // Element 0 may be a Number or text, and LangUtils.intValue converts either; for example,
      // the bytes of "22" give 22.
      Set<CmdHandler> set = handlers.get(LangUtils.intValue(frame.get(0)));
      if (set == null) return;
      // The copy is taken under the lock so that handlers run outside it. A handler can then
      // register or unregister commands, even its own, without a ConcurrentModificationException
      // and without holding the lock while it works.
      targets = new ArrayList<CmdHandler>(set);
    }
    for (CmdHandler handler : targets) {
      handler.handleServerResponse(frame);
    }
  }

  public void setConnected(boolean connected) {
    // The flag is stored before notifying, so a delegate that calls isConnected sees the new
    // state.
    this.connected = connected;
    for (PotpConnectionDelegate delegate : delegates) {
      if (connected) {
        delegate.onConnectionEstablished();
      } else {
        delegate.onConnectionLost();
      }
    }
  }
}
