/*
 * A dialog that asks the user to confirm or cancel and also shows a native ad held by the hosting
 * MainActivity. The caller fills the public text fields and the listener before showing it, and
 * any text left null hides its view. The texts are saved in onSaveInstanceState and read back in
 * onViewCreated, so they survive recreation. A tap on ok or cancel dismisses the dialog and then
 * calls the listener. Each onResume builds a fresh ad view with populateAdView and swaps it into
 * the placeholder.
 */
package com.pellania.audiotrimmer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Objects;

public class AdConfirmDialog extends AppCompatDialogFragment
{
	/**
	 * Read only in onViewCreated, so a change made after the view exists is not shown until the
	 * view is created again.
	 */
	public String okText = null;
	public String cancelText = null;
	public String titleText = null;
	public String messageText = null;
	/**
	 * Must be set before either button is tapped, since onButtonClick calls it without a null
	 * check; it is not kept in the saved state with the texts.
	 */
	public ConfirmListener listener = null;
	
	final int unsetCode = -1;
	
	/**
	 * onConfirm answers the ok button and onCancel the cancel button, each called after the dialog
	 * has been dismissed.
	 */
	public interface ConfirmListener
	{
		void onConfirm();
		void onCancel();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must hold the title, message, ok, cancel, native_ad_card and
		// native_ad_placeholder ids looked up later.
		return inflater.inflate(R.layout.diag_exit_with_ad, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onViewCreated when the dialog is recreated, as after a rotation.
		outState.putString("titleText", titleText);
		outState.putString("messageText", messageText);
		outState.putString("okText", okText);
		outState.putString("cancelText", cancelText);
	}

	@Override
	public void onResume()
	{
		// The ad is attached after the superclass call and again each time onResume runs. attachNativeAd
		// empties the placeholder first, so ad views do not pile up.
		super.onResume();
		attachNativeAd();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		final View.OnClickListener clickListener = this::onButtonClick;
		Button ok = view.findViewById(R.id.ok);
		Button cancel = view.findViewById(R.id.cancel);

		TextView titleView = view.findViewById(R.id.title);
		TextView messageView = view.findViewById(R.id.message);
		view.findViewById(R.id.ok).setOnClickListener(clickListener);
		view.findViewById(R.id.cancel).setOnClickListener(clickListener);

		// A key missing from the bundle reads back as null, so that part of the dialog is hidden.
		if(savedInstanceState != null)
		{
			titleText = savedInstanceState.getString("titleText");
			messageText = savedInstanceState.getString("messageText");
			okText = savedInstanceState.getString("okText");
			cancelText = savedInstanceState.getString("cancelText");
		}
		
		// Only the title is set VISIBLE explicitly; the message and the buttons are hidden when
		// null and otherwise keep the visibility the layout gives them.
		if(titleText == null)
		{
			titleView.setVisibility(View.GONE);
		}
		else
		{
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(titleText);
		}
		if(messageText == null)
		{
			messageView.setVisibility(View.GONE);
		}
		else
		{
			messageView.setText(messageText);
		}
		if(okText == null)
		{
			ok.setVisibility(View.GONE);
		}
		else
		{
			ok.setText(okText);
		}
		if(cancelText == null)
		{
			cancel.setVisibility(View.GONE);
		}
		else
		{
			cancel.setText(cancelText);
		}
	}
	/**
	 * The dialog is dismissed before the callback runs, so the listener acts with the dialog
	 * already closing; ids other than ok and cancel are ignored.
	 */
	private void onButtonClick(View v)
	{
		int id = v.getId();
		if(id == R.id.ok)
		{
			dismiss();
			listener.onConfirm();
		}
		else if(id == R.id.cancel)
		{
			dismiss();
			listener.onCancel();
		}
	}

	/**
	 * Registers each asset view with the NativeAdView, then fills each one or hides it depending
	 * on whether the ad supplies that asset. The headline is required: requireNonNull throws if
	 * the layout lacks it. Missing optional assets are made INVISIBLE and keep their space, except
	 * the icon, which becomes GONE.
	 */
	private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
		adView.setMediaView(adView.findViewById(R.id.ad_media));
		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setIconView(adView.findViewById(R.id.ad_app_icon));
		adView.setPriceView(adView.findViewById(R.id.ad_price));
		adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
		adView.setStoreView(adView.findViewById(R.id.ad_store));
		adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

		View headlineView = adView.getHeadlineView();
		Objects.requireNonNull(headlineView);
		((TextView) headlineView).setText(nativeAd.getHeadline());

		// Without media content the media view is left exactly as inflated.
		if (nativeAd.getMediaContent() != null) {
			MediaView mediaView = adView.getMediaView();
			Objects.requireNonNull(mediaView);
			mediaView.setMediaContent(nativeAd.getMediaContent());
		}

		if (nativeAd.getBody() == null) {
			View bodyView = adView.getBodyView();
			Objects.requireNonNull(bodyView);
			bodyView.setVisibility(View.INVISIBLE);
		} else {
			View bodyView = adView.getBodyView();
			Objects.requireNonNull(bodyView);
			bodyView.setVisibility(View.VISIBLE);
			((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		}

		if (nativeAd.getCallToAction() == null) {
			View callToActionView = adView.getCallToActionView();
			Objects.requireNonNull(callToActionView);
			callToActionView.setVisibility(View.INVISIBLE);
		} else {
			View callToActionView = adView.getCallToActionView();
			Objects.requireNonNull(callToActionView);
			callToActionView.setVisibility(View.VISIBLE);
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		}

		if (nativeAd.getIcon() == null) {
			View iconView = adView.getIconView();
			Objects.requireNonNull(iconView);
			iconView.setVisibility(View.GONE);
		} else {
			View iconView = adView.getIconView();
			Objects.requireNonNull(iconView);
			((ImageView) iconView).setImageDrawable(nativeAd.getIcon().getDrawable());
			adView.getIconView().setVisibility(View.VISIBLE);
		}

		if (nativeAd.getPrice() == null) {
			View priceView = adView.getPriceView();
			Objects.requireNonNull(priceView);
			priceView.setVisibility(View.INVISIBLE);
		} else {
			View priceView = adView.getPriceView();
			Objects.requireNonNull(priceView);
			priceView.setVisibility(View.VISIBLE);
			((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
		}

		if (nativeAd.getStore() == null) {
			View storeView = adView.getStoreView();
			Objects.requireNonNull(storeView);
			storeView.setVisibility(View.INVISIBLE);
		} else {
			View storeView = adView.getStoreView();
			Objects.requireNonNull(storeView);
			storeView.setVisibility(View.VISIBLE);
			((TextView) adView.getStoreView()).setText(nativeAd.getStore());
		}

		if (nativeAd.getStarRating() == null) {
			View starRatingView = adView.getStarRatingView();
			Objects.requireNonNull(starRatingView);
			starRatingView.setVisibility(View.INVISIBLE);

		} else {
			View starRatingView = adView.getStarRatingView();
			Objects.requireNonNull(starRatingView);
			((RatingBar) starRatingView)
					.setRating((float) nativeAd.getStarRating().doubleValue());
			adView.getStarRatingView().setVisibility(View.VISIBLE);
		}

		if (nativeAd.getAdvertiser() == null) {
			View advertiserView = adView.getAdvertiserView();
			Objects.requireNonNull(advertiserView);
			advertiserView.setVisibility(View.INVISIBLE);
		} else {
			View advertiserView = adView.getAdvertiserView();
			Objects.requireNonNull(advertiserView);
			((TextView) advertiserView).setText(nativeAd.getAdvertiser());
			adView.getAdvertiserView().setVisibility(View.VISIBLE);
		}

		// Set last, after every asset view has been registered and filled.
		adView.setNativeAd(nativeAd);
	}

	/**
	 * Does nothing unless the host is MainActivity and its nativeAd is non-null, in which case the
	 * card keeps the layout's visibility. getView is non-null here because onResume follows
	 * onCreateView, which always returns an inflated view.
	 */
	private void attachNativeAd() {
		if (getActivity() instanceof MainActivity) {
			View view = this.getView();
			MainActivity parent = (MainActivity)getActivity();
			if (parent.nativeAd != null) {
				view.findViewById(R.id.native_ad_card).setVisibility(View.VISIBLE);
				// Inflated without a parent so it can be added to the placeholder after the
				// placeholder is emptied.
				NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
				populateAdView(parent.nativeAd, adView);
				((FrameLayout) view.findViewById(R.id.native_ad_placeholder)).removeAllViews();
				((FrameLayout) view.findViewById(R.id.native_ad_placeholder)).addView(adView);
			}
		}
	}
}
