/*
 * Keeps a stack of child fragments inside container_framelayout, tracked by the generated tags in
 * fragmenttag. replaceFragment pushes a child on top, hiding the previous one when animating.
 * popFragment removes the top unless that child handles the pop itself. Back presses, activity
 * results and broadcasts go to the top child, which is cast to BaseFragment.
 */
package id.go.garledor.simas.main;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import id.go.garledor.simas.R;

import java.util.ArrayList;
import java.util.List;

public class BaseContainerFragment extends Fragment {

    List<String> fragmenttag = new ArrayList<>();

    public BaseContainerFragment() {

    }

    public void replaceFragment(Fragment fragment, boolean with_animation) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        if (with_animation)
            ft.hide(getCurrentFragment());

        // Tags come from the stack depth, so the first child is rfsimp0 and the second rfsimp1;
        // popping and then pushing reuses the same tag.
        String stagfragment = "rfsimp" + fragmenttag.size();
        ft.add(R.id.container_framelayout, fragment, stagfragment);

        ft.commitAllowingStateLoss();

        fragmenttag.add(stagfragment);
    }

    public void resumeFragment() {
    }

    public boolean popFragment() {

        int count = getChildFragmentManager().getFragments().size();
        // Counts the fragments the child manager holds, not fragmenttag; with only the root child
        // there is nothing to pop, and false lets the activity handle back.
        if (count > 1) {

            BaseFragment oldfg = (BaseFragment) getCurrentFragment();

            // If onPopup returns true the child handles the pop itself, but true is still
            // returned, so the back press counts as consumed.
            if (!oldfg.onPopup()) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.remove(oldfg);

                fragmenttag.remove(fragmenttag.size() - 1);

                ft.show(getCurrentFragment());

                ft.commit();
            }

            return true;
        }

        return false;
    }

    public boolean isHaveChild() {
        return fragmenttag.size() > 1;
    }


    private Fragment getCurrentFragment() {
        if (fragmenttag.size() <= 0) return null;
        String currentfragment = fragmenttag.get(fragmenttag.size() - 1);
        return getChildFragmentManager().findFragmentByTag(currentfragment);
    }

    public boolean onBackPressed() {
        BaseFragment bfg = (BaseFragment) getCurrentFragment();
        if (bfg != null)
            return bfg.onBackPressed();

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment bfg = (BaseFragment) getCurrentFragment();
        if (bfg != null)
            bfg.onActivityResult(requestCode, resultCode, data);
    }

    public void onBroadcastReceiver(Context context, Intent intent) {
        BaseFragment bfg = (BaseFragment) getCurrentFragment();
        if (bfg != null)
            bfg.onBroadcastReceiver(context, intent);
    }
}
