/*
 * Shows one image per item of the list, each loaded by Glide from the item's url into the row's
 * ImageView. The adapter reads the list directly, so the caller must notify it after changing the
 * list.
 */
package com.alvara.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alvara.R
import com.alvara.model.Image

class PhotoAdapter(
    var context: Context,
    var list: ArrayList<Image>
) : RecyclerView.Adapter<PhotoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide ties the load to the context's lifecycle, and it replaces an earlier request on
        // the same ImageView, so a recycled holder shows only the image of its new position.
        Glide.with(context).load(list[position].url).into(holder.image)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<ImageView>(R.id.image)
    }
}
