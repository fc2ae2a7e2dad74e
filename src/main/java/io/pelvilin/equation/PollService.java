/*
 * Handles polls in group conversations: it creates polls and votes for the local user and records
 * polls and votes that arrive from other members. Each poll is tied to a stored message, so a
 * message row is inserted first and its key is saved with the poll's question, options and
 * timestamp. Votes are stored as separate rows, each with a vote count, and only each voter's
 * highest count is shown. Outgoing polls and votes become a Signal DataMessage carrying the
 * group's revision and master key, which is passed to the signal bridge when one exists. After
 * each change, the poll's message record with its tallied votes is pushed to the wave client when
 * that client is set.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.poll.PollData;
import io.pelvilin.clientdata.poll.PollDbRecord;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.clientdata.poll.PollVoteData;
import io.pelvilin.clientdata.poll.PollVoteDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.clientdata.util.UUIDUtil;
import io.pelvilin.equation.message.MessageService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.PollRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class PollService {
    private final EquationManager equation;
    private final SqliteStorageBean db;
    private final PollData pollData;
    private final PollVoteData pollVoteData;
    private final UserService userService;
    private final MessageService messageService;
    static final Logger LOG = Logger.getLogger(PollService.class.getName());

    /**
     * The data-access objects and services are read once here, so the manager must already provide
     * its user and message services when this constructor runs.
     */
    public PollService(EquationManager equation, SqliteStorageBean db) {
        this.equation = equation;
        this.db = db;
        this.pollData = db.getPollData();
        this.pollVoteData = db.getPollVoteData();
        this.userService = equation.getUserService();
        this.messageService = equation.getMessageService();
    }


    /**
     * The returned record is the one from createPoll rather than the input, because the input is
     * built with a null key.
     */
    public PollDbRecord processIncomingPoll(UserKey senderKey, RecipientRecord receiver,
                                            SignalServiceProtos.DataMessage.PollCreate proto, long timestamp) {
        LOG.fine("Processing incoming poll");
        UserRecord sender = userService.getUserByUserKey(senderKey);
        // Store a message for this poll and get its key
        MessageKey messageKey = createMessageKeyForPoll(sender, receiver.key(), timestamp);
        PollDbRecord record = new PollDbRecord(null, senderKey,
                receiver.key(), messageKey, proto.getQuestion(), proto.getOptionsList(),
                proto.getAllowMultiple(), timestamp);
        // Store poll record
        PollDbRecord answer = pollData.createPoll(record);
        MessageRecord.Builder messageBuilder = new MessageRecord.Builder()
                .messageKey(messageKey)
                .dateSent(timestamp)
                .receiverKey(receiver.key())
                .sender(sender)
                .receiptType(ReceiptType.UNKNOWN);
        // The poll is built from the stored record, so its tallies come from whatever votes the
        // store already holds for the new key.
        messageBuilder.pollRecord(createPollRecordFromDb(answer));
        MessageRecord messageRecord = messageBuilder.build();
        // The wave client is optional, and without one the poll is stored but nobody is notified.
        if (equation.getWaveClient() != null) {
            equation.getWaveClient().gotMessageRecord(messageRecord);
        }
        LOG.info("Incoming poll is processed.");
        return answer;
    }

    /**
     * The vote proto names its poll only by the author's ACI and the poll's sent timestamp. The
     * match is therefore made among the polls aimed at this group by timestamp alone. For example,
     * with polls at 1000 and 2000, a vote targeting 2000 picks the second one, and if two polls
     * share a timestamp the first in list order wins.
     */
    public PollVoteDbRecord processIncomingVote(UserKey voterKey, GroupRecord groupRecord,
                                                SignalServiceProtos.DataMessage.PollVote proto) {
        byte[] aciBytes = proto.getTargetAuthorAciBinary().toByteArray();
        UUID uuid = UUIDUtil.bytesToUuid(aciBytes);
        userService.getUserByUUID(uuid);
        UserRecord userRecord = userService.getUserByUserKey(voterKey);
        List<PollDbRecord> candidates = pollData.findByTarget(groupRecord.recipient().key());
        Optional<PollDbRecord> found = candidates.stream()
                .filter(pdb -> pdb.timestamp() == proto.getTargetSentTimestamp())
                .findFirst();
        LOG.info("Processing vote, uuid = "+uuid + ", found ? "+found);
        // When no poll matches, an exception is thrown before anything is stored.
        if (found.isEmpty()) {
            throw new IllegalArgumentException("Did not find a matching poll");
        }
        PollDbRecord poll = found.get();
        int optionCount = poll.options().size();
        // Every index is checked before storing, so one bad index rejects the whole vote. For
        // example, with 3 options the indexes [0, 3] fail because 3 >= 3.
        for (Integer idx : proto.getOptionIndexesList()) {
            if (idx == null || idx < 0 || idx >= optionCount) {
                throw new IllegalArgumentException("Vote contains an invalid option index");
            }
        }
        // The sender's vote count is stored as received, and createPollRecordFromDb later keeps
        // only the highest count per voter.
        PollVoteDbRecord record = new PollVoteDbRecord(null, poll.key(), userRecord.key(),
                proto.getOptionIndexesList(), proto.getVoteCount());
        PollVoteDbRecord answer = pollVoteData.vote(record);
        // The vote has no message of its own, so the poll's message is re-read and pushed to show
        // the new tallies.
        MessageKey messageKey = poll.messageKey();
        MessageDbRecord mdbRecord = messageService.findByMessageKey(messageKey);
        MessageRecord messageRecord = equation.getMessageRecordFromDb(mdbRecord);
        if (equation.getWaveClient() != null) {
            equation.getWaveClient().gotMessageRecord(messageRecord);
        }
        return answer;
    }


    public PollRecord createPoll(RecipientKey recipientKey, String question, List<String> options, boolean multiple) {
        UserRecord user = equation.getAccount().getUser();
        // This one timestamp serves as both the poll's timestamp and the DataMessage timestamp,
        // and incoming votes find their poll by matching it.
        long timestamp = System.currentTimeMillis();
        // The recipient has to resolve to a group, because the group's revision and master key are
        // put into the message below.
        GroupRecord groupRecord = equation.getGroupService().getGroupByRecipientKey(recipientKey);
        // Store a message for this poll and get its key
        MessageKey messageKey = createMessageKeyForPoll(user, recipientKey, timestamp);
        PollDbRecord input = new PollDbRecord(null, user.key(),
                recipientKey, messageKey, question, options, multiple, timestamp);
        PollDbRecord record = pollData.createPoll(input);
        // The message row is read back after the poll is stored, so that it can go to the bridge
        // and the wave client.
        MessageDbRecord messageDbRecord = db.getMessageData().findByKey(messageKey);

        SignalServiceProtos.DataMessage.PollCreate.Builder pollBuilder = SignalServiceProtos.DataMessage.PollCreate.newBuilder()
                .setQuestion(question)
                .setAllowMultiple(multiple);
        // Options keep their list order, and vote indexes refer to positions in this order.
        for (String option : options) {
            pollBuilder.addOptions(option);
        }
        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = SignalServiceProtos.DataMessage.newBuilder()
                .setTimestamp(timestamp)
                .setPollCreate(pollBuilder)
                .setGroupV2(
                        SignalServiceProtos.GroupContextV2.newBuilder()
                                .setRevision(groupRecord.revision())
                                .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
        // Send failures are logged inside sendMessage and not rethrown, so the poll stays stored
        // and is still returned.
        sendMessage(dataMessageBuilder.build(), messageDbRecord, groupRecord);
        PollRecord answer = createPollRecordFromDb(record);
        MessagingClient waveClient = equation.getWaveClient();
        LOG.info("Notify waveclient ");
        if (waveClient != null) {
            waveClient.gotMessageRecord(equation.getMessageRecordFromDb(messageDbRecord));
        }
        return answer;
    }

    /**
     * The next vote count is one more than the local user's highest stored count for this poll.
     * For example, stored counts 1 and 2 give 3, and no earlier vote gives 1. The poll key must
     * refer to a stored poll, because its target, creator and timestamp are all read.
     */
    public void createVote(PollKey pollKey, List<Integer> selectedOptions) {
        long timestamp = System.currentTimeMillis();
        final UserKey myKey = equation.getAccount().getUser().key();
        PollDbRecord poll = pollData.findByKey(pollKey);

        GroupRecord groupRecord = equation.getGroupService().getGroupByRecipientKey(poll.targetKey());

        List<PollVoteDbRecord> allPollVotes = pollVoteData.findByPoll(pollKey);
        Optional<PollVoteDbRecord> maxRecord = allPollVotes.stream()
                .filter(pv -> pv.voterKey().equals(myKey))
                .max(Comparator.comparingInt(PollVoteDbRecord::voteCount));
        int nextCount = maxRecord
                .map(vote -> vote.voteCount() + 1).orElse(1);
        PollVoteDbRecord pvdr = new PollVoteDbRecord(null, pollKey, myKey, selectedOptions, nextCount);
        pollVoteData.vote(pvdr);

        UserRecord creator = equation.getUserService().getUserByUserKey(poll.creatorKey());
        // The creator's raw ACI bytes and the poll's timestamp are what receivers use to find the
        // poll, as processIncomingVote does.
        byte[] authorBytes = UUIDUtil.toByteArray(creator.aci().getRawUUID());

        SignalServiceProtos.DataMessage.PollVote.Builder builder = SignalServiceProtos.DataMessage.PollVote.newBuilder()
                .setVoteCount(nextCount)
                .setTargetAuthorAciBinary(ByteString.copyFrom(authorBytes))
                .setTargetSentTimestamp(poll.timestamp());
        for (int opt : selectedOptions) {
            builder.addOptionIndexes(opt);
        }
        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = SignalServiceProtos.DataMessage.newBuilder()
                .setTimestamp(timestamp)
                .setPollVote(builder)
                .setGroupV2(
                        SignalServiceProtos.GroupContextV2.newBuilder()
                                .setRevision(groupRecord.revision())
                                .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));

        // The poll's message record goes with the vote to the bridge and is pushed again so the
        // tallies refresh.
        MessageDbRecord messageDbRecord = messageService.findByMessageKey(poll.messageKey());
        sendMessage(dataMessageBuilder.build(), messageDbRecord, groupRecord);
        MessagingClient waveClient = equation.getWaveClient();
        LOG.info("Notify waveclient ");
        if (waveClient != null) {
            waveClient.gotMessageRecord(equation.getMessageRecordFromDb(messageDbRecord));
        }
    }


    /**
     * With no signal bridge, the message is only logged as not sent. Any exception from sending is
     * caught and logged, so callers never see a send failure.
     */
    void sendMessage(SignalServiceProtos.DataMessage dataMessage, MessageDbRecord messageDbRecord,
                             GroupRecord groupRecord) {
        if (equation.getSignalBridge() != null) {
            try {
                equation.getSignalBridge().sendSignalGroupMessage(dataMessage,
                        messageDbRecord, groupRecord, 0, null);
            } catch (Exception ex) {
                LOG.severe("Exception sending poll message");
                ex.printStackTrace();
            }
        } else {
            LOG.info("Not sending this as we don't have a SignalBridge");
        }
    }


    /**
     * All polls are scanned for the one whose message key matches. It returns null when none
     * matches or when reading fails with an SQLException.
     */
    public PollRecord getPollRecordByMessageKey(MessageKey messageKey) {
        try {
            List<PollDbRecord> allPolls = pollData.findAll();
            Optional<PollDbRecord> optPoll = allPolls.stream()
                    .filter(poll -> poll.messageKey().equals(messageKey))
                    .findFirst();
            if (optPoll.isEmpty()) {
                return null;
            }
            return createPollRecordFromDb(optPoll.get());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Here we create a PollRecord, by coalescing all the votes.
     *
     * @param pdr   the stored PollDbRecord
     * @return      a record suitable for returning to a client. Contains everything.
     */
    PollRecord createPollRecordFromDb(PollDbRecord pdr) {
        // The allowMultipleVotes flag alone decides the type; the stored votes are not checked
        // against it.
        PollRecord.Type type = pdr.allowMultipleVotes() ?
                PollRecord.Type.MULTIPLE_CHOICE : PollRecord.Type.SINGLE_CHOICE;
        // A LinkedHashMap keeps the options in their poll order, and every option starts with an
        // empty set, so options without votes still appear. Two options with the same text share
        // one entry.
        Map<String, Set<UserRecord>> votesMap = new LinkedHashMap<>();
        pdr.options().stream()
                .forEach(str -> votesMap.put(str, new HashSet<>()));
        // toMap keeps one vote per voter, using the merge function when a voter has several. On a
        // tie the later one, v2, wins. For example, voter A with count 1 choosing [0] and count 2
        // choosing [1] ends up counted only under option 1.
        List<PollVoteDbRecord> allVotes = pollVoteData.findByPoll(pdr.key());
        // Keep only the latest vote of each voter (the highest voteCount)
        List<PollVoteDbRecord> votes = allVotes.stream()
                .collect(Collectors.toMap(
                        PollVoteDbRecord::voterKey,  // Group by voterKey
                        v -> v,                      // Keep the PollVote object
                        (v1, v2) -> v1.voteCount() > v2.voteCount() ? v1 : v2 // Select the one with higher voteCount
                ))
                .values()
                .stream()
                .toList();
        // Each kept vote adds its voter to the set of every option it selected. Indexes outside
        // the option list are skipped, and a repeated index adds the same user only once, because
        // the sets remove duplicates.
        for (PollVoteDbRecord pollVote : votes) {
            UserRecord user = userService.getUserByUserKey(pollVote.voterKey());
            pollVote.selectedOptions().forEach(idx -> {
                if (idx != null && idx >= 0 && idx < pdr.options().size()) {
                    votesMap.get(pdr.options().get(idx)).add(user);
                }
            });
        }
        return new PollRecord(pdr.key(), pdr.question(), type, votesMap);
    }

    /**
     * Inserts a message row holding only the receiver, the sender and the timestamp, and returns
     * the key that the message service assigns.
     */
    private MessageKey createMessageKeyForPoll(UserRecord sender, RecipientKey receiverKey, long timestamp) {
        // Store the message
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setReceiverKey(receiverKey);
        messageRequest.setSenderKey(sender.key());
        messageRequest.setTimestamp(timestamp);

        return messageService.insertMessage(messageRequest);
    }

    private MessageRecord createAndStoreMessageForPoll(UserRecord sender, RecipientRecord receiver,
                                                       PollDbRecord pollDbRecord) {
        // Create the message record
        MessageRecord.Builder messageBuilder = new MessageRecord.Builder()
                .receiverKey(receiver.key())
                .sender(sender)
                .receiptType(ReceiptType.UNKNOWN);
        messageBuilder.pollRecord(createPollRecordFromDb(pollDbRecord));
        MessageRecord messageRecord = messageBuilder.build();
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setReceiverKey(receiver.key());
        messageRequest.setSenderKey(sender.key());
        return messageRecord;
    }
}
