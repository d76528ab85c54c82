package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Base of the app's screens. Screens are stacked in a container of the main activity through
 * addFragment, each on the back stack under its class name, so popToFragmentNamed can find it.
 */
public class CommonFragment extends Fragment {

    /** Root view, inflated by each subclass in onCreateView. */
    View mainView;

    /** Container this fragment was added to; screens opened from it go into the same one. */
    int containerResourceID;

    /** On tablets, the button that opened this fragment as a panel next to it; null otherwise. */
    Button popOutButton;

    /**
     * Shows the fragment in the given container of the current main activity, in place of the
     * one there, and puts it on the back stack; going back resumes the one it replaced. Both the
     * tag and the back stack name are the fragment's class name.
     */
    public static void addFragment(Fragment fragment, int containerViewId) {
        if (fragment instanceof CommonFragment) {
            ((CommonFragment) fragment).containerResourceID = containerViewId;
        }
        String name = fragment.getClass().getName();
        SkySafariActivity.currentInstance.getFragmentManager().beginTransaction()
                .replace(containerViewId, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    /**
     * Pops the top fragment at once, so the caller sees the new top of the stack on return.
     */
    public static void popFragment() {
        SkySafariActivity.currentInstance.getFragmentManager().popBackStackImmediate();
    }

    /**
     * Pops every fragment above the one added under this name and keeps that one. A null name
     * clears the whole stack, bringing back the main screen.
     */
    public static void popToFragmentNamed(String name) {
        FragmentManager fragmentManager = SkySafariActivity.currentInstance.getFragmentManager();
        if (name == null) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fragmentManager.popBackStackImmediate(name, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (popOutButton != null && mainView != null) {
            // placed once the container has been laid out
            mainView.post(new Runnable() {
                @Override
                public void run() {
                    adjustFragmentPositionOnScreen();
                }
            });
        }
    }

    /**
     * A fragment popped out from a button is shown as a panel at most 400 dp wide, centred under
     * that button and kept inside its container; it is placed again after each rotation.
     */
    void adjustFragmentPositionOnScreen() {
        if (popOutButton == null || mainView == null || !(mainView.getParent() instanceof View)
                || !(mainView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        View parent = (View) mainView.getParent();
        int parentWidth = parent.getWidth();
        int width = Math.min(parentWidth, (int) (400 * getResources().getDisplayMetrics().density));

        int[] buttonPos = new int[2];
        int[] parentPos = new int[2];
        popOutButton.getLocationInWindow(buttonPos);
        parent.getLocationInWindow(parentPos);
        int left = buttonPos[0] - parentPos[0] + (popOutButton.getWidth() - width) / 2;
        left = Math.max(0, Math.min(left, parentWidth - width));

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();
        params.width = width;
        params.leftMargin = left;
        mainView.setLayoutParams(params);
    }
}
