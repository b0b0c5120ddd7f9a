/*
 * Turns a tapped settings menu item into an action on the hosting MainActivity. It can open a web
 * page or the account screen on the back stack, compose a support email, or show a logout
 * confirmation or a login dialog. The activity is held only through a weak reference, which the
 * private getActivity, getFragmentManager and getString helpers all read. Once the activity is
 * gone, those helpers yield null, a null manager or empty text, so most actions quietly do
 * nothing. handleItem is the single entry point, and the other methods are reached only from it.
 */
package com.seldevel.kdg.fragments.settings;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.WebViewFragment;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.LoginDialogFragment;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.fragments.settings.account.AccountFragment;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.util.AnalyticsTracker;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.lang.ref.WeakReference;

public final class SettingsActionHandler {

	/**
	 * Weak, so a handler kept by a click listener does not hold the activity alive. It is read
	 * through getActivity or activityRef.get(), and either can yield null after the activity is
	 * collected.
	 */
	WeakReference<MainActivity> activityRef;

	public SettingsActionHandler(MainActivity activity) {
		activityRef = new WeakReference<MainActivity>(activity);
	}

	/**
	 * Checks the item kinds in order, URL or data first, so an item matching more than one kind
	 * takes the first branch. Only the web and account branches produce a fragment, which is then
	 * pushed on the back stack. Mail and logout act directly, and any other kind does nothing.
	 */
	public void handleItem(final MenuItem item) {
		if(item == null) return;

		AbstractKalturaFragment fragment = null;

		if(MenuItemHelper.isUrl(item) || MenuItemHelper.isData(item)) {
			// Both URL and data items open in a web view whose address comes from the item's
			// "Address" value.
			fragment = WebViewFragment.newInstance(item.getName(), MenuItemHelper.getStringValue("Address", item), item);
		} else if(MenuItemHelper.isAccount(item)) {
			fragment = AccountFragment.newInstance(item.getName());
		} else if(MenuItemHelper.isMail(item)) {
			sendEmail(MenuItemHelper.getStringValue("Address", item));
		} else if(MenuItemHelper.isLogout(item)) {
			promptLoginOrLogout();
		}

		if (fragment != null) {
			MainActivity activity = getActivity();
			if (activity != null) {
				activity.addFragmentToBackStack(fragment);
			}
		}
	}


	/**
	 * A null address sends nothing. Otherwise a chooser lets the user pick a mail app, with
	 * recipient, subject and a diagnostics body prefilled.
	 */
	private void sendEmail(String emailAddress) {
		final MainActivity activity = getActivity();
		if(activity == null) return;

		if (emailAddress != null) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.home_settings_dropdown_email_subject));
			i.putExtra(Intent.EXTRA_TEXT, buildEmailBody());
			activity.startActivity(Intent.createChooser(i, getString(R.string.home_settings_dropdown_contact_us)));
		}
	}

	/**
	 * Builds a greeting, three blank lines, then one "label: value" line per field, each label
	 * being a localized resource string. With the out-of-network check disabled and the user
	 * connected, the last line reads the status label, a colon and the logged-in text.
	 */
	private String buildEmailBody() {
		String appVersionName = getString(R.string.home_settings_dropdown_app_version);
		String appVersion = SeldevelSDK.getApiClient().appVersion;

		String codeVersionName = getString(R.string.home_settings_dropdown_code_version);
		String codeVersion = Integer.toString(AnalyticsTracker.getVersionCode(getActivity()));

		String osVersionName = getString(R.string.ios_version);
		String osVersion = DeviceUtils.getOsVersion();

		String deviceTypeName = getString(R.string.device_type);
		String deviceType = getString(R.string.device_type_value);

		String applicationIdentifierName = getString(R.string.app_identifier);
		String applicationIdentifier = SeldevelSDK.getApiClient().deviceId.toString();

		String deviceModelName = getString(R.string.device_model);
		String deviceModel = DeviceUtils.getDeviceModel();

        String statusName = getString(R.string.status);
        String outOfNetworkText = getString(R.string.out_of_network);

        // When the out-of-network check is disabled, the status reflects login state. Otherwise it
        // reports the out-of-network text whatever the login state.
        String statusValue = InsideNetworkManager.isOutOfNetworkCheckDisabled() ?
                getString(InsideNetworkManager.isConnected() ? R.string.home_logged_in : R.string.logged_out) : outOfNetworkText;


		return new StringBuilder()
				.append(getString(R.string.home_settings_dropdown_email_start_text))
				.append("\n\n\n\n")
				.append(deviceTypeName).append(": ").append(deviceType).append("\n")
				.append(osVersionName).append(": ").append(osVersion).append("\n")
				.append(deviceModelName).append(": ").append(deviceModel).append("\n")
				.append(appVersionName).append(": ").append(appVersion).append("\n")
				.append(codeVersionName).append(": ").append(codeVersion).append("\n")
				.append(applicationIdentifierName).append(": ").append(applicationIdentifier).append("\n")
                .append(statusName).append(": ").
                append(statusValue).append("\n").toString();
	}

	/**
	 * Connected users get a confirm-or-cancel dialog whose positive button asks
	 * InsideNetworkManager to refresh the domain. Others get the login dialog, whose listener
	 * shows the welcome dialog after a successful dismissal and opens linked pages in a web view.
	 */
	private void promptLoginOrLogout() {
		if(InsideNetworkManager.isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.home_are_you_sure_you_want_to_log_out_question);
			builder.setPositiveButton(R.string.home_logout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InsideNetworkManager.getInstance(activityRef.get()).refreshDomainIfNeeded();
                }
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else {
			LoginDialogFragment dialog = LoginDialogFragment.newInstance();
			dialog.loginListener = new LoginDialogFragment.LoginListener() {
				@Override
				public void onDismiss(boolean success) {
					// Re-reads the weak reference on each callback because the dialog can outlive
					// the activity.
					if(success && activityRef != null && activityRef.get() != null) {
						activityRef.get().showWelcomeDialog();
					}
				}

				@Override
				public void onOpenPage(String title, String url) {
					if (activityRef != null && activityRef.get() != null) {
						activityRef.get().addFragmentToBackStack(WebViewFragment.newInstance(title, url));
					}
				}
			};
			dialog.show(getFragmentManager(), "login");
		}
	}

	private MainActivity getActivity() {
		return activityRef != null ? activityRef.get() : null;
	}

	private FragmentManager getFragmentManager() {
		MainActivity activity = getActivity();
		return activity != null ? activity.getFragmentManager() : null;
	}

	/**
	 * Returns an empty string rather than null when the activity is gone, so buildEmailBody can
	 * still append every field without null checks.
	 */
	private String getString(int resId) {
		MainActivity activity = getActivity();
		return activity != null ? activity.getString(resId) : "";
	}
}
