/*
 * Holds the last reported state that the evaluators share. Both accessors lock on this object, so
 * reads and writes made from different threads see each other.
 */
package com.galmetix.sdk.library.core.tracking.tasks;

import org.json.JSONObject;

/**
 * Where the dispatcher's reports end: it keeps the state last reported to the sessions, which
 * each evaluation compares against.
 */
public class ReportSink implements TaskRunner.EvalContext {

    private JSONObject state;

    @Override
    public synchronized JSONObject getState() {
        return state;
    }

    @Override
    public synchronized void setState(JSONObject state) {
        this.state = state;
    }
}
