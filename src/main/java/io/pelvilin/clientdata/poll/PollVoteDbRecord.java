/*
 * One stored vote: its poll, its voter, the chosen indexes and the voter's vote count.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.user.UserKey;

import java.util.List;

public record PollVoteDbRecord(PollVoteKey key, PollKey pollKey, UserKey voterKey,
                               List<Integer> selectedOptions, int voteCount) {
}
