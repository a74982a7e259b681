package app.callback;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Lets a fragment take the activity's back press: it pops the fragment's child back stack.
 */
public class ActivityFragmentCallback {
    private final Fragment fragment;

    public ActivityFragmentCallback(Activity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** False when the fragment has left or has nothing to pop. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        manager.popBackStack();
        return true;
    }
}
