/*
 * Groups the reports of one tracking pass and hands them to a TaskRunner, which evaluates them one
 * at a time. Each report becomes an EvalTask bound to the shared ReportSink. Hidden reports wait
 * in the batch until a visible report or flush sends them all, in the order they were added.
 */
package com.galmetix.sdk.library.core.tracking;

import com.galmetix.sdk.library.core.tracking.tasks.EvalTask;
import com.galmetix.sdk.library.core.tracking.tasks.ReportSink;
import com.galmetix.sdk.library.core.tracking.tasks.TaskRunner;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Collects a pass's reports (hidden first, then visible) and hands them to the runner together:
 * the visible one sends the batch, and flush sends what is waiting when there is no visible one.
 */
public class BatchDispatcher {

    private final ReportSink sink;
    private final TaskRunner runner = new TaskRunner();
    private final ArrayList<EvalTask> batch = new ArrayList<>();

    public BatchDispatcher(ReportSink sink) {
        this.sink = sink;
    }

    public void sendHidden(JSONObject data, HashSet<String> ids, double time) {
        batch.add(new EvalTask(sink, ids, data, time));
    }

    public void sendVisible(JSONObject data, HashSet<String> ids, double time) {
        batch.add(new EvalTask(sink, ids, data, time));
        flush();
    }

    public void flush() {
        for (EvalTask task : batch) {
            runner.run(task);
        }
        // The batch is cleared after the loop so each task reaches the runner only once; the
        // runner keeps its own queue, so the tasks outlive the batch.
        batch.clear();
    }
}
