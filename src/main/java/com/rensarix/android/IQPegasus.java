/*
 * Holds the process-wide analytics client. InstanceBuilder, obtained from Configure(), collects
 * host, port, keys, listeners and feature flags on one IQPegasus object. Its start() builds the
 * MetricsSession, wires it up and saves the object as the instance that getInstance() returns.
 * Setters store their value and also push it into the session when one exists, so values set
 * before start are applied when start copies them in. Reporting calls post events on the session's
 * EventBus, and this class subscribes to that bus to turn configuration results into an app
 * broadcast. shutdown(true) keeps the session and flags it so the next builder start resumes it.
 */
package com.rensarix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.rensarix.android.logging.AndroidLogProvider;
import com.rensarix.build.Build;
import com.rensarix.communication.amp.client.AmpClient;
import com.rensarix.communication.amp.configuration.assets.AMPAssets;
import com.rensarix.communication.base.LoggedMessage;
import com.rensarix.listeners.AMPConnectionListener;
import com.rensarix.listeners.HttpErrorListener;
import com.rensarix.listeners.VeriStreamListener;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.metrics.connection.MetricsSession;
import com.rensarix.metrics.events.Status;
import com.rensarix.metrics.events.UserReportedQualityEvent;
import com.rensarix.metrics.mediaplayer.MediaPlayerAdapter;
import com.rensarix.proxy.listener.ConnectionListener;
import com.rensarix.utils.debug.Debug;
import com.rensarix.utils.url.Url;
import com.rensarix.utils.uuid.UUIDHelper;

import com.google.common.eventbus.Subscribe;

import java.util.UUID;

public class IQPegasus {

	public final static String IQ_INTENT_CONNECTION_METADATA = "com.rensarix.amp.data";
	public final static String IQ_INTENT_CONNECTION_METADATA_ASSETS = "com.rensarix.amp.data.assets";
    public final static String IQ_INTENT_CONNECTION_METADATA_META = "com.rensarix.amp.data.meta";
    public final static String IQ_INTENT_CONNECTION_METADATA_LOGO = "com.rensarix.amp.data.meta.logo";
    private final AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo();
    /**
     * Null until the builder's start() builds it. shutdown, the reporting methods and toString
     * call it without a null check, so they need a prior start.
     */
    private MetricsSession core;
    private MediaPlayerAdapter mediaPlayerAdapter;
	private VeriStreamListener veriStreamListener;
	private HttpErrorListener httpErrorListener;
	private AMPConnectionListener ampConnectionListener;
	private UUID userId;
	private Context context;
	private UUID apiKey;
	private UUID sessionKey;
	/**
	 * Set by shutdown(true) and cleared by the builder's start(), which uses it to take the resume
	 * path instead of building a new session.
	 */
	private boolean started;
	private AndroidLocation location;
	private boolean geolocationEnabled;
	private boolean networkDetectionEnabled;
	private AndroidNetwork network;
	private String ampHost;
	private int ampPort;
	/**
	 * When false, getMediaUri returns the given URI unchanged.
	 */
	private boolean enabled = true;
	private boolean sslCertificateCheckingDisabled = false;
	private boolean fetchAssets;
	private ConnectionListener proxySettings;
	private LoggerFactory.Logger log = LoggerFactory.getLogger(IQPegasus.class.getName());

	/**
	 * Assigned only at the end of a full builder start, so getInstance() returns null before that.
	 */
	private static IQPegasus instance=null;

	private IQPegasus() {
		core = null;
		mediaPlayerAdapter = null;
	}

	/**
	 * Start building a connection
	 */
	public static InstanceBuilder Configure() {
		// Passes the current instance, so after a first start the builder changes the live object
		// rather than a new one.
		return new InstanceBuilder(instance);
	}

	public static IQPegasus getInstance() {
		return instance;
	}

	/**
	 * Stored here and pushed into the session at once if one exists; otherwise start() pushes it
	 * when it builds the session.
	 */
	public void setMediaPlayerAdapter(MediaPlayerAdapter p) {
		mediaPlayerAdapter = p;
		if (core != null) {
			core.setMediaPlayerAdapter(mediaPlayerAdapter);
		}
	}

	public MediaPlayerAdapter getMediaPlayerAdapter()
	{
		return mediaPlayerAdapter;
	}

	public boolean isGeolocation(){
		return geolocationEnabled;
	}
	
	public boolean isNetworkDetection(){
		return networkDetectionEnabled;
	}
	
	/**
	 * Monitors are stopped only when their feature was enabled. With sendStop true, the session is
	 * kept, a Status(1) event is posted, and started is set so the next builder start takes the
	 * resume path. With false, the session is stopped and the next start builds a new one.
	 */
	public void shutdown(boolean sendStop) {
		if (this.networkDetectionEnabled){
			if (network != null){
				network.stop();
			}
		}
		
		if (this.geolocationEnabled){
			if (location != null){
				location.stop();
			}
		}
		
		if (sendStop) {
			started = true;
			// Send a manual termination event.
			Status statusEvent = new Status(1);
			core.getEventBus().post(statusEvent);
		} else {
			started = false;
			core.stop();
		}
    }
	
	/**
	 * Report quality index as set by user.
	 */
	public void reportStreamQualityIndex(float index) {
		// Posts the index with the failure flag false and no message.
		core.getEventBus().post(new UserReportedQualityEvent(index, false, null));
	}

	/**
	 * Report a stream failure and optional message.
	 */
	public void reportStreamFailure(String message) {
		// Failure and recovery both post a zero index with the flag true and differ only in the
		// message. So a null message here posts the same event as reportStreamRecovery.
		core.getEventBus().post(new UserReportedQualityEvent(0, true, message));
	}

	/**
	 * Report stream recovery from an earlier failure.
	 */
	public void reportStreamRecovery() {
		core.getEventBus().post(new UserReportedQualityEvent(0, true, null));
	}

	public UUID getApiKey() {
		return apiKey;
	}

	public void onApplicationResume() {
		// Resume and pause map straight onto the session's buffering start and end calls.
		core.reportBufferingStart();
	}

	public void onApplicationPause() {
		core.reportBufferingEnd();
	}

	/**
	 * Set a manual device location.
	 */
	public void setManualDeviceLocation(double latitude, double longitude) {
		// Ignored until a location monitor exists; the builder's start creates one only when
		// geolocation is enabled.
		if (location != null) {
			location.setLocationOverride(latitude, longitude);
		}
	}
	
	/**
	 * Clear a manually set device location.
	 */
	public void clearManualDeviceLocation() {
		if (location != null) {
			location.clearLocationOverride();
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Return the URI to be used for MediaPlayer as mapped by the Pegasus
	 * analytics system.
	 * 
	 * @param originalUri
	 * @return Uri to use for MediaPlayer
	 */
	public Uri getMediaUri(Uri originalUri) {
		// Any failure is logged and the caller gets back the URI it passed in. This includes a
		// null from resolveUrl and a call made before a session exists.
		if (!enabled) {
			return originalUri;
		}
		try {
			Url url = core.resolveUrl(new Url(originalUri.toString()));
			if (url == null) {
				// Turning a null result into an exception sends it through the same logged
				// fallback as other errors.
				throw new Exception("URI mapper returned null");
			}
			return Uri.parse(url.toString());
		} catch (Exception e) {
			log.error(String.format("Error mapping uri: %s", originalUri.toString()), e);
			return originalUri;
		}
	}

	public void setVeristreamListener(VeriStreamListener listener) {
		veriStreamListener = listener;
		if (core != null) {
			core.setVeriStreamListener(veriStreamListener);
		}
	}

	public void setHttpErrorListener(HttpErrorListener listener) {
		httpErrorListener = listener;
		if (core != null) {
			core.setHttpErrorListener(httpErrorListener);
		}
	}

	public void setAMPConnectionListener(AMPConnectionListener listener) {
		ampConnectionListener = listener;
		if (core != null) {
			core.setAMPConnectionListener(ampConnectionListener);
		}
	}

	public void setUserId(long userId) {
		// The long id is converted to a UUID before it is stored, unlike withUserId(UUID), which
		// stores its argument as is.
		this.userId = UUIDHelper.UInt64ToUUID(userId);

		if (core != null) {
			core.setUserUUID(this.userId);
		}
	}

	/**
	 * Receives results because start() registers this object on the session's EventBus. A
	 * broadcast carrying a success extra is sent for every result. On success, fresh assets are
	 * cached in the prefs as a timestamp under at and JSON under as. When metadata arrives without
	 * assets, the cached JSON is parsed back into the configuration before it is attached.
	 */
	@Subscribe
	public void onAMPConfigurationResultEvent(AmpClient.AMPConfigurationResultEvent event) {
		Intent intent = new Intent(IQ_INTENT_CONNECTION_METADATA);
		intent.putExtra("success", event.isSuccessful());
		if (event.isSuccessful()) {
			if (event.getConfiguration().ASSETS != null || event.getConfiguration().META != null) {
				 SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				 if (event.getConfiguration().ASSETS != null) {
					 // Rewrite asset cached values whenever we get asset configuration back
					 SharedPreferences.Editor editor = prefs.edit();
				     editor.putInt("at", event.getConfiguration().ASSETS.getAssetTimestamp());
				     editor.putString("as", event.getConfiguration().ASSETS.toJson());
				     editor.commit();
	        	 } else {
					 // Check if we have an asset cache, if we do, set the asset file
                     String assets = prefs.getString("as", null);
                     // The cache is read only when metadata came without assets; if both are
                     // missing, nothing is restored.
                     if (assets != null) {
                         // If the cached JSON fails to parse, the stored timestamp is removed, so
                         // the next full start passes 0 as the asset timestamp.
                         try {
                             event.getConfiguration().ASSETS = AMPAssets.fromJson(assets);
                         } catch (Exception e) {
                             // an error occurred, wipe the store!
                             prefs.edit().remove("at").commit();
                         }
                     }
				 }
				 
	            if (event.getConfiguration().ASSETS != null) {
	                intent.putExtra(IQ_INTENT_CONNECTION_METADATA_ASSETS, event.getConfiguration().ASSETS);
	            }

				if (event.getConfiguration().META != null) {
                    intent.putExtra(IQ_INTENT_CONNECTION_METADATA_META, event.getConfiguration().META);

					// The logo extra is added only when the metadata yields a non-null logo.
					String logo = event.getConfiguration().getLogoFromMeta();
					if (logo != null) {
						intent.putExtra(IQ_INTENT_CONNECTION_METADATA_LOGO, logo);
					}
				}
           }
		}
		context.sendBroadcast(intent);
	}

	@Override
	public String toString() {
		// Delegates to the session, so it needs a started instance.
		return core.toString();
	}
	
	/**
	 * Configuration helper that can quickly template a new connection
	 * 
	 */
	public static class InstanceBuilder {

		private IQPegasus pegasus = null;

		private InstanceBuilder(IQPegasus pegasus) {
			// Reuses the given object so builder calls edit it, or makes a new one when none
			// exists yet.
			this.pegasus = (pegasus == null ? new IQPegasus() : pegasus);
		}

		/**
		 * Configure a specific IP and port that this should go to
		 */
		@Deprecated
		public InstanceBuilder withAMPASM(String host, int port) {
			pegasus.ampHost = host;
			pegasus.ampPort = port;
			return this;
		}

		/**
		 * Perform geolocation processing
		 */
		public InstanceBuilder withGeoLocation() {
			pegasus.geolocationEnabled = true;
			return this;
		}

		/**
		 * Perform network detection processing
		 */
        public InstanceBuilder withNetworkDetection() {
            pegasus.networkDetectionEnabled = true;
            return this;
        }

		public InstanceBuilder withAPIKey(UUID apiKey) {
			pegasus.apiKey = apiKey;
			return this;
		}

		/**
		 * Sets the Android context used for preferences, broadcasts, location and network detection.
		 */
		public InstanceBuilder withContext(Context context) { 
            pegasus.context = context;
			return this;
		}

		public InstanceBuilder withVeriStreaListener(VeriStreamListener listener) {
			pegasus.setVeristreamListener(listener);
			return this;
		}

		public InstanceBuilder withHttpErrorListener(HttpErrorListener listener) {
			pegasus.setHttpErrorListener(listener);
			return this;
		}

		public InstanceBuilder withAMPConnectionListener(AMPConnectionListener listener) {
			pegasus.setAMPConnectionListener(listener);
			return this;
		}

		public InstanceBuilder withUserId(long userId) {
			pegasus.setUserId(userId);
			return this;
		}

		public InstanceBuilder withUserId(UUID userId) {
			// Stored as given, then pushed into a live session if there is one.
			pegasus.userId = userId;
			
			if (pegasus.core != null) {
				pegasus.core.setUserUUID(pegasus.userId);
			}
			return this;
		}

		public InstanceBuilder withMediaPlayerAdapter(MediaPlayerAdapter player) {
			pegasus.setMediaPlayerAdapter(player);
			return this;
		}

		public InstanceBuilder withProxyServer(ConnectionListener proxy) {
			pegasus.setProxyServerSettings(proxy);
			return this;
		}
		
		public InstanceBuilder withSSLCertificateCheckingDisabled() {
			// Same flag the disablesslcertchecking query parameter sets in withAMPConnection.
			pegasus.sslCertificateCheckingDisabled =true;
			return this;
		}
		
		public InstanceBuilder withAMPConnection(Uri uri) {
			pegasus.ampHost = uri.getHost();
			// Uri.getPort() returns -1 when the URI has no port, and that value is stored as is.
			pegasus.ampPort = uri.getPort();
			
			String apiKey = uri.getQueryParameter("apikey");
			String sslCertificate = uri.getQueryParameter("disablesslcertchecking");
			String fetchAssets = uri.getQueryParameter("fetchassets");
			
			// set parameters...
			if (apiKey != null) {
				// The apikey value must be a valid UUID string, since UUID.fromString throws
				// IllegalArgumentException otherwise.
				pegasus.apiKey = UUID.fromString(apiKey);
			}
			
			// These flags are set by presence alone: a query such as fetchassets=false still
			// enables asset fetching.
			if (sslCertificate != null) {
				pegasus.sslCertificateCheckingDisabled = true;
			}
			
			if (fetchAssets != null) {
				pegasus.fetchAssets = true;
			}
			
			return this;
		}

		/**
		 * Start gathering.
		 * 
		 * @return IQPegasus
		 */
		public IQPegasus start() {

			// After a shutdown that sent a termination event, resume with the existing session.
			if (pegasus.started) {
				// Cleared so that a later start without another shutdown(true) builds a fresh
				// session.
				pegasus.started = false;
				 if (pegasus.core != null) {
					// Re-applies the stored adapter and listeners to the kept session, and hands
					// the adapter the session's bus.
					pegasus.core.setMediaPlayerAdapter(pegasus.mediaPlayerAdapter);
					pegasus.core.setVeriStreamListener(pegasus.veriStreamListener);
					pegasus.core.setHttpErrorListener(pegasus.httpErrorListener);
					pegasus.core.setAMPConnectionListener(pegasus.ampConnectionListener);
		
					if (pegasus.mediaPlayerAdapter != null) {
						pegasus.mediaPlayerAdapter.setEventBus(pegasus.core.getEventBus());
					}

					//Set up monitoring of location, if requested, at this point in time
			        if (pegasus.geolocationEnabled) {
			        	pegasus.location = new AndroidLocation(pegasus.context);
			        	pegasus.location.requestDeviceLocation(pegasus.core.getEventBus());
			        }
			        
					//Set up monitoring of network, if requested, at this point in time
			        pegasus.network = new AndroidNetwork(pegasus.context, false);
			        if (pegasus.networkDetectionEnabled){
			            pegasus.network.start();
			            pegasus.network.setEventBus(pegasus.core.getEventBus());
			        }

				}
				// Marks the resume on the bus and returns without reassigning instance.
				Status statusEvent = new Status(2);
				pegasus.core.getEventBus().post(statusEvent);
				return pegasus;
			}

			// Grab or create a sessionKey.
			SharedPreferences prefs = pegasus.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			String key = prefs.getString("sk", null);
			pegasus.sessionKey = key == null ? null : UUID.fromString(key);
			if (pegasus.sessionKey == null) {
				pegasus.sessionKey = UUID.randomUUID();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sk", pegasus.sessionKey.toString());
				editor.commit();
			}

			pegasus.network = new AndroidNetwork(pegasus.context, false); //Explicitly disable passive monitoring at this stage

            // The network monitor is handed to the session as its Connectivity source even when
            // network detection is off; only its broadcast receiver depends on that flag.
            pegasus.core = new MetricsSession(
					0,
                    pegasus.ampHost, pegasus.ampPort,
					pegasus.apiKey, pegasus.sessionKey, pegasus.userId,
					pegasus.deviceInfo,
					pegasus.network, new LoggedMessage());

			pegasus.core.setMediaPlayerAdapter(pegasus.mediaPlayerAdapter);
			pegasus.core.setVeriStreamListener(pegasus.veriStreamListener);
			pegasus.core.setHttpErrorListener(pegasus.httpErrorListener);
			pegasus.core.setAMPConnectionListener(pegasus.ampConnectionListener);
			// Passes the fetch flag with the cached asset timestamp, or 0 when none is stored.
			pegasus.core.setAssetTimestamp(pegasus.fetchAssets, prefs.getInt("at", 0));
			
			if (pegasus.proxySettings != null) {
				pegasus.core.setConnectionListener(pegasus.proxySettings);
			}
			
			if (pegasus.sslCertificateCheckingDisabled) {
				pegasus.core.markStarted();
			}
			
			// Receive AMP configuration results
			pegasus.core.getEventBus().register(pegasus);

			// Started
			boolean start = pegasus.core.start();

			//Set up monitoring of location, if requested, at this point in time
			if (start) {
		        // Location and network monitoring start only when the session start reports
		        // success, while instance is saved either way.
		        if (pegasus.geolocationEnabled) {
		        	pegasus.location = new AndroidLocation(pegasus.context);
		        	pegasus.location.requestDeviceLocation(pegasus.core.getEventBus());
		        }

                //Set up monitoring of network, if requested, at this point in time
		        if (pegasus.networkDetectionEnabled){
		            pegasus.network.start();
		            // Setting the bus posts the current connection state at once, giving
		            // subscribers a starting point before change broadcasts arrive.
		            pegasus.network.setEventBus(pegasus.core.getEventBus());
		        }
			}
			// Save this as the last built class for the singleton pattern
			instance = pegasus;
			return pegasus;
		}
		
	}
	
	
	static {
		// Runs once when the class loads. It installs the Android log provider and a log level and
		// enables the metric aggregator debug event. In non-debug builds it then sets the level to
		// 1 and clears all debug events.
		LoggerFactory.setProvider(new AndroidLogProvider());
		LoggerFactory.setLogLevel(4);

		Debug.EnabledDebugEvents.add(Debug.DebugEvents.METRIC_AGGREGATOR);
		
		
		if (!Build.IsDebug()) {
			LoggerFactory.setLogLevel(1);
			Debug.EnabledDebugEvents.clear();
		}
		instance = null;
	}

	public void setProxyServerSettings(ConnectionListener proxy) {
		// Only stored here. A full builder start applies it to the session it builds, while the
		// resume path does not reapply it.
		this.proxySettings = proxy;
	}
	
}
