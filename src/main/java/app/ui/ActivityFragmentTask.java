package app.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class ActivityFragmentTask {

    /**
     * Stays null with the two-argument constructor; getFragment then returns null.
     */
    private final WeakReference fragmentRef;
    private final WeakReference activityRef;
    /**
     * When false, the progress indicator is neither shown nor hidden, but updateTitle still runs
     * after the work.
     */
    private boolean notifyOnResult = true;

    protected abstract Void doInBackground(Void... params);

    /**
     * Called before execution of doInBackground. Can be overridden in an
     * inheriting class to perform an action. Note, that this can also be left
     * empty if there is no action to perform.
     */
    protected void onPreExecute() {
        BaseAdActivity activity = getActivity();
        if (activity == null)
            return;

        if (notifyOnResult)
            activity.showProgress();
    }

    /**
     * Called after execution of doInBackground. Can be overridden in an
     * inheriting class to perform an action. Note, that this can also be left
     * empty if there is no action to perform.
     *
     * @param result is always null, since no data is required to be passed for
     *               ActivityTasks
     */
    protected void onPostExecute(Void result) {
        BaseAdActivity activity = getActivity();
        if (activity == null)
            return;

        if (notifyOnResult)
            activity.hideProgress();
        activity.updateTitle();
    }

    /**
     * Same as execute.
     */
    public void execute2() {
        execute();
    }

    public void execute() {
        // A new executor is created on every call, so two execute calls run in parallel, not
        // queued.
        Executor  executor  = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        onPreExecute();
        // The work runs off the main thread; finish is posted to the main looper so onPostExecute
        // can touch the UI.
        executor.execute(() -> {
            doInBackground();
            mainHandler.post(this::finish);
        });
    }

    private void finish() {
            this.onPostExecute(null);
    }

    public ActivityFragmentTask(BaseAdActivity activity) {
        this.activityRef = new WeakReference(activity);
        this.fragmentRef = null;
    }

    public ActivityFragmentTask(BaseAdActivity activity, Fragment fragment) {
        this.activityRef = new WeakReference(activity);
        this.fragmentRef = new WeakReference(fragment);
    }

    public ActivityFragmentTask(BaseAdActivity activity, Fragment fragment, boolean notifyOnResult) {
        this.activityRef = new WeakReference(activity);
        this.fragmentRef = new WeakReference(fragment);
        this.notifyOnResult = notifyOnResult;
    }

    /**
     * Null once the activity is collected or finishing; the default callbacks then return early.
     */
    protected BaseAdActivity getActivity() {
        BaseAdActivity result = (BaseAdActivity) activityRef.get();

        if (result == null || result.isFinishing())
            return null;
        return result;
    }

    protected Fragment getFragment() {
        if (fragmentRef == null)
            return null;

        Fragment result = (Fragment) fragmentRef.get();

        // A fragment is returned only while isAdded() returns true.
        if (result == null || !result.isAdded())
            return null;
        return result;
    }

}
