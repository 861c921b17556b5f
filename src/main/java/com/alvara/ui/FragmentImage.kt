/*
 * Shows a single image full-size. getInstance stores the address in the arguments. Once the
 * activity exists, Glide loads that address while a progress bar is shown. The listener handles
 * both outcomes itself, so the view is filled and the spinner hidden only on success.
 */
package com.alvara.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.alvara.R

class FragmentImage : Fragment() {

    companion object {
        fun getInstance(url: String): Fragment {
            val fragmentImage = FragmentImage()
            // Stored under the "patch" key, which onActivityCreated reads back.
            fragmentImage.arguments = Bundle().apply { putString("patch", url) }
            return fragmentImage
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image,container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val url = arguments?.getString("patch")
        Glide.with(this)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true stops Glide from applying any error drawable, and the
                    // progress bar stays visible after a failure.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {

                    if (resource != null) {
                        requireView().findViewById<ImageView>(R.id.image).setImageDrawable(resource)
                    }

                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                    // True tells Glide the resource was handled, so it does not also set it into
                    // the target; the drawable is set manually above instead.
                    return true
                }
            }).into(requireView().findViewById(R.id.image))
    }
}
