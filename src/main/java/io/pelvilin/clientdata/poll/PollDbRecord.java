/*
 * A poll as PollData stores it: creator, target recipient, carrying message, question, options in
 * index order, multiple-choice flag and timestamp.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;

public record PollDbRecord(PollKey key, UserKey creatorKey, RecipientKey targetKey, MessageKey messageKey,
                           String question, List<String> options, boolean allowMultipleVotes, long timestamp) {
}
