/*
 * Lists a mod's downloadable files and moves the user on once one of them is on disk. The
 * activity-scoped ModViewModel supplies the mod in localMod and receives the chosen Download in
 * its download field. Rows come from a DownloadAdapter whose listener either starts a download
 * through ModActivity, sometimes after a native-ad dialog, or, for a file already present, goes
 * straight to ModFragment3. A broadcast receiver registered in onActivityCreated follows download
 * progress and makes the same hand-off on completion. onDestroyView unregisters it, so the
 * receiver lives only as long as the view.
 */
package com.alvara.ui.mods

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.rewarded.RewardedAd
import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.ModViewModel
import com.alvara.R
import com.alvara.adapters.DownloadAdapter
import com.alvara.ads.TemplateView
import com.alvara.model.Download
import com.alvara.service.FileUtil
import com.alvara.service.ProgressDownload

class ModFragment2 : Fragment() {

    /**
     * Set only when localMod is non-null and stays null otherwise, which lets onDestroyView skip
     * unregistering.
     */
    var receiver: BroadcastReceiver? = null
    var mRewardedAd: RewardedAd? = null


    /**
     * Scoped to the activity rather than the fragment, so ModFragment2 and ModFragment3 share one
     * ModViewModel instance; the factory lambda runs only when no instance exists yet for that
     * activity.
     */
    val viewModel by lazy {
        ViewModelProviders.of(
            requireActivity(),
            BaseViewModelFactory { ModViewModel(requireActivity()) }).get(ModViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mod_2, container, false)
    }

    /**
     * The view inflated in onCreateView already exists here, which is why the view!! lookups below
     * are expected to find it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Two routes can fill the same nativeAd slot: the lambda receives a custom ad and the
        // observed value a standard one. Each checks isAdded first because either may arrive after
        // the fragment has left its activity.
        App.loadNative(requireContext(), "click5_install", "show5_install") {
            if (!isAdded) return@loadNative
            view!!.findViewById<TemplateView>(R.id.nativeAd).setCustomNativeAd(it)
        }.observeForever {
            if (!isAdded) return@observeForever
            if (it != null) {
                view!!.findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
            }
        }

        App.showInter()

        val mod = viewModel.localMod

        // With no local mod, no receiver is registered and the list is never filled.
        if (mod != null) {

            // Tracks download progress broadcasts and moves on once a file is complete
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null) {
                        // A broadcast without a ProgressDownload under "item" is passed over.
                        val item = intent.getSerializableExtra("item") as? ProgressDownload ?: return
                        val adapter =
                            view!!.findViewById<RecyclerView>(R.id.recyclerDownloads)?.adapter
                        if (adapter != null) {
                            val downloadAdapter = adapter as DownloadAdapter
                            if (downloadAdapter != null) {
                                // The whole list is scanned rather than stopping at the first hit,
                                // so every row whose fileName equals the broadcast id gets the
                                // same update.
                                for (i in 0 until downloadAdapter.list.size) {
                                    val obj = downloadAdapter.list[i]
                                    if (obj.fileName == item.id) {
                                        // A failed download (progress -1) hides the spinner, any
                                        // other progress below 100 only keeps it visible. A
                                        // value of 100 or more marks the row as done, stores it,
                                        // refreshes it and moves on to ModFragment3.
                                        if (item.progress < 0) {
                                            (requireActivity() as ModActivity).hideProgress()
                                        } else if (item.progress < 100) {
                                            (requireActivity() as ModActivity).showProgress()
                                        } else {
                                            // The row is flagged and stored in the view model
                                            // before ModFragment3 replaces this fragment, so the
                                            // shared view model already holds the finished
                                            // download when the next screen is set.
                                            obj.download = true
                                            viewModel.download = obj
                                            (requireActivity() as ModActivity).hideProgress()
                                            // Only this position is redrawn, and the rest of the
                                            // list is left as it is.
                                            downloadAdapter.notifyItemChanged(i)
                                            (requireActivity() as ModActivity).setModFragment(
                                                ModFragment3()
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The action string must match the one the download sender broadcasts, or no progress
            // will ever arrive. Not exported: only this app's broadcasts reach it; it is
            // unregistered with the view.
            ContextCompat.registerReceiver(
                requireActivity(),
                receiver,
                IntentFilter("message_progress"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            // Without downloads, the recycler gets no layout manager or adapter.
            val downloads = mod.downloads
            if (downloads != null) {
                for (download in downloads) {
                    // Download state is read from disk each time rather than kept from before. For
                    // example, a mod with three files, one of them fetched earlier, shows one done
                    // row and two pending ones.
                    val file = FileUtil.getFile(requireContext(), download.fileName)
                    download.download = file.exists()
                }
                // Logs only the row count, at error level under the tag "tr".
                Log.e("tr", "size ${downloads.size}")
                view!!.findViewById<RecyclerView>(R.id.recyclerDownloads).layoutManager =
                    LinearLayoutManager(requireContext())
                view!!.findViewById<RecyclerView>(R.id.recyclerDownloads).adapter =
                    DownloadAdapter(
                        requireContext(),
                        downloads,
                        object : DownloadAdapter.DownloadListener {
                            // Position is the adapter position of the tapped row and is passed to
                            // startDownload together with the whole mod, not the Download object
                            // itself.
                            override fun onDownload(download: Download, position: Int) {

                                // In these regions a native-ad dialog is shown before the download starts
                                if (App.isRu || App.isCom || App.isDe || App.isPT) {
                                    (requireActivity() as ModActivity).showProgress()
                                    // Both callbacks build the same dialog and wire the same
                                    // install button. They differ only in which ad type fills it,
                                    // and the observed one leaves the slot empty when its value is
                                    // null.
                                    App.loadNative(requireContext(),"click6_dialoginstall", "show6_dialoginstall") {
                                        if (!isAdded) return@loadNative
                                        (requireActivity() as ModActivity).hideProgress()
                                        val dialogView =
                                            LayoutInflater.from(requireContext()).inflate(
                                                R.layout.dialod_download_3,
                                                null,
                                                false
                                            )
                                        dialogView.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)?.setCustomNativeAd(it)

                                        dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.itemTitle).text =
                                            download.title

                                        val alertDialog =
                                            AlertDialog.Builder(requireContext()).setView(dialogView)
                                                .show()

                                        (dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall)).setOnClickListener {
                                            // The dialog is closed before the interstitial call
                                            // and the download start, so it does not stay open
                                            // behind them.
                                            alertDialog.dismiss()
                                            App.showInter()
                                            (requireActivity() as ModActivity).startDownload(
                                                mod,
                                                position
                                            )

                                        }
                                    }.observeForever {
                                        // If the fragment is gone, this path shows no dialog and
                                        // starts no download.
                                        if (!isAdded) return@observeForever

                                        (requireActivity() as ModActivity).hideProgress()
                                        val dialogView = LayoutInflater.from(requireContext()).inflate(
                                            R.layout.dialod_download_3,
                                            null,
                                            false
                                        )
                                        if (it != null) {
                                            dialogView.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)
                                                ?.setNativeAd(it)
                                        }
                                        dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.itemTitle).text =
                                            download.title

                                        val alertDialog =
                                            AlertDialog.Builder(requireContext()).setView(dialogView)
                                                .show()

                                        (dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall)).setOnClickListener {
                                            alertDialog.dismiss()
                                            App.showInter()
                                            (requireActivity() as ModActivity).startDownload(
                                                mod,
                                                position
                                            )

                                        }
                                    }
                                } else {
                                    (requireActivity() as ModActivity).startDownload(
                                        mod,
                                        position
                                    )
                                }
                            }

                            // Reached for a row already on disk, so no download or progress
                            // broadcast is needed before moving on.
                            override fun onDone(download: Download, position: Int) {

                                viewModel.download = download
                                (requireActivity() as ModActivity).setModFragment(
                                    ModFragment3()
                                )
                            }
                        })
            }
        }
    }

    override fun onDestroyView() {
        // Unregistered against the activity, the same context it was registered with. Clearing the
        // field afterwards keeps a second call from unregistering twice.
        receiver?.let { requireActivity().unregisterReceiver(it) }
        receiver = null
        super.onDestroyView()
    }
}
