/*
 * Passes message inserts and lookups straight to the MessageData of the given database; a key that
 * names no message gives null.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;

public class MessageService {
    private final MessageData messageData;

    public MessageService(SqliteStorageBean db) {
        this.messageData = db.getMessageData();
    }

    /**
     * The new message's key is its row id.
     */
    public MessageKey insertMessage(InsertMessageRequest request) {
        return messageData.insertMessage(request);
    }

    public MessageDbRecord findByMessageKey(MessageKey key) {
        return messageData.findByKey(key);
    }
}
