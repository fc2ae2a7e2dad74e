/*
 * Callback interface; a lambda is enough, as the test shows with a list's add method.
 */
package io.pelvilin.equation.message;

import io.pelvilin.equation.model.MessageRecord;

/**
 * The user interface implements this to be told of new and changed messages.
 */
public interface MessagingClient {

    void gotMessageRecord(MessageRecord messageRecord);
}
