/*
 * Keeps local messenger data in an SQLite database with two tables: messages, keyed by an
 * autoincrement id, and contacts, keyed by user_id. Each public method gets the database through
 * SQLiteOpenHelper, runs one statement or query, and swallows any exception. On failure a method
 * returns an empty string, 0, or an empty or partly filled list. Contact rows are written
 * update-then-insert, so name and last_seen can be set separately without erasing each other.
 * Message rows with status 0 are read back by getPendingMessages, and updateMessageStatus changes
 * a row's status by id.
 */
package ru.pelvilin.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "faax_messenger.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, while a fresh install goes
     * through onCreate and already has every column.
     */
    private static final int DATABASE_VERSION = 3;

    public MessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // timestamp defaults to SQLite's CURRENT_TIMESTAMP text at insert time, and status
        // defaults to 1.
        db.execSQL("CREATE TABLE messages (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sender_id INTEGER," +
                "target_id INTEGER," +
                "content TEXT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "status INTEGER DEFAULT 1)");

        db.execSQL("CREATE TABLE contacts (" +
                "user_id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "last_seen INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 database gets both ALTERs, and a version 2 database gets
        // only the status one. Existing messages get status 1, so they never appear as pending
        // (status 0).
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN last_seen INTEGER DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE messages ADD COLUMN status INTEGER DEFAULT 1");
        }
    }

    public void insertContact(long userId, String name) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            // Update in place so a known contact's last_seen survives a rename; insert only for
            // unknown users
            int rows = db.update("contacts", values, "user_id = ?", new String[]{ String.valueOf(userId) });
            // rows is 0 only when no contact has this user_id; the insert then adds user_id and
            // name, and last_seen takes its default 0.
            if (rows == 0) {
                values.put("user_id", userId);
                db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
        }
    }

    public void deleteContact(long userId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("contacts", "user_id = ?", new String[]{ String.valueOf(userId) });
        } catch (Exception e) {
        }
    }

    public String getContactName(long userId) {
        // Stays empty for an unknown user, for a NULL name such as on a row created by
        // updateLastSeen, or when the query fails.
        String name = "";
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT name FROM contacts WHERE user_id = ?", 
                    new String[]{ String.valueOf(userId) });
            if (c.moveToFirst()) {
                String result = c.getString(0);
                if (result != null) {
                    name = result;
                }
            }
            c.close();
        } catch (Exception e) {
        }
        return name;
    }

    public void updateLastSeen(long userId, long timestamp) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("last_seen", timestamp);
            // Update in place so the stored name survives; insert only for unknown users
            int rows = db.update("contacts", values, "user_id = ?", new String[]{ String.valueOf(userId) });
            // A row created here has a NULL name, which getContactName and getAllContacts turn
            // into an empty string.
            if (rows == 0) {
                values.put("user_id", userId);
                db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
        }
    }

    public long getLastSeen(long userId) {
        // Stays 0 for an unknown user or a failed query, the same value as the column default.
        long lastSeen = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT last_seen FROM contacts WHERE user_id = ?", 
                    new String[]{ String.valueOf(userId) });
            if (c.moveToFirst()) {
                lastSeen = c.getLong(0);
            }
            c.close();
        } catch (Exception e) {
        }
        return lastSeen;
    }

    /**
     * status is stored as given, so passing 0 makes the row show up in getPendingMessages. SQLite
     * fills in id and timestamp.
     */
    public void insertMessage(long senderId, long targetId, String content, int status) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sender_id", senderId);
            values.put("target_id", targetId);
            values.put("content", content);
            values.put("status", status);
            db.insert("messages", null, values);
        } catch (Exception e) {
        }
    }

    /**
     * msgId is matched against the messages id column, as carried in PendingMsg.id; an unknown id
     * changes no row.
     */
    public void updateMessageStatus(long msgId, int status) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("messages", values, "id = ?", new String[]{ String.valueOf(msgId) });
        } catch (Exception e) {
        }
    }

    /**
     * Message with status 0, with the row id needed by updateMessageStatus.
     */
    public static class PendingMsg {
        public long id;
        public long targetId;
        public String content;
    }

    /**
     * The query has no ORDER BY, so rows come back in whatever order SQLite scans them.
     */
    public List<PendingMsg> getPendingMessages() {
        List<PendingMsg> pending = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT id, target_id, content FROM messages WHERE status = 0", null);
            while (c.moveToNext()) {
                PendingMsg p = new PendingMsg();
                p.id = c.getLong(0);
                p.targetId = c.getLong(1);
                p.content = c.getString(2);
                pending.add(p);
            }
            c.close();
        } catch (Exception e) {
        }
        return pending;
    }

    public static class ChatSummary {
        public long contactId;
        public String lastText;
        public String lastTime;

        public ChatSummary(long contactId, String lastText, String lastTime) {
            this.contactId = contactId;
            this.lastText = lastText;
            this.lastTime = lastTime;
        }
    }

    public List<ChatSummary> getRecentChatSummaries(long currentUserId) {
        List<ChatSummary> summaries = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // A message's contact is its sender unless the current user sent it, otherwise its
            // target. MAX(id) per contact picks the newest message, and the outer query puts the
            // newest chats first. For example, with user 5 and messages 1 (5→7), 2 (7→5) and 3
            // (5→9), the contacts are 7, 7 and 9, the kept ids are 2 and 3, and the output is 9
            // then 7.
            String query = "SELECT contact_id, content, timestamp FROM (" +
                    "  SELECT CASE WHEN sender_id != ? THEN sender_id ELSE target_id END AS contact_id, " +
                    "  content, timestamp, id FROM messages " +
                    "  WHERE id IN (SELECT MAX(id) FROM messages GROUP BY CASE WHEN sender_id != ? THEN sender_id ELSE target_id END)" +
                    ") ORDER BY id DESC";
            
            Cursor c = db.rawQuery(query, new String[]{ 
                    String.valueOf(currentUserId), 
                    String.valueOf(currentUserId) 
            });
            
            if (c.moveToFirst()) {
                do {
                    long otherId = c.getLong(0);
                    // Rows whose contact id reads as 0 are left out of the summaries.
                    if (otherId != 0) {
                        summaries.add(new ChatSummary(otherId, c.getString(1), c.getString(2)));
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
        }
        return summaries;
    }

    public int getMessageCountForChat(long currentId, long otherId) {
        int count = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Counts messages in both directions between the two ids; when both ids are equal,
            // each self-message matches once.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM messages " +
                    "WHERE (sender_id = ? AND target_id = ?) OR (sender_id = ? AND target_id = ?)",
                    new String[]{ String.valueOf(currentId), String.valueOf(otherId), 
                            String.valueOf(otherId), String.valueOf(currentId) });
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        } catch (Exception e) {
        }
        return count;
    }

    public static class Contact {
        public long userId;
        public String name;
        public long lastSeen;

        public Contact(long userId, String name, long lastSeen) {
            this.userId = userId;
            this.name = name;
            this.lastSeen = lastSeen;
        }
    }

    public List<Contact> getAllContacts() {
        List<Contact> contacts = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // In ascending order SQLite sorts NULL names first, and these are then shown as an
            // empty name.
            Cursor c = db.rawQuery("SELECT user_id, name, last_seen FROM contacts ORDER BY name ASC", null);
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(1);
                    contacts.add(new Contact(c.getLong(0), name != null ? name : "", c.getLong(2)));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
        }
        return contacts;
    }

    public static class Message {
        public long senderId;
        public String content;
        public String timestamp;

        public Message(long senderId, String content, String timestamp) {
            this.senderId = senderId;
            this.content = content;
            this.timestamp = timestamp;
        }
    }

    public List<Message> getMessagesForChat(long currentId, long otherId) {
        List<Message> messages = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Sorting by id rather than timestamp keeps insertion order even when timestamps tie.
            Cursor c = db.rawQuery("SELECT sender_id, content, timestamp FROM messages " +
                    "WHERE (sender_id = ? AND target_id = ?) OR (sender_id = ? AND target_id = ?) " +
                    "ORDER BY id ASC", new String[]{ 
                            String.valueOf(currentId), String.valueOf(otherId), 
                            String.valueOf(otherId), String.valueOf(currentId) 
                    });

            if (c.moveToFirst()) {
                do {
                    messages.add(new Message(c.getLong(0), c.getString(1), c.getString(2)));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
        }
        return messages;
    }
}
