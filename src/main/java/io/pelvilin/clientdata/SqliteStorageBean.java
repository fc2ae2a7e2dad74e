/*
 * Opens one SQLite file, creates any tables it lacks, and hands its single JDBC connection to five
 * data classes, one for each group of tables, which the services reach through the getters. All
 * table access in the library therefore goes through this one connection. The schema statements
 * finish in the constructor before any data class can run a query.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.poll.PollData;
import io.pelvilin.clientdata.poll.PollVoteData;
import io.pelvilin.clientdata.user.UserData;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The client's storage: one SQLite database file, whose tables are created when missing.
 */
public class SqliteStorageBean {

    /**
     * Run in this order on every open; IF NOT EXISTS leaves existing tables and rows alone when a
     * file is opened again. Each INTEGER PRIMARY KEY is SQLite's row id, which the data classes
     * read back as the generated key. The UNIQUE aci column is what INSERT OR IGNORE in UserData
     * relies on. poll_option has no key of its own and is ordered by position, and
     * poll_vote.options holds comma-separated indexes.
     */
    static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, aci TEXT NOT NULL UNIQUE)",
        "CREATE TABLE IF NOT EXISTS chat_group (id INTEGER PRIMARY KEY, master_key BLOB NOT NULL, revision INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY, sender_id INTEGER, receiver_id INTEGER, timestamp INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS poll (id INTEGER PRIMARY KEY, creator_id INTEGER NOT NULL, target_id INTEGER NOT NULL,"
                + " message_id INTEGER NOT NULL, question TEXT, allow_multiple INTEGER NOT NULL, timestamp INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS poll_option (poll_id INTEGER NOT NULL, position INTEGER NOT NULL, text TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS poll_vote (id INTEGER PRIMARY KEY, poll_id INTEGER NOT NULL, voter_id INTEGER NOT NULL,"
                + " options TEXT NOT NULL, vote_count INTEGER NOT NULL)"
    };

    private final UserData userData;
    private final GroupData groupData;
    private final MessageData messageData;
    private final PollData pollData;
    private final PollVoteData pollVoteData;

    public SqliteStorageBean(Path file) throws SQLException {
        // The SQLite driver creates the file on connect when it does not exist yet.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (var statement = connection.createStatement()) {
            for (String sql : SCHEMA) {
                statement.executeUpdate(sql);
            }
        }
        this.userData = new UserData(connection);
        this.groupData = new GroupData(connection);
        this.messageData = new MessageData(connection);
        this.pollData = new PollData(connection);
        this.pollVoteData = new PollVoteData(connection);
    }

    public UserData getUserData() {
        return userData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public PollData getPollData() {
        return pollData;
    }

    public PollVoteData getPollVoteData() {
        return pollVoteData;
    }
}
