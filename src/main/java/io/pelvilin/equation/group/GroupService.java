/*
 * Passes group storage and lookup straight to the GroupData of the given database.
 */
package io.pelvilin.equation.group;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;

public class GroupService {
    private final GroupData groupData;

    public GroupService(SqliteStorageBean db) {
        this.groupData = db.getGroupData();
    }

    /**
     * Stores a group that this client has learnt of, by its master key and revision.
     */
    public GroupRecord storeGroup(byte[] masterKeyBytes, int revision) {
        // Every call adds a new group row, even for a master key that is already stored.
        return groupData.store(masterKeyBytes, revision);
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey key) {
        return groupData.findByRecipientKey(key);
    }
}
