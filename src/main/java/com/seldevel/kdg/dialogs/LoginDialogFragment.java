/*
 * Shows a blurred login dialog that slides up from the bottom, collects a username and password,
 * and sends them to InsideNetworkManager.signIn. The result comes back through onStateChanged.
 * onCreateDialog looks up every view and attaches every listener. login checks the input and
 * switches the form into a loading state. onStateChanged leaves that state and either swaps the
 * form for the welcome panel or shows an inline error or an alert. dismiss plays a hide animation
 * before the real dismissal, so it relies on onCreateDialog having run. The host hears about
 * closing and about pages to open through the public loginListener field, which is only called
 * when non-null.
 */
package com.seldevel.kdg.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.common.BlurDialog;
import com.seldevel.kdg.dialogs.common.BlurredDialogFragment;
import com.seldevel.kdg.dialogs.common.TouchDismissDialog;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.logic.AppSession;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.NetworkUtils;
import com.seldevel.kdg.widget.common.KDGScrollView;
import com.seldevel.sdk.catalog.MenuItem;

public class LoginDialogFragment extends BlurredDialogFragment implements
		InsideNetworkManager.InsideNetworkListener {

	// -------------------------- INTERFACES --------------------------

	public static interface LoginListener {
		/**
		 * Receives the connection state at the moment the user leaves by an outside touch or the
		 * continue button; the close button and skip link dismiss without calling it.
		 */
		public abstract void onDismiss(final boolean isConnected);

		/**
		 * Asks the host to open a page, used for the forgot-password and help links with a title
		 * string and the menu item's "Address" value.
		 */
		public abstract void onOpenPage(final String title, final String url);
	}
	
	// -------------------------- CONSTANTS --------------------------

	public final int dialogId = 7;
	protected final String className = this.getClass().getName();

	// -------------------------- MEMBER VARIABLES --------------------------

	public LoginListener loginListener;
	/**
	 * Keeps the last alert from showErrorDialog so that a newer error closes it instead of
	 * stacking on top.
	 */
	private Dialog errorDialog = null;
	/**
	 * Loaded in onCreateDialog and reused by every dismiss call.
	 */
	private Animation hideAnimation;
	private ViewGroup dialogContainer;
	private KDGScrollView scrollView;
	private ViewGroup loginContainer;
    private EditText passField;
	private EditText userField;
	private TextView errorText;
	private TextView forgotPassLink;
	private Button loginButton;
	private View closeButton;
	private TextView skipLink;
    private TextView helpLink;
	private Button continueButton;
	private ViewGroup welcomeContainer;
    private View progressBar;

	// -------------------------- CONSTRUCTORS --------------------------
	
	public LoginDialogFragment() {
	}
	
	public static LoginDialogFragment newInstance() {
		LoginDialogFragment f = new LoginDialogFragment();
		return f;
	}

	// -------------------------- OVERRIDE BEHAVIOUR --------------------------

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final BlurDialog dialog = new BlurDialog(getActivity(),this);
		dialog.setContentView(R.layout.login_window_layout);

		// Outside taps are handled by the custom outside-touch listener below rather than by the
		// platform's cancel.
		dialog.setCanceledOnTouchOutside(false);

		final Window window = dialog.getWindow();

		// Resizing the window for the keyboard changes the scroll view's size, which fires the
		// size-change listener that keeps the fields and login button in view.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// When a text field has focus, an outside touch only hides the keyboard and clears focus.
		// A later touch with no focused field reports the connection state and dismisses.
		// Returning true marks the touch as consumed.
		dialog.setOutsideTouchListener(new TouchDismissDialog.OutsideTouchListener() {	
			@Override
			public boolean onOutsideTouch(final TouchDismissDialog t) {
				if (!(userField.isFocused() || passField.isFocused())){
					if (loginListener != null)
						loginListener.onDismiss(InsideNetworkManager.isConnected());
					dismiss();
				} else {
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dialogContainer.getWindowToken(), 0);
					passField.clearFocus();
					userField.clearFocus();
				}
				return true;
			}
		},R.id.login_window_container);

        // Every listener below reads these fields, so they must be assigned before the dialog can
        // deliver any event.
        dialogContainer = (ViewGroup)dialog.findViewById(R.id.login_window_container);
		loginContainer = (ViewGroup)dialog.findViewById(R.id.login_container);
		passField = (EditText)dialog.findViewById(R.id.login_pass);
		userField = (EditText)dialog.findViewById(R.id.login_user);
		errorText = (TextView)dialog.findViewById(R.id.login_wrong_username_or_password);
		forgotPassLink = (TextView)dialog.findViewById(R.id.login_forgot_pass);
		loginButton = (Button)dialog.findViewById(R.id.login_btn);
		scrollView = (KDGScrollView)dialog.findViewById(R.id.login_scrollview);
		closeButton = dialog.findViewById(R.id.imageview_close);
		skipLink = (TextView)(dialog.findViewById(R.id.skip_for_now));
        helpLink = (TextView)(dialog.findViewById(R.id.need_help));
		welcomeContainer = (ViewGroup)dialog.findViewById(R.id.welcome_container);
		continueButton = (Button)dialog.findViewById(R.id.continue_btn);
        progressBar = dialog.findViewById(com.google.android.gms.R.id.progressBar);


		// All six views share one listener, which tells them apart by identity.
		loginButton.setOnClickListener(clickListener);
		forgotPassLink.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		continueButton.setOnClickListener(clickListener);
		skipLink.setOnClickListener(clickListener);
        helpLink.setOnClickListener(clickListener);

		// Tapping empty space in the form hides the keyboard and drops focus from both fields.
		loginContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                if(!(v.equals(passField) || v.equals(userField))){
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dialogContainer.getWindowToken(), 0);
                    passField.clearFocus();
                    userField.clearFocus();
                }
			}
		});

		dialogContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                if(!(v.equals(passField) || v.equals(userField))){
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dialogContainer.getWindowToken(), 0);
                    passField.clearFocus();
                    userField.clearFocus();
                }
			}
		});

		// Pressing Done on the keyboard submits the form just like the login button. Returning
		// true consumes every editor action, not only Done.
		passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE){

                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dialogContainer.getWindowToken(), 0);
                    passField.clearFocus();
                    userField.clearFocus();
                    login(userField.getText().toString(), passField.getText().toString());
                }
                return true;
            }
        });

        // Keeps the hint centred while the field is empty and aligns typed text to the left.
        userField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {  }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) { }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 0)
                    userField.setGravity(Gravity.CENTER);
                else
                    userField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        });

        passField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {  }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) { }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 0)
                    passField.setGravity(Gravity.CENTER);
                else
                    passField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        });

        scrollView.setOnSizeChangeListener(new KDGScrollView.OnSizeChangeListener() {
			@Override
			public void onSizeChanged() {
                // Posting defers the measurement until the resized layout has settled. Scrolling
                // is needed only when the login button's bottom is below the visible height.
                scrollView.post(new Runnable() {
                    public void run() {
                        if (loginButton.getBottom() > scrollView.getHeight()){
                            // If the span from the focused field's top to the button's bottom,
                            // plus 7, fits in the view, the button is scrolled to 7 px above the
                            // bottom edge. Otherwise the focused field's top is scrolled to 7 px
                            // below the top edge. Example: height 400, button bottom 600, password
                            // top 300 gives 307 ≤ 400, so the scroll goes to 600 - 400 + 7 = 207.
                            if (((loginButton.getBottom()
                                    - (passField.isFocused() ? passField.getTop(): userField.getTop()))+7) > scrollView.getHeight()){
                                scrollView.smoothScrollTo(0,(passField.isFocused() ? passField.getTop() : userField.getTop())-7);
                                }else {
                                scrollView.smoothScrollTo(0,loginButton.getBottom() - scrollView.getHeight() + 7);
                            }
                        }
                    }
                });

			}
		});

		// ---------- Set underlined texts ----------

		skipLink.setPaintFlags(skipLink.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        helpLink.setPaintFlags(helpLink.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        forgotPassLink.setPaintFlags(forgotPassLink.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);


		// Animation

		dialogContainer.setVisibility(View.INVISIBLE);

		final Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dilog_show_from_bottom);

		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation arg0) {
				dialogContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation arg0) {
			}

			@Override
			public void onAnimationEnd(final Animation arg0) {
			}
		});

		dialogContainer.startAnimation(showAnimation);

		// Loaded here so dismiss can play it without loading it again.
		hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_hide_to_bottom);

        // The inherited background is applied only when it has been set.
        if (background != null)
        dialog.setBlurredBackground(background);

		return dialog;
	}

    /**
     * Plays the hide animation and calls the real DialogFragment dismiss only when that animation
     * ends. Each call replaces the animation listener. Both dialogContainer and hideAnimation come
     * from onCreateDialog.
     */
    @Override
    public void dismiss() {

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                LoginDialogFragment.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });

        dialogContainer.startAnimation(hideAnimation);
	}

    /**
     * While loading, the form turns invisible but keeps its space, the login button and links stop
     * responding, the progress view shows, and back or outside touches cannot cancel the dialog.
     * Passing false reverses each step. getDialog can return null, so the cancel flags are set
     * only when a dialog exists.
     */
    private void setLoading(final boolean isLoading){
        loginButton.setEnabled(!isLoading);
        loginContainer.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        helpLink.setClickable(!isLoading);
        skipLink.setClickable(!isLoading);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        final Dialog dialog = getDialog();
        if (dialog != null){
            dialog.setCancelable(!isLoading);
            dialog.setCanceledOnTouchOutside(!isLoading);
        }
    }

    // -------------------------- OTHER METHODS --------------------------

    protected final void login(final String username, final String password){

        // Clears any earlier error before the new attempt.
        errorText.setVisibility(View.GONE);

        // An empty (or null) username or password shows the wrong-credentials text locally and
        // sends no request.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) ){

            errorText.setText(getString(R.string.login_error_wrong_credentials));
            errorText.setVisibility(View.VISIBLE);

            return;
        }

        // Loading starts before the request so the form cannot be submitted twice; onStateChanged
        // ends it.
        setLoading(true);
        InsideNetworkManager.getInstance(getActivity()).signIn(username, password, LoginDialogFragment.this);

    }

    /**
     * Created as a field initializer, so it already exists when onCreateDialog attaches it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {

            // Hides the keyboard and clears focus, then submits whatever text the fields hold.
            if (view.equals(loginButton)){

                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(dialogContainer.getWindowToken(), 0);
                passField.clearFocus();
                userField.clearFocus();

                login(userField.getText().toString(), passField.getText().toString());

            } else if (view.equals(forgotPassLink)){

                // Looks up the "ForgotPassword" child of the misc item in the session's root menu.
                // With no listener or no matching item, the tap does nothing.
                if (loginListener != null){

                    final MenuItem menuItem = MenuItemHelper.findChildByValue("Enum", "ForgotPassword",
                            MenuItemHelper.findMiscItem(AppSession.getInstance().rootMenu));

                    if (menuItem != null){
                        final JSONObject itemUrl = menuItem.getFilteredJSONObjectFromUrl();
                        loginListener.onOpenPage(getString(R.string.login_forgot_password_title), itemUrl.optString("Address"));
                    }

                }

            } else if (view.equals(continueButton)){

                // Continue reports the current connection state to the host before dismissing.
                if (loginListener != null)
                    loginListener.onDismiss(InsideNetworkManager.isConnected());

                dismiss();

            } else if (view.equals(closeButton) || view.equals(skipLink)){
                // Close and skip only dismiss; the host receives no onDismiss call.
                dismiss();
            } else if (view.equals(helpLink) && (loginListener != null)){

                // The listener check sits in the branch condition itself, so without a listener
                // the help tap is ignored. The lookup uses "NeedHelp" in the same way as
                // forgot-password.
                final MenuItem menuItem = MenuItemHelper.findChildByValue("Enum", "NeedHelp",
                        MenuItemHelper.findMiscItem(AppSession.getInstance().rootMenu));

                if (menuItem != null){
                    final JSONObject itemUrl = menuItem.getFilteredJSONObjectFromUrl();
                    loginListener.onOpenPage(getString(R.string.login_help), itemUrl.optString("Address"));
                }

            }
        }
    };

    /**
     * Receives the result of signIn. It returns early when the fragment is no longer attached,
     * because the views and getString need it. On success the form is replaced by the welcome
     * panel. On failure the code picks the reaction: wrong credentials and server down show inline
     * text, limit, device and validation codes open an alert, and any unknown code shows the
     * no-internet alert.
     */
    @Override
    public void onStateChanged(final boolean isSuccess, final int code) {

        // Check in case not added, wasn't time to wait for response

        if(!isAdded()) return;

        setLoading(false);

        if (isSuccess) {
            // The scroll logic is no longer needed once the form it positions is gone.
            scrollView.setOnSizeChangeListener(null);
            loginContainer.setVisibility(View.GONE);
            welcomeContainer.setVisibility(View.VISIBLE);
            helpLink.setVisibility(View.INVISIBLE);
            skipLink.setVisibility(View.INVISIBLE);
        } else{
            switch (code) {
                case InsideNetworkManager.NetworkState.WRONG_CREDENTIALS: {
                    errorText.setText(getString(R.string.login_error_wrong_credentials));
                    errorText.setVisibility(View.VISIBLE);
                }
                    break;
                case InsideNetworkManager.NetworkState.USER_LIMIT_EXCEEDED: {
                    showErrorDialog(R.string.login_error_exceed_limit);
                }
                    break;
                case InsideNetworkManager.NetworkState.DEVICE_EXISTS: {
                    showErrorDialog(R.string.login_device_already_exist);
                }
                    break;
                case InsideNetworkManager.NetworkState.DEVICE_LIMIT_EXCEEDED: {
                    showErrorDialog(R.string.login_error_device_exceed);
                }
                    break;
                case InsideNetworkManager.NetworkState.VALIDATION_FAILED: {
                    showErrorDialog(R.string.login_custom_error_1_error_number_3);
                }
                    break;
                case InsideNetworkManager.NetworkState.SERVER_DOWN: {
                    errorText.setText(getString(R.string.login_error_not_available));
                    errorText.setVisibility(View.VISIBLE);
                }
                    break;
                case InsideNetworkManager.NetworkState.GENERAL_ERROR: {
                    // If the device is online, the server is reported as unreachable; otherwise
                    // the message says there is no internet connection.
                    final int message = NetworkUtils.isOnline(getActivity())
                            ? R.string.server_is_not_reachable
                            : R.string.no_internet_connection;
                    showErrorDialog(message);
                }
                    break;
                default: {
                    showErrorDialog(R.string.no_internet_connection);
                    break;
                }
            }
        }
    }

    /**
     * Closes any alert still showing, then shows a new one whose OK button only closes it. Does
     * nothing once the fragment is detached from its activity.
     */
    private void showErrorDialog(final String message){

        final Activity activity = getActivity();
        if (activity == null) return;

        if (errorDialog != null && errorDialog.isShowing())
            errorDialog.dismiss();

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setMessage(message);
        errorDialog = dialogBuilder.create();
        errorDialog.show();
    }

    /**
     * Resolves the string resource through the activity, skipping the call when detached.
     */
    private void showErrorDialog(final int messageId){
        if (getActivity() == null) return;
        showErrorDialog(getActivity().getString(messageId));
    }
}
