package com.alviro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * This class will resize an {@code AdCreativeView} to an mraid compatible size.
 */
class AdCreativeViewResizer {

    /**
     * The overlay fills the content view, is transparent, and places the resized view by its
     * margins.
     */
    private FrameLayout overlayView;
    private AdCreativeView resizedAdCreativeView;
    private AdCreativeViewPlaceholder placeholder;
    private Listener listener;

    /**
     * These values are saved on the first attach only and restored on shrink.
     */
    private boolean prevCustomCloseButtonFlag;
    private int prevCloseButtonGravity;
    private int prevCloseButtonVisibility;

    /**
     * Constructs a new {@code AdCreativeViewResizer}.
     *
     * @param context Context to use create the overlay view.
     */
    public AdCreativeViewResizer(Context context) {
        placeholder = new AdCreativeViewPlaceholder(context);

        overlayView = new FrameLayout(context);
        overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        overlayView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Queries if resize() was called with success.
     *
     * @return True if resize() was called with success.
     */
    public boolean isResized() {
        return resizedAdCreativeView != null;
    }

    /**
     * Resizes the given {@code AdCreativeView}.
     *
     * @param adCreativeView The {@code AdCreativeView} to resize.
     * @param offsetX The x offset to the top left corner of the unexpanded ad creative.
     * @param offsetY The y offset to the top left corner of the unexpanded ad creative.
     * @param width The width of the resized ad.
     * @param height The height of the resized ad.
     * @param closeButtonGravity The gravity of the close button.
     * @param allowOffscreen Allow ad offscreen.
     */
    public void resize(AdCreativeView adCreativeView, int offsetX, int offsetY, int width, int height,
            int closeButtonGravity, boolean allowOffscreen) {

        // Calculate the top left corner of the ad creative with the content offset removed.
        ViewGroup contentView = (ViewGroup) adCreativeView.getRootView().findViewById(Window.ID_ANDROID_CONTENT);
        int[] contentViewScreenLocation = new int[2];
        contentView.getLocationOnScreen(contentViewScreenLocation);

        int[] adCreativeViewScreenLocation = new int[2];
        // Once resized, the view sits in the overlay. The placeholder marks the original spot, so
        // repeat resizes stay relative to the unexpanded position.
        if (resizedAdCreativeView == null) {
            adCreativeView.getLocationOnScreen(adCreativeViewScreenLocation);
        } else {
            placeholder.getLocationOnScreen(adCreativeViewScreenLocation);
        }

        // offsetLeft and offsetTop are the target coordinates relative to the top left corner of the content view.
        int offsetLeft = adCreativeViewScreenLocation[0] - contentViewScreenLocation[0] + offsetX;
        int offsetTop = adCreativeViewScreenLocation[1] - contentViewScreenLocation[1] + offsetY;

        // Ensure the ad creative completely fits inside the content view.
        if (!allowOffscreen) {
            // Only when offscreen is not allowed are the offsets fitted to the content view.
            // Otherwise negative or overflowing margins are kept.
            offsetLeft = Utils.fitInContainer(offsetLeft, width, 0, contentView.getWidth());
            offsetTop = Utils.fitInContainer(offsetTop, height, 0, contentView.getHeight());
        }

        // The first call swaps in the placeholder and attaches the overlay. Later calls only
        // update size, margins and gravity.
        if (resizedAdCreativeView == null) {
            resizedAdCreativeView = adCreativeView;

            swapAdCreativeViewWithPlaceholder();
            attachAdCreativeView(contentView, offsetLeft, offsetTop, width, height, closeButtonGravity);
            if (listener != null) {
                listener.onResize(this);
            }
        } else {
            resizeAdCreativeView(offsetLeft, offsetTop, width, height, closeButtonGravity);
            if (listener != null) {
                listener.onReResize(this);
            }
        }
    }

    /**
     * Resize back to the original size and reset all modifications to the {@code AdCreativeView}.
     */
    public void shrink() {
        if (resizedAdCreativeView != null) {
            // The view must leave the overlay before it can be added back to its original parent,
            // since a view can have only one parent.
            detachAdCreativeView();
            swapPlaceholderWithAdCreativeView();

            resizedAdCreativeView = null;
            if (listener != null) {
                listener.onShrink(this);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Hears the first resize, each later resize while resized, and the shrink back.
     */
    public interface Listener {
        void onResize(AdCreativeViewResizer resizer);

        void onReResize(AdCreativeViewResizer resizer);

        void onShrink(AdCreativeViewResizer resizer);
    }

    private void attachAdCreativeView(ViewGroup contentView, int offsetLeft, int offsetTop, int width, int height,
            int closeButtonGravity) {

        // FrameLayout params are required here, because resizeAdCreativeView casts the view's
        // layout params to that type.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        resizedAdCreativeView.setLayoutParams(layoutParams);
        overlayView.addView(resizedAdCreativeView);
        contentView.addView(overlayView);

        // Save the original values in order to restore them on shrink.
        prevCloseButtonVisibility = resizedAdCreativeView.getCloseButtonVisibility();
        prevCustomCloseButtonFlag = resizedAdCreativeView.getCustomCloseButtonFlag();
        prevCloseButtonGravity = resizedAdCreativeView.getCloseButtonGravity();

        // While resized, the close button is forced visible and the custom close flag is set.
        resizedAdCreativeView.setCloseButtonVisibility(View.VISIBLE);
        resizedAdCreativeView.setCustomCloseButtonFlag(true);

        resizeAdCreativeView(offsetLeft, offsetTop, width, height, closeButtonGravity);
    }

    private void resizeAdCreativeView(int offsetLeft, int offsetTop, int width, int height, int closeButtonGravity) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) resizedAdCreativeView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.leftMargin = offsetLeft;
        layoutParams.topMargin = offsetTop;

        resizedAdCreativeView.setCloseButtonGravity(closeButtonGravity);

        resizedAdCreativeView.requestLayout();
    }

    private void detachAdCreativeView() {
        resizedAdCreativeView.setCloseButtonVisibility(prevCloseButtonVisibility);
        resizedAdCreativeView.setCustomCloseButtonFlag(prevCustomCloseButtonFlag);
        resizedAdCreativeView.setCloseButtonGravity(prevCloseButtonGravity);

        overlayView.removeView(resizedAdCreativeView);
        ((ViewGroup) overlayView.getParent()).removeView(overlayView);
    }

    private void swapAdCreativeViewWithPlaceholder() {
        placeholder.setLayoutParams(resizedAdCreativeView.getLayoutParams());
        placeholder.setAdHeight(resizedAdCreativeView.getAdHeight());

        ViewGroup adCreativeViewParent = (ViewGroup) resizedAdCreativeView.getParent();
        int adCreativeViewIndex = adCreativeViewParent.indexOfChild(resizedAdCreativeView);

        adCreativeViewParent.removeView(resizedAdCreativeView);
        adCreativeViewParent.addView(placeholder, adCreativeViewIndex);

        // While the view is displaced, its default position source is the placeholder's. It is
        // reset to null on the swap back.
        resizedAdCreativeView.setDefaultPositionSource(placeholder.getDefaultPositionSource());
    }

    private void swapPlaceholderWithAdCreativeView() {
        resizedAdCreativeView.setDefaultPositionSource(null);

        ViewGroup adCreativeViewParent = (ViewGroup) placeholder.getParent();
        int adCreativeViewIndex = adCreativeViewParent.indexOfChild(placeholder);
        resizedAdCreativeView.setLayoutParams(placeholder.getLayoutParams());

        adCreativeViewParent.removeView(placeholder);
        adCreativeViewParent.addView(resizedAdCreativeView, adCreativeViewIndex);
    }
}
