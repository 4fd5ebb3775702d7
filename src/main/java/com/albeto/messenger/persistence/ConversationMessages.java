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
public final class ConversationMessages implements Iterable<Message> {
    final DatabaseBackend backend;
    final Conversation conversation;

    public ConversationMessages(DatabaseBackend databaseBackend, Conversation conversation) {
        this.backend = databaseBackend;
        this.conversation = conversation;
    }

    @Override
    public final Iterator<Message> iterator() {
        class MessageIterator implements Iterator {
            SQLiteDatabase db = ConversationMessages.this.backend.getReadableDatabase(DatabaseBackend.getDatabaseKey());
            String[] selectionArgs = {ConversationMessages.this.conversation.uuid};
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
