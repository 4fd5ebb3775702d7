package com.albeto.messenger.persistence;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Iterable over all messages of one conversation, oldest first by timeSent ASC. Each iterator()
 * call runs its own query and reads its rows at once, so its cursor is closed before the iteration
 * starts, also for an iteration that stops early.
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
            List<Message> messages = new ArrayList<>();
            int position = 0;

            public MessageIterator(){
                try {
                    while (this.cursor.moveToNext()) {
                        this.messages.add(Message.fromCursor(this.cursor));
                    }
                } finally {
                    this.cursor.close();
                }
            }


            @Override
            public boolean hasNext() {
                return this.position < this.messages.size();
            }

            @Override
            public Object next() {
                return this.messages.get(this.position++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        return new MessageIterator();
    }
}
