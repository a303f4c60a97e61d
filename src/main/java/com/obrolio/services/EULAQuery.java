/*
 * A single immutable flag, set once by the constructor and only read after that.
 */
package com.obrolio.services;

/**
 * Body of the save_eula.json request: whether the user accepted the terms.
 */
public class EULAQuery {

    private final boolean accepted;

    public EULAQuery(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
