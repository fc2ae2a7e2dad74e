/*
 * Drives one PollService against a real SQLite file in a temporary directory, acting as Alice,
 * while Bob exists only as a user row whose polls and votes are fed in as incoming messages.
 * Messages Alice sends are taken from SERVICE by group master key, and notices to her client
 * collect in RECEIVED, which is cleared before each test. All tests share the database, manager
 * and user records created once, so each test makes a fresh group to keep its polls and messages
 * apart from the others.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.poll.PollDbRecord;
import io.pelvilin.clientdata.util.UUIDUtil;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.PollRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.stubs.SignalServiceStandIn;

import com.google.protobuf.ByteString;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;

import static org.junit.jupiter.api.Assertions.*;

class PollServiceTest {
    static final UUID ALICE = UUID.randomUUID();
    static final UUID BOB = UUID.randomUUID();
    static final SignalServiceStandIn SERVICE = new SignalServiceStandIn();
    /**
     * Static so that the lambda set in open can add to it; notices from every test land here until
     * clear empties it.
     */
    static final List<MessageRecord> RECEIVED = new ArrayList<>();

    /**
     * JUnit fills a static TempDir before BeforeAll methods run, so one directory and one database
     * file serve the whole class.
     */
    @TempDir
    static Path dir;
    static SqliteStorageBean db;
    static EquationManager alice;
    static PollService polls;
    static UserRecord bob;

    @BeforeAll
    static void open() throws Exception {
        db = new SqliteStorageBean(dir.resolve("poll.db"));
        alice = new EquationManager(db, ALICE);
        alice.setWaveClient(RECEIVED::add);
        alice.setSignalBridge(SERVICE);
        polls = alice.getPollService();
        // Bob is registered only in Alice's database, and his key there is what the helpers pass
        // as the sender of incoming messages.
        bob = alice.getUserService().getUserByUUID(BOB);
    }

    @BeforeEach
    void clear() {
        RECEIVED.clear();
    }

    /**
     * A random master key gives each test its own group, so lastSent sees only messages from that
     * test; revision 3 is what the sent GroupV2 context is checked against.
     */
    static GroupRecord newGroup() {
        var masterKey = new byte[32];
        new SecureRandom().nextBytes(masterKey);
        return alice.getGroupService().storeGroup(masterKey, 3);
    }

    /**
     * Parses the newest message sent to this group.
     */
    static DataMessage lastSent(GroupRecord group) throws Exception {
        return DataMessage.parseFrom(SERVICE.takeGroupMessages(group.masterKeyBytes()).getLast());
    }

    /**
     * Bob's poll has three options, a, b and c, and is single choice because allowMultiple is left
     * unset; later votes must repeat its timestamp to reach it.
     */
    static PollDbRecord pollFromBob(GroupRecord group, long timestamp) {
        return polls.processIncomingPoll(bob.key(), group.recipient(), DataMessage.PollCreate.newBuilder()
                .setQuestion("Where?").addAllOptions(List.of("a", "b", "c")).build(), timestamp);
    }

    /**
     * Builds a vote that names Bob as the poll's author and the poll by its sent timestamp, then
     * returns the poll record from the newest notice; a refused vote throws before RECEIVED is
     * read.
     */
    static PollRecord voteFromBob(GroupRecord group, long timestamp, int voteCount, Integer... indexes) {
        polls.processIncomingVote(bob.key(), group, DataMessage.PollVote.newBuilder()
                .setTargetAuthorAciBinary(ByteString.copyFrom(UUIDUtil.toByteArray(BOB)))
                .setTargetSentTimestamp(timestamp).addAllOptionIndexes(List.of(indexes)).setVoteCount(voteCount).build());
        return RECEIVED.getLast().pollRecord();
    }

    @Test
    void createPollStoresSendsAndNotifies() throws Exception {
        var group = newGroup();
        // A comma, a newline and non-ASCII text check that the options reach both the wire and the
        // returned record unchanged.
        var options = List.of("Pizza, hot", "Sushi\nor salad", "Käse 🧀");
        var poll = polls.createPoll(group.recipient().key(), "Lunch?", options, true);

        var sent = lastSent(group);
        assertEquals("Lunch?", sent.getPollCreate().getQuestion());
        assertEquals(options, sent.getPollCreate().getOptionsList());
        assertTrue(sent.getPollCreate().getAllowMultiple());
        assertArrayEquals(group.masterKeyBytes(), sent.getGroupV2().getMasterKey().toByteArray());
        assertEquals(3, sent.getGroupV2().getRevision());
        assertEquals(PollRecord.Type.MULTIPLE_CHOICE, poll.type());
        // The tally lists the options in poll order, and every voter set starts empty.
        assertEquals(options, List.copyOf(poll.votes().keySet()));
        assertTrue(poll.votes().values().stream().allMatch(Set::isEmpty));

        var message = RECEIVED.getFirst();
        assertEquals(sent.getTimestamp(), message.dateSent());
        assertEquals(poll, message.pollRecord());
        // Rebuilding the poll from its message key must give a record equal to the one createPoll
        // returned.
        assertEquals(poll, polls.getPollRecordByMessageKey(message.messageKey()));
    }

    @Test
    void createVoteCountsUpNamesThePollAndMovesTheVoter() throws Exception {
        var group = newGroup();
        var poll = polls.createPoll(group.recipient().key(), "Lunch?", List.of("Pizza", "Sushi"), false);
        var created = lastSent(group);

        polls.createVote(poll.key(), List.of(0));
        var first = lastSent(group).getPollVote();
        // The first vote has count 1 and names the poll by Alice's ACI and the creation's sent
        // timestamp.
        assertEquals(1, first.getVoteCount());
        assertArrayEquals(UUIDUtil.toByteArray(ALICE), first.getTargetAuthorAciBinary().toByteArray());
        assertEquals(created.getTimestamp(), first.getTargetSentTimestamp());
        assertEquals(List.of(0), first.getOptionIndexesList());

        // The second vote has count 2 and replaces the first in the tally, so Alice moves from
        // Pizza to Sushi.
        polls.createVote(poll.key(), List.of(1));
        assertEquals(2, lastSent(group).getPollVote().getVoteCount());
        var tally = RECEIVED.getLast().pollRecord().votes();
        assertEquals(Set.of(), tally.get("Pizza"));
        assertEquals(Set.of(alice.getAccount().getUser()), tally.get("Sushi"));
    }

    @Test
    void incomingPollIsStoredUnderTheGroupAndNotified() {
        var group = newGroup();
        var stored = pollFromBob(group, 1000);
        // The fresh group makes this poll the only one stored under its recipient key.
        assertEquals(List.of(stored), db.getPollData().findByTarget(group.recipient().key()));
        assertEquals(bob, RECEIVED.getLast().sender());
        assertEquals(PollRecord.Type.SINGLE_CHOICE, RECEIVED.getLast().pollRecord().type());
    }

    @Test
    void incomingVoteReachesTheTally() {
        var group = newGroup();
        pollFromBob(group, 2000);
        // Indexes 1 and 2 put Bob under both b and c and leave a empty.
        var tally = voteFromBob(group, 2000, 1, 1, 2).votes();
        assertEquals(Set.of(), tally.get("a"));
        assertEquals(Set.of(bob), tally.get("b"));
        assertEquals(Set.of(bob), tally.get("c"));
    }

    @Test
    void voteForNoPollOrAnIndexOutOfRangeIsRefusedAndNothingStored() {
        var group = newGroup();
        var poll = pollFromBob(group, 3000);
        // 3001 matches no poll's timestamp, and index 3 lies past the last index, 2, of three
        // options; both votes throw, leaving no vote row and no notice, so RECEIVED holds only the
        // poll's notice.
        assertThrows(IllegalArgumentException.class, () -> voteFromBob(group, 3001, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> voteFromBob(group, 3000, 1, 0, 3));
        assertEquals(List.of(), db.getPollVoteData().findByPoll(poll.key()));
        assertEquals(1, RECEIVED.size());
    }

    @Test
    void tallyCountsEachVotersLatestVoteAndAnEmptyVoteSelectsNothing() {
        var group = newGroup();
        var poll = pollFromBob(group, 4000);
        // Count 2 with index 1 is stored before count 1 with index 0, yet the rebuilt tally shows
        // b, so a voter's latest vote is the one with the highest count, not the last row stored.
        voteFromBob(group, 4000, 2, 1);
        voteFromBob(group, 4000, 1, 0);
        // The message is read back from the database and rebuilt, so this tally comes from stored
        // rows rather than from a notice.
        var message = alice.getMessageService().findByMessageKey(poll.messageKey());
        var tally = alice.getMessageRecordFromDb(message).pollRecord().votes();
        assertEquals(Set.of(), tally.get("a"));
        assertEquals(Set.of(bob), tally.get("b"));

        // Count 3 with no indexes outranks both earlier votes and clears Bob from every option,
        // while all three rows stay stored.
        tally = voteFromBob(group, 4000, 3).votes();
        assertTrue(tally.values().stream().allMatch(Set::isEmpty));
        assertEquals(3, db.getPollVoteData().findByPoll(poll.key()).size());

        // A message row with no poll pointing at it rebuilds with a null poll record.
        var request = new InsertMessageRequest();
        request.setSenderKey(bob.key());
        request.setReceiverKey(group.recipient().key());
        request.setTimestamp(5000);
        var plain = alice.getMessageService().findByMessageKey(alice.getMessageService().insertMessage(request));
        assertNull(alice.getMessageRecordFromDb(plain).pollRecord());
    }
}
