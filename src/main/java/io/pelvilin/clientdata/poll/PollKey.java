/*
 * Wraps the row id of a poll in the poll table.
 */
package io.pelvilin.clientdata.poll;

public record PollKey(long id) {
}
