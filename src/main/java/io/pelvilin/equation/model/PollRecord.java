/*
 * A poll as shown: type separates single from multiple choice, and votes maps each option text to
 * its voters.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.equation.user.UserRecord;

import java.util.Map;
import java.util.Set;

/**
 * A poll as the client shows it: each option with the users whose latest vote selects it.
 */
public record PollRecord(PollKey key, String question, Type type, Map<String, Set<UserRecord>> votes) {

    public enum Type {
        SINGLE_CHOICE, MULTIPLE_CHOICE
    }
}
