/*
 * Declares the generic result callbacks that AdManager and the network adapters use, with a
 * success type and a failure type.
 */
package com.tellalin.sdk.listeners;

/**
 * The result callbacks that the SDK and its networks hand to each other.
 */
public final class Callbacks {

    private Callbacks() {
    }

    public interface WithOnlyFailure<F> {
        void onFailure(F failure);
    }

    /**
     * Extends the failure-only interface, so one object that handles both outcomes can be passed
     * where only failure is expected.
     */
    public interface WithSuccessAndFailure<S, F> extends WithOnlyFailure<F> {
        void onSuccess(S success);
    }
}
