/*
 * Shows a mod's first detail screen from the activity-scoped ModViewModel: a vertical list of its
 * images, its HTML description, and two native ad slots filled one after the other through
 * App.loadNative. Each loadNative call reports either through its trailing lambda, which passes a
 * custom ad to setCustomNativeAd, or through the value it returns, whose observer passes a
 * non-null ad to setNativeAd. The next button moves the host ModActivity to ModFragment2. It does
 * so directly unless App.isCom or App.isEs is set; then a progress indicator, an ad load and a
 * dialog with an install button come first. The host activity must be a ModActivity, since every
 * navigation step casts to it.
 */
package com.alvara.ui.mods

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.ModViewModel
import com.alvara.R
import com.alvara.adapters.PhotoAdapter
import com.alvara.ads.TemplateView

class ModFragment1: Fragment() {

    /**
     * Scoped to the activity, so the same ModViewModel instance, and its localMod, is shared with
     * other fragments of that activity; the factory lambda runs only when no instance is stored
     * yet.
     */
    val viewModel: ModViewModel by lazy {
        ViewModelProviders.of(requireActivity(), BaseViewModelFactory {
            ModViewModel(requireActivity())
        }).get(ModViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View?{
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mod,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        App.loadNative(requireContext(),"click3_opisanie1","show3_opisanie1"){
            // Ad results arrive asynchronously, and once the fragment is detached, requireContext
            // and view!! would throw, so the result is dropped.
            if (!isAdded) return@loadNative
            view!!.findViewById<TemplateView>(R.id.nativeAd0)?.run {
                setCustomNativeAd(it)
            }
        }.observeForever {
            if (!isAdded){
                return@observeForever
            }
            // A null result leaves the first slot untouched but still goes on to request the
            // second ad below.
            it?.run {
                view!!.findViewById<TemplateView>(R.id.nativeAd0)?.run {
                    setNativeAd(it)
                }
            }
            // The second native ad is requested once the first one has been delivered
            App.loadNative(requireContext(),"click4_opisanie2","show4_opisanie2"){
                if (!isAdded) return@loadNative
                view!!.findViewById<TemplateView>(R.id.nativeAd)?.run {
                    setCustomNativeAd(it)
                }
            }.observeForever {it1->
                if (!isAdded){
                    return@observeForever
                }
                it1?.run {
                    view!!.findViewById<TemplateView>(R.id.nativeAd)?.run {
                        setNativeAd(it1)
                    }
                }
            }
        }
        viewModel.localMod?.also {
            val images=it.images
            // With no images the RecyclerView gets neither a layout manager nor an adapter, so it
            // stays empty.
            if (images!=null) {
                view!!.findViewById<RecyclerView>(R.id.viewPager).layoutManager =
                    LinearLayoutManager(requireContext())
                view!!.findViewById<RecyclerView>(R.id.viewPager).adapter =
                    PhotoAdapter(requireContext(), images)
            }
            // The mod text is treated as HTML markup and shown as styled text.
            view!!.findViewById<TextView>(R.id.itemDescription).text = Html.fromHtml(it.text)
            view!!.findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                // When neither flag is set, no ad or dialog stands between this screen and
                // ModFragment2.
                if (!(App.isCom||App.isEs)) {
                    (requireActivity() as ModActivity).setModFragment(ModFragment2())
                }else {
                    (requireActivity() as ModActivity).showProgress()
                    // The progress indicator shown just above stays visible until one of the two
                    // result paths below hides it.
                    App.loadNative(requireContext(), "click7_all","show7_all") {
                        if (!isAdded) return@loadNative
                        (requireActivity() as ModActivity).hideProgress()
                        val dialogView=LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_2,null,false)
                        dialogView.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)?.also {tv->
                            tv.setCustomNativeAd(it)
                        }
                        val dialog=AlertDialog.Builder(requireContext()).setView(dialogView).show()
                        // Clearing the window background leaves only the inflated layout's own
                        // drawing visible.
                        dialog.window?.setBackgroundDrawable(null)
                        dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall).setOnClickListener {
                            dialog.dismiss()
                            (requireActivity() as ModActivity).setModFragment(ModFragment2())
                        }
                    }.observeForever {
                        if (!isAdded){
                            return@observeForever
                        }
                        (requireActivity() as ModActivity).hideProgress()
                        val dialogView=LayoutInflater.from(requireContext()).inflate(R.layout.dialod_download_2,null,false)
                        val templateView=dialogView.findViewById<TemplateView>(com.fnf.mod.friday.night.mcpeaddons.R.id.nativeAd)
                        // A null ad still opens the dialog, with an empty ad slot, so the install
                        // button remains reachable.
                        it?.also {
                            templateView?.setNativeAd(it)
                        }
                        val dialog=AlertDialog.Builder(requireContext()).setView(dialogView).show()
                        dialog.window?.setBackgroundDrawable(null)
                        dialogView.findViewById<TextView>(com.fnf.mod.friday.night.mcpeaddons.R.id.buttonInstall).setOnClickListener {
                            dialog.dismiss()
                            (requireActivity() as ModActivity).setModFragment(ModFragment2())
                        }
                    }
                }
            }
        }
    }
}
