/*
 * Displays a mod's title and image gallery, starts an external viewer for the mod's downloaded
 * file, and may ask for a rating. The activity-scoped ModViewModel supplies localMod for the
 * screen and download for the install button. onActivityCreated loads the ad, fills the views and
 * wires the buttons, then opens the rating dialog. The view must already exist, since every step
 * uses requireView. The rating prompt is gated by the "show_rate_key" flag in the default shared
 * preferences.
 */
package com.alvara.ui.mods

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.ModViewModel
import com.alvara.R
import com.alvara.ads.TemplateView
import com.alvara.model.Download
import com.alvara.model.Image
import com.alvara.service.FileUtil
import com.alvara.ui.FragmentImage

class ModFragment3 : Fragment() {

    /**
     * Scoped to the activity, so fragments of the same activity get one ModViewModel. The factory
     * lambda runs only when the activity has none yet. The lazy delegate creates it on first
     * access.
     */
    val viewModel by lazy {
        ViewModelProviders.of(requireActivity(), BaseViewModelFactory({
            ModViewModel(requireActivity())})).get(ModViewModel::class.java)
    }
 
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_mod_3, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both callbacks can fire after the fragment has left its activity. The isAdded checks
        // stop requireView from throwing in that case. A missing nativeAd view is skipped through
        // the safe call.
        App.loadNative(requireContext(),"click7_all",  "show7_all" ) {
            if (!isAdded) return@loadNative
            requireView().findViewById<TemplateView>(R.id.nativeAd)?.setCustomNativeAd(it)
        }.observeForever { ad ->
            if (!isAdded) return@observeForever
            if (ad != null) requireView().findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(ad)
        }

        // With no localMod, the title, pager and buttons stay untouched, but the rating dialog
        // below still runs. The title view is looked up in the activity's hierarchy, the others in
        // this fragment's view.
        viewModel.localMod?.let { mod ->
            requireActivity().apply {
                findViewById<TextView>(R.id.itemTitle).text = mod.title
                mod.images?.let {
                    val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
                    // One page per image, children of this fragment.
                    viewPager.adapter = PageAdapter(childFragmentManager, it)
                }
            }
 
            requireView().findViewById<TextView>(R.id.buttonInstall).setOnClickListener {
                installMod(viewModel.download)
            }


            requireView().findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        showRateDialog()
    }

  /**
   * A null download does nothing. Otherwise the file is resolved by its stored name and shared
   * through FileProvider, whose authority is the package name plus ".provider".
   */
  fun installMod(download: Download?) {
            download?.let {
                val apkFile = FileUtil.getFile(requireContext(), it.fileName)
                val apkName = apkFile.name
                val apkUri = FileProvider.getUriForFile(
                        requireContext(),
                        requireActivity().packageName + ".provider",
                        apkFile
                )

                // Takes the suffix after the last dot, so "x.mcpack" gives "mcpack"; a name without
                // a dot gives the whole name.
                val ext = apkName.substring(apkName.lastIndexOf(".") + 1)

                // From Android N on, a content URI with a read grant is sent and no type is set,
                // so the receiver resolves it from the provider. Older versions get a file URI
                // with the type built from the extension, for example "application/zip" for
                // "a.zip".
                val intent = when{
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->{
                        Intent(Intent.ACTION_VIEW, apkUri).apply {
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }
                    }

                    // Older devices get a plain file URI with an explicit type
                    else ->{
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(Uri.fromFile(apkFile), "application/$ext")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    }

                }

                // Only a missing handler is caught and shown as a toast. Any other exception
                // propagates.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(requireContext(),"please, install Minecraft game",Toast.LENGTH_SHORT).show()
                }

            }
        }

    /**
     * The dialog appears on each onActivityCreated until the preference flag is cleared.
     */
    private fun showRateDialog() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())


        // Defaults to true, so a fresh install shows the dialog.
        if (sharedPreferences.getBoolean("show_rate_key", true)){

            val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_rate_mod, null, false)


            val ratingBar = dialogView.findViewById<RatingBar>(R.id.rating_bar)
            val rateTextView = dialogView.findViewById<TextView>(R.id.textRate)

            val alertDialog: AlertDialog = AlertDialog.Builder(requireContext())
                    .setView(dialogView)
                    .show()


            val rateNo = dialogView.findViewById<TextView>(R.id.rateNo)

        // Only high ratings lead to the store page and stop the dialog from showing again
        rateNo.setOnClickListener {
            if (ratingBar.rating>=4) {
                sharedPreferences.edit().putBoolean("show_rate_key", false).apply()
                val packageName = requireActivity().packageName
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }
            // The dialog closes for any rating. A rating below 4 leaves the flag set, so the
            // prompt returns next time.
            alertDialog.dismiss()

        }
    }

    }
 /**
  * Makes one page per image, so the page count is the list size. Each page is a FragmentImage
  * built from that image's url. Because the adapter is state-based, pages may be destroyed and
  * recreated, so getItem can run again for the same position.
  */
 class PageAdapter(fragmentManager: FragmentManager,
                   var list: List<Image>) : FragmentStatePagerAdapter(fragmentManager) {
                override fun getCount(): Int {
                  return list.size
                }

                override fun getItem(position: Int): Fragment =
                  FragmentImage.getInstance(list[position].url)
          }
}
