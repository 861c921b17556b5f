/*
 * Shows a paged list of Mod items in a RecyclerView, filled from LiveData supplied by
 * MainViewModel. The refresh flag is shared by the scroll listener and both page observers: it is
 * set to true before a page is requested and cleared when the page arrives, so no second request
 * is made while one is pending. The first page replaces the adapter's list, and later pages from
 * getNext are appended to it. Tapping an item either opens ModActivity straight away or first
 * loads a native ad into a download dialog whose install button opens ModActivity. Toggling an
 * item's fav state inserts it into or deletes it from viewModel.dbProvider.
 */
package com.alvara.ui.mods

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.LinearScrollListener
import com.alvara.MainActivity
import com.alvara.MainViewModel
import com.alvara.R
import com.alvara.ads.TemplateView
import com.alvara.adapters.ModAdapter
import com.alvara.model.Mod
import com.yandex.metrica.YandexMetrica

class ModsFragment : Fragment() {
    /**
     * Acts as the loading flag: true from a page request until that page's observer runs, and
     * reported to the scroll listener through isLoading.
     */
    var refresh = false
    /**
     * Built lazily on first use, so requireActivity is only called once the fragment is attached;
     * the factory lambda hands ViewModelProviders a MainViewModel built with the activity.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            MainViewModel(requireActivity())
        }).get(MainViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Runs after onCreateView, so requireView here returns the inflated fragment_home layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
       App.showInter()
        // The "1_list" preference makes this event report only once per install, on the first time
        // the list is opened.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("1_list", false).not()
        ) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean(
                    "1_list",
                    true
                ).apply()
            YandexMetrica.reportEvent("1_list")
        }
        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(requireActivity())
        // The adapter starts with an empty list; the getMods observer below fills it.
        rv.adapter = ModAdapter(requireContext(), arrayListOf(), object : ModAdapter.OnShowDialog {
            override fun onShow(item: Mod) {
                // The download dialog with a native ad is shown unless the locale is DE only
                if (App.isRu || App.isDe == false || App.isPT == true) {
                    (requireActivity() as MainActivity).showProgress()
                    // The dialog can be built from two places: this callback, which passes its ad
                    // to setCustomNativeAd, and the observer on the returned LiveData, which uses
                    // setNativeAd. Both check isAdded because the ad may arrive after the fragment
                    // has been detached, when requireContext and requireActivity would throw.
                    App.loadNative(requireContext(), "click2_dialog", "show2_dialog") {
                        if (!isAdded) return@loadNative
                        // Same once-only pattern as "1_list", keyed on "2_dialog".
                        if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                                .getBoolean("2_dialog", false).not()
                        ) {
                            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean(
                                "2_dialog",
                                true
                            ).apply()
                            YandexMetrica.reportEvent("2_dialog")
                        }
                        (requireActivity() as MainActivity).hideProgress()
                        val dialogView =
                            LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_mod, null, false)
                        // The view ids come from the com.fnf.mod.friday.night.mcpeaddons R class,
                        // not from com.alvara.R.
                        val ad = dialogView.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)
                        ad?.setCustomNativeAd(it)
                        val dialog =  AlertDialog.Builder(requireContext())
                            .setView(dialogView)
                            .show()
                        dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall).setOnClickListener {
                            dialog.dismiss()
                            ModActivity.showActivity(requireActivity() as MainActivity, item)
                        }
                    }.observeForever(object : Observer<UnifiedNativeAd?> {
                        override fun onChanged(nativeAd: UnifiedNativeAd?) {
                            if (!isAdded) {
                                return
                            }
                            if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                                    .getBoolean("2_dialog", false).not()
                            ) {
                                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean(
                                    "2_dialog",
                                    true
                                ).apply()
                                YandexMetrica.reportEvent("2_dialog")
                            }
                            (requireActivity() as MainActivity).hideProgress()
                            val dialogView =
                                LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_mod, null, false)
                            val ad = dialogView.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)
                            // A null ad still shows the dialog, just with nothing set on the
                            // TemplateView.
                            nativeAd?.let {
                                ad?.setNativeAd(it)
                            }
                           val dialog =  AlertDialog.Builder(requireContext())
                                .setView(dialogView)
                                .show()
                            dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall).setOnClickListener {
                                dialog.dismiss()
                                ModActivity.showActivity(requireActivity() as MainActivity, item)
                            }
                        }

                    })


                }

                else {
                    // Otherwise the item opens with no progress indicator, ad or dialog.
                    ModActivity.showActivity(requireActivity() as MainActivity, item)
                }
            }

            // Saves the item's current fav value: true inserts the item into dbProvider, false
            // deletes it.
            override fun actionItem(item: Mod, position: Int) {
                if (item.fav) {
                    viewModel.dbProvider.insert(item)
                }
                else{
                    viewModel.dbProvider.delete(item)
                }
            }
        })
        rv.setOnScrollListener(object : LinearScrollListener(rv.layoutManager as LinearLayoutManager) {
            override fun loadMoreItems() {
                getNext()
            }

            // Returning refresh lets the listener hold off while a page is still loading.
            override fun isLoading(): Boolean {
                return refresh
            }
        })
        // Set before observing, so a scroll that happens before the first page arrives does not
        // also call getNext.
        refresh = true

        // Observed for the view's life; each delivery replaces the adapter's whole list.
        viewModel.getMods().observe(viewLifecycleOwner, object : Observer<ArrayList<Mod>> {
            override fun onChanged(t: ArrayList<Mod>) {
                // The tabs can remove this screen before its page arrives.
                if (!isAdded) return
                refresh = false
                // The progress bar is only hidden here, after the first page has arrived.
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.isVisible = false
                (requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    ?.adapter as ModAdapter?)?.run {
                    // Replaces the whole list, so notifyDataSetChanged redraws every row.
                    setList(t)
                    notifyDataSetChanged()
                }
            }

        })

    }

    /**
     * Each call adds an observer to whatever getNextMods returns; the observer is bound to
     * viewLifecycleOwner and goes away with the view.
     */
    fun getNext() {
        refresh = true
        viewModel.getNextMods().observe(viewLifecycleOwner, object : Observer<ArrayList<Mod>> {
            override fun onChanged(t: ArrayList<Mod>) {
                // The tabs can remove this screen before its page arrives.
                if (!isAdded) return
                refresh = false
                (requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    ?.adapter as ModAdapter?)?.run {
                    // For example, with 20 rows and a page of 10, the new rows take positions 20
                    // to 29, so the call is notifyItemRangeInserted(20, 10).
                    val oldSize = list.size
                    list.addAll(t)
                    notifyItemRangeInserted(oldSize, t.size)
                }
            }
        })
    }

}
