/*
 * The base of an asynchronous evaluation that TaskRunner runs one at a time. start ties the task
 * to its runner and runs it on AsyncTask's shared thread pool. A subclass must call this onResult
 * once it has its result, or the runner never starts the next task.
 */
package com.galmetix.sdk.library.core.tracking.tasks;

import android.os.AsyncTask;

import com.galmetix.sdk.library.core.tracking.tasks.TaskRunner.EvalContext;

import org.json.JSONObject;

import java.util.HashSet;

/**
 * One state to evaluate off the main thread: the data, the ids of the sessions it is for and the
 * time it was taken. The result comes back on the main thread through onResult.
 */
public abstract class BaseEvaluator extends AsyncTask<Object, Void, Object> {

    protected final EvalContext context;
    protected final HashSet<String> ids;
    protected final JSONObject data;
    protected final double time;
    private TaskRunner runner;

    /** The ids are copied: the caller's set is emptied at the end of its pass. */
    public BaseEvaluator(EvalContext context, HashSet<String> ids, JSONObject data, double timestamp) {
        this.context = context;
        this.ids = new HashSet<>(ids);
        this.data = data;
        this.time = timestamp;
    }

    void start(TaskRunner runner) {
        this.runner = runner;
        // An AsyncTask can be executed only once, so each evaluator can be started a single time.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Lets the runner start the next task. */
    protected void onResult(String result) {
        // A task that was never started has no runner, so finishing it advances nothing.
        if (runner != null) {
            runner.done(this);
        }
    }
}
