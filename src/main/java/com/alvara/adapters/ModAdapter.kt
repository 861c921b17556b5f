package com.alvara.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alvara.R
import com.alvara.model.Mod

/**
 * The rows of SkinAdapter without its ad cell: every row, the first included, is a mod card.
 */
class ModAdapter(
    var context: Context,
    @JvmField var list: ArrayList<Mod>,
    var listener: OnShowDialog
) : RecyclerView.Adapter<SkinAdapter.ViewHolder>() {

    fun setList(list: ArrayList<Mod>) {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkinAdapter.ViewHolder {
        return SkinAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_skin, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: SkinAdapter.ViewHolder, position: Int) {
        val current = list[position]

        holder.template.visibility = View.GONE
        holder.card.visibility = View.VISIBLE

        holder.title.text = current.title
        Glide.with(context).load(current.imageUrl).skipMemoryCache(true)
            .into(holder.image)

        holder.fav.setColorFilter(Color.parseColor("#cccccc"))

        if (current.fav)
            holder.fav.setImageResource(R.mipmap.fav)
        else
            holder.fav.setImageResource(R.mipmap.fav_empty)

        holder.fav.setOnClickListener {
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
    }

    interface OnShowDialog {
        fun onShow(item: Mod)
        fun actionItem(item: Mod, position: Int)
    }
}
