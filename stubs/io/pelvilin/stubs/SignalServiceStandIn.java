/*
 * Stand-in for the Signal service, which these machines cannot reach. It is not the service: it keeps
 * every group message it is handed, as the serialized DataMessage with the group's master key, in
 * order, and hands a group's messages out to whoever reads them, so that one member's messages can be
 * delivered to another.
 */
package io.pelvilin.stubs;

import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.SignalBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceStandIn implements SignalBridge {

    record GroupMessage(byte[] masterKey, byte[] dataMessage) {
    }

    private final List<GroupMessage> messages = new ArrayList<>();

    @Override
    public synchronized void sendSignalGroupMessage(SignalServiceProtos.DataMessage dataMessage,
                                                    MessageDbRecord messageDbRecord, GroupRecord groupRecord,
                                                    int expiresInSeconds, UserKey onlyTo) {
        messages.add(new GroupMessage(groupRecord.masterKeyBytes(), dataMessage.toByteArray()));
    }

    /**
     * Hands out the group's messages that no one has read yet, oldest first, as serialized DataMessages.
     */
    public synchronized List<byte[]> takeGroupMessages(byte[] masterKey) {
        var answer = new ArrayList<byte[]>();
        for (var it = messages.iterator(); it.hasNext(); ) {
            var message = it.next();
            if (Arrays.equals(message.masterKey(), masterKey)) {
                answer.add(message.dataMessage());
                it.remove();
            }
        }
        return answer;
    }
}
