/*
 * Downloads the bitmap for each image asset of a NativeAd before the ad is handed out.
 * startLoading issues one HTTP request per image asset through the SDK request center and maps
 * each request to its asset name. Every callback then records either a bitmap or null under that
 * name. When the number of recorded results equals the number of requests, finishDownloading
 * reports success only if every bitmap is non-null, and then clears the per-load state. A
 * rejection, failure or cancellation while other requests are pending cancels the rest, so one bad
 * image ends the whole load.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class NativeAdImageAssetsPreloader implements HTTPRequestCenter.Callback {

	public static interface Listener {
		public void onNativeAdImagesPreloaded(NativeAd nativeAd, Map<String, Bitmap> images);
		public void onNativeAdImagesFailedToPreload();
	}

	private NativeAd nativeAd;

	/**
	 * Maps each request to its asset name. Its size is the number of results expected.
	 */
	private Map<HTTPRequest, String> assetImagesRequests;

	/**
	 * Maps an asset name to its bitmap, or to null when that image failed. Any entry, null or not,
	 * counts as a finished request.
	 */
	private Map<String, Bitmap> assetImages;

	private boolean loading;

	/**
	 * Set by stopLoading so that a load ended by the caller does not report a failure to the
	 * listener.
	 */
	private boolean userRequestedStopLoading;

	private Listener listener;

	public NativeAdImageAssetsPreloader() {
	}

	public void startLoading(NativeAd nativeAd) {
		if (!this.loading) {
			this.nativeAd = nativeAd;
			this.assetImagesRequests = new HashMap<HTTPRequest, String>();
			this.assetImages = new HashMap<String, Bitmap>();

			this.userRequestedStopLoading = false;

			// Walks the creative's keys rather than the schema. Keys that have no descriptor are
			// skipped.
			for (String assetName: nativeAd) {
				NativeAdAssetDescriptor assetDescriptor = nativeAd.getAssetDescriptor(assetName);

				if (assetDescriptor != null && assetDescriptor.getAssetType().equals(NativeAdAssetDescriptor.AssetType.IMAGE)) {
					String imageUrl = nativeAd.getString(assetName);
					HTTPRequest imageRequest = new HTTPRequest(HTTPRequest.Method.GET,
							imageUrl,
							null,
							null,
							new ImageDecoder(),
							5000);

					SDK.getInstance().getRequestCenter().performRequest(imageRequest, this);

					this.assetImagesRequests.put(imageRequest, assetName);
				}
			}

			// Set only after all requests are issued, so a second startLoading is refused from
			// here until finishDownloading resets it.
			this.loading = true;

			// nothing to download, e.g. an ad without image assets
			if (allRequestFinished()) {
				finishDownloading();
			}
		} else {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(this, "Can't start loading, because already loading images");
			}
		}
	}

	public void stopLoading() {
		if (this.loading) {
			// The flag is set before cancelling. When the cancellation callbacks reach
			// finishDownloading, the listener is then not told of a failure.
			this.userRequestedStopLoading = true;

			cancelAllRequests();
		}
	}

	public boolean isLoading() {
		return this.loading;
	}

	@Override
	public void requestStarted(HTTPRequest request) {
	}

	@Override
	public void requestCompleted(HTTPRequest request, HTTPResponse response) {
		ImageDecoder.Result result = (ImageDecoder.Result) response.getResult();
		String assetName = this.assetImagesRequests.get(request);

		if (assetName != null) {
			if (result != null && result.isValid()) {
				if (Logger.isLoggable(Log.DEBUG)) {
					Logger.d(this, "Preloaded image for '" + assetName + "' asset.");
				}

				this.assetImages.put(assetName, result.getBitmap());
			} else {
				if (Logger.isLoggable(Log.ERROR)) {
					Logger.e(this, "Failed to preload picture for '" + assetName + "' asset.");
				}
				// Storing null still counts this request as finished, but it forces the outcome to
				// failure.
				this.assetImages.put(assetName, null);
			}
		} else {
			if (Logger.isLoggable(Log.ASSERT)) {
				Logger.wtf(this, "Unknown request completed.");
			}
		}

		if (allRequestFinished()) {
			finishDownloading();
		}
	}

	@Override
	public void requestRejected(HTTPRequest request) {
		String assetName = this.assetImagesRequests.get(request);
		if (assetName != null) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Failed to preload picture for '" + assetName + "' asset.");
			}
			this.assetImages.put(assetName, null);
		} else {
			if (Logger.isLoggable(Log.ASSERT)) {
				Logger.wtf(this, "Unknown request rejected.");
			}
		}

		if (allRequestFinished()) {
			finishDownloading();
		} else {
			// One failure dooms the load, so the remaining requests are cancelled. Example with
			// three images where the second fails: the other two are cancelled, requestCancelled
			// stores null twice, the count reaches 3, and finishDownloading reports failure.
			cancelAllRequests();
		}
	}

	@Override
	public void requestFailed(HTTPRequest request, Exception e) {
		String assetName = this.assetImagesRequests.get(request);
		if (assetName != null) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Failed to preload picture for '" + assetName + "' asset.");
			}
			this.assetImages.put(assetName, null);
		} else {
			if (Logger.isLoggable(Log.ASSERT)) {
				Logger.wtf(this, "Unknown request failed.");
			}
		}

		if (allRequestFinished()) {
			finishDownloading();
		} else {
			cancelAllRequests();
		}
	}

	@Override
	public void requestCancelled(HTTPRequest request) {
		String assetName = this.assetImagesRequests.get(request);
		if (assetName != null) {
			this.assetImages.put(assetName, null);
		} else {
			if (Logger.isLoggable(Log.ASSERT)) {
				Logger.wtf(this, "Unknown request cancelled.");
			}
		}

		if (allRequestFinished()) {
			finishDownloading();
		} else {
			cancelAllRequests();
		}
	}

	private boolean allRequestFinished() {
		// Completion is judged by count, so each request must produce exactly one entry in
		// assetImages.
		return this.assetImages.size() == this.assetImagesRequests.size();
	}

	private void finishDownloading() {
		if (this.assetImages.size() == this.assetImagesRequests.size()) {

			boolean allImagesDownloaded = true;
			for (Map.Entry<String, Bitmap> e : this.assetImages.entrySet()) {
				allImagesDownloaded = allImagesDownloaded && (e.getValue() != null);
			}

			if (allImagesDownloaded) {
				if (Logger.isLoggable(Log.DEBUG)) {
					Logger.d(this, "Finished preloading images.");
				}

				if (this.listener != null) {
					// The listener receives this map object itself. The field is cleared below,
					// but the map stays with the listener.
					this.listener.onNativeAdImagesPreloaded(this.nativeAd, this.assetImages);
				}
			} else {
				if (Logger.isLoggable(Log.DEBUG)) {
					Logger.d(this, "Failed to preload images.");
				}

				if (!this.userRequestedStopLoading && this.listener != null) {
					this.listener.onNativeAdImagesFailedToPreload();
				}
			}

			// Dropping the state and clearing loading lets startLoading accept a new ad.
			this.nativeAd = null;
			this.assetImagesRequests = null;
			this.assetImages = null;

			this.loading = false;
		}
	}

	private void cancelAllRequests() {
		for (HTTPRequest request : this.assetImagesRequests.keySet()) {
			SDK.getInstance().getRequestCenter().cancelRequest(request);
		}
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
