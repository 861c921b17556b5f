/*
 * Inflates template_view into itself and keeps the native ad view and its icon, headline, body and
 * button. Both setters fill these same four children. setNativeAd also registers them with the
 * UnifiedNativeAdView before handing it the ad, so the ads library can track views and clicks on
 * them. setCustomNativeAd loads the image with Glide and makes the button open the ad's url with
 * ACTION_VIEW.
 */
package com.alvara.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.alvara.CustomNative
import com.alvara.R

/**
 * Ad slot of the layouts: shows a native ad, or the server's own custom ad, in the same four views;
 * empty until one is set.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val adView: UnifiedNativeAdView
    private val icon: ImageView
    private val headline: TextView
    private val body: TextView
    private val button: Button

    /**
     * Inflation has to come first, because each non-null field is assigned from a child of the
     * inflated layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.template_view, this, true)
        adView = findViewById(R.id.native_ad_view)
        icon = findViewById(R.id.ad_icon)
        headline = findViewById(R.id.ad_headline)
        body = findViewById(R.id.ad_body)
        button = findViewById(R.id.ad_call_to_action)
    }

    /**
     * Nullable because callers pass a holder's cached ad; null leaves the slot as it is.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd?) {
        if (nativeAd == null) return
        headline.text = nativeAd.headline
        body.text = nativeAd.body
        button.text = nativeAd.callToAction
        icon.setImageDrawable(nativeAd.icon?.drawable)
        // The asset views are registered before adView.setNativeAd, which is the order the ads
        // library reads them in.
        adView.headlineView = headline
        adView.bodyView = body
        adView.callToActionView = button
        adView.iconView = icon
        adView.setNativeAd(nativeAd)
        adView.visibility = View.VISIBLE
    }

    fun setCustomNativeAd(ad: CustomNative) {
        headline.text = ad.title
        body.text = ad.desc
        button.text = ad.buttonText
        Glide.with(context).load(ad.image).into(icon)
        // A tap starts a plain ACTION_VIEW intent for the ad's url, so the system picks the app
        // that opens it.
        button.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)))
        }
        // The slot becomes visible only once its content is filled.
        adView.visibility = View.VISIBLE
    }
}
