/*
 * Runs a task in three steps: onPreExecute runs at once on the thread that calls execute,
 * doInBackground runs on a shared cached thread pool, and onPostExecute is posted back to the main
 * looper with the result.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and onPreExecute / onPostExecute on the main looper.
 * The status is FINISHED once onPostExecute has run.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Shared by all tasks; it creates threads as needed and reuses idle ones, so tasks run
     * concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile TaskStatus status = TaskStatus.PENDING;

    public TaskStatus getStatus() {
        return status;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            handler.post(() -> {
                onPostExecute(result);
                // Set only after onPostExecute returns, so a status check made inside
                // onPostExecute still reads RUNNING.
                status = TaskStatus.FINISHED;
            });
        });
    }
}
