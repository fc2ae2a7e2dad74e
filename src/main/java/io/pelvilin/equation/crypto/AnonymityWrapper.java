/*
 * Implements a tagged symmetric message layer: a sender derives per-message keys and tags from a
 * hash chain, and a receiver precomputes the same tags, so an incoming tag alone finds the session
 * and the key. SendState and ReceiveState move in epochs: each update mixes a new key with a
 * running update key through updateHash, and entryHash steps a chain into a next chain key, a
 * message key and a tag. Every encrypted payload starts with the sender's end tag for the previous
 * epoch, which the receiver uses when it switches epochs to drop or add old-epoch keys. Receiver
 * keys live in three per-session lists (next, now, prev), indexed by one tag map shared across
 * sessions. The helpers at the end read a post-quantum ratchet root key out of a stored session
 * record and derive a 32-byte key from it.
 */
package io.pelvilin.equation.crypto;

import com.google.protobuf.InvalidProtocolBufferException;

import io.pelvilin.equation.proto.pqratchet.PqRatchetState;
import io.pelvilin.proto.SessionStorageProtos;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.KDF;
import javax.crypto.spec.HKDFParameterSpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;

public class AnonymityWrapper {

    static final Logger LOG = Logger.getLogger(AnonymityWrapper.class.getName());

    /**
     * FUT is how many future entries are precomputed for a chain. PAST caps how many old or
     * skipped entries each session keeps in its prev list, and also bounds the catch-up probe in
     * handleNextPhase.
     */
    static final int FUT = 2000;
    static final int PAST = 2000;
    public static final int TAG_SIZE = 16;
    static final int KEY_SIZE = 32;
    /**
     * Both arrays are filled with 0xFF in the static block. STAR_KEY is the starting update key on
     * both sides, and BOT_TAG is the end tag a sender carries before its first update, meaning
     * there is no earlier epoch to close.
     */
    static final byte[] STAR_KEY = new byte[KEY_SIZE];
    static final byte[] BOT_TAG = new byte[TAG_SIZE];

    static {
        Arrays.fill(STAR_KEY, (byte) 0xFF);
        Arrays.fill(BOT_TAG, (byte) 0xFF);
    }

    /**
     * Which list an entry belongs to: NEXT for keys precomputed for the pending epoch, NOW for the
     * current epoch, PREV for skipped or retained older keys.
     */
    enum Phase {
        NEXT, NOW, PREV
    };

    // Entry of an MkList, referenced from the tag map
    static class KeyData {

        private Tag tag;
        private SymKey messageKey;
        /**
         * Fixed at creation from the owning list, so moving an entry to another list means
         * creating a new KeyData and rebinding its tag in the map.
         */
        private Phase phase;

        KeyData(Tag tag, SymKey mk, Phase phase) {
            this.tag = tag;
            this.messageKey = mk;
            this.phase = phase;
        }
    }

    // usage for H map, will have an internal tag
    static class TagInfo {

        /**
         * The sid selects the session in ReceiveState.sessions, while keyData supplies the message
         * key and phase.
         */
        private final long sid;
        private final KeyData keyData;

        public TagInfo(long sid, KeyData keyData) {
            this.sid = sid;
            this.keyData = keyData;
        }
    }

    /**
     * The head holds the oldest entry and the tail the newest, so trimming removes from the head.
     */
    public static class MkList {

        final ArrayDeque<KeyData> keyData = new ArrayDeque<>();
        final Phase phase;
        final long sid;

        public MkList(Phase phase, long sid) {
            this.phase = phase;
            this.sid = sid;
        }

        public KeyData pushNew(Tag tag, SymKey mk) {
            var kd = new KeyData(tag, mk, phase);
            keyData.addLast(kd);
            return kd;
        }

        /**
         * Prepends instead of appending, which places the entry where the trim in
         * processNowMessage evicts first.
         */
        public KeyData pushOld(Tag tag, SymKey mk) {
            var kd = new KeyData(tag, mk, phase);
            keyData.addFirst(kd);
            return kd;
        }
    }

    /**
     * Tags only match the receiver's when both sides start from the same initial key and apply the
     * same update keys in the same order.
     */
    public static class SendState {

        /**
         * Prefixed to every plaintext. It stays BOT_TAG until the first update, so the receiver
         * sees no earlier chain position to reconcile.
         */
        private Tag tagEnd;
        private SymKey chainKey;
        private SymKey updateKey;

        /**
         * Inititalise sending side using an SK or other key.
         *
         * @param initialKey
         */
        public SendState(SymKey initialKey) {
            // Mixes the initial key with STAR_KEY, matching the receiver's first update on the
            // same key, which computes updateHash(k, STAR_KEY) into its next list.
            var updatedKeys = updateHash(initialKey, new SymKey(STAR_KEY));
            this.chainKey = updatedKeys.chainKey();
            this.updateKey = updatedKeys.updateKey();
            this.tagEnd = new Tag(BOT_TAG);
        }

        public void update(SymKey key) {
            // Computed from the old chain before it is replaced: its tag marks where this sender
            // stopped in the old epoch, so the receiver can tell which old keys were never used.
            var entryKey = entryHash(this.chainKey);
            var updatedKeys = AnonymityWrapper.updateHash(key, updateKey);
            this.chainKey = updatedKeys.chainKey();
            this.updateKey = updatedKeys.updateKey();
            this.tagEnd = entryKey.tag();
        }

        /**
         * Each call consumes one chain step, so the n-th message after an update uses the n-th
         * entry of the new chain. Example: a 10-byte message becomes a 26-byte plaintext and a
         * 42-byte ciphertext, including the 16-byte GCM tag.
         */
        public EncryptionResult enc(byte[] message) {
            var keyData = entryHash(this.chainKey);
            this.chainKey = keyData.nextChainKey();
            var messageKey = keyData.messageKey();
            var tag = keyData.tag();
            var plaintext = ByteBuffer.allocate(TAG_SIZE + message.length)
                    .put(tagEnd.bytes)
                    .put(message)
                    .array();
            var enc = aeEnc(messageKey.bytes, plaintext);
            return new EncryptionResult(tag, enc);
        }

    }

    /**
     * ckNow is the chain key from which further current-epoch entries are derived, ckNext the
     * chain key after the last pending-epoch entry, and uk the running update key.
     */
    static class SingleReceiverState {

        final long sid;
        SymKey ckNow;
        SymKey ckNext;
        SymKey uk;
        MkList nextList;
        MkList nowList;
        MkList prevList;

        SingleReceiverState(long sid, SymKey key, ReceiveState parent) {
            this.sid = sid;
            this.ckNow = key;
            this.uk = new SymKey(AnonymityWrapper.STAR_KEY);
            this.nextList = new MkList(Phase.NEXT, sid);
            this.prevList = new MkList(Phase.PREV, sid);
            this.nowList = new MkList(Phase.NOW, sid);

            // The receiver is put into the state where PAST + FUT keys have
            // been generated, keeping this.ckNow at the initial key.
            var dummy = new SymKey(key.bytes);
            // prevList gets the first PAST entries of the chain started at key and nowList the
            // following FUT entries, each bound by tag in the parent's shared map.
            for (var i = 0; i < PAST; i++) {
                var entryKey = AnonymityWrapper.entryHash(dummy);
                dummy = entryKey.nextChainKey();
                LOG.fine(()-> "Store tag " + entryKey.tag + " and ck = " + entryKey.nextChainKey);
                AnonymityWrapper.storeEntryNew(this.prevList, parent.ht, entryKey.tag(), entryKey.messageKey());
            }
            for (var i = 0; i < FUT; i++) {
                var entryKey = AnonymityWrapper.entryHash(dummy);
                dummy = entryKey.nextChainKey();
                LOG.fine(()->"STORE tag " + entryKey.tag + " and ck = " + entryKey.nextChainKey);
                AnonymityWrapper.storeEntryNew(this.nowList, parent.ht, entryKey.tag(), entryKey.messageKey());
            }

        }
    }

    public static class ReceiveState {

        /**
         * Shared by all sessions and keyed by tag only; a put with a tag already present replaces
         * the earlier binding.
         */
        private final Map<Tag, TagInfo> ht = new HashMap<>();
        private final Map<Long, SingleReceiverState> sessions = new HashMap<>();
        private final SecureRandom secureRandom = new SecureRandom();

        /**
         * Creates the session on first use, with k as its chain start. Every call then prepares a
         * pending epoch: FUT entries are appended to nextList, and ckNext is left at the chain key
         * after the last of them.
         */
        public void update(long sid, SymKey k) {
            if (!sessions.containsKey(sid)) {
                // Initialise ckNow, uk and the key lists here
                sessions.put(sid, new SingleReceiverState(sid, k, this));
            }
            var singleState = sessions.get(sid);
            // Same derivation as SendState.update, so both sides stay in step only when they apply
            // the same keys in the same order.
            var updatedKeys = updateHash(k, singleState.uk);
            var chainKey = updatedKeys.chainKey;
            singleState.uk = updatedKeys.updateKey;
            for (var j = 0; j < FUT; j++) {
                var entryKey = entryHash(chainKey);
                chainKey = entryKey.nextChainKey;
                storeEntryNew(singleState.nextList, this.ht, entryKey.tag, entryKey.messageKey);
            }
            singleState.ckNext = chainKey;
        }

        /**
         * Unknown tags throw before anything changes, and aeDec runs before any list is touched,
         * so a failed authentication leaves the state as it was.
         */
        public byte[] decrypt(Tag tag, byte[] ciphertext) {

            LOG.finest(()-> "Decrypt tag = " + Arrays.toString(tag.bytes));
            var tagInfo = ht.get(tag);
            if (tagInfo == null) {
                throw new IllegalArgumentException("Can't find info for tag ");
            }
            var messageKey = tagInfo.keyData.messageKey;
            var singleReceiverState = sessions.get(tagInfo.sid);
            var tagAndData = aeDec(messageKey.bytes, ciphertext);
            // The first TAG_SIZE bytes of the plaintext are the sender's end tag for the previous
            // epoch; the rest is the message.
            var tagEnd = Arrays.copyOfRange(tagAndData, 0, TAG_SIZE);
            var messageBytes = Arrays.copyOfRange(tagAndData, TAG_SIZE, tagAndData.length);
            var isNext = tagInfo.keyData.phase.equals(Phase.NEXT);
            if (isNext) {
                this.handleNextPhase(singleReceiverState, new Tag(tagEnd));
            }
            // Looked up again instead of reusing tagInfo, because handleNextPhase rebinds the tag
            // to a new NOW entry; a message that opens an epoch is then consumed as a current one.
            var isNow = this.ht.get(tag).keyData.phase == Phase.NOW;
            if (isNow) {
                this.processNowMessage(singleReceiverState, tag);
            } else {
                this.processPrevMessage(singleReceiverState, tag);
            }
            return messageBytes;
        }


        /**
         * Switches the session to the pending epoch. It trims or extends nowList to the sender's
         * end position, moves what is left to prevList, promotes nextList to nowList and makes
         * ckNext the new ckNow.
         */
        private void handleNextPhase(SingleReceiverState session, Tag tagEnd) {
            // first part of decrypt
            var botTag = new Tag(BOT_TAG);
            // A tag absent from the map lies beyond the tail of nowList, so entries are derived
            // forward from ckNow until the end tag is reached.
            if (!this.ht.containsKey(tagEnd) && !tagEnd.equals(botTag)) {
                // at most PAST previous keys are retained, so look no further
                var probe = session.ckNow;
                var steps = 0;
                var probeEntryKey = entryHash(probe);
                while (!probeEntryKey.tag.equals(tagEnd)) {
                    // Throws before any state has changed when the end tag is more than PAST steps
                    // ahead.
                    if (++steps > PAST) {
                        throw new IllegalArgumentException("Can't find end tag within " + PAST + " keys");
                    }
                    probe = probeEntryKey.nextChainKey;
                    probeEntryKey = entryHash(probe);
                }
                // Runs only after the probe found the tag. Example: if the end tag is three steps
                // past ckNow, the probe stops at steps = 3, and this loop appends three entries,
                // leaving ckNow at the end tag's own chain key.
                var tagEntryKey = entryHash(session.ckNow);
                while (!tagEntryKey.tag.equals(tagEnd)) {
                    var entryKey = entryHash(session.ckNow);
                    session.ckNow = entryKey.nextChainKey;
                    storeEntryNew(session.nowList, this.ht, entryKey.tag, entryKey.messageKey);
                    tagEntryKey = entryHash(session.ckNow);
                }
            } else {
                if (tagEnd.equals(botTag)) {
                    // nothing to remove
                } else {
                    KeyData kd;
                    // Pop from the tail of nowList, dropping each entry's map binding, up to and
                    // including the entry with tagEnd. This discards keys beyond the sender's last
                    // position in the old epoch.
                    while (!(kd = session.nowList.keyData.removeLast()).tag.equals(tagEnd)) {
                        this.ht.remove(kd.tag);
                    }
                    // The loop condition has already removed the end tag's entry from the list
                    // without running the body, so only its map binding is dropped here.
                    this.ht.remove(tagEnd);
                }
            }
            // New entries are created because phase is fixed per entry, and rebinding makes later
            // lookups report PREV. prevList is not trimmed here; processNowMessage, which decrypt
            // runs next for this message, trims it.
            for (var kd : session.nowList.keyData) {
                var newPtr = session.prevList.pushNew(kd.tag, kd.messageKey);
                this.ht.put(kd.tag, new TagInfo(session.sid, newPtr));
            }
            session.nowList.keyData.clear();
            for (var kd : session.nextList.keyData) {
                var newPtr = session.nowList.pushNew(kd.tag, kd.messageKey);
                this.ht.put(kd.tag, new TagInfo(session.sid, newPtr));
            }
            // ckNext stays null until the next update call refills nextList.
            session.ckNow = session.ckNext;
            session.ckNext = null;
            session.nextList.keyData.clear();
        }

        /**
         * Consumes the current-epoch entry for tag. Entries ahead of it move to prevList for late
         * messages, and one new entry is derived from ckNow for each one removed, so nowList keeps
         * its length. Example: with head T1, T2, T3 and tag T3, T1 and T2 go to prevList and three
         * entries are appended.
         */
        private void processNowMessage(SingleReceiverState session, Tag tag) {
            var ptr = session.nowList.keyData.removeFirst();
            var dKeys = entryHash(session.ckNow);
            session.ckNow = dKeys.nextChainKey();
            storeEntryNew(session.nowList, this.ht, dKeys.tag(), dKeys.messageKey());
            while (!ptr.tag.equals(tag)) {
                var newPrv = session.prevList.pushNew(ptr.tag, ptr.messageKey);
                this.ht.put(ptr.tag, new TagInfo(session.sid, newPrv));
                dKeys = entryHash(session.ckNow);
                session.ckNow = dKeys.nextChainKey();
                storeEntryNew(session.nowList, this.ht, dKeys.tag(), dKeys.messageKey());
                ptr = session.nowList.keyData.removeFirst();
            }
            // The loop already removed the consumed entry from the list; only its map binding
            // remains.
            this.ht.remove(tag);
            // Evicts the oldest entries first, so at most PAST old keys remain per session.
            while (session.prevList.keyData.size() > PAST) {
                var old = session.prevList.keyData.removeFirst();
                this.ht.remove(old.tag);
            }
        }

        /**
         * Removing one entry and prepending a random one keeps prevList the same size. The random
         * entry sits at the head, so the trim in processNowMessage evicts it first.
         */
        private void processPrevMessage(SingleReceiverState session, Tag tag) {
            session.prevList.keyData.removeIf(candidate -> candidate.tag.equals(tag));
            this.ht.remove(tag);
            var randomTag = new byte[TAG_SIZE];
            var randomKey = new byte[KEY_SIZE];
            new SecureRandom().nextBytes(randomTag);
            new SecureRandom().nextBytes(randomKey);
            storeEntryOld(session.prevList, this.ht, new Tag(randomTag), new SymKey(randomKey));
        }

    }

    /**
     * Both helpers keep the list and the map in step: each entry is bound by its tag to a TagInfo
     * carrying the list's sid.
     */
    private static void storeEntryNew(MkList list, Map<Tag, TagInfo> ht, Tag tag, SymKey mk) {
        LOG.finest(() -> "\tadd tag " + tag + " and key " + mk + " to list " + list.phase);
        KeyData ptr = list.pushNew(tag, mk);
        ht.put(tag, new TagInfo(list.sid, ptr));
    }

    private static void storeEntryOld(MkList list, Map<Tag, TagInfo> ht, Tag tag, SymKey mk) {
        var ptr = list.pushOld(tag, mk);
        ht.put(tag, new TagInfo(list.sid, ptr));
    }

    /**
     * Content-based equals and hashCode let a tag key the shared map. The array is stored without
     * copying, so callers must not modify it afterwards.
     */
    public static class Tag {

        final byte[] bytes;

        public Tag(byte[] t) {
            if ((t == null) || (t.length != TAG_SIZE)) {
                throw new IllegalArgumentException("TagSize should be " + TAG_SIZE + " but was " + ((t == null) ? " NULL " : t.length));
            }
            this.bytes = t;
        }

        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 11 * hash + Arrays.hashCode(this.bytes);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Tag other = (Tag) obj;
            return Arrays.equals(this.bytes, other.bytes);
        }
    }

    /**
     * Same checks and equality as Tag, for KEY_SIZE-byte keys. The array is also stored without
     * copying.
     */
    public static class SymKey {

        final byte[] bytes;

        public SymKey(byte[] t) {
            if ((t == null) || (t.length != KEY_SIZE)) {
                throw new IllegalArgumentException("KeySize should be " + KEY_SIZE + " but was " + ((t == null) ? " NULL " : t.length));
            }
            this.bytes = t;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + Arrays.hashCode(this.bytes);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SymKey other = (SymKey) obj;
            return Arrays.equals(this.bytes, other.bytes);
        }
    }

    public record EncryptionResult(Tag tag, byte[] ciphertext) {

        /**
         * Concatenates tag and ciphertext: the 42-byte ciphertext of a 10-byte message gives 58
         * bytes.
         */
        public byte[] getBytes() {
            var answer = new byte[TAG_SIZE + ciphertext.length];
            System.arraycopy(tag.bytes, 0, answer, 0, TAG_SIZE);
            System.arraycopy(ciphertext, 0, answer, TAG_SIZE, ciphertext.length);
            return answer;
        }
    }

    /**
     * Output of updateHash: the first chain key of a new epoch and the next running update key.
     */
    record NewEpochKeys(SymKey chainKey, SymKey updateKey) {
    }

    record DerivedKeys(SymKey nextChainKey, SymKey messageKey, Tag tag) {
    }

    // ----------------------------------------------------------------------
    // Most basic operations update/entry, essentially KDF output truncated to
    // needed key sizes.
    // ----------------------------------------------------------------------

    /**
     * Derives a new chain key and update key with HKDF, using the update key
     * as salt and the chain key as input keying material.
     *
     * @param ck
     * @param uk
     * @return
     */
    static NewEpochKeys updateHash(SymKey ck, SymKey uk) {
        // chain, update key
        var keys = hkdfExpand(uk.bytes, ck.bytes, "aw::update_hash", KEY_SIZE, KEY_SIZE);
        // A 64-byte expansion split into the chain key, then the update key.
        return new NewEpochKeys(new SymKey(keys[0]), new SymKey(keys[1]));
    }

    /**
     * Derives the next chain key, a message key and a tag with HKDF (no salt)
     * from the chain key.
     *
     * @param ck
     * @return
     */
    static DerivedKeys entryHash(SymKey ck) {
        // chain, key, tag
        var keys = hkdfExpand(null, ck.bytes, "aw::entry_hash", KEY_SIZE, KEY_SIZE, TAG_SIZE);
        // Split in order into the next chain key, the message key and the tag.
        return new DerivedKeys(new SymKey(keys[0]), new SymKey(keys[1]), new Tag(keys[2]));
    }

    // ----------------------------------------------------------------------
    // HKDF logic 
    // ----------------------------------------------------------------------
    private static byte[][] hkdfExpand(byte[] salt, byte[] ikm, String info, int... units) {

        // Runs HKDF extract then expand to the total of the requested lengths. With a null salt,
        // no salt is added to the extract step.
        int total = Arrays.stream(units).sum();
        try {
            KDF kdf = KDF.getInstance("HKDF-SHA256");
            var incomplete = HKDFParameterSpec.ofExtract().addIKM(ikm);
            if (salt != null) {
                incomplete = incomplete.addSalt(salt);
            }
            HKDFParameterSpec intermediate
                    = incomplete.thenExpand(info.getBytes(StandardCharsets.UTF_8), total);
            byte[] out = kdf.deriveData(intermediate);
            // Now, split it up.
            var res = new byte[units.length][];
            var counter = 0;
            for (var i = 0; i < res.length; i++) {
                // Each slice starts where the previous one ended: units 32, 32, 16 give ranges
                // [0,32), [32,64) and [64,80) of an 80-byte output.
                res[i] = Arrays.copyOfRange(out, counter, counter + units[i]);
                counter += units[i];
            }
            return res;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            LOG.severe("Algorithm/parameters not found");
            ex.printStackTrace();
            // Checked failures are rethrown unchecked, so callers only see
            // IllegalArgumentException.
            throw new IllegalArgumentException("Can not use hkdf due", ex);
        }
    }


    // ----------------------------------------------------------------------
    // AEAD logic based on AES-GCM
    // ----------------------------------------------------------------------
    private static byte[] aeEnc(byte[] keyMaterial, byte[] plaintext) {
        try {
            // Derives a 32-byte AES key from the message key, then seals with AES-GCM using a
            // 128-bit tag and a constant 12-byte nonce; the output is 16 bytes longer than the
            // plaintext.
            var encryptionKey = deriveSealedSessionKey(keyMaterial);
            var cipher = new GCMBlockCipher(new AESEngine());
            var params = new KeyParameter(encryptionKey);
            var aeadParams = new AEADParameters(params, 128, new byte[12]);
            cipher.init(true, aeadParams);
            var answer = new byte[cipher.getOutputSize(plaintext.length)];
            var processed = cipher.processBytes(plaintext, 0, plaintext.length, answer, 0);
            cipher.doFinal(answer, processed);
            return answer;
        } catch (IllegalStateException | InvalidCipherTextException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Error during encryption: " + ex);
        }
    }

    private static byte[] aeDec(byte[] keyMaterial, byte[] ciphertext) {
        try {
            // Mirrors aeEnc. A failed authentication in doFinal raises InvalidCipherTextException,
            // which surfaces as IllegalArgumentException.
            var encryptionKey = deriveSealedSessionKey(keyMaterial);
            var cipher = new GCMBlockCipher(new AESEngine());
            var params = new KeyParameter(encryptionKey);
            var aeadParams = new AEADParameters(params, 128, new byte[12]);
            cipher.init(false, aeadParams);
            var answer = new byte[cipher.getOutputSize(ciphertext.length)];
            var processed = cipher.processBytes(ciphertext, 0, ciphertext.length, answer, 0);
            cipher.doFinal(answer, processed); // authenticates         
            return answer;
        } catch (IllegalStateException | InvalidCipherTextException ex) {
            throw new IllegalArgumentException("Error during decryption: " + ex);
        }
    }

    private static byte[] deriveSealedSessionKey(byte[] keyMaterial) {
        // HKDF-SHA256 over the message key, yielding the AES key
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        // Every AES key depends on this info string, so both sides must use the same one.
        byte[] info = "Sealed Sender v2: r (2023-08)".getBytes(StandardCharsets.UTF_8);
        hkdf.init(new HKDFParameters(keyMaterial, null, info));
        var okm = new byte[KEY_SIZE];
        hkdf.generateBytes(okm, 0, okm.length);
        return okm;
    }

    /**
     * Parses the session's current post-quantum ratchet state and derives a 32-byte key from its
     * next root key with HKDF-SHA256 under a fixed salt and info; only the result's length is
     * logged. Parse and KDF errors are logged and the method still returns normally.
     */
    public static void handlePotentialRootKey(SignalProtocolAddress address, SessionRecord openSession) {
        try {
            var rec = openSession.serialize();
            var sessRecStruc = SessionStorageProtos.RecordStructure.parseFrom(rec);
            var bytes = sessRecStruc.getCurrentSession().getPqRatchetState().toByteArray();
            var state = PqRatchetState.parseFrom(bytes);
            var rootKey = state.getChain().getNextRoot().toByteArray();
            // An empty next root means there is nothing to derive yet.
            if (rootKey.length == 0) {
                LOG.info("Empty rootKey for " + address + ", can't extract an AW rootKey yet.");
                return;
            }
            KDF hkdf = KDF.getInstance("HKDF-SHA256");
            var info = "PQR-to-aw".getBytes(StandardCharsets.UTF_8);
            var salt = "PQR-to-aw-salt".getBytes(StandardCharsets.UTF_8);
            var intermediate = HKDFParameterSpec.ofExtract()
                    .addIKM(rootKey)
                    .addSalt(salt)
                    .thenExpand(info, KEY_SIZE);
            byte[] awRootKey = hkdf.deriveData(intermediate);
            LOG.info("Derived AW rootKey of " + awRootKey.length + " bytes for " + address);
        } catch (InvalidProtocolBufferException ex) {
            LOG.severe("Invalid protobuf, unable to extract an AW rootkey");
            ex.printStackTrace();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
            LOG.severe("KDF issues, should not happen with Java 25!");
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when there is no ratchet state or its next root key is empty. It returns false
     * when a root key is present or when parsing throws anything, and it throws for a null record.
     */
    public static boolean hasEmptyChainRootKey(SessionStorageProtos.RecordStructure rec) {
        if (rec == null) {
            LOG.warning("Did not expect null rec");
            throw new IllegalArgumentException("null record can not have a (non)empty rootKey");
        }
        var sess = rec.getCurrentSession();
        var bytes = sess.getPqRatchetState().toByteArray();

        if (bytes.length == 0) {
            LOG.info("No PQRatchetState");
            return true;
        }
        try {
            var state = PqRatchetState.parseFrom(bytes);
            var rootKey = state.getChain().getNextRoot().toByteArray();
            if (rootKey.length != 0) {
                return false;
            } else {
                LOG.info("Empty nextRootKey");
                return true;
            }
        } catch (Throwable t) {
            LOG.severe("Error parsing PQRatchet data, no candidate for AW");
            t.printStackTrace();
            return false;
        }
    }

}
