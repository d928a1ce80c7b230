/*
 * Reports changed tracking snapshots: evaluate, called from doInBackground, checks the JSON
 * snapshot against the state in EvalContext, and only when they differ stores it and returns its
 * string. onPostExecute passes that string to onResult, which reports it to every ad session whose
 * id is in this task's set before handing on to BaseEvaluator.
 */
package com.galmetix.sdk.library.core.tracking.tasks;

import android.text.TextUtils;

import com.galmetix.sdk.library.core.manager.SessionManager;
import com.galmetix.sdk.library.core.session.AdSession;
import com.galmetix.sdk.library.core.tracking.tasks.TaskRunner.EvalContext;
import com.galmetix.sdk.library.core.utils.JsonUtils;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class EvalTask extends BaseEvaluator {
    public EvalTask(EvalContext context, HashSet<String> ids, JSONObject data, double timestamp) {
        super(context, ids, data, timestamp);
    }

    private void dispatchResult(String result) {
        SessionManager sessionManager = SessionManager.getInstance();
        Iterator<AdSession> i;
        if (sessionManager != null) {
            i = sessionManager.getAdSessions().iterator();

            while (i.hasNext()) {
                AdSession session = i.next();
                if (this.ids.contains(session.getId())) {
                    // All matching sessions get the same string and the task's timestamp.
                    session.getSink().report(result, this.time);
                }
            }
        }
    }



    protected String evaluate(Object... objects) {
        String result;
        if (JsonUtils.isEqual(data, context.getState())) {
            result = null;
        } else {
            context.setState(data);
            result = data.toString();
        }
        return result;
    }


    @Override
    protected void onResult(String result) {
        // isEmpty also covers the null from an unchanged snapshot, so nothing is sent in that
        // case.
        if (!TextUtils.isEmpty(result)) {
            dispatchResult(result);
        }

        super.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return evaluate(objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((String) result);
    }
}
