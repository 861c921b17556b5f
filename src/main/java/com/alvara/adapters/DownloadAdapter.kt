/*
 * Shows each downloadable file as a row with its title and one button, whose label and click both
 * depend on the item's download flag. A row already downloaded reads "open" and calls onDone; any
 * other row reads "download" and calls onDownload. Both calls receive the item and its row
 * position.
 */
package com.alvara.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvara.R
import com.alvara.model.Download

class DownloadAdapter(
    var context: Context,
    var list: ArrayList<Download>,
    var listener: DownloadListener
) : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_download, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The label and the click branch read the flag when the row is bound, so a row whose flag
     * changes shows the new label only after it is bound again.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = list[position]

        holder.title.text = current.title
        if (current.download)
            holder.button.setText(R.string.open_file)
        else
            holder.button.setText(R.string.download_file)

        // A file already on disk is opened instead of downloaded again.
        holder.button.setOnClickListener {
            // The position is the one captured at bind time, not the holder's current adapter
            // position.
            if (current.download)
                listener.onDone(current, position)
            else
                listener.onDownload(current, position)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.item_title)
        val button = view.findViewById<Button>(R.id.buttonDownload)
    }

    interface DownloadListener {
        fun onDownload(download: Download, position: Int)
        fun onDone(download: Download, position: Int)
    }
}
