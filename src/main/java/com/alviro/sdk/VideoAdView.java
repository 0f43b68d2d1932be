/*
 * A FrameLayout that plays a main video together with VAST ads fetched from the ad server.
 * Construction, from code or XML, checks a site token and video URI, builds a pre-roll and a
 * post-roll AdRequest that share one callback, and adds a VideoAdPlayerView that fills the layout.
 * A posted runnable queues the main video and then starts the requests picked by the roll setting.
 * Each completed request puts its ad at the front of the playlist (pre-roll) or at the end
 * (post-roll), and playback moves on once neither request reports running. Player UI changes are
 * passed to an optional Listener.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public class VideoAdView extends FrameLayout {
    /**
     * Picks which requests requestAds starts: PRE_ROLL starts only the pre-roll, POST_ROLL only
     * the post-roll, and AUTO or null starts both.
     */
    enum RollSetting {
        AUTO, PRE_ROLL, POST_ROLL;
    }

    /**
     * Called from the player's UIChangeListener, with this view passed as the source instead of
     * the inner player.
     */
    public interface Listener {
        public void onVideoAdControlsVisibilityChanged(VideoAdView adView, boolean visible);
        public void onVideoAdFullscreenModeChanged(VideoAdView adView, boolean fullscreenMode, boolean userInitiated);
    }

    // generic
    private static final boolean DEFAULT_DEBUG = false;

    // construction time
    private String siteToken;
    /**
     * Set to AUTO in initialize; a later change only affects requestAds calls made after it, such
     * as the one on replay.
     */
    private RollSetting rollSetting;
    private boolean debug;
    private AdRequest preRollAdRequest;
    private AdRequest postRollAdRequest;
    /**
     * Both requests use this one callback, which tells them apart by comparing the request with
     * preRollAdRequest.
     */
    private AdRequest.Callback requestCallback;

    // runtime
    private Handler handler;
    private VideoAdPlayerView videoAdPlayerView;
    /**
     * Becomes true once any ad playlist item is added and is not reset in this class; it decides
     * what a replay does.
     */
    private boolean didShowAds;

    // call backs
    private Listener listener;

    public VideoAdView(Context context, String siteToken, String videoUri) {
        super(context);
        // Warms up the SDK before initialize, which relies on SDK.getInstance().
        SDK.warmUp(context);

        if (Logger.isLoggable(Log.DEBUG)) Logger.d(this, "Constructing from code.");

        initialize(context, siteToken, videoUri, DEFAULT_DEBUG);
    }

    /**
     * Needed by android to create the object from xml.
     * 
     * @param context
     *            the context (or application context) to attach to
     * @param attrs
     *            the parameters to configure from XML
     */
    public VideoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Needed by android to create the object from xml.
     * 
     * @param context
     *            the context (or application context) to attach to
     * @param attrs
     *            the parameters to configure from XML
     * @param defStyle
     *            style to use - the default style will be used if this is zero
     */
    public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor only a placeholder label is shown, and no SDK, player or request
        // setup happens.
        if (isInEditMode()) {
            TextView tv = new TextView(context);
            tv.setText("Video ads from AlviRo");
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 10, 0, 10);

            addView(tv);
        } else {
            SDK.warmUp(context);

            if (Logger.isLoggable(Log.DEBUG)) Logger.d(this, "Constructing from xml.");

            // Attributes are read by namespace URI; a missing siteToken or videoPath throws, while
            // debug is optional and falls back to DEFAULT_DEBUG.
            String XML_NAMESPACE = "http://schemas.android.com/apk/lib/com.alviro.sdk";
            String XML_ATTR_SITE_TOKEN = "siteToken";
            String XML_ATTR_VIDEO_PATH = "videoPath";
            String XML_ATTR_DEBUG = "debug";

            String siteToken = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_SITE_TOKEN);
            String videoUri = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_VIDEO_PATH);

            assertRequiredXMLAttributeIsSupplied(XML_ATTR_SITE_TOKEN, siteToken);
            assertRequiredXMLAttributeIsSupplied(XML_ATTR_VIDEO_PATH, videoUri);

            boolean debug = attrs.getAttributeBooleanValue(XML_NAMESPACE, XML_ATTR_DEBUG, DEFAULT_DEBUG);

            initialize(context, siteToken, videoUri, debug);
        }
    }

    /**
     * Only rejects null; an empty value passes here and is caught by the asserts in initialize.
     */
    private void assertRequiredXMLAttributeIsSupplied(String attrName, String attrValue) {
        boolean ok = attrValue != null;
        if (!ok) {
            throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", attrName));
        }
    }

    /********************************************************************************
     * 
     * Initialization.
     * 
     */

    private void initialize(Context context, final String siteToken, final String videoUri, boolean debug) {
        // The null checks come before the equals calls, which would throw on a null string.
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.equals(""), "siteToken cannot be empty");
        Utils.assertTrue(videoUri != null, "videoUri cannot be null");
        Utils.assertTrue(!videoUri.equals(""), "videoUri cannot be empty");

        // we need the sdk for an AppInfo
        SDK.getInstance().gatherAppInfo(getContext());

        // set values
        this.siteToken = siteToken;
        this.rollSetting = RollSetting.AUTO;

        // create objects
        this.requestCallback = createRequestCallback();

        // The two requests go to the same server with the same timeout and differ only in the
        // banner type their data source reports; each has its own VASTDecoder.
        this.preRollAdRequest = new AdRequest(SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, createDataSource("video_pre_roll"), new VASTDecoder());
        this.preRollAdRequest.setCallback(requestCallback);

        this.postRollAdRequest = new AdRequest(SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, createDataSource("video_post_roll"), new VASTDecoder());
        this.postRollAdRequest.setCallback(requestCallback);

        // A Handler created with no arguments is bound to the Looper of the thread running the
        // constructor.
        this.handler = new Handler();
        this.videoAdPlayerView = new VideoAdPlayerView(getContext());
        this.videoAdPlayerView.setReplayStrategy(createVideoAdPlayerViewReplayStrategy());
        this.videoAdPlayerView.setUIChangeListener(createVideoAdPlayerViewUIChangeListener());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(videoAdPlayerView, params);

        // configure
        setDebug(debug);

        // run
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The main video goes in first, so a pre-roll ad inserted at index 0 plays before
                // it and a post-roll ad appended later plays after it.
                VideoPlayerPlaylistItem mainVideoItem = new VideoPlayerPlaylistItem(videoUri, 0, 0, false, 0, false, null, null, null, new HashMap<>(), null, false);

                videoAdPlayerView.addPlaylistItem(mainVideoItem);
                requestAds();
            }

        });
    }

    /**
     * AdRequest asks this source for its values, so the parameters are built fresh for each
     * request and reflect the debug flag and location at that moment.
     */
    private AdRequest.DataSource createDataSource(final String bannerType) {
        return new AdRequest.DataSource() {
            @Override
            public String getSiteToken(AdRequest request) {
                return siteToken;
            }

            @Override
            public AdRequestParameters getAdRequestParameters(AdRequest request) {
                AppInfo appInfo = SDK.getInstance().getAppInfo();

                // Uses the system display metrics, which describe the whole screen, not the size
                // of this view.
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

                AdRequestParameters parameters = new AdRequestParameters();

                parameters.userAgent = appInfo.getUserAgent();
                parameters.debug = debug;
                parameters.trace = debug;
                parameters.app = true;
                parameters.version = Version.NAME;
                parameters.requester = "android_sdk";
                parameters.format = "xml";
                parameters.bannerType = bannerType;

                // Example: 1920 by 1080 gives landscape; 1080 by 1920, or a square screen, gives
                // portrait.
                parameters.deviceOrientation = displayMetrics.widthPixels > displayMetrics.heightPixels ? "landscape" : "portrait";
                parameters.deviceWidth = displayMetrics.widthPixels;
                parameters.deviceHeight = displayMetrics.heightPixels;
                parameters.deviceLanguage = Locale.getDefault().getLanguage();

                Location location = SDK.getInstance().getCurrentLocation();
                // Without a known location, latitude and longitude are left unset on the
                // parameters.
                if (location != null) {
                    parameters.latitude = Double.toString(location.getLatitude());
                    parameters.longitude = Double.toString(location.getLongitude());
                }

                parameters.appName = appInfo.getAppName();
                parameters.appVersion = appInfo.getAppVersion();

                parameters.ip = Utils.getLocalIpAddress();
                parameters.udidMd5 = appInfo.getUdidMd5();
                parameters.udidSha1 = appInfo.getUdidSha1();

                parameters.androidApi = Build.VERSION.SDK_INT;

                return parameters;
            }
        };
    }

    private AdRequest.Callback createRequestCallback() {
        return new AdRequest.Callback() {
            @Override
            public void onAdRequestCompleted(AdRequest adRequest, Object data) {
                // The data comes from the VASTDecoder passed to the request, so it is cast to
                // VAST.
                VAST vast = (VAST) data;
                VASTPlaylistCreator.Result playlistCreatorResult = VASTPlaylistCreator.createPlaylistItem(vast);

                // A playable ad marks didShowAds; if no item could be built but an error URL
                // exists, the VAST error code is reported to that URL.
                if (playlistCreatorResult.playlistItem != null) {
                    didShowAds = true;
                    if (adRequest.equals(preRollAdRequest)) {
                        videoAdPlayerView.addPlaylistItem(0, playlistCreatorResult.playlistItem);
                    } else {
                        videoAdPlayerView.addPlaylistItem(playlistCreatorResult.playlistItem);
                    }
                } else if (playlistCreatorResult.errorUrl != null) {
                    VASTUtils.sendVastError(playlistCreatorResult.errorUrl, playlistCreatorResult.errorCode);
                }

                // Playback waits until neither request reports running. In AUTO mode, if the
                // pre-roll finishes while the post-roll is still running, nothing plays yet; the
                // later completion or failure then calls playNext.
                if (!(preRollAdRequest.isRunning() || postRollAdRequest.isRunning())) {
                    videoAdPlayerView.playNext();
                }
            }

            @Override
            public void onAdRequestFailed(AdRequest request) {
                // A failure uses the same rule, so a failed request does not stop the main video
                // from playing once the other request is done.
                if (!(preRollAdRequest.isRunning() || postRollAdRequest.isRunning())) {
                    videoAdPlayerView.playNext();
                }
            }
        };
    }

    private VideoAdPlayerView.ReplayStrategy createVideoAdPlayerViewReplayStrategy() {
        return new VideoAdPlayerView.ReplayStrategy() {
            @Override
            public void onVideoReplay(VideoAdPlayerView videoAdPlayerView) {
                // After ads were shown, a replay removes them and plays the content again without
                // new ads; if none were shown, the ads are requested again through the handler.
                if (didShowAds) {
                    videoAdPlayerView.removeAdsFromPlaylist();
                    videoAdPlayerView.playNext();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestAds();
                        }
                    });
                }
            }
        };
    }

    private VideoAdPlayerView.UIChangeListener createVideoAdPlayerViewUIChangeListener() {
        return new VideoAdPlayerView.UIChangeListener() {
            @Override
            public void onVideoAdFullscreenModeChanged(VideoAdPlayerView videoAdView, boolean fullscreenMode, boolean userInitiated) {
                // The listener is optional; with none set, UI changes are dropped.
                if ( VideoAdView.this.listener != null ) {
                    VideoAdView.this.listener.onVideoAdFullscreenModeChanged(VideoAdView.this, fullscreenMode, userInitiated);
                }
            }

            @Override
            public void onVideoAdControlsVisibilityChanged(VideoAdPlayerView videoAdView, boolean visible) {
                if ( VideoAdView.this.listener != null ) {
                    VideoAdView.this.listener.onVideoAdControlsVisibilityChanged(VideoAdView.this, visible);
                }
            }
        };
    }

    /********************************************************************************
     * 
     * Public API.
     * 
     */

    private void requestAds() {
        // The null checks send a null roll setting to the AUTO branch.
        if (rollSetting != null && rollSetting.equals(VideoAdView.RollSetting.PRE_ROLL)) {
            preRollAdRequest.start();
        } else if (rollSetting != null && rollSetting.equals(VideoAdView.RollSetting.POST_ROLL)) {
            postRollAdRequest.start();
        } else {
            // AUTO == PRE + POST
            preRollAdRequest.start();
            postRollAdRequest.start();
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Ad request parameters read this field each time they are built, so a change applies to the
     * next requests as well as to the player.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;

        videoAdPlayerView.setDebug(debug);
    }

    /**
     * The fullscreen state and button visibility are held by the inner player; these methods only
     * pass calls through to it.
     */
    public boolean isFullscreenMode() {
        return videoAdPlayerView.isFullscreenMode();
    }

    public void setFullscreenMode(boolean newFullscreenMode) {
        videoAdPlayerView.setFullscreenMode(newFullscreenMode);
    }

    public boolean isFullscreenButtonVisible() {
        return videoAdPlayerView.isFullscreenButtonVisible();
    }

    public void setFullscreenButtonVisible(boolean visible) {
        videoAdPlayerView.setFullscreenButtonVisible(visible);
    }

    /********************************************************************************
     * 
     * Package-private API.
     * 
     */

    RollSetting getRollSetting() {
        return rollSetting;
    }

    /**
     * Takes effect on the next requestAds call, including the first one if set before the posted
     * runnable runs.
     */
    void setRollSetting(RollSetting rollSetting) {
        this.rollSetting = rollSetting;
    }
    // call backs
    /**
     * Gets the current listener. Will return {@code null} if none has been set.
     * 
     * @return this {@code VideoAdView}'s current listener
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * Sets a listener that will get notified when appropriate views / dialogs /
     * screens are being presented or hidden.
     * 
     * @param listener
     *            this {@code VideoAdView}'s new listener
     */
    public void setListener(Listener listener) {
        // Passing null stops the UI change callbacks from being forwarded.
        this.listener = listener;
    }

}
