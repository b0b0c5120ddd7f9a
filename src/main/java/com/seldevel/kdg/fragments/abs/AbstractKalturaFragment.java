/*
 * Base fragment that logs each lifecycle callback under its runtime class name with a "|F|"
 * marker, and gives subclasses helpers for the host activity's action bar, keep-screen-on flag and
 * system UI. When the host is a MainActivity, onAttach stores that activity's actionBarController
 * as navigator, and onViewCreated later passes it to onNavigatorReady, so subclasses receive it
 * only once their view exists. Each system UI helper picks between decor-view visibility flags and
 * the window's FLAG_FULLSCREEN, depending on AnalyticsTracker.supportsSystemUi(). Unlike the
 * action bar and screen helpers, the system UI helpers call getActivity() without a null check, so
 * the fragment must be attached when they are called.
 */
package com.seldevel.kdg.fragments.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.util.AnalyticsTracker;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

public class AbstractKalturaFragment extends Fragment {

    /**
     * Set in the instance initializer to the fully qualified runtime class name, so each subclass
     * gets its own value before any constructor body runs.
     */
    protected final String tag;
    private boolean systemUiHidden;
    /**
     * Stays null unless the host activity is a MainActivity.
     */
    public SearchBarView navigator;

    {
        tag = getClass().getName();
    }

    public AbstractKalturaFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(),
                "|F| " + getClass().getName() + " >>> onCreate (savedInstanceState - " + (savedInstanceState != null) + ")");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onSaveInstanceState");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onDestroy");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onAttach");
        // Any other host leaves navigator null, and onNavigatorReady is then never called.
        if (activity instanceof MainActivity) {
            navigator = ((MainActivity) activity).actionBarController;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onDetach");

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onLowMemory");
    }

    @Override
    public void onPause() {
        // Logging happens before the super call here and in onResume, so the log line comes before
        // the framework's own pause or resume work.
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onResume");
        super.onResume();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onDestroyOptionsMenu");
    }

    @Override
    public void onStart() {
        super.onStart();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onStop");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), "|F| " + getClass().getName() + " >>> onActivityResult");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs on every view creation, so onNavigatorReady can fire more than once if the
        // fragment's view is destroyed and rebuilt.
        if (navigator != null) {
            onNavigatorReady(navigator);
        }
    }

    public final void showActionBar() {
        if (getActivity() != null) {
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().show();
            }
        }
    }

    protected final void hideActionBar() {
        if (getActivity() != null) {
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
        }
    }

    /**
     * Passing true adds FLAG_KEEP_SCREEN_ON to the activity window and false clears it; when
     * detached or without a window this does nothing.
     */
    public final void setKeepScreenOn(boolean toKeep) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (toKeep) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Hook with an empty default; subclasses override it to configure the search bar once their
     * view is created.
     */
    protected void onNavigatorReady(SearchBarView searchBarView) {

    }

    public final void showSystemUi() {
        if (AnalyticsTracker.supportsSystemUi()) {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every decor-view flag that hideSystemUi
            // set.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.systemUiHidden = true;
    }

    /**
     * On the decor-view path, visible means the visibility value is exactly 0, so any remaining
     * flag, even a layout-only one, reads as hidden.
     */
    public final boolean isSystemUiVisible() {
        boolean result = false;

        if (AnalyticsTracker.supportsSystemUi()) {
            int visibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            result = visibility == 0;
        } else {
            // Masks out everything but the fullscreen bit: if FLAG_FULLSCREEN is set the result is
            // non-zero and the method returns false.
            int screenFlags = getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
            result = (screenFlags == 0);
        }
        return result;
    }

    public final void hideSystemUi() {

        if (AnalyticsTracker.supportsSystemUi()) {
            final View mDecorView = getActivity().getWindow().getDecorView();
            // From KitKat (API 19) on, the navigation bar is hidden as well; below that only the
            // status bar is hidden, with the layout flag still applied.
            boolean supportsSystemUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            if (supportsSystemUi) {
                // immersive mode with the navigation bar hidden as well
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else {
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.systemUiHidden = false;
    }
}
