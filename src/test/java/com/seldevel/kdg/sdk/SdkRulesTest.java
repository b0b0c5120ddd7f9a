package com.seldevel.kdg.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import com.google.gson.Gson;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspLoginFlowManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.SessionInfoResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.catalog.SeldevelUser;
import com.seldevel.sdk.catalog.SocialActivityDoc;
import com.seldevel.sdk.catalog.Subscription;
import com.seldevel.sdk.catalog.UserPermittedItem;
import com.seldevel.sdk.logic.PlatformHelper;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.SessionStore;
import com.seldevel.sdk.logic.database.EpgSyncColumn;
import com.seldevel.sdk.logic.database.ProgramDatabase;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.ui.WebDialogFragment;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import stubs.backend.Catalog;

/** Rules of the SDK beneath the jobs, through the SDK as the app joins it, against the stand-in. */
@RunWith(AppRunner.class)
public class SdkRulesTest {
  private AppDriver driver;
  private String channel;

  /** The gateway's token refreshes and menu calls since the last clear, with their status. */
  private List<String> calls() {
    List<String> out = new ArrayList<>();
    for (String r : driver.backend.requests()) {
      for (String m : new String[] {"RefreshAccessToken", "GetMenu"}) {
        if (r.contains("?m=" + m + "&")) out.add(m + r.substring(r.lastIndexOf(' ')));
      }
    }
    return out;
  }

  /** What a menu request's listener hears, once it has heard the given number of answers. */
  private List<Object> menu(int answers) {
    List<Object> got = new ArrayList<>();
    ApiManager.getInstance().getMenu(1000, new ApiListener<MenuItem>() {
      @Override public void onSuccess(ApiManager.ResponseWrapper<MenuItem> r) { got.add(r.getResponse().getClass()); }
      @Override public void onError(ApiManager.ErrorType e) { got.add(e); }
    });
    assertTrue(AppDriver.until(10000, () -> got.size() >= answers));
    return got;
  }

  /** Sends a KDSP call and waits for its answer: the response, or the error type. */
  private Object kdsp(Consumer<AbsKdspAPIResponse.SimpleKdspAPIResponse<Object>> call) {
    Object[] got = new Object[1];
    call.accept(new AbsKdspAPIResponse.SimpleKdspAPIResponse<Object>() {
      @Override public void onData(KdspAPIManager.APIResponse<Object> r) { got[0] = r.getResponse() == null ? "" : r.getResponse(); }
      @Override public void onError(ApiManager.ErrorType e) { got[0] = e; }
    });
    assertTrue(AppDriver.until(10000, () -> got[0] != null));
    return got[0];
  }

  @Test
  public void kdspTokensAreReadFromTheSetCookieOfLoginAndSessionInfo() {
    driver = new AppDriver();
    driver.startMain();
    PlatformHelper store = SeldevelSDK.getClientSettings().deviceStore;
    long before = System.currentTimeMillis() / 1000 * 1000;
    // "auth-token=A;remember-me=R; Expires=<14 days on>" in one Set-Cookie header
    assertEquals("", kdsp(cb -> KdspLoginFlowManager.getInstance().startKdspLoginFlow("anna", "anna-pass", (AbsKdspAPIResponse.SimpleKdspAPIResponse) cb)));
    String auth = store.getSessionToken();
    String remember = store.getDomainId();
    long expires = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("SHARED_PREF_KDSP_EXPIRATION_DATE_KEY", -1);
    assertTrue(expires >= before + 14 * 86400000L && expires <= System.currentTimeMillis() + 14 * 86400000L);
    assertTrue(store.isActive());
    // the auth token opens the calls after the login: the device flow goes through with it
    assertTrue(AppDriver.until(5000, () -> driver.backend.requests().stream().anyMatch(r -> r.contains("/Account/Devices?") && r.endsWith("200"))));
    // the remember-me token renews the session: a new auth token, the same remember-me
    Object info = kdsp(cb -> KdspAPIManager.getInstance().request(KdspAPIManager.KdspMethod.SessionInfo, cb));
    assertEquals("anna", ((SessionInfoResponse) info).getUsername());
    assertTrue(!auth.equals(store.getSessionToken()));
    assertEquals(remember, store.getDomainId());
    assertTrue(kdsp(cb -> KdspAPIManager.getInstance().request(KdspAPIManager.KdspMethod.DefaultProfile, cb)) instanceof ProfileResponse);
    // with several boxes and no default one, the device flow still reports its end (once the login's flow is done)
    assertTrue(AppDriver.until(5000, () -> driver.backend.requests().stream().anyMatch(r -> r.contains("/RecordingsTree?"))));
    driver.backend.kdsp().account("anna").defaultDevice = 0;
    driver.backend.kdsp().account("anna").defaultCard = 0;
    kdsp(cb -> KdspLoginFlowManager.getInstance().requestKdspDeviceWithEndCallback((AbsKdspAPIResponse) cb));
  }

  @Test
  public void accessTokenIsRefreshedWithinTheSafetyMarginAndAFailedRefreshEndsTheSession() {
    driver = new AppDriver();
    MainActivity main = driver.startMain();
    SessionStore session = SeldevelSDK.getClientSettings().session;
    // the config's safety margin is 300 s: a token of 360 s is good for a minute
    driver.backend.ott().setTokenLifetimes(360, 3600);
    InsideNetworkManager.getInstance(main).signIn("anna", "anna-pass", null);
    assertTrue(AppDriver.until(20000, () -> SeldevelSDK.getClientSettings().loggedIn));
    driver.backend.clearRequests();

    // sign-in hands over tokens without an expiry: they are refreshed before the first call
    assertEquals(List.of(MenuItem.class), menu(1));
    assertEquals("RefreshAccessToken 200", calls().get(0));
    driver.backend.clearRequests();
    assertEquals(List.of(MenuItem.class), menu(1));
    assertEquals(List.of("GetMenu 200"), calls());

    // a token the backend has ended is refreshed on its 401 and the call is sent again
    driver.backend.ott().setTokenLifetimes(240, 3600);
    driver.backend.ott().expireAccessTokens("anna");
    driver.backend.clearRequests();
    assertEquals(List.of(MenuItem.class), menu(1));
    List<String> calls = calls();
    assertEquals("GetMenu 401", calls.get(0));
    assertEquals(List.of("RefreshAccessToken 200", "GetMenu 200"), calls.subList(calls.size() - 2, calls.size()));

    // 240 s left is inside the margin: refreshed before the call, while the backend would still take it
    driver.backend.clearRequests();
    assertEquals(List.of(MenuItem.class), menu(1));
    assertEquals(List.of("RefreshAccessToken 200", "GetMenu 200"), calls());

    // a refresh token the backend refuses ends the session: the call is not sent and the tokens are gone
    driver.backend.ott().expireSession("anna");
    driver.backend.clearRequests();
    assertEquals(List.of(ApiManager.ErrorType.TOKEN_AUTH_ERROR), menu(1));
    assertEquals("RefreshAccessToken 401", calls().get(0));
    assertTrue(calls().stream().allMatch(c -> c.equals("RefreshAccessToken 401")));
    assertNull(session.getAccessToken());
    assertNull(session.getRefreshToken());
  }

  private long fetches() {
    return driver.backend.requests().stream().filter(r -> r.contains("?m=GetEPGChannelProgrammeByDates&")).count();
  }

  /** The titles the app's EPG entry delivers for a range of the channel. */
  private List<String> load(long from, long to) {
    List<String> titles = new ArrayList<>();
    boolean[] done = new boolean[1];
    EpgManager.ProgramsListener listener = (id, programs, f, t) -> {
      for (EPGProgram p : programs) titles.add(p.getProgramName());
      done[0] = true;
    };
    MediaListManager.getInstance().loadEpg(channel, from, to, listener);
    assertTrue(AppDriver.until(10000, () -> done[0]));
    return titles;
  }

  /** Makes the channel-day's last sync look as old as given. */
  private void syncedAgo(long dayStart, long millis) {
    ContentValues cv = new ContentValues();
    cv.put(EpgSyncColumn.UPDATE_TIME.toString(), System.currentTimeMillis() - millis);
    assertEquals(1, ProgramDatabase.getInstance().database.update("tbl_epgsync", cv,
        EpgSyncColumn.DAY_ID + " = ?", new String[] {String.valueOf(dayStart)}));
  }

  @Test
  public void rangesGetTheProgrammesOverlappingThemAndADayIsFetchedAgainAfter24Hours() {
    driver = new AppDriver();
    driver.startMain();
    Catalog catalog = driver.backend.catalog();
    Catalog.Programme before = catalog.programmeAt(1, 2, "06:00");
    Catalog.Programme p = catalog.programmeAt(1, 2, "09:00");
    Catalog.Programme after = catalog.programmeAt(1, 2, "12:00");
    for (Media m : MediaListManager.getInstance().medias) {
      if (m.getId().equals(p.channel.mediaId)) channel = MediaListManager.getInstance().getExternalIdFor(m);
    }
    Calendar day = Calendar.getInstance();
    day.setTimeInMillis(p.start);
    long dayStart = EpgManager.dayStartMillis(day);

    // the day after tomorrow is not cached yet: its whole day is fetched once, then ranges are read from the database
    long fetched = fetches();
    assertEquals(List.of(p.title()), load(p.start, p.end));
    assertEquals(fetched + 1, fetches());
    assertEquals(List.of(before.title(), p.title(), after.title()), load(p.start - 1, p.end + 1));
    assertEquals(List.of(before.title()), load(before.start, before.start + 1));
    assertEquals(fetched + 1, fetches());

    // a day synced just under 24 hours ago is fresh, just over is fetched again
    syncedAgo(dayStart, 24 * 3600000L - 60000);
    assertEquals(List.of(p.title()), load(p.start, p.end));
    assertEquals(fetched + 1, fetches());
    syncedAgo(dayStart, 24 * 3600000L + 60000);
    assertEquals(List.of(p.title()), load(p.start, p.end));
    assertEquals(fetched + 2, fetches());

    // a programme without a picture URL is stored in place of the rows its insert deletes
    EPGProgram noPicture = new EPGProgram();
    noPicture.setProgramEPGChannelIdStr(channel);
    noPicture.setProgramIdentifierStr(after.eventId());
    noPicture.setProgramName(after.title());
    noPicture.setProgramStartTime(new Date(after.start));
    noPicture.setProgramEndTime(new Date(after.end));
    ProgramDatabase.getInstance().insertPrograms(after.start, channel, List.of(noPicture));
    assertEquals(List.of(p.title(), after.title()), load(p.start, after.end));
  }

  @Test
  public void channelsAndProgrammesAreReadWithTheirMetasTagsFilesAndPictures() {
    driver = new AppDriver();
    MainActivity main = driver.startMain();
    Catalog catalog = driver.backend.catalog();
    Catalog.Channel c = catalog.channels.get(0);
    Media media = null;
    for (Media m : MediaListManager.getInstance().medias) if (m.getId().equals(c.mediaId)) media = m;
    assertEquals(String.valueOf(c.number), media.getMeta("Channel number"));
    assertEquals(c.genre, media.getTag("Genre"));
    assertEquals(String.valueOf(c.epgId), media.getExternalId("epg_id"));
    assertEquals(c.fileId, media.getMediaFile("Main").getId());
    assertTrue(media.getPictureContainerForSize(512, 176).getUrl().endsWith("/channels/" + c.mediaId + "_512X176.png"));

    Catalog.Programme p = catalog.programmes.stream()
        .filter(q -> q.title().equals("Spreewald Krimi") && q.end > System.currentTimeMillis()).findFirst().get();
    Object[] reply = new Object[1];
    ApiManager.getInstance().searchEpgPrograms(p.title(), new ApiListener<List<EPGProgram>>() {
      @Override public void onSuccess(ApiManager.ResponseWrapper<List<EPGProgram>> r) { reply[0] = r.getResponse(); }
      @Override public void onError(ApiManager.ErrorType e) { reply[0] = e; }
    });
    assertTrue(AppDriver.until(10000, () -> reply[0] != null));
    EPGProgram found = ((List<EPGProgram>) reply[0]).get(0);
    assertEquals(p.title(), found.getProgramName());
    assertEquals(p.start, found.getProgramStartTime().getTime());
    assertEquals(p.end, found.getProgramEndTime().getTime());
    assertEquals(List.of("Christian Redl", "Thorsten Merten"), found.getTags().getValues("actors"));
    assertEquals(List.of("DE"), found.getTags().getValues("country"));
    assertEquals(List.of(p.subtitle()), found.getMetaTags().getValues("subtitle"));

    // the KDSP EPG item of a recording: texts, genres and persons, each a list or a single object
    kdsp(cb -> KdspLoginFlowManager.getInstance().startKdspLoginFlow("anna", "anna-pass", (AbsKdspAPIResponse.SimpleKdspAPIResponse) cb));
    EpgDataResponse item = (EpgDataResponse) kdsp(cb -> KdspRecordingManager.getInstance().getEPGData(String.valueOf(p.id), (AbsKdspAPIResponse) cb));
    assertEquals(p.title(), item.getTitle());
    assertEquals(List.of(p.subtitle(), "Inspector Kruger investigates in the villages along the Spree."), item.getText().stream().map(t -> t.getText()).collect(Collectors.toList()));
    assertEquals(List.of(p.genre()), item.getCategoryGenre().stream().map(g -> g.getText()).collect(Collectors.toList()));
    assertEquals(List.of("Christian Redl", "Thorsten Merten"), item.getActors().stream().map(a -> a.getName()).collect(Collectors.toList()));

    // a signed-in user's dynamic data is kept under each entry's data type
    SeldevelUser user = SeldevelUser.fromJSONData("{\"m_user\":{\"m_sSiteGUID\":\"1\",\"m_oDynamicData\":{\"m_sUserData\":[{\"m_sDataType\":\"ext_status\",\"m_sValue\":\"0\"}]}}}");
    assertEquals("0", user.getUserDynamicData("ext_status"));

    // a payment method set on a permitted item or a subscription goes through a parcel
    Date now = new Date();
    UserPermittedItem permitted = new UserPermittedItem();
    permitted.setEndDate(now);
    permitted.setLastViewDate(now);
    permitted.setPurchaseDate(now);
    permitted.setSeldevelPaymentMethod(APIConstants.SeldevelPaymentMethod.PayPal);
    assertEquals(APIConstants.SeldevelPaymentMethod.PayPal, throughParcel(permitted, UserPermittedItem.CREATOR).getSeldevelPaymentMethod());
    Subscription subscription = new Subscription();
    subscription.setEndDate(now);
    subscription.setLastViewDate(now);
    subscription.setPurchasedDate(now);
    subscription.setNextRenewalDate(now);
    subscription.setPaymentMethod(APIConstants.SeldevelPaymentMethod.PayPal);
    assertEquals(APIConstants.SeldevelPaymentMethod.PayPal, throughParcel(subscription, Subscription.CREATOR).getPaymentMethod());

    // a social activity whose JSON names no SocialPlatform goes through a parcel
    SocialActivityDoc doc = new Gson().fromJson("{\"id\":\"a1\",\"DocType\":\"like\"}", SocialActivityDoc.class);
    SocialActivityDoc read = throughParcel(doc, SocialActivityDoc.CREATOR);
    assertEquals("like", read.getDocType());
    assertNull(read.getSocialPlatform());

    // the SDK's web dialog loads the page handed to it
    String page = driver.backend.url("api") + "/";
    WebDialogFragment web = new WebDialogFragment();
    Bundle args = new Bundle();
    args.putString("url", page);
    web.setArguments(args);
    web.show(main.getFragmentManager(), "web");
    AppDriver.run(300);
    assertEquals(page, shadowOf((WebView) web.getView().findViewById(com.seldevel.resources.R.id.webview)).getLastLoadedUrl());
  }

  private static <T> T throughParcel(Parcelable item, Parcelable.Creator<T> creator) {
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    return creator.createFromParcel(parcel);
  }
}
