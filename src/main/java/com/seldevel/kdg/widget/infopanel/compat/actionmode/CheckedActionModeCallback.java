/*
 * ActionMode.Callback extended with a per-item checked-state event, which
 * ActionModeCallbackWrapper forwards to its inner callback.
 */
package com.seldevel.kdg.widget.infopanel.compat.actionmode;

import android.annotation.TargetApi;
import android.view.ActionMode;

@TargetApi(11)
public interface CheckedActionModeCallback extends ActionMode.Callback {
    void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
}
