/*
 * Shows skins in a two-column grid that loads page by page through MainViewModel.
 * onActivityCreated builds the adapter, grid layout and scroll listener, then observes the first
 * page. Reaching the end of the list calls getNext, which observes the next page and appends it.
 * The shared refresh flag is set before each request, cleared when a page arrives, and given to
 * the scroll listener through isLoading. Tapping an item opens SkinActivity, and the item action
 * writes the item to dbProvider or removes it, depending on its fav flag.
 */
package com.alvara.ui.skins

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.LinearScrollListener
import com.alvara.MainActivity
import com.alvara.MainViewModel
import com.alvara.R
import com.alvara.adapters.SkinAdapter
import com.alvara.model.Mod

class SkinsFragment : Fragment() {

    /**
     * Created lazily, so the factory first runs when the view model is first read, which happens
     * in onActivityCreated or later, when requireActivity can succeed.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            MainViewModel(requireActivity())
        }).get(MainViewModel::class.java) }
    /**
     * True while a page request is waiting for its result.
     */
    var refresh = false

    override fun onCreateView(
        inflater : LayoutInflater, container : ViewGroup?,
                              savedInstanceState : Bundle?) : View? {
        // Reuses fragment_home, which must contain both recyclerView and progressBar, because the
        // observers below look them up by id.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState : Bundle?) {
        super.onActivityCreated(savedInstanceState)
        App.showInter()
        val context : Context = requireContext()
        // Starts empty, and the first page replaces it in the adapter.
        val list : ArrayList<Mod> = arrayListOf()
        val adapter = SkinAdapter(context,
                                  list,
                                  object : SkinAdapter.OnShowDialog {
                                      override fun onShow(item : Mod) {
                                          SkinActivity.showActivity(requireActivity() as MainActivity, item)
                                      }

                                      override fun actionItem(item : Mod, position : Int) {
                                          // Inserts the item when fav is true and deletes it
                                          // otherwise.
                                          if (item.fav) viewModel.dbProvider.insert(item)
                                          else viewModel.dbProvider.delete(item)
                                      }
                                  })
        val gridLayoutManager = GridLayoutManager(context, 2)
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        // The first item spans both columns
        gridLayoutManager.spanSizeLookup = (object : GridLayoutManager.SpanSizeLookup() {
            // For example, position 0 returns 2 so the first item fills a whole row, and positions
            // 1 and 2 then share the next row.
            override fun getSpanSize(position : Int) : Int {
                return if (adapter != null && position == 0) 2 else 1
            }
        })
        val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = gridLayoutManager
        recycler.adapter = adapter
        // The cast succeeds because GridLayoutManager is a subclass of LinearLayoutManager.
        recycler.setOnScrollListener(object : LinearScrollListener(
            recycler.layoutManager as LinearLayoutManager) {
            override fun loadMoreItems() {
                getNext()
            }

            override fun isLoading() : Boolean {
                return refresh
            }
        })

        // Set before observing, so the listener reports a load in progress until the first page
        // arrives.
        refresh = true
        viewModel.getSkins().observe(viewLifecycleOwner, object : Observer<ArrayList<Mod>> {
            override fun onChanged(t : ArrayList<Mod>) {
                // The tabs can remove this screen before its page arrives.
                if (!isAdded) return
                refresh = false
                val progress = requireView().findViewById<ProgressBar>(R.id.progressBar)
                // The progress bar is hidden once, after the first page.
                progress?.visibility = View.GONE
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                if (recyclerView != null) {
                    val skinAdapter = recyclerView.adapter as SkinAdapter?
                    if (skinAdapter != null) {
                        skinAdapter.list.add(Mod())
                        // Assigning t makes the adapter use the view model's list, and
                        // notifyDataSetChanged redraws every row.
                        skinAdapter.list = t
                        skinAdapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    fun getNext() {
        refresh = true
        // Each call registers a new observer, tied to the view's lifecycle, on whatever
        // getNextSkins returns.
        viewModel.getNextSkins().observe(viewLifecycleOwner, object : Observer<ArrayList<Mod>> {
            override fun onChanged(t : ArrayList<Mod>) {
                // The tabs can remove this screen before its page arrives.
                if (!isAdded) return
                refresh = false
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                if (recyclerView != null) {
                    val skinAdapter = recyclerView.adapter as SkinAdapter?
                    if (skinAdapter != null) {
                        // For example, with 20 items and a page of 10, this notifies an insert of
                        // 10 items at 20, so positions 20 to 29 are added without rebinding
                        // earlier rows.
                        val oldsize = skinAdapter.list.size
                        skinAdapter.list.addAll(t)
                        skinAdapter.notifyItemRangeInserted(oldsize, t.size)
                    }
                }
            }
        })
    }
}
