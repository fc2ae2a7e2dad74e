/*
 * Wraps the row id of a message in the message table.
 */
package io.pelvilin.clientdata.message;

public record MessageKey(long id) {
}
