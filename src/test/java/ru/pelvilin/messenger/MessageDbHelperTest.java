/*
 * Tests MessageDbHelper under Robolectric on the application context: creation at schema version
 * 3, upgrade of a hand-built version 1 file, contacts with names and last-seen times, the outbox,
 * per-user chat summaries and a single chat. Status 0 marks a pending message and 1 a sent one.
 */
package ru.pelvilin.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDbHelperTest {

    private Context context;
    private MessageDbHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new MessageDbHelper(context);
    }

    @Test
    public void createsVersion3WhereAMessageWithoutStatusIsNotPending() {
        // Raw SQL leaves status to the column default; an empty outbox shows that default is not
        // 0.
        db.getWritableDatabase().execSQL("INSERT INTO messages (sender_id, target_id, content) VALUES (1, 2, 'a')");
        assertEquals(3, db.getReadableDatabase().getVersion());
        assertTrue(db.getPendingMessages().isEmpty());
    }

    @Test
    public void upgradesVersion1WithBothColumnsAndTheirDefaults() {
        // Version 1 layout under the helper's database name, with no status or last-seen columns,
        // so the helper's next open must upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("faax_messenger.db"), null);
        old.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, sender_id INTEGER, target_id INTEGER, content TEXT)");
        old.execSQL("CREATE TABLE contacts (user_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("INSERT INTO messages (sender_id, target_id, content) VALUES (1, 2, 'old')");
        old.execSQL("INSERT INTO contacts VALUES (2, 'Bob')");
        old.setVersion(1);
        old.close();

        Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM messages", null);
        assertTrue(c.moveToFirst());
        // The upgrade gives existing rows status 1, so old messages are not resent.
        assertEquals(1, c.getInt(0));
        c.close();
        db.updateLastSeen(2, 500);
        assertEquals(500, db.getLastSeen(2));
        assertEquals("Bob", db.getContactName(2));
    }

    @Test
    public void savesListsAndRemovesContacts() {
        db.insertContact(2, "Bob");
        db.insertContact(1, "Ann");
        db.insertContact(3, "Cid");
        db.deleteContact(3);
        List<MessageDbHelper.Contact> all = db.getAllContacts();
        assertEquals(2, all.size());
        // Ann was inserted after Bob yet comes first; she is first both by id and by name, so the
        // list is sorted by one of them.
        assertEquals(1, all.get(0).userId);
        assertEquals("Ann", all.get(0).name);
        assertEquals("Bob", db.getContactName(2));
        // A deleted or unknown contact reads as the empty string.
        assertEquals("", db.getContactName(3));
    }

    @Test
    public void lastSeenOfAnUnknownUserIsRecordedAndSurvivesARename() {
        // Last seen is stored for a user with no contact row; insertContact then sets the name and
        // keeps 1234.
        db.updateLastSeen(2, 1234);
        assertEquals(1234, db.getLastSeen(2));
        assertEquals("", db.getContactName(2));
        db.insertContact(2, "Bob");
        assertEquals("Bob", db.getContactName(2));
        assertEquals(1234, db.getLastSeen(2));
    }

    @Test
    public void pendingMessagesLeaveTheOutboxWhenMarkedSent() {
        db.insertMessage(1, 2, "sent", 1);
        db.insertMessage(1, 3, "queued", 0);
        List<MessageDbHelper.PendingMsg> pending = db.getPendingMessages();
        assertEquals(1, pending.size());
        // Only the status 0 row comes back, with its id used to mark it sent.
        assertEquals(3, pending.get(0).targetId);
        assertEquals("queued", pending.get(0).content);
        db.updateMessageStatus(pending.get(0).id, 1);
        assertTrue(db.getPendingMessages().isEmpty());
    }

    @Test
    public void chatListNamesTheOtherPartyAndItsNewestMessage() {
        db.insertMessage(5, 7, "to 7", 1);
        db.insertMessage(9, 5, "from 9", 1);
        db.insertMessage(7, 5, "from 7", 1);
        // For user 5, messages with 7 in both directions make one chat and 9 another; 7 leads
        // because its newest row, from 7, was inserted last, and lastText holds that newest
        // message whichever side sent it.
        List<MessageDbHelper.ChatSummary> chats = db.getRecentChatSummaries(5);
        assertEquals(2, chats.size());
        assertEquals(7, chats.get(0).contactId);
        assertEquals("from 7", chats.get(0).lastText);
        assertEquals(9, chats.get(1).contactId);
        assertEquals("from 9", chats.get(1).lastText);
    }

    @Test
    public void oneChatHoldsBothDirectionsInOrder() {
        db.insertMessage(1, 2, "hi", 1);
        db.insertMessage(3, 1, "other chat", 1);
        db.insertMessage(2, 1, "hello", 1);
        List<MessageDbHelper.Message> chat = db.getMessagesForChat(1, 2);
        assertEquals(2, chat.size());
        assertEquals("hi", chat.get(0).content);
        assertEquals(2, chat.get(1).senderId);
        // The 3-to-1 row is excluded, rows keep insertion order, and swapping the two ids still
        // counts 2.
        assertEquals(2, db.getMessageCountForChat(2, 1));
    }
}
