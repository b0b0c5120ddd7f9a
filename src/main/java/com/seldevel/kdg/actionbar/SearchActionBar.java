package com.seldevel.kdg.actionbar;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.devicepicker.ActionBarStateView;
import com.seldevel.kdg.resources.SearchListener;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspLoginFlowManager;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.polling.StatePoller;

/**
 * An action bar based on an action bar template.
 */
public abstract class SearchActionBar implements SearchBarView, KdspDeviceManager.KdspSessionStatusCallback, StatePoller.StateListener {
	public static final String CLASS_NAME = "com.seldevel.kdg.a.b";

	/**
	 * Delay in milliseconds before showKeyboard asks for the soft keyboard.
	 */
	private int delayMillis = 300;
	protected Context context;

	// views
	protected KDGTextView titleView;
	protected ImageView backButton;
	SearchBarViews views = new SearchBarViews();
	protected ActionBarStateView statusView;

	// controllers
	protected Resources resources;
	protected boolean searching = false;
	protected boolean active = false;
	/**
	 * Set by setSearchText so the next text change sends no suggestion. It is cleared only while
	 * searching, so if set outside a search it swallows the first change once searching starts.
	 */
	private boolean ignoreTextChange = false;

	private SearchBarListener listener;
	private SearchListener searchListener;
	protected View rootView;

	/**
	 * listens to keyboard show/hides.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		// Losing focus only hides the keyboard. Gaining focus acts like tapping the input: SEARCH
		// is selected, then a suggestion is sent for the current text. Neither happens without a
		// listener.
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				hideKeyboard();
			} else {
				if (listener != null) {
					listener.onOptionSelected(MenuAction.SEARCH);
					if (searchListener != null) {
						searchListener.onSuggestionSelected(views.searchInput.getText().toString());
					}
				}
			}
		}
	};

	/**
	 * listens to keyboard events. Register a search event.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		/**
		 * ask if a keyboard press/enter
		 * submits the action. does not change the text given.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The Enter check covers key events that arrive without one of these IME actions.
			// event may be null, so it is tested first. Returning true consumes the action.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				if (searchListener != null) {
					searchListener.onQueryChanged(v.getText().toString());
				}

				hideKeyboard();
				return true;
			}
			return false;
		}
	};

	/**
	 * listens to click events that traverse different components in the action bar
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// if click on searching, set up searching and switch to search array
			if (listener != null) {
				if (v.equals(views.searchInput)) {
					if (!searching) {
						listener.onOptionSelected(MenuAction.SEARCH);
						if (searchListener != null) {
							searchListener.onSuggestionSelected(views.searchInput.getText().toString());
						}
					}
					// cancel if clicking on non-searching area
				} else if (v.equals(views.searchPanel)) {
					if (searching) {
						listener.onOptionSelected(MenuAction.CLEAR_SEARCH);
					}
				} else if (v.equals(views.searchIcon)) {
					// Tapping the icon while searching clears the text. The watcher then reports
					// an empty suggestion and hides the icon.
					if (searching) {
						// clear the text
						showKeyboard();
						views.searchInput.setText("");
					}
				}
			}
		}
	};

	/**
	 * set up click listeners for search
	 * 
	 * @param items the views to listen to
	 */
	private void setClickListeners(View... items) {
		for (int x = 0; x < items.length; x++) {
			items[x].setOnClickListener(clickListener);
		}
	}

	/**
	 * sets the search text box to the right string
	 * 
	 * @param searchString
	 */
	public final void setSearchText(String searchString) {
		ignoreTextChange = true;
		views.searchInput.setTextKeepState(searchString);
		hideKeyboard();
	}

	/**
	 * Listen to text changes in the edit box
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// Outside a search, the icon's visibility is left unchanged.
			if (searching) {
				if (ignoreTextChange) {
					ignoreTextChange = false;
				} else {
					if (searchListener != null && searching) {
						searchListener.onSuggestionSelected(s.toString());
					}
				}
				// put the clear button only in relation to changing search text
				if (s.toString().isEmpty()) {
					views.searchIcon.setVisibility(View.INVISIBLE);
				} else {
					views.searchIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// NA
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// NA
		}
	};

	/**
	 * Hide the keyboard and clear focus from the search block
	 */
	public final void hideKeyboard() {
		((InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(views.searchInput.getWindowToken(), 0);
		views.searchContainer.clearFocus();
	}

	/**
	 * Open the keyboard for the edittext after a short delay
	 */
	protected final void showKeyboard() {
		// Posted on the input's queue, so it runs on the UI thread after delayMillis (300 ms).
		views.searchInput.postDelayed(new Runnable() {
			public void run() {
				((InputMethodManager) getRootView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(views.searchInput, 0);
			}
		}, delayMillis);
	}

	/**
	 * Standard constructor.
	 * It is up to the instancing component to validate that the view represents an action bar.
	 * 
	 * @param actionBarView
	 * @param listener
	 * @param searchListener
	 */
	public SearchActionBar(View actionBarView, SearchBarListener listener, SearchListener searchListener) {
		context = actionBarView.getContext();
		resources = actionBarView.getResources();
		this.listener = listener;
		this.searchListener = searchListener;
		rootView = actionBarView;

		// views
		titleView = (KDGTextView) actionBarView.findViewById(R.id.textView_actionbar_title);
		backButton = (ImageView) actionBarView.findViewById(R.id.button_actionbar_back);

		views.searchContainer = (ViewGroup) actionBarView.findViewById(R.id.action_bar_search_block);
		views.searchInput = (EditText) actionBarView.findViewById(R.id.editText_action_bar_search);
		views.searchInput.setClickable(true);
		views.searchIcon = (ImageView) actionBarView.findViewById(R.id.imageView_actionbar_clear_search);

		// statusView is built before the listeners below are registered, because their callbacks
		// write to it. It starts hidden until checkDeviceStatus enables it.
		statusView = new ActionBarStateView(actionBarView.findViewById(R.id.kdsp_action_bar_status));
		setStatusEnabled(false);

		// set listening
		setClickListeners(views.searchInput, views.searchIcon);
		views.searchInput.addTextChangedListener(textWatcher);
		views.searchInput.setOnEditorActionListener(editorActionListener);
		views.searchInput.setOnFocusChangeListener(focusListener);

		// set device controls listening
		KdspDeviceManager.getInstance().addListener(this);
		KdspLoginFlowManager.getInstance().addListener(this);
		StatePoller.getInstance().addListener(this);
	}

	public final View getRootView() {
		return rootView;
	}

	public final boolean isSearching() {
		return searching;
	}

	public void onSearchStarted(String reason) {
		// Only sets the flag. clearSearch resets it first and then empties the input, so the
		// watcher sees that change with searching already false.
		searching = true;
	}

	public void clearSearch() {
		searching = false;
		views.searchInput.setText("");
		views.searchInput.clearFocus();
	}

	public final void collapse() {
		hideKeyboard();
	}

	public final void setStatusEnabled(boolean value) {
		if (statusView != null) {
			if (value) {
				statusView.setVisible(true);
			} else {
				statusView.setVisible(false);
			}
		}
	}

	public final ActionBarStateView getStatusView() {
		return statusView;
	}

	@Override
	public void onGotDevicesList(boolean hasDefaultProfile) {
		if (hasDefaultProfile) {
			statusView.setState(ActionBarStateView.stateNoDefaultProfile);
		} else {
			applyDeviceState(-1);
		}
	}

	@Override
	public void onGotActiveProfile() {
		applyDeviceState(-1);
	}

	@Override
	public void onGotDefaultProfile() {
		if (KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
			// there is no active device, don't tell which.
			statusView.setState(ActionBarStateView.stateNoDvr);
		} else {
			applyDeviceState(-1);
		}
	}

	/**
	 * A state from the poller overrides the device's own connection state.
	 */
	@Override
	public final void onStateChanged(int state) {
		applyDeviceState(state);
	}

	@Override
	public void onGotErrorResponse() {
		statusView.setState(ActionBarStateView.stateNoDefaultProfile);
	}

	@Override
	public void onGotConnectionErrorResponse() {
		// The client setting decides whether a connection error is shown as a state or the status
		// view is hidden.
		if (SeldevelSDK.getClientSettings().enabled) {
			statusView.setState(ActionBarStateView.stateNoDefaultProfile);
		} else {
			setStatusEnabled(false);
		}
	}

	/**
	 * Apply the active device's state to the state view
	 * 
	 * @param state the connection state to use, or -1 to read it from the active device
	 */
	private void applyDeviceState(int state) {
		// A state of -1 means the connection state is read from the active device. CONNECTED and
		// CONNECTED_UNKNOWN both count as connected and are compared by ordinal, so the int must
		// follow that enum's order.
		DeviceEntity activeDevice = KdspDeviceManager.getInstance().getActiveDevice();
		boolean connected = false;
		DeviceEntity.State.DeviceState deviceState;
		if (activeDevice != null && activeDevice.getDevice() != null) {
			deviceState = DeviceEntity.State.DeviceState.getStateByString(activeDevice.getDevice().getUState());
			if (state == -1) {
				state = activeDevice.getState().getConnectionState();
			}
			connected = (state == DeviceEntity.ConnectionState.CONNECTED.ordinal() || state == DeviceEntity.ConnectionState.CONNECTED_UNKNOWN.ordinal());
		} else {
			deviceState = null;
		}

		ActionBarStateView.ActionBarState dvrState;
		// No active device or device data means stateNoDvr. Only U3A reflects the connection; U4
		// shows the smartcard icon either way. U2, U3B and any other state show no DVR.
		if (deviceState != null) {
			switch (deviceState) {
			// DVR Devices
			case U3A:
				dvrState = statusView.new ActionBarState();
				dvrState.showIcon = true;
				dvrState.text = (activeDevice != null) ? activeDevice.getDevice().getName() : String.valueOf(KdspDeviceManager.getInstance().getActiveDeviceId());
				dvrState.textColor = ContextCompat.getColor(context, R.color.brand_icons_color);
				dvrState.iconColor = ContextCompat.getColor(context, R.color.brand_icons_color);
				dvrState.iconDrawable = (connected) ? ContextCompat.getDrawable(context, R.drawable.dvr_icon_active) : ContextCompat.getDrawable(context, R.drawable.dvr_icon_disconnect);
				break;
			case U2:
			case U3B:
				dvrState = ActionBarStateView.stateNoDvr;
				break;
			case U4:
				dvrState = statusView.new ActionBarState();
				dvrState.showIcon = true;
				dvrState.text = (activeDevice != null) ? activeDevice.getDevice().getName() : String.valueOf(KdspDeviceManager.getInstance().getActiveDeviceId());
				dvrState.textColor = ContextCompat.getColor(context, R.color.brand_icons_color);
				dvrState.iconColor = ContextCompat.getColor(context, R.color.brand_icons_color);
				dvrState.iconDrawable = ContextCompat.getDrawable(context, R.drawable.smartcard_icon);
				break;
			default:
				dvrState = ActionBarStateView.stateNoDvr;
				break;
			}
		} else {
			dvrState = ActionBarStateView.stateNoDvr;
		}

		statusView.setState(dvrState);
	}

	/**
	 * Check the device status which the action bar is looking for<br>
	 * and update the bar.
	 */
	public final void checkDeviceStatus() {
		// The view is enabled before any state is set. Checks run in priority order: a failed
		// login wins. An empty active profile shows no default profile when the device list is
		// empty, and fetching when the list has devices but none pass the filter. Otherwise the
		// device state is shown.
		setStatusEnabled(true);
		if (KdspLoginFlowManager.getInstance().isFailedLogin()) {
			statusView.setState(ActionBarStateView.stateNoDefaultProfile);
		} else if (KdspDeviceManager.getInstance().isActiveProfileEmpty()) {
			if (KdspDeviceManager.getInstance().isDeviceListEmpty()) {
				statusView.setState(ActionBarStateView.stateNoDefaultProfile);
			} else if (KdspDeviceManager.getInstance().getFilteredDevices().isEmpty()) {
				statusView.setState(ActionBarStateView.stateFetching);
			} else {
				applyDeviceState(-1);
			}
		} else {
			applyDeviceState(-1);
		}
	}

	/**
	 * An action bar is allowed to use a custom view if it needs to.
	 * If not returning <code>null</code> will simply prevent the view from showing
	 * 
	 * @return the custom view.
	 */
	public View getCustomView() {
		// Subclasses override this to supply a view; the default null shows none.
		return null;
	}
}
