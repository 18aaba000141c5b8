/*
 * Container whose only screen, the Dashboard, is put in place the first time the container is
 * attached; its own view is the shared container layout.
 */
package id.go.garledor.simas.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.go.garledor.simas.R;
import id.go.garledor.simas.main.dashboard.Dashboard;

public class MainDashboard extends BaseContainerFragment {

    private boolean mIsViewInited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach can run again when the fragment is reattached; the flag keeps a second
        // Dashboard from being put in.
        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }

    private void initView() {
        replaceFragment(new Dashboard(), false);
    }
}
