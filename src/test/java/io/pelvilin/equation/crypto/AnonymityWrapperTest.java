/*
 * Tests AnonymityWrapper's symmetric wrapping and its root-key hooks on libsignal sessions. A
 * SendState turns plaintext into a tag plus ciphertext. A ReceiveState that was given the same key
 * through update turns them back. The tests cover in-order, out-of-order, replayed, unknown,
 * tampered and cross-epoch messages. The last two tests check hasEmptyChainRootKey on session
 * records, and that handlePotentialRootKey reports a derivation only after a reply has completed a
 * real two-party session. That report is observed through a handler attached to
 * AnonymityWrapper.LOG.
 */
package io.pelvilin.equation.crypto;

import io.pelvilin.equation.crypto.AnonymityWrapper.EncryptionResult;
import io.pelvilin.equation.crypto.AnonymityWrapper.ReceiveState;
import io.pelvilin.equation.crypto.AnonymityWrapper.SendState;
import io.pelvilin.equation.crypto.AnonymityWrapper.SymKey;
import io.pelvilin.equation.crypto.AnonymityWrapper.Tag;
import io.pelvilin.proto.SessionStorageProtos;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class AnonymityWrapperTest {

    /**
     * Each call draws a fresh KEY_SIZE key, so no two states in a test share a key unless the test
     * passes the same one.
     */
    static SymKey randomKey() {
        var bytes = new byte[AnonymityWrapper.KEY_SIZE];
        new SecureRandom().nextBytes(bytes);
        return new SymKey(bytes);
    }

    /**
     * Any refusal from decrypt propagates unchanged, which is what the assertThrows checks below
     * rely on.
     */
    static String unwrap(ReceiveState receiver, EncryptionResult wrapped) {
        return new String(receiver.decrypt(wrapped.tag(), wrapped.ciphertext()), StandardCharsets.UTF_8);
    }

    static EncryptionResult wrap(SendState sender, String text) {
        return sender.enc(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void unwrapsInOrderOutOfOrderAndAcrossAnEpochUpdate() {
        var key = randomKey();
        var sender = new SendState(key);
        var receiver = new ReceiveState();
        // The receiver must hold the key before the first decrypt; the same number is passed again
        // when the epoch key is later replaced.
        receiver.update(7, key);
        assertEquals("one", unwrap(receiver, wrap(sender, "one")));
        assertEquals("two", unwrap(receiver, wrap(sender, "two")));
        // Both messages are wrapped before either is read, and four is unwrapped first, so the
        // receiver must accept tags ahead of the next expected one and still accept the skipped
        // one afterwards.
        var three = wrap(sender, "three");
        var four = wrap(sender, "four");
        assertEquals("four", unwrap(receiver, four));
        assertEquals("three", unwrap(receiver, three));
        // Wrapped under the first key but unwrapped only after both sides switch keys, so a
        // pending tag from the earlier epoch must stay acceptable.
        var late = wrap(sender, "late");

        var epochKey = randomKey();
        // The sender switches keys before wrapping five, so five and six exercise tags from the
        // new key only.
        sender.update(epochKey);
        receiver.update(7, epochKey);
        assertEquals("five", unwrap(receiver, wrap(sender, "five")));
        assertEquals("six", unwrap(receiver, wrap(sender, "six")));
        assertEquals("late", unwrap(receiver, late));
    }

    @Test
    void refusesReplayedUnknownAndTamperedMessages() {
        var key = randomKey();
        var sender = new SendState(key);
        var receiver = new ReceiveState();
        receiver.update(1, key);
        var one = wrap(sender, "one");
        unwrap(receiver, one);
        // Decrypting the same result a second time throws, so each tag is accepted once.
        assertThrows(IllegalArgumentException.class, () -> unwrap(receiver, one));
        // A TAG_SIZE tag that the sender never produced is refused, even with ciphertext that is
        // otherwise valid.
        assertThrows(IllegalArgumentException.class,
                () -> receiver.decrypt(new Tag(new byte[AnonymityWrapper.TAG_SIZE]), one.ciphertext()));

        var two = wrap(sender, "two");
        // The copy keeps the original ciphertext intact; flipping the lowest bit of its first byte
        // must make decryption fail.
        var tampered = two.ciphertext().clone();
        tampered[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> receiver.decrypt(two.tag(), tampered));
        // The failed attempt must not use up the tag, since the untouched message still decrypts
        // afterwards.
        assertEquals("two", unwrap(receiver, two));
    }

    @Test
    void theOldEpochsEndTagIsRefusedOnceTheNewEpochStarts() {
        var key = randomKey();
        var sender = new SendState(key);
        // The copy starts from the same key as the sender, and wrapping one on it brings it to the
        // sender's position before the epoch change.
        var staleCopy = new SendState(key);
        var receiver = new ReceiveState();
        receiver.update(5, key);
        assertEquals("one", unwrap(receiver, wrap(sender, "one")));
        wrap(staleCopy, "one");
        var epochKey = randomKey();
        sender.update(epochKey);
        receiver.update(5, epochKey);
        assertEquals("two", unwrap(receiver, wrap(sender, "two")));
        // The stale copy never receives the epoch key, so this is the next tag of the old epoch,
        // produced after the receiver has moved on.
        var atEndTag = wrap(staleCopy, "two");
        // The preemptive timeout turns a receiver that never returns into a test failure instead
        // of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IllegalArgumentException.class, () -> unwrap(receiver, atEndTag)));
    }

    @Test
    void recordWithoutRatchetStateHasAnEmptyRootAndNullIsRefused() {
        assertTrue(AnonymityWrapper.hasEmptyChainRootKey(SessionStorageProtos.RecordStructure.getDefaultInstance()));
        assertThrows(IllegalArgumentException.class, () -> AnonymityWrapper.hasEmptyChainRootKey(null));
    }

    @Test
    void rootKeyIsDerivedOnceTheSessionHasANextRoot() throws Exception {
        var arch = System.getProperty("os.arch");
        // The test is skipped rather than failed on other architectures, because key generation
        // below needs libsignal's native library.
        assumeTrue(arch.equals("amd64") || arch.equals("x86_64"), "libsignal's jar has no native library here");
        var aliceAddress = new SignalProtocolAddress("alice", 1);
        var bobAddress = new SignalProtocolAddress("bob", 1);
        var aliceStore = new InMemorySignalProtocolStore(IdentityKeyPair.generate(), 1);
        var bobIdentity = IdentityKeyPair.generate();
        var bobStore = new InMemorySignalProtocolStore(bobIdentity, 2);
        var preKey = ECKeyPair.generate();
        var signedPreKey = ECKeyPair.generate();
        var kyberPreKey = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        var signedSignature = bobIdentity.getPrivateKey().calculateSignature(signedPreKey.getPublicKey().serialize());
        var kyberSignature = bobIdentity.getPrivateKey().calculateSignature(kyberPreKey.getPublicKey().serialize());
        // The ids 3, 4 and 5 stored here must match those in the bundle, or Bob's store cannot
        // find the keys when decrypting Alice's first message.
        bobStore.storePreKey(3, new PreKeyRecord(3, preKey));
        bobStore.storeSignedPreKey(4, new SignedPreKeyRecord(4, 0, signedPreKey, signedSignature));
        bobStore.storeKyberPreKey(5, new KyberPreKeyRecord(5, 0, kyberPreKey, kyberSignature));
        // The bundle carries Bob's registration id 2 and device id 1, matching bobStore and
        // bobAddress.
        new SessionBuilder(aliceStore, bobAddress).process(new PreKeyBundle(2, 1, 3, preKey.getPublicKey(), 4,
                signedPreKey.getPublicKey(), signedSignature, bobIdentity.getPublicKey(), 5,
                kyberPreKey.getPublicKey(), kyberSignature));
        var aliceCipher = new SessionCipher(aliceStore, bobAddress);
        var hello = aliceCipher.encrypt("hello".getBytes(StandardCharsets.UTF_8));
        // Bob decrypts Alice's prekey message, which sets up his side of the session so that he
        // can reply.
        new SessionCipher(bobStore, aliceAddress).decrypt(new PreKeySignalMessage(hello.serialize()));
        var logged = new ArrayList<String>();
        // The handler records every message logged through AnonymityWrapper.LOG; because LOG is
        // static, the finally block detaches it so later tests are unaffected.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        AnonymityWrapper.LOG.addHandler(handler);
        try {
            // Having only sent, Alice's session still reports an empty root, and
            // handlePotentialRootKey logs nothing starting with Derived.
            var before = aliceStore.loadSession(bobAddress);
            assertTrue(AnonymityWrapper.hasEmptyChainRootKey(SessionStorageProtos.RecordStructure.parseFrom(before.serialize())));
            AnonymityWrapper.handlePotentialRootKey(bobAddress, before);
            assertTrue(logged.stream().noneMatch(m -> m.startsWith("Derived")));

            // Once Alice decrypts Bob's reply, her stored record no longer reports an empty root.
            // The same call then logs a 32-byte derivation for Bob's address, and the full log is
            // printed if that assertion fails.
            var reply = new SessionCipher(bobStore, aliceAddress).encrypt("hi".getBytes(StandardCharsets.UTF_8));
            aliceCipher.decrypt(new SignalMessage(reply.serialize()));
            var after = aliceStore.loadSession(bobAddress);
            assertFalse(AnonymityWrapper.hasEmptyChainRootKey(SessionStorageProtos.RecordStructure.parseFrom(after.serialize())));
            AnonymityWrapper.handlePotentialRootKey(bobAddress, after);
            assertTrue(logged.contains("Derived AW rootKey of 32 bytes for " + bobAddress), logged.toString());
        } finally {
            AnonymityWrapper.LOG.removeHandler(handler);
        }
    }
}
