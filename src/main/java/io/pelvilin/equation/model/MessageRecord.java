/*
 * Immutable view of one message, built through its Builder from a stored row plus the sender's
 * user record and the poll the message holds. Its components are exactly the Builder's fields,
 * passed in the same order.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;

/**
 * A message as the client shows it. pollRecord is null for a message that holds no poll.
 */
public record MessageRecord(MessageKey messageKey, long dateSent, RecipientKey receiverKey, UserRecord sender,
                            ReceiptType receiptType, PollRecord pollRecord) {

    /**
     * Mutable builder whose setters return it so calls can be chained. A setter left uncalled
     * leaves its component null, or 0 for dateSent, and build checks nothing. build can be called
     * again to get another record with the same values.
     */
    public static class Builder {
        private MessageKey messageKey;
        private long dateSent;
        private RecipientKey receiverKey;
        private UserRecord sender;
        private ReceiptType receiptType;
        private PollRecord pollRecord;

        public Builder messageKey(MessageKey messageKey) {
            this.messageKey = messageKey;
            return this;
        }

        public Builder dateSent(long dateSent) {
            this.dateSent = dateSent;
            return this;
        }

        public Builder receiverKey(RecipientKey receiverKey) {
            this.receiverKey = receiverKey;
            return this;
        }

        public Builder sender(UserRecord sender) {
            this.sender = sender;
            return this;
        }

        public Builder receiptType(ReceiptType receiptType) {
            this.receiptType = receiptType;
            return this;
        }

        public Builder pollRecord(PollRecord pollRecord) {
            this.pollRecord = pollRecord;
            return this;
        }

        public MessageRecord build() {
            return new MessageRecord(messageKey, dateSent, receiverKey, sender, receiptType, pollRecord);
        }
    }
}
