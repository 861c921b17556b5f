/*
 * Shows a list of Mod items as skin cards in a RecyclerView. Each card gets its title, an image
 * loaded with Glide and a favourite icon that flips the item's fav flag in place. Taps on the card
 * or the icon go to the OnShowDialog listener, which decides what to show or store. When App.isDe
 * is false and adCell is true, the row at position 0 hides its card and shows a native ad
 * template. The loaded ad is cached on the holder so later binds reuse it. The adapter reads list
 * directly, so callers that change it must notify the adapter.
 */
package com.alvara.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.alvara.App
import com.alvara.R
import com.alvara.ads.TemplateView
import com.alvara.model.Mod

open class SkinAdapter(
    var context: Context,
    var list: ArrayList<Mod>,
    var listener: OnShowDialog
) : RecyclerView.Adapter<SkinAdapter.ViewHolder>() {



    /**
     * Whether the first row is a native ad in place of an item.
     */
    open val adCell = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while still using
        // the parent's layout params.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_skin, parent, false))
    }

    override fun getItemCount(): Int {
        // The count matches the list because the ad takes over row 0 rather than adding a row, so
        // an empty list shows no ad either.
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = list[position]

        holder.title.text = current.title
        // skipMemoryCache(true) makes Glide load from disk or network on every bind instead of its
        // memory cache.
        Glide.with(context).load(current.imageUrl).skipMemoryCache(true)
            .into(holder.image)

        // The tint and icon are set on every bind because a recycled holder still carries the
        // previous item's state.
        holder.fav.setColorFilter(Color.parseColor("#cccccc"))

        if (current.fav)
            holder.fav.setImageResource(R.mipmap.fav)
        else
            holder.fav.setImageResource(R.mipmap.fav_empty)

        holder.fav.setOnClickListener {
            // This mutates the Mod object held in list, so a later rebind of this row shows the
            // new state; persisting it is left to actionItem.
            current.fav = !current.fav
            if (current.fav)
                holder.fav.setImageResource(R.mipmap.fav)
            else
                holder.fav.setImageResource(R.mipmap.fav_empty)
            listener.actionItem(current, position)
        }


        holder.itemView.setOnClickListener {
            listener.onShow(current)
        }

        if (!App.isDe && adCell) {
            // The first item shows a native ad in place of the skin card
            if (position == 0) {
                holder.template.visibility = View.VISIBLE
                holder.card.visibility = View.GONE
                // A holder that already loaded an ad shows it again instead of requesting a new
                // one.
                if (holder.nativeAd != null) {
                    holder.template?.setNativeAd(holder.nativeAd)
                } else {
                    // The trailing lambda passes a custom ad to the template, and every non-null
                    // value from observeForever is cached on the holder and shown; null values are
                    // ignored.
                    App.loadNative(
                        context,
                        "click7_all",
                        "show7_all"
                    ) { holder.template?.setCustomNativeAd(it) }.observeForever {
                        if (it != null) {
                            holder.nativeAd = it
                            holder.template?.setNativeAd(it)
                        }
                    }
                }
            } else {
                // Visibility is reset both ways on every bind, because a recycled holder that
                // showed the ad would otherwise keep the card hidden.
                holder.template.visibility = View.GONE
                holder.card.visibility = View.VISIBLE
            }
        } else {
            holder.template.visibility = View.GONE
            holder.card.visibility = View.VISIBLE
        }


    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.item_title)
        val image = view.findViewById<ImageView>(R.id.item_image)
        val template = view.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)
        val card = view.findViewById<CardView>(R.id.itemCard)
        val fav = view.findViewById<ImageView>(R.id.itemFav)

        /**
         * Per-holder cache of the loaded ad, read only when the holder is bound at position 0.
         */
        var nativeAd: UnifiedNativeAd? = null

    }

    /**
     * Implemented by the screen that owns the list; onShow handles taps on a card and actionItem
     * handles favourite toggles.
     */
    interface OnShowDialog {
        fun onShow(item: Mod)
        fun actionItem(item: Mod, position: Int)
    }
}
