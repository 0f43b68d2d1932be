package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Expands {@link AdCreativeView} into an activity as well as restores it.
 */
class AdCreativeViewExpander implements AdActivityPresenter.Listener {
	private Context context;

	private AdActivityPresenter adActivityPresenter;

	/**
	 * A non-null expandedAdCreativeView means expanded. transferAdCreativeView is true when the
	 * view itself moves into the activity rather than a URL being shown.
	 */
	private AdCreativeView expandedAdCreativeView;
	private boolean transferAdCreativeView;
	private AdCreativeViewPlaceholder expandedAdCreativeViewPlaceholder;
	private AdCreativeView.Listener expandedAdCreativeViewListener;
	private AdCreativeView.Environment expandedAdCreativeViewEnvironment;

	/**
	 * Counts presented screens. The view is restored only when this drops back to 0.
	 */
	private int screenDepth;

	/**
	 * Constructor.
	 */
	public AdCreativeViewExpander(Context context) {
		this.context = context;

		expandedAdCreativeViewPlaceholder = new AdCreativeViewPlaceholder(context);

		adActivityPresenter = new AdActivityPresenter(context);
		adActivityPresenter.setListener(this);
	}

	/**
	 * Whether the ad creative view has been expanded.
	 */
	public boolean isExpanded() {
		return expandedAdCreativeView != null;
	}

	/**
	 * Expands for an {@link AdCreativeView}.
	 *
	 * @param adCreativeView the {@link AdCreativeView} to expand.
	 * @param url the url that represents the ad to expand. This value can be {@code null} to
	 *        indicate that the current {@link AdCreativeView} itself is to be expanded instead.
	 * @param width the width to expand to.
	 * @param height the height to expand to.
	 * @param useCustomClose whether to use developer's custom close.
	 */
	public void expand(
			AdCreativeView adCreativeView,
			String url,
			int width,
			int height,
			boolean useCustomClose) {
		// A second expand while already expanded is ignored.
		if (expandedAdCreativeView == null) {
			expandedAdCreativeView = adCreativeView;
			transferAdCreativeView = url == null;

			// The hash code is the depot key, and it is recomputed on restore, so it must stay the
			// same for this view.
			int adCreativeViewId = expandedAdCreativeView.hashCode();

			expandedAdCreativeViewListener = expandedAdCreativeView.getAdListener();
			expandedAdCreativeViewEnvironment = expandedAdCreativeView.getEnvironment();

			if (transferAdCreativeView) {
				// disconnect the environment and the listener
				expandedAdCreativeView.setAdListener(null);
				expandedAdCreativeView.setEnvironment(null);

				// put a placeholder where the ad creative view was so it can be restored later
				swapAdCreativeViewWithPlaceholder();

				// hand the ad creative view over to the activity through the depot
				SDK.getInstance().pushAdCreativeViewToDepot(
						adCreativeViewId,
						expandedAdCreativeView);
			} else {
				// With a URL, the view stays in place and gets an environment whose hider closes
				// the presented activity. The original environment is saved above and restored on
				// dismissal.
				AdCreativeViewHider adCreativeViewHider = new AdCreativeViewHider(null) {
					@Override
					public void hide() {
						adActivityPresenter.close();
					};
				};

				expandedAdCreativeView.setEnvironment(new AdCreativeView.Environment(
						null,
						null,
						null,
						null,
						adCreativeViewHider,
						null));
			}

			// launch the activity to show
			Bundle parameters = new Bundle();
			// A transferred view is found by its depot id. Otherwise the activity loads the URL
			// itself, with the view's debug flag.
			if (transferAdCreativeView) {
				parameters.putInt(
						AdActivityShowAdCreativeView.INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID,
						adCreativeViewId);
			} else {
				parameters.putString(
						AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL,
						url);
				parameters.putBoolean(
						AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL_DEBUG,
						expandedAdCreativeView.isDebug());
			}
			parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_WIDTH, width);
			parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_HEIGHT, height);
			parameters.putInt(
					AdActivityShowAdCreativeView.INTENT_EXTRA_AD_ORIENTATION,
					context.getResources().getConfiguration().orientation);
			parameters.putBoolean(
					AdActivityShowAdCreativeView.INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON,
					useCustomClose);

			adActivityPresenter.show(
					AdActivity.COMMAND_SHOW_AD_CREATIVE_VIEW,
					parameters,
					AdCreativeView.Listener.Reason.EXPAND);
		}
	}

	// -- AdActivityPresenter.Listener

	public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null) {
			expandedAdCreativeViewListener.onAdCreativeViewPresentScreen(
					expandedAdCreativeView,
					reason);
		}
		// The listener is notified before the depth changes.
		screenDepth += 1;
	}

	public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null) {
			expandedAdCreativeViewListener.onAdCreativeViewRefreshScreen(
					expandedAdCreativeView,
					reason);
		}
	}

	public void onDismissScreen(
			AdActivityPresenter sender,
			AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null) {
			expandedAdCreativeViewListener.onAdCreativeViewDismissScreen(
					expandedAdCreativeView,
					reason);
		}
		screenDepth -= 1;

		// Only dismissing the outermost screen restores the view.
		if (screenDepth == 0) {
			if (transferAdCreativeView) {
				// take the ad creative view back out of the depot and put it where the
				// placeholder was
				int adCreativeViewId = expandedAdCreativeView.hashCode();

				// Uses the same hash-code key that was pushed in expand.
				SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewId);

				swapPlaceholderWithAdCreativeView();

				// reconnect the listener
				expandedAdCreativeView.setAdListener(expandedAdCreativeViewListener);
			}

			// Needed in both branches, since transfer cleared the environment and the URL case
			// replaced it.
			expandedAdCreativeView.setEnvironment(expandedAdCreativeViewEnvironment);
					
			expandedAdCreativeViewEnvironment = null;

			expandedAdCreativeViewListener = null;
			expandedAdCreativeView = null;
		}
	}

	public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null) {
			expandedAdCreativeViewListener.onAdCreativeViewLeaveApplication(
					expandedAdCreativeView,
					reason);
		}
	}

	/**
	 * name must not be null. A close request acts only while a view is expanded.
	 */
	public void onCustomNotification(AdActivityPresenter sender, String name, String param) {
		if (name.equals(AdActivityShowAdCreativeView.NOTIFICATION_REQUEST_CLOSE)) {
			if (expandedAdCreativeView != null) {
				expandedAdCreativeView.close();
			}
		}
	}

	// -- private

	private void swapAdCreativeViewWithPlaceholder() {
		// replace the ad creative view with the placeholder
		expandedAdCreativeViewPlaceholder.setLayoutParams(expandedAdCreativeView.getLayoutParams());

		// The view must have a ViewGroup parent. Keeping its index preserves sibling order.
		ViewGroup adCreativeViewParent = (ViewGroup)expandedAdCreativeView.getParent();
		int adCreativeViewIndex = adCreativeViewParent.indexOfChild(expandedAdCreativeView);
		adCreativeViewParent.removeView(expandedAdCreativeView);
		adCreativeViewParent.addView(expandedAdCreativeViewPlaceholder, adCreativeViewIndex);

		// the ad creative view takes its default position from the placeholder while expanded
		expandedAdCreativeView.setDefaultPositionSource(
				expandedAdCreativeViewPlaceholder.getDefaultPositionSource());
	}

	/**
	 * The placeholder must still be attached to its parent. The view takes back the placeholder's
	 * layout params and index.
	 */
	private void swapPlaceholderWithAdCreativeView() {
		// detach the placeholder's default position source
		expandedAdCreativeView.setDefaultPositionSource(null);

		ViewGroup adCreativeViewParent = (ViewGroup)expandedAdCreativeViewPlaceholder.getParent();
		int adCreativeViewIndex = adCreativeViewParent.indexOfChild(expandedAdCreativeViewPlaceholder);

		expandedAdCreativeView.setLayoutParams(
				expandedAdCreativeViewPlaceholder.getLayoutParams());

		adCreativeViewParent.removeView(expandedAdCreativeViewPlaceholder);
		adCreativeViewParent.addView(expandedAdCreativeView, adCreativeViewIndex);
	}
}
