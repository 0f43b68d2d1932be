package com.alviro.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view will take the place of an {@code AdCreativeView} in the view hierarchy to act as a stand-in.
 */
class AdCreativeViewPlaceholder extends View {

    /**
     * Until setAdHeight is called, the default -1 is passed unchanged to
     * AdCreativeView.calculateHeightMeasureSpec.
     */
    private int adHeight = -1;
    private AdCreativeViewDefaultPositionSource defaultPositionSource;

    /**
     * Constructs a new {@code AdCreativeViewPlaceholder}.
     *
     * @param context Context to use
     */
    public AdCreativeViewPlaceholder(Context context) {
        super(context);
        // Only this constructor creates a position source. Views built through the XML
        // constructors have none until setDefaultPositionSource is called.
        defaultPositionSource = new AdCreativeViewDefaultPositionSource(this);
    }

    /**
     * Constructs a new {@code AdCreativeViewPlaceholder}.
     *
     * @param context Context to use
     * @param attrs The attributes of the XML tag that is inflating the view
     */
    public AdCreativeViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a new {@code AdCreativeViewPlaceholder}.
     *
     * @param context Context to use
     * @param attrs The attributes of the XML tag that is inflating the view
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included
     *            in the theme). This may either be an attribute resource, whose value will be retrieved from the
     *            current theme, or an explicit style resource.
     */
    public AdCreativeViewPlaceholder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int targetWidthMeasureSpec = widthMeasureSpec;
        // The width spec passes through unchanged. The height goes through AdCreativeView's own
        // height rule with the copied ad height, so the placeholder takes the space the ad took.
        int targetHeightMeasureSpec = AdCreativeView.calculateHeightMeasureSpec(heightMeasureSpec, adHeight);
        super.onMeasure(targetWidthMeasureSpec, targetHeightMeasureSpec);
    };

    /**
     * Gets the extra height of the ad.
     *
     * @return The extra height of the ad.
     */
    public int getAdHeight() {
        return adHeight;
    }

    /**
     * Sets the extra height of the ad.
     *
     * @param adHeight The extra height of the ad.
     */
    public void setAdHeight(int adHeight) {
        this.adHeight = adHeight;
    }

    /**
     * Gets the position source which provides information about where it should be positioned.
     *
     * @return The position source which provides information about where it should be positioned.
     */
    public AdCreativeViewDefaultPositionSource getDefaultPositionSource() {
        return defaultPositionSource;
    }

    /**
     * Sets the position source which provides information about where it should be positioned.
     *
     * @param defaultPositionSource The position source which provides information about where it should be positioned.
     */
    public void setDefaultPositionSource(AdCreativeViewDefaultPositionSource defaultPositionSource) {
        this.defaultPositionSource = defaultPositionSource;
    }
}
