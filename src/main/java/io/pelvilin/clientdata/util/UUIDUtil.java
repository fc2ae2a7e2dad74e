/*
 * Converts between a UUID and 16 bytes, with the most significant half first.
 */
package io.pelvilin.clientdata.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The 16-byte big-endian form of a UUID, as the wire format carries an ACI.
 */
public class UUIDUtil {

    public static byte[] toByteArray(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /**
     * Reads two longs, so an array shorter than 16 bytes throws BufferUnderflowException, and any
     * bytes after the first 16 are ignored.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        var buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
