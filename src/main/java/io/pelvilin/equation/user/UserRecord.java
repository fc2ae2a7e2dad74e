/*
 * A user as a database key and an ACI; the key is meaningful only in the database it came from.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.user.UserKey;

import org.signal.libsignal.protocol.ServiceId;

public record UserRecord(UserKey key, ServiceId.Aci aci) {
}
