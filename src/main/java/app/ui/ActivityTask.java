/*
 * Runs a subclass's doInBackground on a worker thread, with onPreExecute called first on the
 * caller's thread and onPostExecute posted back to the main thread afterwards. The state moves
 * from PENDING to RUNNING when execute starts and to FINISHED only after onPostExecute has
 * returned. The activity is held weakly, and getActivity hides it once it is collected or
 * finishing.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ActivityTask {

    private final WeakReference activityRef;
    private TaskState state = TaskState.PENDING;
    private boolean cancelled;
    /**
     * Each task object owns its own single-thread executor, so separate tasks run on separate
     * worker threads.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    public enum TaskState {
        PENDING, RUNNING, FINISHED;
    }
    
    protected abstract Void doInBackground(Void... params);

    protected void onPreExecute() {
        if (getActivity() == null) return;
    }

    protected void onPostExecute(Void result) {
        if (getActivity() == null) return;
    }

    public ActivityTask(Activity activity) {
        // A null activity leaves the reference null, which getActivity then reports as no
        // activity.
        if (activity == null) activityRef = null;
        else activityRef = new WeakReference(activity);
        cancelled = false;
    }
    
    public void execute() {
        this.state = TaskState.RUNNING;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        onPreExecute();
        executor.execute(() -> {
            doInBackground();
            // Posting to the main looper makes onPostExecute and the FINISHED state change happen
            // on the UI thread.
            mainHandler.post(this::finish);
        });
    }

    private void finish() {
        onPostExecute(null);
        this.state = TaskState.FINISHED;
    }

    protected Activity getActivity() {
        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
        
        if (activity == null || activity.isFinishing())
            return null;
        return activity;
    }

    public TaskState getState() {
        return state;
    }

}
