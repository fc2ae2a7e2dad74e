/*
 * Builds UserRecords from the users table, wrapping the stored UUID as a ServiceId.Aci.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserKey;

import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;

public class UserService {
    private final UserData userData;

    public UserService(SqliteStorageBean db) {
        this.userData = db.getUserData();
    }

    /**
     * @return the user, or null when no user has this key
     */
    public UserRecord getUserByUserKey(UserKey key) {
        UUID aci = userData.findByKey(key);
        return aci == null ? null : new UserRecord(key, new ServiceId.Aci(aci));
    }

    /**
     * @return the user with this ACI, stored first when it is unknown
     */
    public UserRecord getUserByUUID(UUID aci) {
        // Never null: an unknown ACI is stored first, so within one database the same ACI always
        // comes back with the same key.
        return new UserRecord(userData.findOrInsert(aci), new ServiceId.Aci(aci));
    }
}
