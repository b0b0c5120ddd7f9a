/*
 * Builds the ordered list of PopupItem choices that the recording popup shows for an EPG program,
 * with one method each for record, delete and cancel actions. Each method starts from a new empty
 * list and returns it unchanged for a null program. It then branches on an ActionType constant and
 * flags passed in by the caller. A series item, when present, always comes before the episode
 * item.
 */
package com.seldevel.kdg.util;

import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow.PopupItem;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.catalog.EPGProgram;

import java.util.ArrayList;

public final class ProgramActions {

    public static ArrayList<PopupItem> getRecordActions(EPGProgram program, int actionType, boolean hasSeasons){
        ArrayList<PopupItem> recordSeriesActions = new ArrayList<PopupItem>();
        if (program == null){
            return recordSeriesActions;
        }

        // Only Delete and Cancel add items. Record or any other value returns an empty list.
        switch (actionType){
            case ActionType.Delete:
            case ActionType.Cancel:
                // The series option also needs the active device to pass the U3A check, so on
                // other devices only RecordEpisode is offered.
                if (hasSeasons && KdspDeviceManager.getInstance().isActiveDeviceU3A()){
                    recordSeriesActions.add(PopupItem.RecordSeries);
                }
                recordSeriesActions.add(PopupItem.RecordEpisode);
                break;
        }

        return recordSeriesActions;
    }

	public static ArrayList<PopupItem> getDeleteActions(EPGProgram program, int actionType, boolean hasSeasons){
		ArrayList<PopupItem> deleteActions = new ArrayList<PopupItem>();
		if (program == null){
			return deleteActions;
		};

        // Delete and Cancel behave the same: with seasons the result is [DeleteSeries,
        // DeleteEpisode], without seasons it is [DeleteEpisode].
        switch (actionType){
        case ActionType.Delete:
        case ActionType.Cancel:
        	if (hasSeasons){
				deleteActions.add(PopupItem.DeleteSeries);
        	}        	
			deleteActions.add(PopupItem.DeleteEpisode);
			break;
        case ActionType.Record:
        	break;
		}

		return deleteActions;
	}

	public static ArrayList<PopupItem> getCancelActions(EPGProgram program, int actionType, boolean hasSeasons, boolean isSeriesScheduled, boolean isProgramScheduled){
		ArrayList<PopupItem> deleteActions = new ArrayList<PopupItem>();
		if (program == null){
			return deleteActions;
		};
		
        // Under Delete, a program without seasons gets DeleteEpisode rather than a cancel item.
        switch (actionType){
        case ActionType.Delete:
        	if (hasSeasons){
				deleteActions.add(PopupItem.CancelSeries);
				if (isProgramScheduled){
					deleteActions.add(PopupItem.CancelEpisode);
				}
        	} else {
				deleteActions.add(PopupItem.DeleteEpisode);
        	}
			break;
        case ActionType.Cancel:
        	// The result does not depend on isSeriesScheduled. With seasons it is CancelSeries,
        	// plus CancelEpisode if isProgramScheduled; without seasons it is CancelEpisode alone.
        	// For example, hasSeasons true and isProgramScheduled false gives [CancelSeries].
        	if (isSeriesScheduled){
    			if (hasSeasons){
    				deleteActions.add(PopupItem.CancelSeries);
    				if (isProgramScheduled){
						deleteActions.add(PopupItem.CancelEpisode);
					}
    			} else {
					deleteActions.add(PopupItem.CancelEpisode);
    			}        		
        	} else {
    			if (hasSeasons){
    				deleteActions.add(PopupItem.CancelSeries);
    				if (isProgramScheduled){
						deleteActions.add(PopupItem.CancelEpisode);
					}
    			} else {
					deleteActions.add(PopupItem.CancelEpisode);
    			}        		
        	}
			break;
        case ActionType.Record:
        	break;
		}

		return deleteActions;
	}
	
	public final static class ActionType{

        public final static int Delete = 1;
        public final static int Cancel = 2;
        public final static int Record = 3;
        private final static int[] ALL = new int[]{Delete, Cancel, Record};

        protected ActionType(){}

        public static int[] values(){
            // Returns a copy, so callers cannot change the shared ALL array.
            return ALL.clone();
        }
	}
}
