/*
 * Base class for Volley requests to the kdsp server: it adds device parameters to every URL, sends
 * the JSON post data as the body, and attaches the session token header to every request except
 * LoginTask. A successful response reaches the AbsKdspAPIResponse callback through
 * deliverResponse, and a failure reaches it through InnerErrorListener and deliverKdspAPIError.
 * Both paths then call KdspAPIManager.onJobDone, so the manager can move on to its next task. The
 * error listener maps HTTP statuses to ApiManager error types, clears or refreshes the session in
 * the device store, and resubmits some requests after auth failures. Helpers read new tokens from
 * Set-Cookie headers and parse server conflict descriptions from either JSON or XML.
 */
package com.seldevel.sdk.api.kdsp;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.responses.Conflict;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.SingleConflictResponse;
import com.seldevel.sdk.api.kdsp.tasks.LoginTask;
import com.seldevel.sdk.api.kdsp.tasks.SessionInfoTask;
import com.seldevel.sdk.api.url.UrlHelper;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.gson.GsonProvider;
import com.seldevel.sdk.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class for requests to the kdsp server. <br/>
 * The request body is the JSON post data, if any; every request except login carries the auth token header. <br/>
 * Main logic: <br/>
 * {@link #getUrl()}; {@link #getHeaders()}; {@link #getBody()} <br/>
 *
 * @param <T> - response class
 */
public abstract class KdspApiRequest<T> extends Request<T> {

	public static final String TAG = "KdspApiRequest";

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON = "application/json";
	public static final String NETWORK_QUEUE_TAKE = "network-queue-take";

	/**
	 * Initial socket timeout in milliseconds, passed to Volley's DefaultRetryPolicy in the
	 * constructor.
	 */
	private static final int TIMEOUT = 60 * 1000;

	/**
	 * May be null; both delivery paths check it, but they still notify KdspAPIManager.
	 */
	protected AbsKdspAPIResponse<T> mCallback = null;
	/**
	 * Null means the request is sent with an empty body.
	 */
	protected JSONObject mPostData = null;

	/**
	 * Counted only by the HTTP 500 branch of InnerErrorListener, after it has decided whether to
	 * retry.
	 */
	private int failsAmount;

	private int mId;

	/**
	 * Null means getPriority falls back to Volley's own default.
	 */
	private Priority mPriority;

	/**
	 * The listener has to be passed to super before this object exists, so its parent is set only
	 * afterwards; until setParent runs, onErrorResponse ignores errors.
	 */
	private KdspApiRequest(int method, String url, InnerErrorListener listener) {
		super(method, url, listener);
		// Allows two retries with multiplier 2, so Volley's timeout grows 60000 → 180000 → 540000
		// ms across attempts.
		this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 2, 2.0F));

		listener.setParent(this);
	}

	protected KdspApiRequest(int method, String url, AbsKdspAPIResponse<T> callback) {
		this(method, url, new InnerErrorListener());
		mCallback = callback;
	}

	@Override
	public String getUrl() {
		// Each call rebuilds the URL from the base URL, so device parameters are added freshly
		// rather than piling up.
		return buildUrl(super.getUrl());
	}

	private String buildUrl(String url) {
		return UrlHelper.addDeviceParams(url);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The JSON text is encoded with the platform default charset.
		if (mPostData == null) return new byte[0];
		return mPostData.toString().getBytes();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> params = new HashMap<String, String>();
		params.put(CONTENT_TYPE, APPLICATION_JSON);
		// Login is the only request sent without the auth-token header; every other request reads
		// the current session token from the device store at the moment headers are built.
		if (this instanceof LoginTask) {
		} else {
			params.put(AUTH_TOKEN, SeldevelSDK.getClientSettings().deviceStore.getSessionToken());
		}
		return params;
	}

	public AbsKdspAPIResponse<T> getCallback() {
		return mCallback;
	}

	/**
	 * Calls onJobDone even when there is no callback, so the task queue keeps advancing after a
	 * failure.
	 */
	protected void deliverKdspAPIError(ApiManager.ErrorType error) {
		if (mCallback != null) mCallback.onError(error);
		KdspAPIManager.getInstance().onJobDone(this);
	}

	/*
	 * Reads the auth token, the remember-me token and its expiration date from the Set-Cookie header
	 * of the response and saves them. Returns true only if all three were found.
	 */
	public static final String AUTH_TOKEN = "auth-token";

	private static final String SET_COOKIE_KEY = "Set-Cookie";
	private static final String COOKIE_AUTH_TOKEN_KEY = AUTH_TOKEN + "=";
	private static final String COOKIE_REMEMBER_TOKEN_KEY = "remember-me=";
	private static final String COOKIE_REMEMBER_TOKEN_EXPIRES_KEY = " Expires=";
	private static final String EXPIRATION_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss Z";

	public boolean handleAuthToken(NetworkResponse response) {
		boolean success = false;
		// Without a Set-Cookie header nothing is parsed or stored and the result is false.
		if (response.headers == null || (!response.headers.containsKey(SET_COOKIE_KEY))) {
			return success;
		}

		String authToken = "";
		String rememberToken = "";
		String expires = "";

		String cookie = response.headers.get(SET_COOKIE_KEY);
		if (cookie.length() > 0) {
			// Segments are not trimmed, so auth-token= and remember-me= match only segments with
			// no leading space, while the Expires key includes the space that follows "; ". For
			// example, "auth-token=abc; Path=/" yields authToken "abc" from the first segment and
			// ignores " Path=/".
			String[] splits = cookie.split(";");
			for (String split : splits) {
				if (split.startsWith(COOKIE_AUTH_TOKEN_KEY)) {
					authToken = split.substring(COOKIE_AUTH_TOKEN_KEY.length(), split.length());
				}
				if (split.startsWith(COOKIE_REMEMBER_TOKEN_KEY)) {
					rememberToken = split.substring(COOKIE_REMEMBER_TOKEN_KEY.length(), split.length());
				}
				if (split.startsWith(COOKIE_REMEMBER_TOKEN_EXPIRES_KEY)) {
					expires = split.substring(COOKIE_REMEMBER_TOKEN_EXPIRES_KEY.length(), split.length());
				}
			}
		}


		long expirationTime = Utils.parseGmtTime(expires, EXPIRATION_DATE_FORMAT);
		// Success needs both tokens non-empty and a positive parsed expiration time; a missing or
		// unparsable Expires value therefore fails even when both tokens were found.
		if (!(authToken.isEmpty() || rememberToken.isEmpty()) && expirationTime > 0) {
			success = true;
		} else {
			new StringBuilder("expirationDate: ").append(expires).append(" as long: ").append(expirationTime);
		}

		// Runs whether or not parsing succeeded, so empty tokens and the parsed time are passed on
		// as well.
		SeldevelSDK.getClientSettings().deviceStore.logEventWithTime(authToken, rememberToken, expirationTime);
		return success;
	}

	/*
	 * Counts failed attempts; retrying after a server failure is allowed only while exactly one failure has been counted.
	 */
	public void increaseFailsAmount() {
		failsAmount++;
	}

	/**
	 * The 500 branch checks this before incrementing: the first 500 sees 0 and is refused, the
	 * second sees 1 and may retry, and the third and later see 2 or more and are refused.
	 */
	public boolean allowToRetryAfterFailed() {
		return failsAmount == 1;
	}

	@Override
	public void deliverResponse(T response) {
		// The parsed result is wrapped in an APIResponse before it reaches the callback.
		if (mCallback != null) {
			KdspAPIManager.APIResponse<T> apiResponse = new KdspAPIManager.APIResponse<T>();
			apiResponse.setResponse(response);
			mCallback.onData(apiResponse);
		}
		// Notifies logic to process next task
		KdspAPIManager.getInstance().onJobDone(this);
	}

	@Override
	public void addMarker(String tag) {
		super.addMarker(tag);
		if (tag != null) {
			// Volley adds this marker when a network dispatcher takes the request, so the post
			// payload is logged just before it is sent.
			if (tag.equals(NETWORK_QUEUE_TAKE)) {
				SeldevelSDK.getLogger();
				Logger.info(getClass().getName(), "request queue-take [" + this.toString() + "] sending payload - " + mPostData);
			}
		}
	}

	@Override
	public Priority getPriority() {
		if (mPriority == null) {
			return super.getPriority();
		} else {
			return mPriority;
		}
	}

	public void setPriority(Priority priority) {
		mPriority = priority;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	protected String getValueByName(Document doc, String nodeName) {
		String result = null;
		NodeList modeIdNodeList = doc.getElementsByTagName(nodeName);
		// Reads only the first matching element and returns its first child's node value, which is
		// the text for a text child; a missing element or an empty element gives null.
		if (modeIdNodeList != null && modeIdNodeList.getLength() > 0) {
			Node node = modeIdNodeList.item(0);
			NodeList list = node.getChildNodes();
			if (list != null && list.getLength() > 0) {
				result = list.item(0).getNodeValue();
			}
		}
		return result;
	}

	public static final String ERROR_CODE = "errorCode";
	public static final String TITLE = "Title";
	public static final String MESSAGE = "Message";
	public static final String CONFLICT_ID = "id";

	/**
	 * JSON is tried first and XML only when JSON yields no conflict. The conflict's string form
	 * becomes the error reason of a successful ProfileResponse with no cache entry; if neither
	 * format parses, a ParseError is returned.
	 */
	protected Response<ProfileResponse> tryToParseConflict(String str) {
		Conflict conflict = tryToParseConflictAsJson(str);
		if (conflict == null) {
			conflict = tryToParseConflictAsXml(str);
		}
		if (conflict == null) {
			return Response.error(new ParseError());
		}
		ProfileResponse response = new ProfileResponse();
		response.setErrorReason(conflict.toString());
		return Response.success(response, null);
	}

	protected Conflict tryToParseConflictAsXml(String str) {
		Conflict conflict = null;
		try {
			// Any parse or I/O failure is caught below and leaves conflict null; once a document
			// parses, a non-null Conflict is returned even if none of the four elements exist.
			InputStream stream = new ByteArrayInputStream(str.getBytes("UTF-8"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// no DOCTYPE, so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			conflict = new Conflict();
			conflict.setTitle(getValueByName(doc, TITLE));
			conflict.setMessage(getValueByName(doc, MESSAGE));
			String conflictIdStr = getValueByName(doc, CONFLICT_ID);
			// Only an all-digit id is parsed: "123" sets 123 and "12a" leaves the id unset. A
			// digit string too long for an int makes parseInt throw NumberFormatException, which
			// none of the catches below handle.
			if (!TextUtils.isEmpty(conflictIdStr) && TextUtils.isDigitsOnly(conflictIdStr)) {
				conflict.setConflictId(Integer.parseInt(conflictIdStr));
			}
			conflict.setErrorCode(getValueByName(doc, ERROR_CODE));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return conflict;
	}

	protected Conflict tryToParseConflictAsJson(String str) {
		final Gson gson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());
		Conflict conflict = null;
		try {
			// Any exception, including null input, malformed JSON or a null parse result, is
			// caught and turns into null, so the caller falls back to XML.
			SingleConflictResponse conflictResponse = gson.fromJson(str != null ? new JsonReader(new StringReader(str)) : (JsonReader) null, SingleConflictResponse.class);
			conflict = conflictResponse.optConflict();
		} catch (Exception e) {
			conflict = null;
		}
		return conflict;
	}

	/**
	 * A single instance serves one request and reports every failure through that request's
	 * deliverKdspAPIError.
	 */
	static class InnerErrorListener implements Response.ErrorListener {

		private KdspApiRequest<?> mParent;

		private InnerErrorListener() {
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			if (mParent != null) {
				// On 401 the session is cleared and any fresh tokens in the response are stored.
				// Session-info and login requests refresh the device store and stop; any other
				// request reports the error and is then submitted to the manager again.
				if(error.networkResponse != null && error.networkResponse.statusCode == 401) { // invalid authToken or sessionId
					SeldevelSDK.getClientSettings().deviceStore.clearSession();
					mParent.handleAuthToken(error.networkResponse);
					if(mParent instanceof SessionInfoTask || mParent instanceof LoginTask) {
						SeldevelSDK.getClientSettings().deviceStore.refresh();
						mParent.deliverKdspAPIError(ApiManager.ErrorType.TOKEN_AUTH_ERROR); // no retry for session and login requests
					} else {
						mParent.deliverKdspAPIError(ApiManager.ErrorType.TOKEN_AUTH_ERROR);
						KdspAPIManager.getInstance().processTask(mParent); // retry the request
					}
				} else if(error.networkResponse != null && error.networkResponse.statusCode == 403) {
					mParent.deliverKdspAPIError(ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR);
				} else if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
					// The Volley error message is attached to the CONFLICT_ERROR type as its extra
					// reason.
					ApiManager.ErrorType conflictErrorType = ApiManager.ErrorType.CONFLICT_ERROR;
					conflictErrorType.setExtraReason(error.getMessage()); // the conflict info goes into the extra reason
					mParent.deliverKdspAPIError(conflictErrorType);
				} else if(error.networkResponse != null && error.networkResponse.statusCode == 500) {
					// On 500 the session is cleared and the auth handling used for 401 is repeated
					// only when the response carries complete tokens and exactly one earlier
					// failure was counted; otherwise UNKNOWN_ERROR is reported. The counter is
					// incremented in every case.
					SeldevelSDK.getClientSettings().deviceStore.clearSession();
					if (mParent.handleAuthToken(error.networkResponse) && mParent.allowToRetryAfterFailed()) {
						if(mParent instanceof SessionInfoTask || mParent instanceof LoginTask) {
							SeldevelSDK.getClientSettings().deviceStore.refresh();
							mParent.deliverKdspAPIError(ApiManager.ErrorType.TOKEN_AUTH_ERROR); // no retry for session and login requests
						} else {
							mParent.deliverKdspAPIError(ApiManager.ErrorType.TOKEN_AUTH_ERROR);
							KdspAPIManager.getInstance().processTask(mParent); // retry the request
						}
					} else {
						mParent.deliverKdspAPIError(ApiManager.ErrorType.UNKNOWN_ERROR);
					}
					mParent.increaseFailsAmount();
				} else if (error instanceof NoConnectionError) {
					// Checked after the status codes, because a response with one of those codes
					// is handled above regardless of the error class.
					mParent.deliverKdspAPIError(ApiManager.ErrorType.NO_CONNECTION_ERROR);
				} else if (error.networkResponse != null) {
					// Any other HTTP status that came with a response.
					mParent.deliverKdspAPIError(ApiManager.ErrorType.NETWORK_ERROR);
				} else {
					// Failures with no response that are not connection errors, such as timeouts,
					// end up here.
					mParent.deliverKdspAPIError(ApiManager.ErrorType.UNKNOWN_ERROR);
				}
			}
		}

		void setParent(KdspApiRequest<?> request) {
			mParent = request;
		}
	}

	/**
	 * The base class never skips token validation; subclasses can override this.
	 */
	public boolean shouldSkipTokenValidation() {
		return false;
	}

}
