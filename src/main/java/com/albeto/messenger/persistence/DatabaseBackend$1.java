package com.albeto.messenger.persistence;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

import java.util.Iterator;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Iterable over all messages of one conversation, oldest first by timeSent ASC. Each iterator()
 * call runs its own query, whose cursor is closed once the iteration has passed the last row.
 */
public final class DatabaseBackend$1 implements Iterable<Message> {
    final DatabaseBackend this$0;
    final Conversation val$conversation;

    public DatabaseBackend$1(DatabaseBackend databaseBackend, Conversation conversation) {
        this.this$0 = databaseBackend;
        this.val$conversation = conversation;
    }

    @Override
    public final Iterator<Message> iterator() {
        class MessageIterator implements Iterator {
            SQLiteDatabase db = DatabaseBackend$1.this.this$0.getReadableDatabase(DatabaseBackend.getDatabaseKey());
            String[] selectionArgs = {DatabaseBackend$1.this.val$conversation.uuid};
            Cursor cursor = db.query("messages", null,"conversationUuid=?", this.selectionArgs, null,  null,"timeSent ASC", null);

            public MessageIterator(){
                // On an empty result the cursor is already after the last row, so it is closed
                // and hasNext() returns false straight away.
                if (!this.cursor.moveToFirst()) {
                    this.cursor.close();
                }
            }


            @Override
            public boolean hasNext() {
                return !this.cursor.isClosed() && !this.cursor.isAfterLast();
            }

            @Override
            public Object next() {
                // Reads the current row before advancing, so the first call returns the row placed
                // by the constructor.
                Message message = Message.fromCursor(this.cursor);
                if (!this.cursor.moveToNext()) {
                    this.cursor.close();
                }
                return message;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        return new MessageIterator();
    }
}
