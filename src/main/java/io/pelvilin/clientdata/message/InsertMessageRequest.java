/*
 * Carries the three values that MessageData.insertMessage writes; the fields are package-private
 * so that class can read them directly.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

/**
 * The values of a message row to be stored; MessageData reads them.
 */
public class InsertMessageRequest {
    /**
     * Both keys must be set before the insert, since an unset key is null and fails when its id is
     * read; an unset timestamp stays 0.
     */
    RecipientKey receiverKey;
    UserKey senderKey;
    long timestamp;

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
