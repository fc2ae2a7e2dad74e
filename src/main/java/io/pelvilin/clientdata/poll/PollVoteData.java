/*
 * Appends every vote as a new poll_vote row and reads a poll's votes back in the order they were
 * stored. A voter's earlier votes are never updated or removed, so choosing each voter's latest
 * vote is left to whoever reads them. The selected indexes pass through a comma-separated string
 * in both directions.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.user.UserKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Every vote is kept as a row of its own; the selected option indexes are stored as a comma-separated
 * list, empty for a vote for nothing.
 */
public class PollVoteData {
    private final Connection connection;

    public PollVoteData(Connection connection) {
        this.connection = connection;
    }

    /**
     * The record's key is ignored and the generated one is returned. Indexes [1, 2] are stored as
     * "1,2" and [] as the empty string, and voteCount is stored as given.
     */
    public PollVoteDbRecord vote(PollVoteDbRecord record) {
        try (var insert = connection.prepareStatement("INSERT INTO poll_vote (poll_id, voter_id, options, vote_count)"
                + " VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            insert.setLong(1, record.pollKey().id());
            insert.setLong(2, record.voterKey().id());
            insert.setString(3, record.selectedOptions().stream().map(String::valueOf).collect(Collectors.joining(",")));
            insert.setInt(4, record.voteCount());
            insert.executeUpdate();
            var keys = insert.getGeneratedKeys();
            keys.next();
            return new PollVoteDbRecord(new PollVoteKey(keys.getLong(1)), record.pollKey(), record.voterKey(),
                    List.copyOf(record.selectedOptions()), record.voteCount());
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't store vote", ex);
        }
    }

    /**
     * ORDER BY id returns the votes in the order they were inserted.
     */
    public List<PollVoteDbRecord> findByPoll(PollKey pollKey) {
        try (var select = connection.prepareStatement("SELECT id, voter_id, options, vote_count FROM poll_vote"
                + " WHERE poll_id = ? ORDER BY id")) {
            select.setLong(1, pollKey.id());
            var rs = select.executeQuery();
            var answer = new ArrayList<PollVoteDbRecord>();
            while (rs.next()) {
                // The empty string has to be caught before split, because splitting it gives one
                // empty piece that Integer.valueOf would reject; "1,2" becomes [1, 2].
                var options = rs.getString(3).isEmpty() ? List.<Integer>of()
                        : Arrays.stream(rs.getString(3).split(",")).map(Integer::valueOf).toList();
                answer.add(new PollVoteDbRecord(new PollVoteKey(rs.getLong(1)), pollKey, new UserKey(rs.getLong(2)),
                        options, rs.getInt(4)));
            }
            return answer;
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't read votes", ex);
        }
    }
}
