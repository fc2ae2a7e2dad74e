/*
 * A recipient known only by its key.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key) {
}
