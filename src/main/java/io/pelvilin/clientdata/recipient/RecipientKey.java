/*
 * Identifies a recipient by row id; for a group this is its chat_group id.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientKey(long id) {
}
