/*
 * Overlays video playback with a fading control bar (pause/resume, elapsed time, seek bar, total
 * time, mute, fullscreen) and an ad panel holding a skip button and a button to open the ad's
 * page. The player reports its state through the VideoPlayerView.Listener callbacks, and these
 * update the buttons' selected states, the seek bar and the labels. User actions are not applied
 * to the player here; they are passed to every registered Listener, and the matching player
 * callback later updates the UI. While playing, a Handler hides the bar three seconds after the
 * last interaction. The seek bar runs from 0 to 1000 and records the furthest position reached by
 * playback, so forward seeking can be capped when that lock is on.
 */
package com.alviro.sdk;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("ViewConstructor")
class VideoPlayerControllerView extends FrameLayout implements VideoPlayerView.Listener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set to true to force the Animation-based fade path in setControlsVisibility even on newer
     * API levels.
     */
    private static final boolean DEBUG_LEGACY_ANIMATIONS = false;

    private static final int BAR_BG                  = 0x25000000;
    private static final int SKIP_BUTTON_BG          = 0x88000000;

    private static final int PADDING_SMALL           = Utils.dpToPx(5);
    private static final float ROUNDING_RADIUS       = Utils.dpToPx(3);

    /**
     * Seek bar resolution: position is mapped to 0..1000, and buffer percentage 0..100 is
     * multiplied by 10 to fit the same scale.
     */
    private static final int SEEK_BAR_MAX_PROGRESS    = 1000;

    /**
     * Delay in milliseconds before a pending hide runs; each new interaction removes the pending
     * hide and posts a new one.
     */
    private static final long CONTROLS_AUTOHIDE_INTERVAL = 3000;
    private static final long CONTROLS_ANIMATION_DURATION = 500;

    private static final String TIME_FORMAT_HMS = "%d:%02d:%02d";
    private static final String TIME_FORMAT_MS  = "%02d:%02d";
    private static final String TIME_FORMAT_S   = "%02d";

    private VideoPlayerView videoPlayerView;

    private boolean          debug;
    private boolean          lockFastForward;

    /**
     * Skip delay, rounded to whole seconds by setSkipOffsetMillis; 0 hides the skip button.
     */
    private int              skipOffsetMillis;
    /**
     * Latches to true once playback reaches skipOffsetMillis, and is reset only by
     * setSkipOffsetMillis.
     */
    private boolean          skipPossible;

    /**
     * True while the user drags the thumb, so onProgress does not overwrite the dragged position
     * with playback updates.
     */
    private boolean          seeking;
    /**
     * Thumb position when the drag began; onStopTrackingTouch compares against it to tell a real
     * seek from a touch without movement.
     */
    private int              seekStartProgress;
    /**
     * Furthest progress set by playback rather than the user. The fast-forward lock clamps drags
     * to it, and it is reset to 0 for each new video path.
     */
    private int              maxProgress;

    private LinearLayout     controlsBarLayout;
    private ImageButton      pauseResumeButton;
    private ImageButton      muteButton;
    private ImageButton      fullscreenButton;
    private SeekBar          seekBar;
    private TextView         currentTimeTextView;
    private TextView         endTimeTextView;
    private FrameLayout      adPanelLayout;
    private Button           skipButton;
    private Button           goToAdsPageButton;

    /**
     * Indexes into controlsSlideAnimations: the first index picks normal or zero-length duration,
     * the second picks fade in or fade out.
     */
    private static int ANIMATION_NORMAL   = 0;
    private static int ANIMATION_IMMEDIATE = 1;
    private static int ANIMATION_IN       = 0;
    private static int ANIMATION_OUT      = 1;
    /**
     * Legacy fades for the control bar, built once so setControlsVisibility can compare an
     * animation against the last one started by identity.
     */
    private Animation[][] controlsSlideAnimations;

    private Handler controlsAutohidingHandler = new Handler();
    private Runnable controlsAutohidingAction;

    /**
     * Receivers of user actions and visibility changes, called in the order they were added;
     * duplicates are not filtered.
     */
    private List<Listener> listeners;

    public VideoPlayerControllerView(Context context, VideoPlayerView videoPlayerView, boolean goToAdsButtonOnLeft) {
        super(context);

        this.videoPlayerView = videoPlayerView;

        // Selected means paused, so it shows the play icon; onPause and onStart set the state, and
        // a click only reports the inverse.
        pauseResumeButton = new ImageButton(context);
        StateListDrawable pauseResumeStates = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so selected+pressed must come
        // before selected alone, and the empty default set must come last.
        pauseResumeStates.addState(new int[] {android.R.attr.state_selected, android.R.attr.state_pressed}, Res.getDrawable(context, "play_pressed.png"));
        pauseResumeStates.addState(new int[] {android.R.attr.state_selected}, Res.getDrawable(context, "play.png"));
        pauseResumeStates.addState(new int[] {android.R.attr.state_pressed}, Res.getDrawable(context, "pause_pressed.png"));
        pauseResumeStates.addState(new int[] {}, Res.getDrawable(context, "pause.png"));
        pauseResumeButton.setImageDrawable(pauseResumeStates);
        pauseResumeButton.setPadding(0, 0, 0, 0);
        pauseResumeButton.setBackgroundColor(Color.TRANSPARENT);
        pauseResumeButton.setOnClickListener(this);

        // Selected means muted; onVolumeChanged sets the state from the player's volume.
        muteButton = new ImageButton(context);
        StateListDrawable muteStates = new StateListDrawable();
        muteStates.addState(new int[] {android.R.attr.state_selected, android.R.attr.state_pressed}, Res.getDrawable(context, "mute_pressed.png"));
        muteStates.addState(new int[] {android.R.attr.state_selected}, Res.getDrawable(context, "mute.png"));
        muteStates.addState(new int[] {android.R.attr.state_pressed}, Res.getDrawable(context, "unmute_pressed.png"));
        muteStates.addState(new int[] {}, Res.getDrawable(context, "unmute.png"));
        muteButton.setImageDrawable(muteStates);
        muteButton.setPadding(0, 0, 0, 0);
        muteButton.setBackgroundColor(Color.TRANSPARENT);
        muteButton.setOnClickListener(this);

        // Selected means fullscreen, which shows the exit icon; onVideoAdFullscreenModeChanged
        // sets the state. The button stays hidden until setFullscreenButtonVisible(true) is
        // called.
        fullscreenButton = new ImageButton(context);
        StateListDrawable fullscreenStates = new StateListDrawable();
        fullscreenStates.addState(new int[] {android.R.attr.state_selected, android.R.attr.state_pressed}, Res.getDrawable(context, "exit_fullscreen_pressed.png"));
        fullscreenStates.addState(new int[] {android.R.attr.state_selected}, Res.getDrawable(context, "exit_fullscreen.png"));
        fullscreenStates.addState(new int[] {android.R.attr.state_pressed}, Res.getDrawable(context, "fullscreen_pressed.png"));
        fullscreenStates.addState(new int[] {}, Res.getDrawable(context, "fullscreen.png"));
        fullscreenButton.setImageDrawable(fullscreenStates);
        fullscreenButton.setPadding(0, 0, 0, 0);
        fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullscreenButton.setOnClickListener(this);
        fullscreenButton.setVisibility(View.GONE);

        seekBar = new SeekBar(context);
        // Eight values, an x and y radius for each of the four corners, so every corner is equally
        // rounded.
        float[] roundedCornerRadii = new float[] { ROUNDING_RADIUS, ROUNDING_RADIUS, ROUNDING_RADIUS,
                ROUNDING_RADIUS, ROUNDING_RADIUS, ROUNDING_RADIUS, ROUNDING_RADIUS, ROUNDING_RADIUS };
        ShapeDrawable drawableBg = new ShapeDrawable();
        Shape shapeBg = new RoundRectShape(roundedCornerRadii, null, null);
        Paint shapePaintBg = drawableBg.getPaint();
        shapePaintBg.setColor(0x66888888);
        drawableBg.setShape(shapeBg);
        ShapeDrawable drawableProgress = new ShapeDrawable();
        // A solid rounded shape, with no inner cut-out, like the background. ClipDrawable then
        // reveals it from the left according to the progress level.
        Shape shapeProgress = new RoundRectShape(roundedCornerRadii, null, null);
        Paint shapePaintProgress = drawableProgress.getPaint();
        shapePaintProgress.setColor(0xFF3D75CA);
        drawableProgress.setShape(shapeProgress);
        ShapeDrawable drawableSecondaryProgress = new ShapeDrawable();
        Shape shapeSecondaryProgress = new RoundRectShape(roundedCornerRadii, null, null);
        Paint shapePaintSecondaryProgress = drawableSecondaryProgress.getPaint();
        shapePaintSecondaryProgress.setColor(0x66888888);
        drawableSecondaryProgress.setShape(shapeSecondaryProgress);
        // Both progress layers are clipped from the left by their level, so the SeekBar can reveal
        // each in proportion to progress and secondary progress.
        ClipDrawable clipDrawableSecondaryProgress = new ClipDrawable(drawableSecondaryProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ClipDrawable clipDrawableProgress = new ClipDrawable(drawableProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {drawableBg, clipDrawableSecondaryProgress, clipDrawableProgress});
        // These ids let SeekBar find the layer for each level it sets; without them the custom
        // layers would not track progress.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.secondaryProgress);
        drawable.setId(2, android.R.id.progress);
        seekBar.setProgressDrawable(drawable);
        StateListDrawable thumbStates = new StateListDrawable();
        thumbStates.addState(new int[] {android.R.attr.state_pressed}, Res.getDrawable(context, "thumb_pressed.png"));
        thumbStates.addState(new int[] {}, Res.getDrawable(context, "thumb.png"));
        seekBar.setThumb(thumbStates);
        seekBar.setOnSeekBarChangeListener(this);
        // Vertical padding is removed so the bar's height is set by its thumb and track, with no
        // extra space above or below.
        seekBar.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);
        // Overrides the default maximum of 100, so progress and the percentage mapping both use
        // the 0..1000 scale.
        seekBar.setMax(SEEK_BAR_MAX_PROGRESS);

        currentTimeTextView = new TextView(context);
        currentTimeTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        currentTimeTextView.setTextColor(Color.WHITE);
        currentTimeTextView.setText("00:00");
        currentTimeTextView.setPadding(0, 0, 0, 0);

        endTimeTextView = new TextView(context);
        endTimeTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        endTimeTextView.setTextColor(Color.WHITE);
        endTimeTextView.setText("00:00");
        endTimeTextView.setPadding(0, 0, 0, 0);

        adPanelLayout = new FrameLayout(context);

        controlsBarLayout = new LinearLayout(context);
        controlsBarLayout.setBackgroundColor(BAR_BG);
        controlsBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        controlsBarLayout.setGravity(Gravity.CENTER);
        // Starts hidden; onStart fades it in when playback begins.
        controlsBarLayout.setVisibility(View.GONE);

        skipButton = new Button(context);
        skipButton.setBackgroundColor(SKIP_BUTTON_BG);
        skipButton.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        skipButton.setTextColor(Color.WHITE);
        // Both minimums are cleared, TextView's and View's, so the button shrinks to its text plus
        // PADDING_SMALL instead of the default button height.
        skipButton.setMinHeight(0);
        skipButton.setMinimumHeight(0);
        skipButton.setPadding(PADDING_SMALL, PADDING_SMALL, PADDING_SMALL, PADDING_SMALL);
        // Radii run top-left, top-right, bottom-right, bottom-left: only the left corners are
        // rounded, because the button sits flush against the right edge.
        float[] skipButtonRoundedCornerRadii = new float[] { ROUNDING_RADIUS, ROUNDING_RADIUS, 0, 0, 0, 0, ROUNDING_RADIUS, ROUNDING_RADIUS };
        ShapeDrawable skipButtonDrawableBg = new ShapeDrawable();
        Shape skipButtonShapeBg = new RoundRectShape(skipButtonRoundedCornerRadii, null, null);
        Paint skipButtonShapePaintBg = skipButtonDrawableBg.getPaint();
        skipButtonShapePaintBg.setColor(SKIP_BUTTON_BG);
        skipButtonDrawableBg.setShape(skipButtonShapeBg);
        Utils.setBackground(skipButton, skipButtonDrawableBg);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(this);

        goToAdsPageButton = new Button(context);
        goToAdsPageButton.setText("Go to Ad's Page");
        goToAdsPageButton.setTextAppearance(context, android.R.style.TextAppearance_Small);
        goToAdsPageButton.setTextColor(Color.WHITE);
        goToAdsPageButton.setMinHeight(0);
        goToAdsPageButton.setMinimumHeight(0);
        goToAdsPageButton.setPadding(PADDING_SMALL, PADDING_SMALL, PADDING_SMALL, PADDING_SMALL);
        goToAdsPageButton.setBackgroundColor(Color.TRANSPARENT);
        goToAdsPageButton.setVisibility(View.GONE);
        goToAdsPageButton.setOnClickListener(this);

        LinearLayout.LayoutParams pauseResumeButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controlsBarLayout.addView(pauseResumeButton, pauseResumeButtonLayoutParams);

        LinearLayout.LayoutParams currentTimeTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controlsBarLayout.addView(currentTimeTextView, currentTimeTextViewLayoutParams);

        // Zero width with weight 1 makes the seek bar take all width left after the fixed-size
        // buttons and labels.
        LinearLayout.LayoutParams seekBarLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        controlsBarLayout.addView(seekBar, seekBarLayoutParams);

        LinearLayout.LayoutParams endTimeTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controlsBarLayout.addView(endTimeTextView, endTimeTextViewLayoutParams);

        LinearLayout.LayoutParams muteButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controlsBarLayout.addView(muteButton, muteButtonLayoutParams);

        LinearLayout.LayoutParams fullscreenButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controlsBarLayout.addView(fullscreenButton, fullscreenButtonLayoutParams);

        // The bar spans the full width at the bottom; it is added before the ad panel, so the ad
        // panel is drawn above it.
        LayoutParams videoControlsLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(controlsBarLayout, videoControlsLayoutParams);

        LayoutParams skipButtonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        adPanelLayout.addView(skipButton, skipButtonLayoutParams);

        // CENTER_HORIZONTAL's bit is contained in both LEFT and RIGHT, so the result is plain left
        // or right. With no vertical gravity, FrameLayout puts the button at the top corner on
        // that side.
        int goToAdsButtonGravity = Gravity.CENTER_HORIZONTAL;
        goToAdsButtonGravity |= goToAdsButtonOnLeft ? Gravity.LEFT : Gravity.RIGHT;
        LayoutParams goToAdsButtonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, goToAdsButtonGravity);
        adPanelLayout.addView(goToAdsPageButton, goToAdsButtonLayoutParams);

        LayoutParams adPanelLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP);
        addView(adPanelLayout, adPanelLayoutParams);

        // Posted by setControlsAutohiding; it fades the bar out using the normal duration.
        controlsAutohidingAction = new Runnable() {
            @Override
            public void run() {
                setControlsVisibility(false, true);
            }
        };

        controlsSlideAnimations = createControlsSlideAnimations();

        listeners = new ArrayList<Listener>();

        // Registered last because the system UI listener reads fullscreenButton and
        // videoPlayerView, which are set by then.
        setFullscreenButtonVisible(false);
        attachUIVisibilityChangeListener();

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void attachUIVisibilityChangeListener() {

        // System UI visibility callbacks exist only from Honeycomb on; older devices skip this
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Show the controls again when the system UI reappears during fullscreen playback.
                    if (visibility == 0 && fullscreenButton.isSelected() && videoPlayerView.isPlaying()) {
                        setControlsVisibility(true, true);
                        setControlsAutohiding(true);
                    }
                }
            });
        }

    }

    /**
     * Rows follow ANIMATION_NORMAL and ANIMATION_IMMEDIATE, columns follow ANIMATION_IN and
     * ANIMATION_OUT; the order must match those constants.
     */
    private Animation[][] createControlsSlideAnimations() {

        return new Animation[][] {
                {createAnimation(controlsBarLayout, true, false), createAnimation(controlsBarLayout, false, false)},
                {createAnimation(controlsBarLayout, true, true), createAnimation(controlsBarLayout, false, true)}
        };

    }

    /**
     * Builds an alpha fade that also controls visibility. A fade-in sets VISIBLE at its start so
     * the fade can be seen; a fade-out sets GONE only at its end, so the bar stops taking layout
     * space and touches. Listeners are told at those same moments.
     */
    private Animation createAnimation(View view, boolean in, boolean immediate) {

        float alphaFrom = in ? 0.0f : 1.0f;
        float alphaTo = in ? 1.0f : 0.0f;
        // An immediate animation still runs through the listener, so visibility and notifications
        // stay consistent with the animated case.
        long duration = immediate ? 0 : CONTROLS_ANIMATION_DURATION;
        Animation animation = new AlphaAnimation(alphaFrom, alphaTo);
        animation.setDuration(duration);
        animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (in) {
                    view.setVisibility(View.VISIBLE);
                    for (Listener listener : listeners)
                        listener.onControlsVisibilityChanged(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!in) {
                    view.setVisibility(View.GONE);
                    for (Listener listener : listeners)
                        listener.onControlsVisibilityChanged(false);
                }
            }
        });

        return animation;

    }

    @Override
    public void onSetVideoPath(VideoPlayerView videoView, String path) {
        // Hidden without animation so nothing from the previous video shows while the new one
        // loads.
        setControlsVisibility(false, false);
        adPanelLayout.setVisibility(View.GONE);
        // Clears the fast-forward limit so the lock starts from the beginning of the new video.
        maxProgress = 0;
    }

    @Override
    public void onPrepared(VideoPlayerView videoView) {
    }

    @Override
    public void onStart(VideoPlayerView videoView) {
        // Shows the bar on playback start and posts the first auto-hide; the ad panel becomes
        // visible only from this point.
        setControlsVisibility(true, true);
        setControlsAutohiding(true);
        adPanelLayout.setVisibility(View.VISIBLE);
        pauseResumeButton.setSelected(false);
    }

    @Override
    public void onProgress(VideoPlayerView videoView, int msec, int duration) {
        // Ignored while dragging, so the thumb and the current-time label keep showing the user's
        // chosen position.
        if (!seeking) {
            int progress = 0;
            if (duration > 0) {
                // The long cast keeps 1000 * msec from overflowing int for long videos. For
                // example, msec 30000 with duration 120000 gives 250.
                progress = (int) ((long) SEEK_BAR_MAX_PROGRESS * msec / duration);
            }
            seekBar.setProgress(progress);
            int bufferPercentage = videoView.getBufferPercentage();
            seekBar.setSecondaryProgress(bufferPercentage * 10);
            endTimeTextView.setText(stringForTime(duration));
            currentTimeTextView.setText(stringForTime(msec));
            // With an offset of 5000, this turns true at the first report of msec >= 5000 and
            // stays true for the rest of the ad.
            if (!skipPossible && msec >= skipOffsetMillis) {
                skipPossible = true;
            }
            updateSkipButton(msec);
        }
    }

    @Override
    public void onPause(VideoPlayerView videoView) {
        // A pause shows the bar and cancels auto-hide, so it stays visible until playback resumes.
        setControlsVisibility(true, false);
        setControlsAutohiding(false);
        pauseResumeButton.setSelected(true);
    }

    @Override
    public void onCompletion(VideoPlayerView videoView) {
        // Hides the controls and ad panel at once; onStart shows them again if playback restarts.
        setControlsVisibility(false, false);
        adPanelLayout.setVisibility(View.GONE);
    }

    @Override
    public void onError(VideoPlayerView videoView, int what, int extra, int msec) {
        setControlsVisibility(false, false);
    }

    @Override
    public void onSeekTo(VideoPlayerView videoView, int msec) {
    }

    public void onVolumeChanged(float left, float right) {
        // Muted only when both channels are exactly zero; any nonzero channel counts as unmuted.
        boolean muted = (left == 0.0f && right == 0.0f);
        muteButton.setSelected(muted);
    }

    public void onVideoAdFullscreenModeChanged(VideoAdPlayerView videoAdPlayerView, boolean fullscreen, boolean changedByUser) {
        fullscreenButton.setSelected(fullscreen);
        // When the bar is showing, it is shown again and the hide timer restarts, so it stays up
        // for the full interval after the mode change.
        if (controlsBarLayout.getVisibility() == View.VISIBLE) {
            setControlsVisibility(true, true);
            setControlsAutohiding(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(pauseResumeButton)) {
            // The button's own state is not changed here; it follows the player's later onPause or
            // onStart. Mute and fullscreen below work the same way through their player callbacks.
            boolean pause = !pauseResumeButton.isSelected();
            for (Listener listener : listeners) {
                listener.onPauseResumeSelected(pause);
            }
            setControlsVisibility(true, true);
            setControlsAutohiding(true);
        } else if (view.equals(muteButton)) {
            boolean mute = !muteButton.isSelected();
            for (Listener listener : listeners) {
                listener.onMuteSelected(mute);
            }
            setControlsVisibility(true, true);
            setControlsAutohiding(true);
        } else if (view.equals(fullscreenButton)) {
            boolean fullscreen = !fullscreenButton.isSelected();
            for (Listener listener : listeners) {
                listener.onFullscreenSelected(fullscreen);
            }
            setControlsVisibility(true, true);
            setControlsAutohiding(true);
        } else if (view.equals(skipButton)) {
            for (Listener listener : listeners) {
                listener.onSkip();
            }
        } else if (view.equals(goToAdsPageButton)) {
            for (Listener listener : listeners) {
                listener.onGoToAdsPage();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        // Recorded so onStopTrackingTouch can tell whether the thumb actually moved.
        seekStartProgress = seekBar.getProgress();
        for (Listener listener : listeners) {
            listener.onSeekStart();
        }
        // Auto-hide is stopped while dragging, so the bar cannot fade out under the user's finger.
        setControlsAutohiding(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, mainly from onProgress during playback, raise the furthest-reached
        // mark.
        if (!fromUser) {
            maxProgress = Math.max(maxProgress, progress);
        } else {
            // With the lock on, a drag past the furthest played point is pulled back to it. The
            // nested setProgress call reports fromUser false and leaves maxProgress unchanged.
            if (lockFastForward && progress > maxProgress) {
                progress = maxProgress;
                seekBar.setProgress(maxProgress);
            }
            // Converts the thumb position back to milliseconds for the preview label. For example,
            // progress 437 of a 200000 ms video shows 87400 ms, which is 01:27.
            int msec = (int) ((long) videoPlayerView.getDuration() * progress / SEEK_BAR_MAX_PROGRESS);
            currentTimeTextView.setText(stringForTime(msec));
            int bufferPercentage = videoPlayerView.getBufferPercentage();
            seekBar.setSecondaryProgress(bufferPercentage * 10);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // If the thumb did not move, the target is the current position, so a touch without a drag
        // does not jump to a value rounded to 1/1000 of the duration.
        int msec = videoPlayerView.getCurrentPosition();
        if (seekBar.getProgress() != seekStartProgress) {
            msec = (int) ((long) videoPlayerView.getDuration() * seekBar.getProgress() / SEEK_BAR_MAX_PROGRESS);
        }
        int currentPosition = videoPlayerView.getCurrentPosition();
        // Listeners receive both where playback was and where the user asked to go.
        for (Listener listener : listeners) {
            listener.onSeekEnd(currentPosition, msec);
        }
        seeking = false;
        setControlsAutohiding(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps bring the controls back only during playback; when paused the bar is already shown
        // and has no timer.
        if (videoPlayerView.isPlaying()) {
            setControlsVisibility(true, true);
            setControlsAutohiding(true);
        }
        return super.onTouchEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void setControlsVisibility(final boolean visible, boolean animate) {

        // Before Honeycomb MR1 this uses the cached Animation objects. An animation is not
        // restarted when it is the same object last set on the bar, or when none is set and the
        // bar already has the requested visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 || DEBUG_LEGACY_ANIMATIONS) {
            boolean currentlyVisible = controlsBarLayout.getVisibility() == View.VISIBLE;
            Animation lastAnimation = controlsBarLayout.getAnimation();
            int occurrence = animate ? ANIMATION_NORMAL : ANIMATION_IMMEDIATE;
            int direction = visible ? ANIMATION_IN : ANIMATION_OUT;
            Animation animation = controlsSlideAnimations[occurrence][direction];
            boolean noAnimationChange = ((lastAnimation == null && currentlyVisible == visible) || lastAnimation == animation);
            if (!noAnimationChange) {
                controlsBarLayout.startAnimation(animation);
            }
        } else {
            // The property animator fades from the bar's current alpha, so reversing midway
            // continues from the partly faded value. setListener replaces the previous call's
            // listener on the bar's animator.
            long duration = animate ? CONTROLS_ANIMATION_DURATION : 0;
            controlsBarLayout.animate().alpha(visible ? 1.0f : 0.0f).setDuration(duration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // VISIBLE is set at the start so a fade-in can be seen; a fade-out sets GONE
                    // only at its end, after it becomes transparent.
                    if (visible) {
                        controlsBarLayout.setVisibility(View.VISIBLE);
                        for (Listener listener : listeners)
                            listener.onControlsVisibilityChanged(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!visible) {
                        controlsBarLayout.setVisibility(View.GONE);
                        for (Listener listener : listeners)
                            listener.onControlsVisibilityChanged(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    /**
     * Any pending hide is removed first, so at most one is ever queued. A new one is posted only
     * while the player is playing, so a paused bar never hides on its own.
     */
    private void setControlsAutohiding(boolean autohiding) {
        controlsAutohidingHandler.removeCallbacks(controlsAutohidingAction);
        if (autohiding && videoPlayerView.isPlaying()) {
            controlsAutohidingHandler.postDelayed(controlsAutohidingAction, CONTROLS_AUTOHIDE_INTERVAL);
        }
    }

    private void updateSkipButton(int progress) {
        // Shown only when a skip offset is set. Before skipping is allowed it counts down and is
        // not clickable.
        boolean visible = skipOffsetMillis != 0;
        skipButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            String text;
            if (skipPossible) {
                text = "Skip ad";
            } else {
                // Whole seconds left. For example, an offset of 5000 at progress 3200 gives 5 - 3
                // = 2, shown as "Skip ad in 02". The offset is a multiple of 1000 and this runs
                // only while progress is below it, so the result is at least 1.
                int remainingSkipOffsetSeconds = (skipOffsetMillis / 1000) - (progress / 1000);
                text = "Skip ad in " + remainingSkipOffsetToString(remainingSkipOffsetSeconds);
            }
            skipButton.setClickable(skipPossible);
            skipButton.setText(text);
        }
    }

    /**
     * Truncates to whole seconds and adds the hours field only when needed: 3725000 ms gives
     * "1:02:05", and 65000 ms gives "01:05".
     */
    private String stringForTime(int msec) {
        int totalSeconds = msec / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, TIME_FORMAT_HMS, hours, minutes, seconds);
        else
            return String.format(Locale.US, TIME_FORMAT_MS, minutes, seconds);
    }

    /**
     * Uses the shortest form that fits: 75 gives "01:15", 7 gives "07", and 3725 gives "1:02:05".
     */
    private String remainingSkipOffsetToString(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, TIME_FORMAT_HMS, hours, minutes, seconds);
        else if (minutes > 0)
            return String.format(Locale.US, TIME_FORMAT_MS, minutes, seconds);
        else
            return String.format(Locale.US, TIME_FORMAT_S, seconds);
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isLockFastForward() {
        return lockFastForward;
    }

    public void setLockFastForward(boolean lockFastForward) {
        this.lockFastForward = lockFastForward;
    }

    public boolean isFullscreenButtonVisible() {
        return fullscreenButton.getVisibility() == View.VISIBLE;
    }

    public void setFullscreenButtonVisible(boolean visible) {
        fullscreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getSkipOffsetMillis() {
        return skipOffsetMillis;
    }

    public void setSkipOffsetMillis(int millis) {
        // Rounds to the nearest whole second: 4600 becomes 5000, 1499 becomes 1000, and 400
        // becomes 0, which hides the skip button.
        millis = (millis + 500) / 1000 * 1000;
        skipOffsetMillis = millis;
        // A new offset resets the latch and shows the full countdown, as if playback were at 0.
        skipPossible = false;
        updateSkipButton(0);
    }

    public boolean isGoToAdsPageButtonVisible() {
        return goToAdsPageButton.getVisibility() == View.VISIBLE;
    }

    public void setGoToAdsPageButtonVisible(boolean visible) {
        goToAdsPageButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean containsListener(Listener listener) {
        return listeners.contains(listener);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Receives the user's requests from the controls plus changes in the bar's visibility; the
     * controller never acts on the player itself.
     */
    public interface Listener {

        public void onPauseResumeSelected(boolean pause);
        public void onMuteSelected(boolean mute);
        public void onFullscreenSelected(boolean fullscreen);
        public void onSeekStart();
        /**
         * msecFrom is the player's position when the drag ended, and msecTo is the requested
         * target.
         */
        public void onSeekEnd(int msecFrom, int msecTo);
        public void onSkip();
        public void onGoToAdsPage();
        /**
         * Called when a fade-in starts and when a fade-out ends, not when the bar's alpha changes.
         */
        public void onControlsVisibilityChanged(boolean visible);

    }

}
