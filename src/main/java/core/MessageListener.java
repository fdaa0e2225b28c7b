package core;

/**
 * This is implemented on the Java side and passed to Core.startClient.
 */
public interface MessageListener {
	void onConnectionStatusChanged(long p0);

	void onFileReceived(String p0, byte[] p1, long p2, long p3);

	void onMessageReceived(String p0, long p1, long p2);

	void onStatusReceived(long p0, boolean p1, long p2);
}
