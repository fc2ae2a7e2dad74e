/*
 * Wraps the row id of a vote in the poll_vote table.
 */
package io.pelvilin.clientdata.poll;

public record PollVoteKey(long id) {
}
