/*
 * Base fragment that decides on each resume whether to reload the session, wait for data, or show
 * content. When the activity's shouldRefresh is false and the data source is not loading, it
 * clears the API's last message and reloads the session. Otherwise onContentReady runs only when
 * the data source neither is loading nor asked for a refresh.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
    public int pageIndex = 0;
    protected ComunioTab dataSource = null;
    protected ArrayList views = new ArrayList();
    protected boolean reloadRequired = false;
    protected int retryCount = 0;

    @Override
    public void onResume() {
        super.onResume();
        BaseAdActivity activity = (BaseAdActivity)getActivity();
        boolean shouldRefresh = false;
        boolean dataRunning = false;
        if (activity == null)
            return;
        if (activity.isFinishing())
            return;
        if (dataSource != null) {
            dataRunning = dataSource.isLoading();
            // refresh is called on every resume that has a data source; its return value decides
            // whether onContentReady waits.
            shouldRefresh = dataSource.refresh((BaseAdActivity)getActivity());
        }

        if (!activity.shouldRefresh() && !dataRunning) {
            ComdroidApi.lastMessage = "";
            activity.reloadSession();
        } else {
            // If a load or refresh is under way, onContentReady is left for later and not called
            // here.
            if (!(shouldRefresh || dataRunning))
                onContentReady();
        }
    }

    public void onContentReady() {
    }

    public void onRetry() {
    }

    public void addView(View view) {
        views.add(view);
    }

    public void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }
    public void setDataSource(ComunioTab ds) {dataSource = ds;}
}
