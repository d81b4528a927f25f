/*
 * Base fragment whose onResume chooses between refreshing, letting a ViewSetup load, or reporting
 * an error to the ActivityBase host. Subclasses override Refresh and onVisible, which do nothing
 * here.
 */
package de.pelnevan.comuniodroid.compat;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.ViewSetup;

public class FragmentBase extends Fragment {
    public int fragment_tag=0;
    protected ViewSetup viewSetup = null;
    protected boolean adEnabled=false;

    @Override
    public void onResume(){
        super.onResume();
        ActivityBase actBase = (ActivityBase)getActivity();
        if ((actBase != null) && (!actBase.isFinishing())) {
            boolean needLoad = false;
            boolean isAlreadyUpdating = false;
            if (viewSetup != null){
                isAlreadyUpdating = viewSetup.isUpdating();
                // LoadIfNeeded runs before TimeoutCheck, so a load may start even when the error
                // branch follows.
                needLoad = viewSetup.LoadIfNeeded((ActivityBase)getActivity());
            }
            // Refresh runs only when TimeoutCheck passes or an update is in progress, and only if
            // no load was just started and no update is running. Otherwise the parser error text
            // is cleared before OnErrorTimeOut.
            if ((actBase.TimeoutCheck()) ||  isAlreadyUpdating) {
                if ((!needLoad) && (!isAlreadyUpdating)) {
                    Refresh();
                }
            } else {
                ComunioParser.errorString="";
                actBase.OnErrorTimeOut();
            }
        }
    }

    public void onVisible(){
        return;
    }

    public void Refresh(){
        return;
    }

    public void setAdEnable(boolean _enabled){
        adEnabled=_enabled;
    }

    public void setViewSetup(ViewSetup _setup) {
    	viewSetup = _setup;
    }
}
