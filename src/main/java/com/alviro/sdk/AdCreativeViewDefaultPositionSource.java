package com.alviro.sdk;

import android.view.View;

/**
 * Tells where a view sits, in dp, relative to the content view whose screen offset is given.
 */
class AdCreativeViewDefaultPositionSource {
    private View view;

    public AdCreativeViewDefaultPositionSource(View view) {
        this.view = view;
    }

    public MraidPosition get(int contentOffsetX, int contentOffsetY) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        int x = Utils.pxToDp(viewLocation[0]) - contentOffsetX;
        int y = Utils.pxToDp(viewLocation[1]) - contentOffsetY;

        return new MraidPosition(x, y, Utils.pxToDp(view.getWidth()), Utils.pxToDp(view.getHeight()));
    }
}
