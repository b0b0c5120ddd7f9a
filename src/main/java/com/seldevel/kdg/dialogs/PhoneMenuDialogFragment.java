/*
 * Shows the phone navigation menu in a blurred dialog. It holds a single-choice list of home, TV
 * guide and recording, plus settings, search, close and login buttons. Each choice reports a
 * PhoneMenuItem to the listener. onCreateDialog hands the fragment's public listener to
 * PhoneMenuDialog at creation, so the listener must be set before the dialog is built. The dialog
 * pre-checks the row for the current screen and shows or hides login and recording controls
 * according to InsideNetworkManager's connection state.
 */
package com.seldevel.kdg.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.common.BlurDialog;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.widget.checkable.CheckableView;
import com.seldevel.kdg.widget.common.KDGTextView;

public class PhoneMenuDialogFragment extends DialogFragment {
	/**
	 * Built from the listener interface's simple name, not this class's.
	 */
	public static final String TAG = PhoneMenuListener.class.getSimpleName();

	public PhoneMenuListener listener;

	public static PhoneMenuDialogFragment newInstance() {
		return new PhoneMenuDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final PhoneMenuDialog dialog = new PhoneMenuDialog(getActivity(), listener);
		return dialog;
	}

	public interface PhoneMenuListener {
		void onMenuItemSelected(PhoneMenuItem item);
	}

	public enum PhoneMenuItem {
		HOME, EPG, RECORDING, SETTINGS, SEARCH, LOGIN, CLOSE
	}

	static final class PhoneMenuDialog extends BlurDialog {
		/**
		 * Must stay in the same order as the adapter's titles array, since a list position indexes
		 * both.
		 */
		private final PhoneMenuItem[] items = new PhoneMenuItem[] { PhoneMenuItem.HOME, PhoneMenuItem.EPG,
				PhoneMenuItem.RECORDING, };

		/**
		 * Field initializers run before the constructor body, so the adapter exists when
		 * setAdapter is called.
		 */
		private BaseAdapter adapter = adapter();

		private ListView menuList;
		private PhoneMenuListener listener;
		/**
		 * Taken from the connection state; getView reads it to hide the recording row.
		 */
		private boolean recordingVisible;

		private View closeButton;
		private View settingsButton;
		private View loginText;
		private View loginButton;
		private View searchButton;
        private Activity activity;
        /**
         * Assigned by getView when it binds the recording row. The constructor can only act on it
         * if a row was already bound.
         */
        private View recordingRow;

        public PhoneMenuDialog(final Activity activity, final PhoneMenuListener listener) {
			super(activity);
					
			this.listener = listener;
            this.activity = activity;

			final View contentView = LayoutInflater.from(activity).inflate(R.layout.phone_menu, null, false);

			menuList = (ListView) contentView.findViewById(R.id.listViewMenu);
			menuList.setAdapter(adapter);
			menuList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Clearing first leaves one checked row, then the enum at that position is
					// reported.
					menuList.clearChoices();

					menuList.setItemChecked(position, true);

					if (PhoneMenuDialog.this.listener != null) {
						PhoneMenuDialog.this.listener.onMenuItemSelected(items[position]);
					}
				}
			});

            int currentItem = -1;

            // A row matches either the current screen directly, or the activity's current section
            // while settings is open. && binds tighter than ||, so screen SETTINGS with section
            // TV_GUIDE gives row 1. The MainActivity cast runs only when the screen is SETTINGS.
            // Any other screen leaves -1, and no row is checked.
            if (KdgApplication.getCurrentScreen() == NavigationSection.HOME
                    || KdgApplication.getCurrentScreen() == NavigationSection.SETTINGS
                    && ((MainActivity)this.activity).currentSection == NavigationSection.HOME) {
                currentItem = 0;
            } else if (KdgApplication.getCurrentScreen() == NavigationSection.TV_GUIDE
                    || KdgApplication.getCurrentScreen() == NavigationSection.SETTINGS
                    && ((MainActivity)this.activity).currentSection == NavigationSection.TV_GUIDE) {
                currentItem = 1;
            } else if (KdgApplication.getCurrentScreen() == NavigationSection.RECORDING
                    || KdgApplication.getCurrentScreen() == NavigationSection.SETTINGS
                    && ((MainActivity)this.activity).currentSection == NavigationSection.RECORDING) {
                currentItem = 2;
            }

            if (currentItem != -1){
                menuList.setItemChecked(currentItem, true);
            }

			settingsButton = contentView.findViewById(R.id.imageViewSettings);
			settingsButton.setOnClickListener(buttonListener);

			closeButton = contentView.findViewById(R.id.imageViewClose);
			closeButton.setOnClickListener(buttonListener);

			searchButton = contentView.findViewById(R.id.imageViewSearchIcon);
			searchButton.setOnClickListener(buttonListener);

			loginButton = contentView.findViewById(R.id.buttonLogin);
			loginButton.setOnClickListener(buttonListener);

			loginText = contentView.findViewById(R.id.textLogin);

            final boolean isConnected = InsideNetworkManager.isConnected();

            // When connected the login text shows and the login button is hidden; when not, the
            // reverse. INVISIBLE keeps each one's layout space.
            loginText.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
            loginButton.setVisibility(isConnected ? View.INVISIBLE : View.VISIBLE);

            if(recordingRow != null) {
                recordingRow.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            }
            recordingVisible = isConnected;

			setContentView(contentView);
		}

		private BaseAdapter adapter() {
			BaseAdapter listAdapter = new BaseAdapter() {
				final class ViewHolder {
					KDGTextView title;
					CheckableView indicator;
				}

				private final int[] titles = { R.string.home_home_tab, R.string.home_tv_guide_tab, R.string.home_recording_tab };

				@Override
				public View getView(final int position, final View convertView, final ViewGroup parent) {        				
					ViewHolder holder;
					View v = convertView; 

					// Only a newly inflated row gets a new holder stored in its tag; a recycled
					// row reuses its stored one.
					if (convertView == null) {
						holder = new ViewHolder();

						v = LayoutInflater.from(parent.getContext()).inflate(R.layout.phone_menu_list_item, parent, false);

						holder.title = (KDGTextView) v.findViewById(R.id.textView_title);
						holder.indicator = (CheckableView) v.findViewById(R.id.view_indicator);
						v.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();					
					}

					holder.title.setText(titles[position]);

                    // Remembers the recording row so the constructor can toggle it, and hides the
                    // row when not connected.
                    if (titles[position] == R.string.home_recording_tab){
                        recordingRow = v;
                        if (!recordingVisible){
                            recordingRow.setVisibility(View.GONE);
                        }
                    }

					return v;
				}

				@Override
				public long getItemId(final int position) {
					// The id is the enum constant's hashCode.
					return items[position].hashCode();
				}

				@Override
				public Object getItem(final int position) {
					return items[position];
				}

				@Override
				public int getCount() {
					return items.length;
				}
			};

			return listAdapter;
		}

		/**
		 * Every button click dismisses the dialog, even with no listener, whereas choosing a list
		 * row does not.
		 */
		private View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) {
					if (v.equals(loginButton)) {
						listener.onMenuItemSelected(PhoneMenuItem.LOGIN);
					} else if (v.equals(closeButton)) {
						listener.onMenuItemSelected(PhoneMenuItem.CLOSE);
					} else if (v.equals(searchButton)) {
						listener.onMenuItemSelected(PhoneMenuItem.SEARCH);
					} else if (v.equals(settingsButton)) {
						listener.onMenuItemSelected(PhoneMenuItem.SETTINGS);
					}
				}

				dismiss();
			}
		};
	}
}
