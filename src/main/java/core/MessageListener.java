/*
 * Callbacks for four events: connection status, a received file, a received message, and a user's
 * presence.
 */
package core;

public interface MessageListener {
	void onConnectionStatusChanged(long status);

	void onFileReceived(String name, byte[] data, long senderId, long timestamp);

	void onMessageReceived(String text, long senderId, long timestamp);

	void onStatusReceived(long userId, boolean online, long lastSeen);
}
