/*
 * Maps ACIs to user keys in the users table; the key is the row id, and the ACI is stored in its
 * string form.
 */
package io.pelvilin.clientdata.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Users by their ACI.
 */
public class UserData {
    private final Connection connection;

    public UserData(Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the key of the user with this ACI, stored first when it is unknown
     */
    public UserKey findOrInsert(UUID aci) {
        // Inserts first and then selects: the UNIQUE constraint turns the insert into a no-op for
        // a known ACI, so two calls with one ACI return the same key.
        try (var insert = connection.prepareStatement("INSERT OR IGNORE INTO users (aci) VALUES (?)");
             var select = connection.prepareStatement("SELECT id FROM users WHERE aci = ?")) {
            insert.setString(1, aci.toString());
            insert.executeUpdate();
            select.setString(1, aci.toString());
            var rs = select.executeQuery();
            rs.next();
            return new UserKey(rs.getLong(1));
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't store user", ex);
        }
    }

    /**
     * @return the ACI of this user, or null when there is none
     */
    public UUID findByKey(UserKey key) {
        try (var select = connection.prepareStatement("SELECT aci FROM users WHERE id = ?")) {
            select.setLong(1, key.id());
            var rs = select.executeQuery();
            // The text is parsed back with UUID.fromString, which matches the toString form that
            // findOrInsert wrote.
            return rs.next() ? UUID.fromString(rs.getString(1)) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't read user", ex);
        }
    }
}
