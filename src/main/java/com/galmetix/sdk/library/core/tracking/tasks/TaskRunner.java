/*
 * Keeps a FIFO queue of evaluators and at most one running evaluator. run queues a task and tries
 * to start one; done clears the running slot and starts the next. It holds no lock.
 */
package com.galmetix.sdk.library.core.tracking.tasks;

import org.json.JSONObject;

import java.util.ArrayDeque;

/**
 * Runs evaluators one after another in the order given: the next starts when the one before has
 * delivered its result.
 */
public class TaskRunner {

    /** What an evaluator compares against: the state last reported. */
    public interface EvalContext {
        JSONObject getState();

        void setState(JSONObject state);
    }

    private final ArrayDeque<BaseEvaluator> pending = new ArrayDeque<>();
    private BaseEvaluator running;

    public void run(BaseEvaluator task) {
        pending.add(task);
        next();
    }

    void done(BaseEvaluator task) {
        // Only the running task can advance the queue; a late or repeated done from any other task
        // is ignored, so two tasks never run at once.
        if (running == task) {
            running = null;
            next();
        }
    }

    private void next() {
        if (running == null) {
            // poll returns null on an empty queue, which leaves the runner idle until the next run
            // call.
            running = pending.poll();
            if (running != null) {
                running.start(this);
            }
        }
    }
}
