/*
 * Downloads a picture over HTTP, previews it in a confirmation dialog and, if the user taps Save,
 * re-encodes it into the public Pictures directory. run checks storage support, then starts the
 * request through the SDK request center with this object as the callback, and shows a dialog with
 * a spinner. requestCompleted fills the dialog and keeps the decoded result, and the Save button
 * writes it to a file. Cancel or back aborts any pending download. The request, dialog and result
 * fields hold the state of one run; a non-null dialog marks a run in progress, and finish clears
 * all three. Each outcome is reported to the optional Listener.
 */
package com.alviro.sdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for downloading and storing a picture.
 */
class AdCreativeViewPictureSaver implements HTTPRequestCenter.Callback {

	/**
	 * showImageInDialog uses these view ids with dialog.findViewById to find the views that
	 * createStorePictureDialogLayout built, so the three must stay distinct.
	 */
	public static final int STORE_PICTURE_DIALOG_PROGRESS_ID = 100;
	
	public static final int STORE_PICTURE_DIALOG_IMAGE_ID = 101;
	
	public static final int STORE_PICTURE_DIALOG_TEXT_ID = 102;
	
	private static final int TIMEOUT = 5000;
	
	private static final String DIALOG_TITLE_STRING = "Save picture ?";
	
	private static final String DIALOG_SAVE_STRING = "Save";
	
	private static final String DIALOG_CANCEL_STRING= "Cancel";
	
	/**
	 * Maps an exact Content-Type value to the format used to re-encode the bitmap. Lookup uses
	 * equals, so "image/png" gives PNG, while "image/gif" or "image/jpeg; charset=binary" gives no
	 * format and therefore an invalid result.
	 */
	private static Map<String, Bitmap.CompressFormat> supportedFormats;
	
	static {
		
		supportedFormats = new HashMap<String, Bitmap.CompressFormat>();
		supportedFormats.put("image/jpeg", Bitmap.CompressFormat.JPEG);
		supportedFormats.put("image/png", Bitmap.CompressFormat.PNG);
	}

	/**
	 * May be null; every notify method checks it before calling.
	 */
	private Listener listener;
	
	private Context context;
	
	/**
	 * Holds the download while it is in flight. requestCompleted clears it once a valid picture
	 * arrives, so a later cancel skips cancelRequest.
	 */
	private HTTPRequest request;
	
	private AlertDialog dialog;
	
	/**
	 * Set only when a valid picture has arrived; the Save handler and the onShow enabling of Save
	 * both read it.
	 */
	private PictureDecoder.Result result;
	
	public AdCreativeViewPictureSaver(Context context) {
		
		this.context = context;
	}

	/**
	 * Both conditions are needed: write permission held by the caller or this app, and external
	 * storage mounted read-write. Either can change between runs, so run checks this every time.
	 */
	public static boolean isSupported(Context context) {
		
		if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
			Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			return true;
		}
		return false;
	}
	
	public boolean isRunning() {
		
		return dialog != null;
	}
	
	/**
	 * Every run reports a start first, then exactly one of complete, fail or cancel.
	 */
	public void run(String url) {
		
		final AlertDialog.OnClickListener onSaveClickListener;
		final AlertDialog.OnClickListener onCancelClickListener;
		
		// Start is reported before any check, so a listener also sees it for runs that fail at
		// once.
		notifyPictureSaveStart();
		
		if (!isSupported(context)) {

			if (Logger.isLoggable(Log.ERROR)) {
				Logger.w(this, "Failed to store picture. Storing picture is not supported.");
			}

			notifyStorePictureFailed();
			return;
		}
		
		// Only one run at a time. A second call while a dialog exists reports failure and leaves
		// the current run untouched.
		if (!isRunning()) {
			
			// Decoding with PictureDecoder makes the response result a PictureDecoder.Result,
			// which requestCompleted relies on when it casts.
			request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, new PictureDecoder(), TIMEOUT);
			SDK.getInstance().getRequestCenter().performRequest(request, this);
			
			onSaveClickListener = new AlertDialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// Save is normally disabled until a result exists, but the null check still
					// turns a missing picture into a failure instead of a crash.
					boolean ok = (result != null);
					
					if (ok) {
						ok = savePictureFile(result.getFilename(), result.getBitmap(), result.getCompressFormat());
					}
					
					// State is cleared before notifying, so the listener already sees isRunning()
					// false and may start a new run from its callback.
					finish();
					
					if (ok) {
						notifyStorePictureCompleted();
					} else {
						notifyStorePictureFailed();
					}
				}
				
			};
			
			onCancelClickListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The request is null once the picture has arrived, so cancelRequest is only
					// called for a download that is still pending.
					if (request != null ) {
						SDK.getInstance().getRequestCenter().cancelRequest(request);
					}
					
					finish();
					
					notifyStorePictureCancelled();
				}
			};
			
			// Assigning dialog also marks the run as active for isRunning and gives the request
			// callbacks a dialog to fill or dismiss.
			dialog = buildDialog(context, onSaveClickListener, onCancelClickListener);
			
			dialog.show();
			
		} else {
			
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(this, "Failed to store picture. Another one is already downloading.");
			}

			notifyStorePictureFailed();
		}
	}
	
	/**
	 * Only drops references and does not dismiss the dialog. Callbacks that end a run while the
	 * dialog is open dismiss it first, and AlertDialog dismisses itself after a button click.
	 */
	private void finish() {
		
		request = null;
		dialog = null;
		result = null;
	}
	
	@Override
	public void requestStarted(HTTPRequest request) {}
	
	@Override
	public void requestCompleted(HTTPRequest request, HTTPResponse response) {
		
		// The cast holds because run creates every request with a PictureDecoder.
		PictureDecoder.Result result = (PictureDecoder.Result) response.getResult();
		
		// Valid means a format, a bitmap and a filename are all present; a failed decode leaves
		// some of them null.
		if (result.isValid()) {
			
			showImageInDialog(result);
			
			// The download is done, so the request reference is dropped and a later cancel only
			// closes the dialog.
			this.result = result;
			this.request = null;
			
		} else {
				
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(this, "Failed to decode picture.");
			}
			
			// Dismiss must come before finish, which drops the only reference to the dialog.
			dialog.dismiss();
			finish();
			notifyStorePictureFailed();
		}
		
	}
	
	@Override
	public void requestRejected(HTTPRequest request) {
		
		if (Logger.isLoggable(Log.WARN)) {
			Logger.w(this, "Failed to download picture.");
		}
		
		// Rejection and failure take the same path as a bad decode: close the dialog, clear state,
		// report failure.
		dialog.dismiss();
		finish();
		notifyStorePictureFailed();
	}
	
	@Override
	public void requestFailed(HTTPRequest request, java.lang.Exception e) {
		
		if (Logger.isLoggable(Log.WARN)) {
			Logger.w(this, "Failed to download picture.");
		}
		
		dialog.dismiss();
		finish();
		notifyStorePictureFailed();
	}
	
	/**
	 * Only logs. The cancel listener that caused this cancellation has already reported it to the
	 * listener.
	 */
	@Override
	public void requestCancelled(HTTPRequest request) {
		
		if (Logger.isLoggable(Log.WARN)) {
			Logger.w(this, "Download cancelled.");
		}
	}
	
	private AlertDialog buildDialog(Context context, AlertDialog.OnClickListener onSaveClickListener, final AlertDialog.OnClickListener onCancelClickListener) {
		
		FrameLayout layout = createStorePictureDialogLayout(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(DIALOG_TITLE_STRING);
		builder.setView(layout);
		builder.setCancelable(true);
		builder.setPositiveButton(DIALOG_SAVE_STRING, onSaveClickListener);
		builder.setNegativeButton(DIALOG_CANCEL_STRING, onCancelClickListener);
		
		AlertDialog dialog = builder.create();
		
		// With setCancelable(true), back or a touch outside the dialog cancels it. Routing that
		// through the Cancel handler aborts the download and reports a cancel, just as the button
		// does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				if (onCancelClickListener != null) {
					onCancelClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		
		// Save starts disabled until showImageInDialog enables it. This happens in onShow because
		// AlertDialog buttons do not exist before the dialog is shown. The picture may arrive
		// before onShow runs, so Save is enabled at once when a result is already there.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				AlertDialog d = (AlertDialog) dialog;
				d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(result != null);
			}
		});
		
		return dialog;
	}

	/**
	 * Stacks a centred spinner over a centred column holding the image and its filename. The
	 * column is empty until showImageInDialog fills it, so the spinner is what shows while
	 * downloading. Padding is 15 dp converted to pixels.
	 */
	private static FrameLayout createStorePictureDialogLayout(Context context) {
		
		int padding = Utils.dpToPx(15);
		
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setId(STORE_PICTURE_DIALOG_PROGRESS_ID);
		progressBar.setPadding(padding, padding, padding, padding);
		
		ImageView imageView = new ImageView(context);
		imageView.setId(STORE_PICTURE_DIALOG_IMAGE_ID);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		TextView textView = new TextView(context);
		textView.setId(STORE_PICTURE_DIALOG_TEXT_ID);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		linearLayout.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		FrameLayout layout = new FrameLayout(context);
		layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		layout.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		return layout;
	}
	
	
	/**
	 * Puts the filename and bitmap into the views and hides the spinner with INVISIBLE, which
	 * keeps its space in the layout, then enables Save.
	 */
	private void showImageInDialog(PictureDecoder.Result result) {
		
		TextView textView = (TextView) dialog.findViewById(STORE_PICTURE_DIALOG_TEXT_ID);
		textView.setText(result.getFilename());
		
		ImageView imageView = (ImageView) dialog.findViewById(STORE_PICTURE_DIALOG_IMAGE_ID);
		imageView.setImageBitmap(result.getBitmap());
		
		View progressView = dialog.findViewById(STORE_PICTURE_DIALOG_PROGRESS_ID);
		progressView.setVisibility(View.INVISIBLE);
		
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setEnabled(true);
	}

	
	/**
	 * Returns true only if compress succeeded and no IOException reached the catch. A file with
	 * the same name in Pictures is overwritten, because FileOutputStream truncates by default.
	 * Quality 100 matters for JPEG; PNG is lossless and ignores it.
	 */
	private boolean savePictureFile(String filename, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
		
		boolean result = false;
		
		try {
			File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!picturesDirectory.exists()) {
				// If the directories cannot be created, opening the stream throws IOException and
				// the method returns false.
				picturesDirectory.mkdirs();
			}
			
			File pictureFile = new File(picturesDirectory, filename);
			
			Closeable outStream = null;
			
			try {
				FileOutputStream fileOutStream = new FileOutputStream(pictureFile);
				BufferedOutputStream bufOutStream = new BufferedOutputStream(fileOutStream);
				outStream = bufOutStream;
				result = bitmap.compress(compressFormat, 100, bufOutStream);
			} finally {
				// Closing the buffered stream flushes it and closes the file stream beneath it.
				if (outStream != null) {
					outStream.close();
				}
			}
			
			// The media scan runs only after a successful write, so the gallery indexes only
			// complete files.
			if (result) {
				MediaScannerConnection.scanFile(context, new String[]{ pictureFile.getCanonicalPath() }, null, null);
			}
			
		} catch (IOException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Failed to save picture file.", e);
			}
		}
		
		return result;
	}
	
	private void notifyPictureSaveStart() {
		
		if (listener != null) {
			listener.onPictureSaveStart(this);
		}
	}
	
	private void notifyStorePictureCompleted() {
		
		if (listener != null) {
			listener.onPictureSaveComplete(this);
		}
	}
	
	private void notifyStorePictureFailed() {
		
		if (listener != null) {
			listener.onPictureSaveFail(this);
		}
	}
	
	private void notifyStorePictureCancelled() {
		
		if (listener != null) {
			listener.onPictureSaveCancel(this);
		}
	}
	
	public Listener getListener() {
		return listener;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every callback receives the saver, so one listener can tell several savers apart.
	 */
	public static interface Listener {
		
		/**
		 * Called when run() starts, before any other call.
		 */
		void onPictureSaveStart(AdCreativeViewPictureSaver pictureSaver);
		
		/**
		 * Called when picture is successfully downloaded and saved in external storage.
		 */
		void onPictureSaveComplete(AdCreativeViewPictureSaver pictureSaver);
		
		/**
		 * Called when operation fails.
		 */
		void onPictureSaveFail(AdCreativeViewPictureSaver pictureSaver);
		
		/**
		 * Called when user cancels the operation.
		 */
		void onPictureSaveCancel(AdCreativeViewPictureSaver pictureSaver);
	}
	
	/**
	 * Inner class so it can read supportedFormats. It turns the raw response into a Result
	 * carrying the bitmap, a filename and the format to save with.
	 */
	private class PictureDecoder extends ImageDecoder {
		
		private static final String HEADER_CONTENT_TYPE = "Content-Type";
		
		private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
		
		public class Result extends ImageDecoder.Result {
		
			private String filename;
			private Bitmap.CompressFormat compressFormat;
			
			public Result(String filename, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
			
				super(bitmap);
				this.filename = filename;
				this.compressFormat = compressFormat;
			}
			
			public String getFilename() {
				return filename;
			}
			
			public Bitmap.CompressFormat getCompressFormat() {
				return compressFormat;
			}
			
			public boolean isValid() {
				return (compressFormat != null && super.isValid() && filename != null);
			}
		}
		
		@Override
		public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
			
			String filename = null;
			Bitmap bitmap = null;
			// The format is checked first. For an unsupported Content-Type the body is never
			// decoded and no filename is guessed, so the Result comes back invalid.
			Bitmap.CompressFormat compressFormat = guessCompressFormat(headerFields);
			
			if (compressFormat != null) {
				filename = guessFilename(url, headerFields);
				bitmap = ((ImageDecoder.Result) super.decode(url, responseCode, headerFields, inStream)).getBitmap();
			}
			
			return new Result(filename, bitmap, compressFormat);
		}
		
		private Bitmap.CompressFormat guessCompressFormat(Map<String, List<String>> headerFields) {
			
			String contentType = getHTTPHeaderValue(headerFields, HEADER_CONTENT_TYPE);
			Bitmap.CompressFormat compressFormat = null;
			
			for (String mimeType : supportedFormats.keySet()) {
				if (mimeType.equals(contentType)) {
					compressFormat = supportedFormats.get(mimeType);
					break;
				}
			}
			
			return compressFormat;
		}
		
		private String guessFilename(URL url, Map<String, List<String>> headerFields) {
			
			String contentType = getHTTPHeaderValue(headerFields, HEADER_CONTENT_TYPE);
			String contentDisposition = getHTTPHeaderValue(headerFields, HEADER_CONTENT_DISPOSITION);
			
			// URLUtil.guessFileName uses Content-Disposition, the URL path and the content type.
			// Every character outside letters, digits, dot and hyphen then becomes an underscore,
			// so "my photo(1).jpg" becomes "my_photo_1_.jpg".
			final String filename = URLUtil.guessFileName(url.toString(), contentDisposition, contentType);
			final String legalFilename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");
			
			return legalFilename;
		}
		
		/**
		 * Returns the first value of the header, or null if it is absent or has no values. Header
		 * names are matched ignoring case, as HTTP defines them.
		 */
		private String getHTTPHeaderValue(Map<String, List<String>> headerFields, String key) {
			
			String value = null;
			
			if (headerFields != null) {
				// HttpURLConnection stores the status line under a null key;
				// equalsIgnoreCase(null) is false, so that entry is skipped.
				for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
					List<String> values = key.equalsIgnoreCase(field.getKey()) ? field.getValue() : null;
					if (values != null && values.size() > 0) {
						value = values.get(0);
					}
				}
			}
			
			return value;
		}
	}
}
