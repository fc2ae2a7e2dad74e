package io.pelvilin.equation;

import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.user.UserKey;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The seam to the Signal service: sends a message to the members of a group.
 */
public interface SignalBridge {

    /**
     * @param expiresInSeconds the message's disappearing timer, 0 for none
     * @param onlyTo           the one member to send to, or null for every member
     */
    void sendSignalGroupMessage(SignalServiceProtos.DataMessage dataMessage, MessageDbRecord messageDbRecord,
                                GroupRecord groupRecord, int expiresInSeconds, UserKey onlyTo) throws Exception;
}
