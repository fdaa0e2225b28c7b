/*
 * Runs the messenger core from the launching Intent and acts as its listener: received texts are
 * stored as sent messages addressed to the parsed user id, received files are written into the
 * app's files directory, presence updates set last-seen times, and each connect sends the queued
 * outbox. onDestroy stops the core.
 */
package ru.pelvilin.messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import core.Core;
import core.MessageListener;

/** Starts the core with the Intent's extras server (host:port), user and token; stores what arrives. */
public class MainActivity extends Activity implements MessageListener {

    private MessageDbHelper db;
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new MessageDbHelper(this);
        Intent intent = getIntent();
        String user = intent.getStringExtra("user");
        try {
            // A non-numeric user fails here before the core starts; this or any exception from
            // startClient becomes a toast and the activity stays open.
            userId = Long.parseLong(user);
            Core.startClient(intent.getStringExtra("server"), user, intent.getStringExtra("token"), this);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        Core.stop();
        super.onDestroy();
    }

    /** On connect, the pending outbox is sent and each message marked sent. */
    @Override
    public void onConnectionStatusChanged(long status) {
        // Status 1 means connected; marking each row 1 after sending removes it from
        // getPendingMessages, so the next connect does not resend it.
        if (status == 1) {
            for (MessageDbHelper.PendingMsg p : db.getPendingMessages()) {
                Core.sendMessage(p.content, p.targetId);
                db.updateMessageStatus(p.id, 1);
            }
        }
    }

    @Override
    public void onFileReceived(String name, byte[] data, long senderId, long timestamp) {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), name))) {
            out.write(data);
        } catch (IOException e) {
        }
    }

    @Override
    public void onMessageReceived(String text, long senderId, long timestamp) {
        // Status 1 keeps received text out of the outbox.
        db.insertMessage(senderId, userId, text, 1);
    }

    @Override
    public void onStatusReceived(long contactId, boolean online, long lastSeen) {
        db.updateLastSeen(contactId, lastSeen);
    }
}
