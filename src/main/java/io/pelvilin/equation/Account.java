/*
 * Holds the user record of the account a manager runs for; only this package can construct it.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.user.UserRecord;

/**
 * The account this client runs for.
 */
public class Account {
    private final UserRecord user;

    Account(UserRecord user) {
        this.user = user;
    }

    public UserRecord getUser() {
        return user;
    }
}
