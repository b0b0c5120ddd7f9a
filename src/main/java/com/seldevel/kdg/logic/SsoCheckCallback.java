/*
 * Handles the SSO sign-in response for LicensedLinksLoader. Errors are tracked in analytics and
 * reported to the loader as STATE_RETRY. A response counts as signed in when the user's
 * "ext_status" dynamic data is "0", and the result goes to the SignInListener, which resumes
 * loading or reports a retry.
 */
package com.seldevel.kdg.logic;

import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.SignInResponse;
import com.seldevel.sdk.catalog.SeldevelUser;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

final class SsoCheckCallback implements ApiListener<SignInResponse>
{
    final LicensedLinksLoader loader;
    final LicensedLinksLoader.SignInListener listener;

    SsoCheckCallback(LicensedLinksLoader linksLoader, LicensedLinksLoader.SignInListener signCb)
    {
        this.loader = linksLoader;
        this.listener = signCb;
    }

    @Override
    public final void onError(ApiManager.ErrorType error)
    {
        SeldevelSDK.getLogger();
        Logger.info(this.getClass().getName(), "performSSOCheck onError");
        AnalyticsManager.getInstance().trackEvent(new FormattedEvent("request  Failed %s: %s", "Player SSOSignin", error.toString() + " " + error.getExtraReason()));
        // On error the loader is told directly and the SignInListener is not called.
        this.loader.notifyCallback(null, LicensedLinksLoader.LoadState.STATE_RETRY);
    }

    @Override
    public final void onSuccess(ApiManager.ResponseWrapper<SignInResponse> data)
    {
        boolean result = false;
        SignInResponse resp = data.getResponse();

        SeldevelSDK.getLogger();
        Logger.info(this.getClass().getName(), "performSSOCheck onData");
        if (resp != null)
        {
            SeldevelUser user = resp.getUser();
            if (user == null)
            {
                SeldevelSDK.getLogger();
                Logger.info(this.getClass().getName(), "performSSOCheck user is null");
                // With no user, neither the listener nor the loader is called, so the links
                // request gets no further callback.
                return;
            }

            String extStatus = user.getUserDynamicData("ext_status");
            // Only an ext_status of exactly "0" counts as signed in. A missing value, any other
            // value or a null response gives false.
            result =  extStatus != null && extStatus.equals("0") ? true : false;
        }

        if(listener != null)listener.onSignInChecked(result);
    }
}
