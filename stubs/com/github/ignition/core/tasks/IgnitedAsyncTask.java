/*
 * Stand-in for the ignition library's IgnitedAsyncTask (no registry serves that library), with only
 * what this app calls. It runs run(...) on AsyncTask's worker thread and hands progress, result and
 * error (publishProgress, the return, a thrown exception) to onProgress / onCompleted / onError with
 * the connected context, on the main thread.
 */
package com.github.ignition.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class IgnitedAsyncTask<ContextT extends Context, ParameterT, ProgressT, ReturnT>
        extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private ContextT context;
    private Exception error;

    public void connect(ContextT context) {
        this.context = context;
    }

    public ContextT getContext() {
        return context;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    protected abstract ReturnT run(ParameterT... params) throws Exception;

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return run(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(ReturnT result) {
        if (error != null) {
            onError(context, error);
        } else {
            onCompleted(context, result);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressT... values) {
        onProgress(context, values);
    }

    protected void onCompleted(ContextT context, ReturnT result) {
    }

    protected void onError(ContextT context, Exception error) {
    }

    protected void onProgress(ContextT context, ProgressT... progress) {
    }
}
