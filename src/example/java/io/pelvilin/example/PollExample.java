/*
 * Runs two members of one group through a poll, each with its own database file and
 * EquationManager, then wraps and unwraps three texts with AnonymityWrapper. Every poll or vote a
 * member creates goes out through SERVICE, and it reaches the other member only when main calls
 * receiveFrom, so main alternates sending and receiving in a fixed order. User and poll keys
 * belong to one database each, so each member names the shared poll by its own key: Alice by the
 * record she got back, Bob by lastPoll.
 */
package io.pelvilin.example;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.crypto.AnonymityWrapper;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.stubs.SignalServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The library's example. It plays the user interface and the network for Alice and Bob, two members of
 * one group, each with a database file of their own; the stand-in for the Signal service carries the
 * group's messages between them.
 */
public class PollExample {
    static final UUID ALICE = UUID.randomUUID();
    static final UUID BOB = UUID.randomUUID();
    /**
     * Gives display names for printing and is also the list of users that each member registers in
     * its database.
     */
    static final Map<UUID, String> NAMES = Map.of(ALICE, "Alice", BOB, "Bob");
    static final SecureRandom RANDOM = new SecureRandom();
    static final SignalServiceStandIn SERVICE = new SignalServiceStandIn();

    /**
     * One participant, acting as the MessagingClient of its own manager and remembering the key of
     * the last poll it was shown.
     */
    static class Member implements MessagingClient {
        final String name;
        final EquationManager manager;
        final GroupRecord group;
        /**
         * Set only by gotMessageRecord, so it stays null until a poll message has reached this
         * member.
         */
        PollKey lastPoll;

        Member(UUID aci, Path db, byte[] masterKey) throws Exception {
            this.name = NAMES.get(aci);
            this.manager = new EquationManager(new SqliteStorageBean(db), aci);
            // Stores any of the two ACIs that the database lacks; the member's own ACI is already
            // stored when the manager builds its Account, and the row ids can differ between the
            // two files.
            NAMES.keySet().forEach(manager.getUserService()::getUserByUUID);
            // Each member stores the group in its own database, so the same master key gets a
            // separate recipient key on each side.
            this.group = manager.getGroupService().storeGroup(masterKey, 1);
            manager.setWaveClient(this);
            // Both members share SERVICE, so what one sends the other can take by the group's
            // master key.
            manager.setSignalBridge(SERVICE);
        }

        @Override
        public void gotMessageRecord(MessageRecord message) {
            var poll = message.pollRecord();
            lastPoll = poll.key();
            // Prints each option with its voters' names, sorted because a voter set has no fixed
            // order; after Bob's vote for index 1, Alice sees "Sushi=[Bob]".
            System.out.println(name + " sees the poll of " + NAMES.get(message.sender().aci().getRawUUID()) + ", "
                    + poll.question() + " " + poll.votes().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue().stream().map(u -> NAMES.get(u.aci().getRawUUID())).sorted().toList())
                    .collect(Collectors.joining(" ")));
        }

        /** Delivers the group's messages that the other member sent to this one. */
        void receiveFrom(Member sender) throws Exception {
            // The sender is looked up again in this member's own user table by raw UUID, because
            // the key in the sender's Account comes from the other database.
            var senderKey = manager.getUserService().getUserByUUID(sender.manager.getAccount().getUser().aci().getRawUUID()).key();
            // Each entry is a serialized DataMessage; an entry that holds neither a poll creation
            // nor a vote is skipped.
            for (byte[] bytes : SERVICE.takeGroupMessages(group.masterKeyBytes())) {
                var dataMessage = SignalServiceProtos.DataMessage.parseFrom(bytes);
                if (dataMessage.hasPollCreate()) {
                    // The creation's sent timestamp is kept, because a later vote names its poll
                    // by the author's ACI and this timestamp.
                    manager.getPollService().processIncomingPoll(senderKey, group.recipient(),
                            dataMessage.getPollCreate(), dataMessage.getTimestamp());
                } else if (dataMessage.hasPollVote()) {
                    // A vote with an option index outside the poll throws IllegalArgumentException
                    // here, which ends the loop before any later entries are handled.
                    manager.getPollService().processIncomingVote(senderKey, group, dataMessage.getPollVote());
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        var dir = Files.createTempDirectory("equation-example");
        // 32 random bytes serve as the master key that both members share.
        var masterKey = new byte[32];
        RANDOM.nextBytes(masterKey);
        var alice = new Member(ALICE, dir.resolve("alice.db"), masterKey);
        var bob = new Member(BOB, dir.resolve("bob.db"), masterKey);

        // A single-choice poll; the returned record carries Alice's poll key, which is not the key
        // that Bob's database will give the same poll.
        var poll = alice.manager.getPollService().createPoll(alice.group.recipient().key(), "Lunch?",
                List.of("Pizza", "Sushi", "Salad"), false);
        bob.receiveFrom(alice);
        // Bob votes with the key his own database gave the poll; index 1 is "Sushi".
        bob.manager.getPollService().createVote(bob.lastPoll, List.of(1));
        alice.receiveFrom(bob);
        // Alice votes twice, with counts 1 and then 2, so the tally keeps only her second vote,
        // index 2, "Salad".
        alice.manager.getPollService().createVote(poll.key(), List.of(0));
        System.out.println("Alice changes her vote");
        alice.manager.getPollService().createVote(poll.key(), List.of(2));
        bob.receiveFrom(alice);
        System.out.println("Bob votes for option index 3, out of range for three options");
        // Nothing refuses the vote on Bob's side; the refusal shown comes when Alice receives it.
        bob.manager.getPollService().createVote(bob.lastPoll, List.of(3));
        try {
            alice.receiveFrom(bob);
        } catch (IllegalArgumentException ex) {
            System.out.println("Alice refuses it: " + ex.getMessage());
        }

        var key = new byte[32];
        RANDOM.nextBytes(key);
        var sender = new AnonymityWrapper.SendState(new AnonymityWrapper.SymKey(key));
        var receiver = new AnonymityWrapper.ReceiveState();
        // The receiver starts with the same key as the sender, so decrypt can reverse enc.
        receiver.update(1, new AnonymityWrapper.SymKey(key));
        for (String text : List.of("first message", "second message, after an epoch update", "third message")) {
            // Before the second text both sides switch to the same fresh random key, and the third
            // text is then sent and read under that key as well.
            if (text.startsWith("second")) {
                var epochKey = new byte[32];
                RANDOM.nextBytes(epochKey);
                sender.update(new AnonymityWrapper.SymKey(epochKey));
                receiver.update(1, new AnonymityWrapper.SymKey(epochKey));
            }
            var wrapped = sender.enc(text.getBytes(StandardCharsets.UTF_8));
            // decrypt takes the tag and ciphertext that enc returned.
            var unwrapped = receiver.decrypt(wrapped.tag(), wrapped.ciphertext());
            System.out.println("Unwrapped: " + new String(unwrapped, StandardCharsets.UTF_8));
        }
    }
}
