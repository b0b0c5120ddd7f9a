/*
 * Resolves a playable link for a media file in stages. requestLinks posts a job, optionally
 * delayed, that asks the GetLicensedLinks API for a main and an alternative URL. startLoad then
 * fetches the selected URL, with the device id appended, on a DownloadTask, and the redirect
 * location becomes the result. A first failure of the main URL triggers an SSO sign-in check
 * before loading resumes; other failures fall back to the alternative. The outcome reaches the
 * LinksCallback at most once, through notifyCallback with a LoadState code. cancelLoad resets
 * per-request state and uses the cancelled flag to suppress later callbacks.
 */
package com.seldevel.kdg.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.seldevel.kdg.logic.api.LicensedLinksRequest;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.ParsedRequest;
import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.logic.HttpFetcher;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class LicensedLinksLoader
{
    private Context context;

    /**
     * These int constants serve both as the loader's state and as the errorCode passed to
     * LinksCallback.
     */
    public static final class LoadState
    {
        public static final int STATE_IDLE = 1;
        public static final int STATE_LOADED = 2;
        public static final int STATE_RETRY = 3;
        public static final int STATE_ERROR = 4;

        /** Private reference to the list of all possible values. */
        private static final int[] STATES = new int[]{STATE_IDLE, STATE_LOADED, STATE_RETRY, STATE_ERROR};

        /** Returns the list of all state values */
        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return STATES.clone();
        }

        protected LoadState() {}
    }

    public static interface LinksCallback
    {
        public void onLinksResult(String link, int errorCode);
    }

    static interface DownloadListener
    {
        public void onUrlData(String data);
        public void onUrlError(String url, int responseCode);
    }

    private Handler handler;
    /**
     * A delayed job still waiting on the handler, kept so a newer request or cancelLoad can remove
     * it. Undelayed jobs are never stored here.
     */
    Runnable pendingRunnable;
    /**
     * Set by cancelLoad and cleared by requestLinks. While true, startLoad does nothing and
     * notifyCallback only records the state.
     */
    private boolean cancelled;
    private DownloadTask downloadTask;

    MediaFile mediaFile;
    String mainUrl;
    String altUrl;
    public String currentUrl;
    /**
     * selectUrl reads these flags: the main URL is tried first, then the alternative, then
     * nothing.
     */
    boolean mainLinkFailed = false;
    boolean altLinkFailed = false;

    /**
     * The last code passed to notifyCallback; it is updated even when the request was cancelled.
     */
    public int state;

    /** The callback to notify of link loading results. */
    public WeakReference<LinksCallback> callback;

    private static String appendUserId(String url) {
        // Returns the URL unchanged when it is empty or there is no device id. Otherwise the id is
        // appended with "&", which assumes the URL already has a query; "x?a=1" with device id 42
        // becomes "x?a=1&u=42".
        if(TextUtils.isEmpty(url) || SeldevelSDK.getApiClient().deviceId == null) return url;

        return String.format("%s&u=%s", url, SeldevelSDK.getApiClient().deviceId.toString());
    }

    public LicensedLinksLoader(Context context)
    {
        this.context = context;
        // The no-argument Handler binds to the constructing thread's looper, so the loader must be
        // created on a thread that has one.
        this.handler = new Handler();
        this.mainUrl = "";
        this.altUrl = "";
        this.currentUrl = "";
        this.state = LoadState.STATE_IDLE;
    }

    private DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public final void onUrlData(String data)
        {
            // An empty redirect body is reported as a retry, not as a loaded link.
            if (TextUtils.isEmpty(data))
            {
                notifyCallback(data, LoadState.STATE_RETRY);
            }
            else
            {
                notifyCallback(data, LoadState.STATE_LOADED);
            }
        }

        @Override
        public final void onUrlError(String failedUrl, int responseCode)
        {
            // A 200 status is never handled as an error here.
            if (responseCode == 200) return;

            // On the main URL's first failure, the URL is marked failed and the SSO check runs. If
            // sign-in succeeds, startLoad picks the alternative, because the main URL is now
            // flagged.
            if (currentUrl != null && currentUrl.equals(appendUserId(mainUrl)) && !mainLinkFailed)
            {
                markUrlFailed(failedUrl);
                performSSOCheck(LicensedLinksLoader.this, signInCallback);

                return;
            }

            // For any other failure, the URL is marked and the next candidate is tried; once both
            // are marked, the result is reported as a retry.
            markUrlFailed(failedUrl);

            if (hasAlternative())
            {
                startLoad();
            }
            else
            {
                notifyCallback(failedUrl, LoadState.STATE_RETRY);
            }
        }

    };

    public final void requestLinks(MediaFile file, long delay, LinksCallback cb)
    {
        // Any earlier pending job, download and callback are dropped first. cancelLoad sets
        // cancelled, so the flag is cleared right after.
        cancelLoad();
        cancelled = false;
        mediaFile = file;
        callback = new WeakReference<>(cb);

        // A null file is reported as STATE_ERROR straight away; the callback still fires because
        // cancelled was just cleared.
        if (file == null)
        {
            notifyCallback(null, LoadState.STATE_ERROR);
            return;
        }

        Runnable job = new Runnable()
        {
            @Override
            public final void run()
            {

                // No-connection errors return without calling back. Other errors are tracked in
                // analytics and reported as STATE_ERROR.
                ApiListener<LicensedLinksRequest.LicensedLinks> listener = new ApiListener<LicensedLinksRequest.LicensedLinks>()
                {
                    @Override
                    public final void onError(ApiManager.ErrorType error)
                    {
                        if (error == ApiManager.ErrorType.NO_CONNECTION_ERROR)
                        {
                            getClass().getSimpleName();
                            new StringBuilder("onError: ").append(error);
                            return;
                        }

                        AnalyticsManager.getInstance().trackEvent(new FormattedEvent("request  Failed %s: %s", "GetLicensedLinks", error.toString() + " " + error.getExtraReason()));
                        LicensedLinksLoader.this.notifyCallback(null, LicensedLinksLoader.LoadState.STATE_ERROR);
                    }

                    @Override
                    public final void onSuccess(ApiManager.ResponseWrapper<LicensedLinksRequest.LicensedLinks> wrapper)
                    {
                        if (wrapper != null)
                        {
                            // These locals shadow the fields, which are assigned explicitly below.
                            String mainUrl = wrapper.getResponse().mainUrl;
                            String altUrl = wrapper.getResponse().altUrl;

                            // An empty URL from the response is stored as "" and flagged failed,
                            // so selectUrl skips it.
                            if (!TextUtils.isEmpty(mainUrl))
                            {
                                LicensedLinksLoader.this.mainLinkFailed = false;
                                LicensedLinksLoader.this.mainUrl = mainUrl;
                            }
                            else
                            {
                                LicensedLinksLoader.this.mainLinkFailed = true;
                                LicensedLinksLoader.this.mainUrl = "";
                            }

                            if (!TextUtils.isEmpty(altUrl))
                            {
                                LicensedLinksLoader.this.altLinkFailed = false;
                                LicensedLinksLoader.this.altUrl = altUrl;
                            }
                            else
                            {
                                LicensedLinksLoader.this.altLinkFailed = true;
                                LicensedLinksLoader.this.altUrl = "";
                            }

                            // With no main URL the SSO check runs instead of a download. For
                            // example, main "" and alt "a" lead to the sign-in check and, if it
                            // succeeds, a download of "a" with the user id appended.
                            if (TextUtils.isEmpty(LicensedLinksLoader.this.mainUrl))
                            {
                                performSSOCheck(LicensedLinksLoader.this, signInCallback);
                            }
                            else
                            {
                                startLoad();
                            }
                        }
                    }
                };

                JSONObject params;

                // mediaFile can be null here if cancelLoad ran after an undelayed job was posted,
                // because such jobs are not tracked in pendingRunnable; an empty params object is
                // then sent.
                if (mediaFile == null) {
                    params = new JSONObject();
                }
                else
                {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("mediaFileID", mediaFile.getId());
                    map.put("baseLink", mediaFile.getUrl());

                    params = new JSONObject(map);
                }

                LicensedLinksRequest req = new LicensedLinksRequest(listener);
                ParsedRequest parsedRequest = ApiManager.getInstance().createParsedRequest("GetLicensedLinks", params, req);
                ApiManager.getInstance().sendWithToken(parsedRequest);

                // The job has run, so nothing is pending any more.
                pendingRunnable = null;

            }
        };

        // A zero or negative delay posts the job at once without tracking it. A positive delay
        // replaces any tracked job and records the new one.
        if (delay <= 0)
        {
            pendingRunnable = null;
            handler.post(job);
        }
        else
        {
            if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
            handler.postDelayed(job, delay);
            pendingRunnable = job;
        }

    }

    public final void cancelLoad()
    {
        if (pendingRunnable != null)
        {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        cancelled = true;
        mainUrl = null;
        altUrl = null;
        mainLinkFailed = false;
        altLinkFailed = false;
        currentUrl = null;
        mediaFile = null;
        if (downloadTask != null)
        {
            // cancel(true) may interrupt a running fetch. onPostExecute is then skipped, and it
            // also checks isCancelled itself.
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // Dropping the callback means no result can be delivered for the cancelled request.
        callback = null;
    }

    public final void startLoad()
    {
        // Only a task that is not currently running is cancelled here; the field is reassigned
        // below in either case.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            downloadTask.cancel(false);
            downloadTask = null;
        }
        if (!cancelled)
        {
            currentUrl = selectUrl();
            // Empty when both links are flagged failed, which ends the request with STATE_ERROR.
            if (TextUtils.isEmpty(currentUrl))
            {
                notifyCallback(null, LoadState.STATE_ERROR);
                return;
            }
            downloadTask = new DownloadTask(currentUrl, downloadListener);
            downloadTask.execute();
        }
    }

    private String selectUrl()
    {
        // Order of choice: main unless it failed, then alternative unless it failed, else "". For
        // example, main failed and alt not failed returns the alternative with the user id
        // appended.
        if (!mainLinkFailed)
        {
            return appendUserId(mainUrl);
        }
        else
        {
            if (!altLinkFailed)
            {
                return appendUserId(altUrl);
            }
        }
        return "";
    }

    public final boolean hasAlternative()
    {
        // False only when both links are flagged failed.
        return mainLinkFailed && altLinkFailed ? false : true;
    }

    final void notifyCallback(String url, int errorCode)
    {
        // The state is recorded even after cancel. The callback is taken and cleared, so each
        // request reports at most once.
        state = errorCode;
        if (!cancelled)
        {
            LinksCallback cb = callback != null ? callback.get() : null;
            callback = null;
            if (cb != null) cb.onLinksResult(url, errorCode);
        }
    }

    public final void markUrlFailed(String url)
    {
        // Sets at most one flag per call: main if the URL matches it, otherwise alt. The
        // comparison uses the user-id form, matching what selectUrl produced. A URL matching
        // neither changes nothing.
        if (!mainLinkFailed && mainUrl != null && appendUserId(mainUrl).equals(url))
        {
            mainLinkFailed = true;
        }
        else if (!altLinkFailed && altUrl != null && appendUserId(altUrl).equals(url))
        {
            altLinkFailed = true;
        }
    }

    static interface SignInListener
    {
        public void onSignInChecked(boolean signedIn);
    }

    /**
     * Needs a stored user and token. Without either, the loader gets STATE_RETRY immediately and
     * no sign-in is sent; otherwise the sign-in result goes through SsoCheckCallback to signCb.
     */
    private static void performSSOCheck(LicensedLinksLoader linksLoader, SignInListener signCb)
    {
        String user = AppPreferences.getUser();
        String pass = AppPreferences.getToken();

        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass))
        {
            linksLoader.notifyCallback(null, LoadState.STATE_RETRY);
            SeldevelSDK.getLogger();
            Logger.info(linksLoader.getClass().getName(), "performSSOCheck no user or password");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("providerID", "0");

        ApiManager.getInstance().signIn("SSOSignIn", params, user, pass, new SsoCheckCallback(linksLoader, signCb));
    }

    SignInListener signInCallback = new SignInListener()
    {
        @Override
        public final void onSignInChecked(boolean signedIn)
        {
            // After a successful sign-in, loading resumes with whichever link is not yet flagged
            // failed.
            if (signedIn)
            {
                startLoad();
            }
            else
            {
                notifyCallback(null, LoadState.STATE_RETRY);
            }
        }
    };

    /**
     * Fetches a single URL off the main thread and reports its status and redirect location. The
     * listener is held weakly, so the task does not keep it alive.
     */
    static final class DownloadTask extends AsyncTask<Void, Void, DownloadTask.DownloadResult>
    {
        private WeakReference<DownloadListener> listener;
        private String url;

        public DownloadTask(String url, DownloadListener listener)
        {
            this.url = url;
            this.listener = new WeakReference<DownloadListener>(listener);
        }

        @Override
        protected final DownloadResult doInBackground(Void... params)
        {
            return downloadLinks();
        }

        private DownloadResult downloadLinks()
        {
            if (isCancelled()) return null;

            String redirectUrl = "";
            // The status defaults to 200, so an empty URL yields 200 with an empty body, which
            // onUrlData reports as STATE_RETRY.
            int response = 200;
            try
            {
                if (!TextUtils.isEmpty(url))
                {
                    HttpFetcher.FetchResult result = HttpFetcher.fetch(url);
                    redirectUrl = TextUtils.isEmpty(result.redirectLocation) ? "" : result.redirectLocation;
                    response = result.statusCode;
                }
            }
            catch (Exception e)
            {
                SeldevelSDK.getLogger();
                Logger.error(this.getClass().getName(), "Failed downloading licensed links: " + e.getCause());
                // Any exception during the fetch is reported as status 400, which routes to
                // onUrlError.
                response = 400;
            }
            DownloadTask.DownloadResult dResult = new DownloadTask.DownloadResult();
            dResult.statusCode = response;
            dResult.url = url;
            // The body carries the redirect location, not the response content.
            dResult.body = redirectUrl;

            // when responseCode is not 200 OK will give -> 400, 404, 500 etc..
            return isCancelled() ? null : dResult;
        }

        @Override
        protected final void onPostExecute(DownloadTask.DownloadResult result)
        {
            // The result is null when the task was cancelled; this check returns before it is
            // read.
            if (listener == null || isCancelled()) return;

            int status = result.statusCode;

            DownloadListener cb = listener.get();
            if (cb == null) return;

            // Statuses 400 to 600 and 307 go to onUrlError, and 200 goes to onUrlData. Any other
            // status, such as 302, produces no callback.
            if ((status >= 400 && status <= 600) ||  status == 307) // a temporary redirect counts as a failure too
            {
                cb.onUrlError(result.url, result.statusCode);
            }
            else if (status == 200)
            {
                cb.onUrlData(result.body);
            }
        }

        final class DownloadResult {
            public int statusCode;
            public String url;
            public String body;
        }
    }
}
