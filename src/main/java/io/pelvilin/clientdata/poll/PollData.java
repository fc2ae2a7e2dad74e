/*
 * Stores polls in two tables: one poll row, and one poll_option row per option, whose position is
 * that option's index in the list. createPoll writes both and returns the record with its new key.
 * Every read goes through read, which runs the caller's poll query and then one option query per
 * poll row to rebuild the options in order. The option index that votes use is therefore the
 * position column.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls, with their options kept one row each, in their order.
 */
public class PollData {
    /**
     * Column order matters, because read takes the columns by index 1 to 7 in exactly this order.
     */
    static final String SELECT_POLL = "SELECT id, creator_id, target_id, message_id, question, allow_multiple, timestamp FROM poll";

    private final Connection connection;

    public PollData(Connection connection) {
        this.connection = connection;
    }

    /**
     * The key in the given record is ignored, and the record returned carries the generated one
     * instead.
     */
    public PollDbRecord createPoll(PollDbRecord record) {
        try (var insert = connection.prepareStatement("INSERT INTO poll (creator_id, target_id, message_id, question,"
                + " allow_multiple, timestamp) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
             var insertOption = connection.prepareStatement("INSERT INTO poll_option (poll_id, position, text) VALUES (?, ?, ?)")) {
            insert.setLong(1, record.creatorKey().id());
            insert.setLong(2, record.targetKey().id());
            insert.setLong(3, record.messageKey().id());
            insert.setString(4, record.question());
            // The flag goes in through setBoolean and comes back through getBoolean in read.
            insert.setBoolean(5, record.allowMultipleVotes());
            insert.setLong(6, record.timestamp());
            insert.executeUpdate();
            var keys = insert.getGeneratedKeys();
            keys.next();
            var key = new PollKey(keys.getLong(1));
            // For the options Pizza and Sushi this writes positions 0 and 1, the same indexes that
            // votes use; an empty list writes no option rows.
            for (int i = 0; i < record.options().size(); i++) {
                insertOption.setLong(1, key.id());
                insertOption.setInt(2, i);
                insertOption.setString(3, record.options().get(i));
                insertOption.executeUpdate();
            }
            // The options are copied with List.copyOf, so later changes to the caller's list do
            // not show in the returned record.
            return new PollDbRecord(key, record.creatorKey(), record.targetKey(), record.messageKey(),
                    record.question(), List.copyOf(record.options()), record.allowMultipleVotes(), record.timestamp());
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't store poll", ex);
        }
    }

    /**
     * @return the poll, or null when no poll has this key
     */
    public PollDbRecord findByKey(PollKey key) {
        try (var select = connection.prepareStatement(SELECT_POLL + " WHERE id = ?")) {
            select.setLong(1, key.id());
            var polls = read(select);
            // id is the primary key, so at most one row comes back.
            return polls.isEmpty() ? null : polls.getFirst();
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't read poll", ex);
        }
    }

    /**
     * @return the polls sent to this recipient, oldest first
     */
    public List<PollDbRecord> findByTarget(RecipientKey targetKey) {
        try (var select = connection.prepareStatement(SELECT_POLL + " WHERE target_id = ? ORDER BY id")) {
            select.setLong(1, targetKey.id());
            return read(select);
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't read polls", ex);
        }
    }

    /**
     * Unlike the other readers, this one passes SQLException to its caller instead of wrapping it.
     */
    public List<PollDbRecord> findAll() throws SQLException {
        try (var select = connection.prepareStatement(SELECT_POLL + " ORDER BY id")) {
            return read(select);
        }
    }

    /**
     * The caller's statement must select SELECT_POLL's columns in order. Each poll row costs one
     * more query, which reuses a single prepared statement with the new poll id, and a poll with
     * no option rows gets an empty list.
     */
    private List<PollDbRecord> read(PreparedStatement select) throws SQLException {
        var answer = new ArrayList<PollDbRecord>();
        try (var rs = select.executeQuery();
             var selectOptions = connection.prepareStatement("SELECT text FROM poll_option WHERE poll_id = ? ORDER BY position")) {
            while (rs.next()) {
                selectOptions.setLong(1, rs.getLong(1));
                var options = new ArrayList<String>();
                var optionRows = selectOptions.executeQuery();
                while (optionRows.next()) {
                    options.add(optionRows.getString(1));
                }
                answer.add(new PollDbRecord(new PollKey(rs.getLong(1)), new UserKey(rs.getLong(2)),
                        new RecipientKey(rs.getLong(3)), new MessageKey(rs.getLong(4)), rs.getString(5),
                        List.copyOf(options), rs.getBoolean(6), rs.getLong(7)));
            }
        }
        return answer;
    }
}
