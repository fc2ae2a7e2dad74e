/*
 * A message row as read back: its key, sender, receiver and sent timestamp.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, long timestamp) {
}
