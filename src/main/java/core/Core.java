/*
 * Declares static native calls that take a server, user and token with a MessageListener, text or
 * file bytes with a numeric target id, and no-argument reconnect and stop. The class cannot be
 * instantiated, and its native side is set up once in a static block the first time the class is
 * used.
 */
package core;

import go.Seq;

// Package core implements Go bindings for messenger core.
public abstract class Core {
  static {
    // Seq is touched before _init so that its static initialization has already run when this
    // package's native setup begins.
    Seq.touch();
    _init();
  }

  private Core() {} // uninstantiable

  public static void touch() {}

  private static native void _init();

  public static native void reconnect();
  public static native void sendFile(java.lang.String name, byte[] data, long targetId);
  public static native void sendMessage(java.lang.String text, long targetId);
  public static native void startClient(java.lang.String server, java.lang.String user, java.lang.String token, core.MessageListener listener) throws java.lang.Exception;
  public static native void stop();

  /**
   * A MessageListener whose methods are native; refnum identifies the native-side object, the
   * constructor registers it with Seq.trackGoRef, and incRefnum calls Seq.incGoRef before
   * returning the same refnum.
   */
  private static final class proxyMessageListener implements Seq.Proxy, core.MessageListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyMessageListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void onConnectionStatusChanged(long status);
    @Override public native void onFileReceived(java.lang.String name, byte[] data, long senderId, long timestamp);
    @Override public native void onMessageReceived(java.lang.String text, long senderId, long timestamp);
    @Override public native void onStatusReceived(long userId, boolean online, long lastSeen);
  }
}
