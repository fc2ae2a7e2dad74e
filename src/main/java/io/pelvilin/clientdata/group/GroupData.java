/*
 * Stores groups in chat_group and reads them back by recipient key, because a group's row id
 * doubles as its recipient key. Each store adds a new row, so storing one master key twice gives
 * two groups with different keys.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Groups, each a recipient whose key is its row id.
 */
public class GroupData {
    private final Connection connection;

    public GroupData(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns the generated row id as the group's recipient key; in a new file the first group
     * gets key 1. Any SQLException is rethrown as IllegalStateException.
     */
    public GroupRecord store(byte[] masterKeyBytes, int revision) {
        try (var insert = connection.prepareStatement("INSERT INTO chat_group (master_key, revision) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            insert.setBytes(1, masterKeyBytes);
            insert.setInt(2, revision);
            insert.executeUpdate();
            var keys = insert.getGeneratedKeys();
            keys.next();
            return new GroupRecord(new RecipientRecord(new RecipientKey(keys.getLong(1))), masterKeyBytes, revision);
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't store group", ex);
        }
    }

    /**
     * @return the group, or null when no group has this key
     */
    public GroupRecord findByRecipientKey(RecipientKey key) {
        try (var select = connection.prepareStatement("SELECT master_key, revision FROM chat_group WHERE id = ?")) {
            select.setLong(1, key.id());
            var rs = select.executeQuery();
            // The record reuses the given key and takes the master key blob and revision from the
            // row.
            return rs.next() ? new GroupRecord(new RecipientRecord(key), rs.getBytes(1), rs.getInt(2)) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't read group", ex);
        }
    }
}
