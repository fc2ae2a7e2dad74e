/*
 * Wraps the row id of a user in the users table.
 */
package io.pelvilin.clientdata.user;

public record UserKey(long id) {
}
