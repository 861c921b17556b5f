/*
 * Shows one mod's skin screen from the activity-scoped ModViewModel's localMod: an image pager, a
 * horizontal list of downloads and a native ad slot. onActivityCreated does all the wiring once
 * the view exists. A tap on a download goes through the host SkinActivity to start it, and
 * broadcasts with action "message_progress" come back through a receiver that updates the matching
 * row. When a download completes, either by broadcast or through the adapter's onDone, the
 * Download is stored in viewModel.download and the activity swaps in ModFragment3. The receiver
 * lives from onActivityCreated to onDestroyView, and every activity cast assumes the host is a
 * SkinActivity.
 */
package com.alvara.ui.skins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.ModViewModel
import com.alvara.R
import com.alvara.adapters.DownloadAdapter
import com.alvara.ads.TemplateView
import com.alvara.model.Download
import com.alvara.model.Image
import com.alvara.service.FileUtil
import com.alvara.service.ProgressDownload
import com.alvara.ui.FragmentImage
import com.alvara.ui.mods.ModFragment3

class SkinFragment1 : Fragment(){


    /**
     * The ViewModel is fetched from the activity's store, so this fragment shares localMod and
     * download with the activity's other fragments; the factory lambda only runs when no instance
     * exists yet, and lazy delays the lookup until first use.
     */
    val viewModel : ModViewModel by lazy {
        ViewModelProviders.of(requireActivity(), BaseViewModelFactory { ModViewModel(requireActivity()) }).get(ModViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_skin, container, false)
        return view
    }


    /**
     * Called after onCreateView, so requireView() below returns the inflated fragment_skin layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)



        // Both ad paths share the same native ad view: with App.isDe true the view is hidden and
        // no ad is requested.
        if(!App.isDe) {
            // The lambda passed to loadNative and the observer on its result both feed the same
            // nativeAd view, one through setCustomNativeAd and one through setNativeAd; the safe
            // call skips the update when the layout has no such view.
            App.loadNative(requireContext(), "click7_all", "show7_all"){
               if(!isAdded) return@loadNative
               requireView().findViewById<TemplateView>(R.id.nativeAd)?.setCustomNativeAd(it)
            }.observeForever {

                // The observer is registered with observeForever and so outlives the fragment;
                // this check, as in the custom ad's lambda above, stops requireView from throwing
                // after the fragment is detached.
                if(!isAdded) return@observeForever

                // A null value is ignored, so the view keeps whatever ad it already shows.
                if(it != null){
                    requireView().findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
                }
            }
        } else {
            val templateView = requireView().findViewById<TemplateView>(R.id.nativeAd)
            templateView.visibility = View.GONE
        }


        // With no localMod, nothing below runs: no pager adapter, no receiver and no download list
        // are set up.
        val localMod = viewModel.localMod
        if(localMod!= null) {
            val images = localMod.images
            if(images != null){
                // Uses this fragment's child fragment manager, so the page fragments go with it.
                requireView().findViewById<ViewPager>(R.id.viewPager).adapter =  PageAdapter(childFragmentManager, images)
            }


            // Tracks download progress broadcasts and updates the matching item in the list
            receiver = object : BroadcastReceiver() {

                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null) {
                        // Each broadcast is read as a ProgressDownload stored under "item", and
                        // its id is compared with each Download's fileName.
                        val p = intent.getSerializableExtra("item") as ProgressDownload
                        requireView().findViewById<RecyclerView>(R.id.recyclerDownloads)?.run {
                            (adapter as DownloadAdapter?)?.run {
                                // The loop checks every item, so each entry whose fileName matches
                                // the id is handled. For example, progress 40 keeps the indicator
                                // showing, while 100 marks the entry done and leaves the screen.
                                for (i in 0 until this.list.size) {
                                    val item = list[i]
                                    if (item.fileName == p.id) {
                                        // A failed download (progress -1) hides the activity's
                                        // progress indicator and other broadcasts below 100 only
                                        // keep it showing; only a value of 100 or more marks the
                                        // item downloaded and refreshes its row.
                                        if (p.progress < 0) {
                                            (requireActivity() as SkinActivity).hideProgress()
                                        } else if (p.progress < 100) {
                                            (requireActivity() as SkinActivity).showProgress()

                                        } else {
                                            // The flag is set before notifyItemChanged so the
                                            // redrawn row shows the item as downloaded; storing
                                            // the item in viewModel.download is how ModFragment3
                                            // receives it.
                                            item.download = true
                                            viewModel.download = item
                                            requireActivity().run {
                                                (this as SkinActivity).hideProgress()
                                                notifyItemChanged(i)
                                                (requireActivity() as SkinActivity).setModFragment( ModFragment3())
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Registered on the activity rather than the fragment, and not exported, so only
            // broadcasts from inside this app reach it; it is unregistered with the view.
            ContextCompat.registerReceiver(
                requireActivity(),
                receiver,
                IntentFilter("message_progress"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )




            if(localMod.downloads != null){
                // Each flag is recomputed from disk, true only when the file FileUtil.getFile
                // gives for its fileName exists, so files from an earlier session already show as
                // downloaded.
                for (i in 0 until localMod.downloads!!.size) {
                    localMod.downloads!![i].download =
                        FileUtil.getFile(requireContext(), localMod.downloads!![i].fileName)
                            .exists()
                }
                requireView().findViewById<RecyclerView>(R.id.recyclerDownloads).layoutManager =
                    LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                requireView().findViewById<RecyclerView>(R.id.recyclerDownloads).adapter =
                    DownloadAdapter(
                        requireContext(),
                        localMod.downloads!!,
                        object : DownloadAdapter.DownloadListener {
                            // The progress indicator covers the ad load. Each ad callback that
                            // runs while the fragment is attached hides it and opens its own
                            // dialog, whose install button dismisses that dialog and then starts
                            // the download for this position.
                            override fun onDownload(download: Download, position: Int) {

                                (requireActivity() as SkinActivity).showProgress()

                                if(!App.isDe) {
                                    App.loadNative(requireContext(), "click7_all", "show7_all"){
                                        if(!isAdded) return@loadNative

                                        (requireActivity() as SkinActivity).hideProgress()
                                        // Inflated with no parent because the view goes straight
                                        // into the dialog as its content.
                                        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_skin,null,false)
                                        view.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)?.setCustomNativeAd(it)
                                        val alertDialog = AlertDialog.Builder(requireContext()).setView(view).show()
                                        view.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall).setOnClickListener(object : View.OnClickListener{
                                            override fun onClick(v: View?) {
                                                alertDialog.dismiss()
                                                (requireActivity() as SkinActivity).startDownload(
                                                    localMod,
                                                    position
                                                )
                                            }
                                        })
                                     }.observeForever {

                                    if(!isAdded) return@observeForever

                                    (requireActivity() as SkinActivity).hideProgress()
                                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_skin,null,false)


                                    // A null value still opens the dialog, only without an ad in
                                    // it.
                                    if(it != null){
                                        view.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)?.setNativeAd(it)
                                    }
                                    val alertDialog = AlertDialog.Builder(requireContext()).setView(view).show()
                                    view.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall).setOnClickListener(object : View.OnClickListener{
                                        override fun onClick(v: View?) {
                                            alertDialog.dismiss()
                                            (requireActivity() as SkinActivity).startDownload(
                                                localMod,
                                                position
                                            )
                                        }
                                    })

                                }} else {
                                    // With App.isDe there is no dialog, and the download starts at
                                    // once.
                                    requireView().findViewById<TemplateView>(R.id.nativeAd).visibility = View.GONE
                                    (requireActivity() as SkinActivity).startDownload(localMod, position)
                                }
                            }

                            // Skips the broadcast path entirely: the given Download goes to the
                            // ViewModel and ModFragment3 replaces this screen immediately.
                            override fun onDone(download: Download, position: Int) {
                                viewModel.download = download
                                (requireActivity() as SkinActivity).setModFragment( ModFragment3())
                            }
                        })
            }

        }
    }

    /**
     * Stays null when localMod was null, so onDestroyView then has nothing to unregister.
     */
    var receiver : BroadcastReceiver? = null

    override fun onDestroyView() {
        // Unregistered on the activity, the same context it was registered with; clearing the
        // field afterwards stops a later call from unregistering it twice.
        receiver?.let { requireActivity().unregisterReceiver(it) }
        receiver = null
        super.onDestroyView()
    }


    /**
     * Builds one FragmentImage per Image from its url; FragmentStatePagerAdapter can drop pages
     * that are off screen and call getItem again when they return.
     */
    class PageAdapter(fragmentManager: FragmentManager , var list : List<Image>): FragmentStatePagerAdapter(fragmentManager){
        override fun getCount(): Int {
           // An empty list gives a pager with no pages.
           return list.size
        }

        override fun getItem(position: Int): Fragment {
            // Positions run from 0 to getCount() - 1, so every index maps to one entry of list.
            return FragmentImage.getInstance(list[position].url)
        }
    }
}
