/*
 * Runs the start-up screen: a frame animation plays while a server certificate check and then the
 * main-menu loader run, and the main activity opens only once the animation has finished and the
 * profile is ready. The two booleans animationFinished and profileReady are the shared state. Each
 * completion path sets its own flag and calls tryOpenMainScreen, so whichever finishes last
 * triggers the transition. Load errors reported before the animation ends are kept in loadPending
 * and shown when it ends. Session changes from the device manager, which is listened to only
 * between onResume and onPause, restart loading as a relogin.
 */
package com.seldevel.kdg.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.abs.AbstractKalturaActivity;
import com.seldevel.kdg.activities.animation.SplashAnimator;
import com.seldevel.kdg.activities.animation.SplashAnimator.OnFinishListener;
import com.seldevel.kdg.dialogs.ErrorDialogFragment;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.MainMenuLoader;
import com.seldevel.kdg.logic.MainMenuLoader.MainMenuCallback;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.NetworkUtils;
import com.seldevel.kdg.security.CertificateCheckTask;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.ApiManager.ErrorType;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspLoginFlowManager;
import com.seldevel.sdk.logic.SeldevelSDK;

public class SplashActivity extends AbstractKalturaActivity implements KdspDeviceManager.KdspSessionStatusCallback
{
  private static final String CERTIFICATE_CHECK_SERVER_BASE_URL = "https://api-live.iptv.tvprovider.example:8443/dms/api.svc/";

  /**
   * Controller for a login logic.
   */
  private MainMenuLoader loginController;
  /**
   * Receives loader progress. The paths that show an error rewire the shared reload button to the
   * runnable the loader passed in, so the button repeats the step that failed last.
   */
  private MainMenuCallback loginListener = new MainMenuCallback()
  {
    @Override
    final public void showLoading()
    {
      updateViews(true);
    }

    @Override
    final public void showErrorWithRetry(final Runnable runnable, final ErrorType errorType)
    {
      // Backend-down errors bypass updateViews: the panel, progress bar and logo are set directly,
      // even while the animation is still running. The message line stays visible, with texts that
      // depend on whether the device is online.
      if (errorType == ErrorType.BE_DOWN_ERROR)
      {
        noInternetView.setVisibility(View.VISIBLE);
        if (NetworkUtils.isOnline(SplashActivity.this))
        {
          ((KDGTextView) noInternetView.findViewById(R.id.home_no_internet_title)).setText(getString(R.string.be_down_title));
          ((KDGTextView) noInternetView.findViewById(R.id.home_no_internet_message)).setText(getString(R.string.be_down_subtitle));
          noInternetView.findViewById(R.id.home_no_internet_message).setVisibility(View.VISIBLE);
        }
        else
        {
          ((KDGTextView) noInternetView.findViewById(R.id.home_no_internet_title)).setText(getString(R.string.no_internet_connection));
          ((KDGTextView) noInternetView.findViewById(R.id.home_no_internet_message)).setText(getString(R.string.system_no_internet_pleasecheck_connection));
          noInternetView.findViewById(R.id.home_no_internet_message).setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
        logoView.setVisibility(View.GONE);
        reloadButton.setOnClickListener(new OnClickListener()
        {
          @Override
          public final void onClick(final View view)
          {
            // The retry runs only when the device is online and a runnable exists; otherwise the
            // click does nothing and the error panel stays.
            if (NetworkUtils.isOnline(SplashActivity.this) && runnable != null)
            {
              updateViews(true);
              runnable.run();
            }
          }
        });
        return;
      }

      // TOKEN_AUTH_ERROR gets no visible change and no retry wiring. Any other type goes through
      // updateViews, so the panel waits for the animation if it has not finished.
      if (errorType != ErrorType.TOKEN_AUTH_ERROR)
      {
        updateViews(false);
        reloadButton.setOnClickListener(new OnClickListener()
        {
          @Override
          public final void onClick(final View view)
          {
            if (NetworkUtils.isOnline(SplashActivity.this) && runnable != null)
            {
              updateViews(true);
              runnable.run();
            }
          }
        });
      }
    }

    @Override
    final public void onMenuLoaded()
    {
      String deviceId = InsideNetworkManager.getDeviceId();
      String deviceBrand = InsideNetworkManager.getDeviceBrand();
      // The device login flow starts only when both identifiers are present and there is a
      // connection; the transition below does not wait for it.
      if (deviceId != null && deviceBrand != null && InsideNetworkManager.isConnected())
      {
        KdspLoginFlowManager.getInstance().startKdspLoginFlow(deviceId, deviceBrand, null);
      }

      profileReady = true;
      tryOpenMainScreen();
    }

    @Override
    final public void showMessage(final String welcomeMessage)
    {
      SplashActivity.this.welcomeMessage = welcomeMessage;
    }
  };

  /**
   * Set by onSessionChanged and passed on as an intent extra, so the main screen can tell that
   * this load was a relogin.
   */
  private boolean reloginRequested;
  /**
   * Last message from the loader. It may still be null when the main screen opens, and it is put
   * into the intent as it is.
   */
  private String welcomeMessage;

  private SplashAnimator splashAnimation;
  private ImageView logoView;

  // flags for triggering into main screen
  private boolean animationFinished;
  /**
   * Set by onMenuLoaded, or by onCreate for an already configured client. Together with
   * animationFinished it gates tryOpenMainScreen.
   */
  private boolean profileReady;
  /**
   * True when an error arrived before the animation finished; the animation's finish handler then
   * shows the error panel.
   */
  private boolean loadPending;

  private View progressBar;
  private View noInternetView;
  private Button reloadButton;

  /**
   * Re-runs the certificate check. onUnknownHost reads it when it fires, and by then checkServer
   * has already assigned it, because the assignment precedes the first execute.
   */
  private Runnable retryAction;

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    SeldevelSDK.getClientSettings().session.setRememberMe(true);

    // With an already initialized client, no layout, loader or animation is set up here. A pending
    // forced update takes the full start, which shows its dialog again.
    if (SeldevelSDK.getApiClient() != null && SeldevelSDK.getApiClient().configured
            && !SeldevelSDK.getApiClient().versionInfo.isForceUpdate())
    {
      // loginController and splashAnimation stay null on this path, which is why onDestroy,
      // onSessionChanged and onWindowFocusChanged check them before use.
      profileReady = true;
      animationFinished = true;
      tryOpenMainScreen();
      return;
    }

    setContentView(R.layout.activity_splash);

    noInternetView = findViewById(R.id.home_no_internet_container);
    reloadButton = (Button) findViewById(R.id.home_no_internet_reload_button);

    progressBar = findViewById(com.google.android.gms.R.id.progressBar);
    logoView = (ImageView) findViewById(R.id.vodafone_logo);

    loginController = new MainMenuLoader(this);

    if (DeviceUtils.isTablet())
    {
      // if device is tablet, landscape with sensor rotation
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    else
    {
      // if device is not tablet, portrait app only
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Without the fine location permission, the server check is deferred to
    // onRequestPermissionsResult, which runs it whatever the user answers.
    boolean permissionChecked = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
    {
      permissionChecked = false;
      ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
              1001);
    }

    if (permissionChecked)
    {
      checkServer();
    }

    // Created after the server check has been queued, but it plays only once onWindowFocusChanged
    // calls start.
    splashAnimation = new SplashAnimator(logoView);
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);

    // Runs on every focus change, gained or lost, while the animator exists. Each call replaces
    // the finish listener, and start posts another delayed start.
    if (splashAnimation != null)
    {
      splashAnimation.setFinishListener(new OnFinishListener()
      {
        @Override
        public void onFinished()
        {
          // Puts a fixed frame drawable on the logo before the animation drawable is released, so
          // an image stays on screen.
          logoView.setBackgroundResource(R.drawable.splash_frame_36);
          splashAnimation.clear();
          splashAnimation = null;

          animationFinished = true;

          progressBar.setVisibility(View.VISIBLE);
          // Replays an error that updateViews only recorded while the animation was running.
          if (loadPending)
          {
            updateViews(false);
          }

          tryOpenMainScreen();
        }
      });

      splashAnimation.start();
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The grant result is not inspected, so the check and loading go on even if location was
    // denied.
    checkServer();
  }

  private void checkServer()
  {
    CertificateCheckTask.CertificateCheckListener listener = new CertificateCheckTask.CertificateCheckListener()
    {
      @Override
      public void onSuccess()
      {
        // The loader starts only after a successful certificate check.
        loginController.start(loginListener);
      }

      @Override
      public void onError()
      {
        // The dialog is not cancelable, so its close button, which finishes the activity, is the
        // only way out.
        if (!isFinishing())
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
          builder.setTitle(getString(R.string.certificate_error_title))
                  .setMessage(getString(R.string.certificate_error_description))
                  .setCancelable(false)
                  .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
                  {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id)
                    {
                      finish();
                    }
                  });

          AlertDialog alert = builder.create();
          alert.show();
        }
      }

      @Override
      public void onUnknownHost()
      {
        // Copied to a final local so that the click handler keeps the runnable present at this
        // moment.
        final Runnable runnable = retryAction;
        if (runnable != null)
        {
          updateViews(false);
          reloadButton.setOnClickListener(new OnClickListener()
          {
            @Override
            public final void onClick(final View view)
            {
              if (NetworkUtils.isOnline(SplashActivity.this) && runnable != null)
              {
                updateViews(true);
                runnable.run();
              }
            }
          });
        }
      }

    };

    retryAction = new Runnable()
    {
      @Override
      public void run()
      {
        new CertificateCheckTask(listener).execute(CERTIFICATE_CHECK_SERVER_BASE_URL);
      }
    };

    // The same listener serves this first check and every retry made through retryAction.
    new CertificateCheckTask(listener).execute(CERTIFICATE_CHECK_SERVER_BASE_URL);
  }

  /**
   * Shows either loading (progress bar and logo) or the error panel. Before the animation ends, it
   * only records the error in loadPending and hides the progress bar; the logo visibility still
   * follows the argument. Example: updateViews(false) during the animation sets loadPending to
   * true and hides the progress bar and logo. The finish handler then calls updateViews(false)
   * again, which shows the panel.
   */
  final void updateViews(final boolean downloadInProgress)
  {
    if (animationFinished)
    {
      if (!downloadInProgress)
      {
        noInternetView.setVisibility(View.VISIBLE);
        // When online, the title blames the server and the message line is hidden; when offline,
        // the title reports no connection and the message line is shown.
        if (NetworkUtils.isOnline(this))
        {
          ((KDGTextView) noInternetView.findViewById(R.id.home_no_internet_title)).setText(getString(R.string.server_is_not_reachable));
          noInternetView.findViewById(R.id.home_no_internet_message).setVisibility(View.GONE);
        }
        else
        {
          ((KDGTextView) noInternetView.findViewById(R.id.home_no_internet_title)).setText(getString(R.string.no_internet_connection));
          noInternetView.findViewById(R.id.home_no_internet_message).setVisibility(View.VISIBLE);
        }
      }
      else
      {
        noInternetView.setVisibility(View.GONE);
      }

      progressBar.setVisibility(downloadInProgress ? View.VISIBLE : View.GONE);
    }
    else
    {
      loadPending = !downloadInProgress;
      // hide the initial progress bar
      progressBar.setVisibility(View.GONE);
    }

    logoView.setVisibility(downloadInProgress ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // loginController is null on the early-return path of onCreate, where no loader is created.
    if (loginController != null)
    {
      InsideNetworkManager.getInstance(loginController.activity).removeObserver(loginController.networkListener);
    }
  }

  // Device Manager
  @Override
  public void onResume()
  {
    super.onResume();
    // Registered only while resumed; onPause removes it. tryOpenMainScreen is called again here so
    // that a transition skipped earlier, while the application flag was not set, gets another
    // chance.
    KdspDeviceManager.getInstance().addListener(this);
    tryOpenMainScreen();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    KdspDeviceManager.getInstance().removeListener(this);
  }

  @Override
  public final void onDataRefresh()
  {
    // do nothing
  }

  @Override
  public void onGotDevicesList(final boolean isEmptyList)
  {
    // do nothing
  }

  @Override
  public void onGotDefaultProfile()
  {
    // An empty default profile is recorded on the login flow manager.
    if (KdspDeviceManager.getInstance().isDefaultProfileEmpty())
    {
      KdspLoginFlowManager.getInstance().setGotEmptyDefaultProfile(true);
    }
  }

  @Override
  public void onGotActiveProfile()
  {
    // do nothing
  }

  @Override
  public void onGotConnectionErrorResponse()
  {
    // do nothing
  }

  @Override
  public void onGotErrorResponse()
  {
    ErrorDialogFragment.showRecordingFailedWithReconnect(getFragmentManager(), "outofhome");
  }

  @Override
  public final void onSessionChanged(final boolean sessionIsValid)
  {
    // this is RELOGIN request
    reloginRequested = true;

    // The sessionIsValid argument is not read: any session change refreshes the domain, logs the
    // client out and reloads through startWithCallback.
    InsideNetworkManager.getInstance(this).refreshDomainIfNeeded();

    SeldevelSDK.getClientSettings().setLoggedIn(false);
    if (loginController != null)
    {
      loginController.startWithCallback(loginListener);
    }
  }

  private void openMainScreen()
  {
    // The network manager is paused before control passes to the main activity.
    InsideNetworkManager.getInstance(this).onPause();

    Intent intent = new Intent(this, MainActivity.class);
    if (reloginRequested)
    {
      intent.putExtra("RELOGIN_HAPPENDS_EXTRA", true);
    }

    intent.putExtra("SHOW_WELCOME_MESSAGE_FROM_BE_EXTRA", welcomeMessage);

    startActivity(intent);
    // Finishing removes the splash screen from the back stack.
    finish();
  }

  private void tryOpenMainScreen()
  {
    // Nothing opens unless KdgApplication reports the current activity as flagged, and then only
    // once profileReady and animationFinished are both true. Callers may therefore invoke this
    // repeatedly.
    if (KdgApplication.isCurrentActivityFlagged())
    {
      if (profileReady && animationFinished)
      {
        openMainScreen();
      }
    }
  }
}
