/*
 * Writes and reads rows of the message table, which holds only sender, receiver and sent
 * timestamp. A message's key is its row id, and the poll table refers to it through message_id.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MessageData {
    private final Connection connection;

    public MessageData(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns the new row id as the message key; SQL failures become IllegalStateException.
     */
    public MessageKey insertMessage(InsertMessageRequest request) {
        try (var insert = connection.prepareStatement("INSERT INTO message (sender_id, receiver_id, timestamp) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            insert.setLong(1, request.senderKey.id());
            insert.setLong(2, request.receiverKey.id());
            insert.setLong(3, request.timestamp);
            insert.executeUpdate();
            var keys = insert.getGeneratedKeys();
            keys.next();
            return new MessageKey(keys.getLong(1));
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't store message", ex);
        }
    }

    /**
     * @return the message, or null when no message has this key
     */
    public MessageDbRecord findByKey(MessageKey key) {
        try (var select = connection.prepareStatement("SELECT sender_id, receiver_id, timestamp FROM message WHERE id = ?")) {
            select.setLong(1, key.id());
            var rs = select.executeQuery();
            // The stored ids are wrapped back into UserKey and RecipientKey without checking that
            // such a user or recipient exists.
            return rs.next() ? new MessageDbRecord(key, new UserKey(rs.getLong(1)),
                    new RecipientKey(rs.getLong(2)), rs.getLong(3)) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't read message", ex);
        }
    }
}
