/*
 * Runs MainActivity under Robolectric against a separate server process and polls the shared
 * MessageDbHelper database and files directory for what the core's callbacks write. start()
 * connects as user 5, and tearDown destroys the activity, which stops the core, before killing the
 * server.
 */
package ru.pelvilin.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import core.Core;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** MainActivity against the stub server, which each test starts on a free port. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private MessageDbHelper db;
    private Process server;
    private String address;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = new MessageDbHelper(app);
        // The executable comes from the server system property; port 0 lets the OS choose, and the
        // first line the process prints is used as the address.
        server = new ProcessBuilder(System.getProperty("server"), "127.0.0.1:0").start();
        address = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.destroy();
    }

    private MainActivity start() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("server", address).putExtra("user", "5").putExtra("token", "secret");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void connectRecordsOwnPresenceAndSendsTheOutbox() throws Exception {
        // A queued self-message: the count of 2 expects this row, now marked sent, plus the copy
        // delivered back to user 5.
        db.insertMessage(5, 5, "queued", 0);
        MainActivity activity = start();
        assertEquals("AppTheme", app.getResources().getResourceEntryName(activity.getApplicationInfo().theme));
        await(() -> db.getLastSeen(5) > 0 && db.getPendingMessages().isEmpty());
        await(() -> db.getMessageCountForChat(5, 5) == 2);
    }

    @Test
    public void textAndFileToSelfLandWithTheSendersId() throws Exception {
        MainActivity activity = start();
        Core.sendMessage("hello", 5);
        Core.sendFile("note.bin", new byte[]{ 0, 1, 2 }, 5);
        await(() -> db.getMessageCountForChat(5, 5) == 1);
        // The sender id comes from the callback; the activity's own user id is only the target.
        assertEquals(5, db.getMessagesForChat(5, 5).get(0).senderId);
        assertEquals("hello", db.getMessagesForChat(5, 5).get(0).content);
        File file = new File(activity.getFilesDir(), "note.bin");
        // The file arrives through its own callback, so its length is polled before the bytes are
        // read.
        await(() -> file.length() == 3);
        assertArrayEquals(new byte[]{ 0, 1, 2 }, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reconnectConnectsAgain() throws Exception {
        start();
        await(() -> db.getLastSeen(5) > 0);
        // Queued after the first connect has drained the outbox, so only the connect that follows
        // reconnect can send it.
        db.insertMessage(5, 7, "after reconnect", 0);
        Core.reconnect();
        await(() -> db.getPendingMessages().isEmpty());
    }

    @Test
    public void nothingArrivesAfterStop() throws Exception {
        start();
        await(() -> db.getLastSeen(5) > 0);
        controller.destroy();
        // Cleared so tearDown does not destroy the activity twice.
        controller = null;
        Core.sendMessage("late", 5);
        // With nothing expected to arrive there is no condition to poll, so a fixed wait is used.
        Thread.sleep(500);
        assertEquals(0, db.getMessageCountForChat(5, 5));
    }

    @Test
    public void unreachableServerShowsItsErrorAndStaysOpen() throws Exception {
        server.destroy();
        // Waiting for the process to exit makes the connection fail in startClient, whose message
        // reaches the toast.
        server.waitFor();
        MainActivity activity = start();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        assertFalse(activity.isFinishing());
    }
}
