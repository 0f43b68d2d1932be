/*
 * Starts one GET for an image URL, with ImageDecoder as the body decoder, and takes the request
 * center's callbacks itself. A readable image goes to the listener's onImageDownload. An
 * unreadable body, a rejection or a failure goes to onImageFailedToDownload. Start and
 * cancellation report nothing.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;

/**
 * Fetches one image through the SDK's request center and hands the decoded Bitmap to its listener.
 */
class ImageDownloader implements HTTPRequestCenter.Callback {

    private static final int TIMEOUT = 5000;

    private Listener listener;

    public void downloadImage(String url) {
        HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, new ImageDecoder(), TIMEOUT);
        SDK.getInstance().getRequestCenter().performRequest(request, this);
    }

    /**
     * Set this before downloadImage. With no listener, every outcome is dropped.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void requestStarted(HTTPRequest request) {
    }

    @Override
    public void requestCompleted(HTTPRequest request, HTTPResponse response) {
        // The cast holds because downloadImage always passes an ImageDecoder, whose decode returns
        // a Result. The result can still be null when the reply could not be read.
        ImageDecoder.Result result = (ImageDecoder.Result) response.getResult();
        if (result != null && result.isValid()) {
            if (listener != null) {
                listener.onImageDownload(this, result.getBitmap());
            }
        } else {
            notifyFailed();
        }
    }

    @Override
    public void requestRejected(HTTPRequest request) {
        notifyFailed();
    }

    @Override
    public void requestFailed(HTTPRequest request, Exception e) {
        notifyFailed();
    }

    /**
     * Cancellation is silent: neither listener method is called.
     */
    @Override
    public void requestCancelled(HTTPRequest request) {
    }

    private void notifyFailed() {
        if (listener != null) {
            listener.onImageFailedToDownload(this);
        }
    }

    public interface Listener {
        void onImageDownload(ImageDownloader imageDownloader, Bitmap bitmap);

        void onImageFailedToDownload(ImageDownloader imageDownloader);
    }
}
