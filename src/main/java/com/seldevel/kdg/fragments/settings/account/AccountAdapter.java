/*
 * Lists the account details screen as one section with a header and three or four info rows; the
 * fourth row appears only when InsideNetworkManager reports a connection. getItemCountInSection
 * and onBindItemViewHolder both read that state and must agree: inside the network the account id
 * takes row 0 and every other row shifts down by one. Rows are filled from the SDK's client
 * settings and API client, the package manager and DeviceUtils. On tablets each cell also gets a
 * top, middle or bottom background.
 */
package com.seldevel.kdg.fragments.settings.account;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.settings.holders.CellViewHolder;
import com.seldevel.kdg.fragments.settings.holders.HeaderViewHolder;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.widget.sectionview.SectionAdapterDelegate;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;
import com.seldevel.sdk.logic.SeldevelSDK;

public final class AccountAdapter extends SectionAdapterDelegate {
	private Resources resources;
	private Context context;

	/**
	 * The context is kept for package manager lookups at bind time, and its resources for the row
	 * and header strings.
	 */
	public AccountAdapter(Context context) {
		this.context = context;
		this.resources = context.getResources();
	}

	@Override
	public int getSectionCount() {
		return 1;
	}

	@Override
	public int getItemCountInSection(int sectionIndex) {
		// Inside the network an extra account id row comes first. onBindItemViewHolder's row mapping must stay
		// in step with these counts.
		if (InsideNetworkManager.isConnected()) {
			return 4;
		} else {
			return 3;
		}
	}

	@Override
	public SectionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_settings_header, parent, false);
		return new HeaderViewHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(Object viewHolder) {
		HeaderViewHolder header = (HeaderViewHolder) viewHolder;
		String title = resources.getString(R.string.account_personal_details);
		header.titleView.setText(title);
		// An empty title hides the view rather than leaving a blank header line.
		header.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public SectionViewHolderAlt onCreateItemViewHolder(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.fragment_settings_cell, parent, false);
		return new CellViewHolder(view);
	}

	@Override
	public void onBindItemViewHolder(Object viewHolder, SectionPosition position) {
		CellViewHolder item = (CellViewHolder) viewHolder;
		boolean insideNetwork = InsideNetworkManager.isConnected();

		if (position.rowIndex == 0 && insideNetwork) {
			String accountId = SeldevelSDK.getClientSettings().user.getUsername();
			item.setTitle(resources.getString(R.string.account_kdg_id));
			item.setDetail(accountId);
		} else if (position.rowIndex == 1 && insideNetwork || position.rowIndex == 0 && !insideNetwork) {

			// Example: outside the network rowIndex 0 lands here, inside it rowIndex 1, since row
			// 0 then holds the account id.
			String udid = SeldevelSDK.getApiClient().deviceId.toString();
			item.setTitle(resources.getString(R.string.app_identifier));
			item.setDetail(udid);
		} else if (position.rowIndex == 2 && insideNetwork || position.rowIndex == 1 && !insideNetwork) {
			// The SDK's app version is the starting value and the package's versionName replaces
			// it; if the package lookup throws NameNotFoundException, the SDK value is shown
			// instead.
			String version = SeldevelSDK.getApiClient().appVersion;
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.setTitle(resources.getString(R.string.home_settings_dropdown_app_version));
			item.setDetail(version);
		} else if (position.rowIndex == 3 && insideNetwork || position.rowIndex == 2 && !insideNetwork) {
			item.setTitle(resources.getString(R.string.home_settings_dropdown_os_version));
			item.setDetail(DeviceUtils.getOsVersion());
		}

		// Only tablets get section backgrounds. With three rows, row 0 gets the top, row 1 the
		// middle and row 2, being last in the section, the bottom background.
		if (DeviceUtils.isTablet()) {
			// 0: top cell, 2: bottom cell, any other value: middle cell
			if (position.rowIndex == 0) {
				item.setSectionBackground(0);
			} else if (position.isLastInSection()) {
				item.setSectionBackground(2);
			} else {
				item.setSectionBackground(-1);
			}
		}
	}
}
