package com.seldevel.kdg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.common.KDGSwitch;
import com.seldevel.sdk.catalog.MenuItem;

/**
 * A Fragment to display static html content.
 *
 */
public class WebViewFragment extends AbstractKalturaFragment {
	private SearchBarView searchBar = null;
	private WebView webView = null;
	private ProgressBar progressBar = null;
	private String title = "";
	private String url = "";
	private MenuItem menuItem;
	private static final String TAG = "WebViewFragment";

	/**
	 * Create a new instance of fragment using the url and menuItem for displaying a html content.
	 * 
	 * @param title The title for page to display
	 * @param url The url of the requested page
	 * @param menuItem the related menuItem for the specific url
	 * @return A new instance of fragment WebViewFragment.java.
	 */
	public static WebViewFragment newInstance(String title, String url, MenuItem menuItem) {
		// These keys must match the ones read in onCreate.
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		args.putParcelable("menu", menuItem);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Create a new instance of fragment using the url for displaying a html content.
	 * 
	 * @param url The url of the requested page
	 * @param title The title for page to display
	 * @return A new instance of fragment WebViewFragment.java.
	 */
	public static WebViewFragment newInstance(String title, String url) {
		return newInstance(title, url, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing key gives null here. title and url keep "" only when there are no
			// arguments at all.
			title = bundle.getString("title");
			url = bundle.getString("url");
			menuItem = bundle.getParcelable("menu");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's own state goes into the fragment's bundle, and onCreateView restores it
		// from there.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (WebView) view.findViewById(R.id.webview_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		// progressBar is assigned further down this method. These callbacks fire only after the
		// load started at the end of the method, so it is set by then.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});

		progressBar = (ProgressBar) view.findViewById(com.google.android.gms.R.id.progressBar);
		View dataContainer = view.findViewById(R.id.relativeLayout_data_container);
		if (MenuItemHelper.isData(menuItem)) {
			dataContainer.setVisibility(View.VISIBLE);
			KDGSwitch switcher = (KDGSwitch) view.findViewById(R.id.switcher);
			switcher.setOn(AppPreferences.getBoolean(AppPreferences.PrefKey.GOOGLE_ANALYTICS));
			switcher.setOnValueChangeListener(new KDGSwitch.OnValueChangeListener() {
				@Override
				public void onValueChanged(boolean value) {
					// The preference is stored before initAnalytics is called, so
					// re-initialisation happens after the new value is written.
					AppPreferences.setBoolean(AppPreferences.PrefKey.GOOGLE_ANALYTICS, value);
					AnalyticsManager.getInstance().initAnalytics();
				}
			});
		}

		// A saved state replaces loading url, which keeps the page and history the WebView had.
		// With neither, the view stays blank.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else if (url != null) {
			webView.loadUrl(url);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsManager.getInstance().trackScreen(new ScreenName(title));
	}

	@Override
	public final void onNavigatorReady(SearchBarView navigator) {
		navigator.setSection(NavigationSection.HOME, title);
	}
}
