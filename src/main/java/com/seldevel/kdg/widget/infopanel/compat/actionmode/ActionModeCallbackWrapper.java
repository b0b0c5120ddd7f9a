/*
 * Sits between the swipe list and a CheckedActionModeCallback: each action-mode event is first
 * passed to the inner callback, and the wrapper adds list-side bookkeeping around it. While a mode
 * is live the list's long-click is off, and when the mode ends the list's checked state is reset
 * and the list is laid out again. Unchecking the last item ends the mode.
 */
package com.seldevel.kdg.widget.infopanel.compat.actionmode;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.seldevel.kdg.widget.infopanel.AbsSwipeHorizontalListView;

public final class ActionModeCallbackWrapper implements CheckedActionModeCallback {

    /**
     * Must be assigned before any callback method runs, since each one calls it without a check.
     */
    public CheckedActionModeCallback callback;
    private AbsSwipeHorizontalListView listView;

    public ActionModeCallbackWrapper(AbsSwipeHorizontalListView listView) {
        this.listView = listView;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        if (callback.onCreateActionMode(actionMode, menu)) {
            // Only disabled when the inner callback accepts the mode, so a long press can't start
            // a second mode on top of it.
            listView.setLongClickable(false);
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return callback.onPrepareActionMode(actionMode, menu);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return callback.onActionItemClicked(actionMode, menuItem);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        callback.onDestroyActionMode(actionMode);
        AbsSwipeHorizontalListView list = listView;
        // Choices are cleared and the data marked changed before requestLayout, so the relayout
        // redraws rows without checked state.
        list.choiceActionMode = null;
        list.clearChoices();
        list.dataChanged = true;
        list.rememberSyncState();
        listView.requestLayout();
        listView.setLongClickable(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        callback.onItemCheckedStateChanged(mode, position, id, checked);

        // check if no items selected
        if (listView.getCheckedItemCount() == 0) {
            // finish() leads to onDestroyActionMode, which resets the list; the inner callback has
            // already been told of this last uncheck.
            mode.finish();
        }
    }
}
