/*
 * Builds the services for one account over one database and holds them, together with the account,
 * the messaging client and the bridge; the poll service is handed the manager itself.
 * getMessageRecordFromDb turns a stored message row into the record the user interface sees,
 * resolving the sender and any poll the message holds. Construction stores the account's ACI as a
 * user if the database lacks it.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.group.GroupService;
import io.pelvilin.equation.message.MessageService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserService;

import java.util.UUID;

/**
 * The core of the library, created by the user interface for one account and its database.
 */
public class EquationManager {
    private final UserService userService;
    private final MessageService messageService;
    private final GroupService groupService;
    private final Account account;
    private final PollService pollService;
    /**
     * Both start as null and are set by the caller after construction, as the example and the test
     * do right away.
     */
    private MessagingClient waveClient;
    private SignalBridge signalBridge;

    public EquationManager(SqliteStorageBean db, UUID aci) {
        this.userService = new UserService(db);
        this.messageService = new MessageService(db);
        this.groupService = new GroupService(db);
        // getUserByUUID stores an unknown ACI first, so the account always has a user key in this
        // database.
        this.account = new Account(userService.getUserByUUID(aci));
        // PollService reads the services above in its constructor.
        this.pollService = new PollService(this, db);
    }

    /**
     * Each call reads the sender's user row and asks the poll service for a poll under this
     * message key. For a message with no poll, the poll record is null, as the test checks, and
     * the sender is null when its key names no user.
     */
    public MessageRecord getMessageRecordFromDb(MessageDbRecord record) {
        return new MessageRecord.Builder()
                .messageKey(record.key())
                .dateSent(record.timestamp())
                .receiverKey(record.receiverKey())
                .sender(userService.getUserByUserKey(record.senderKey()))
                .receiptType(ReceiptType.UNKNOWN)
                .pollRecord(pollService.getPollRecordByMessageKey(record.key()))
                .build();
    }

    public UserService getUserService() {
        return userService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public GroupService getGroupService() {
        return groupService;
    }

    public PollService getPollService() {
        return pollService;
    }

    public Account getAccount() {
        return account;
    }

    public MessagingClient getWaveClient() {
        return waveClient;
    }

    public void setWaveClient(MessagingClient waveClient) {
        this.waveClient = waveClient;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public void setSignalBridge(SignalBridge signalBridge) {
        this.signalBridge = signalBridge;
    }
}
