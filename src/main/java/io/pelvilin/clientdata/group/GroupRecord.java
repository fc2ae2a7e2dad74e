/*
 * A group's recipient, master key bytes and revision as chat_group stores them.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record GroupRecord(RecipientRecord recipient, byte[] masterKeyBytes, int revision) {
}
