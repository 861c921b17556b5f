/*
 * Lists the saved favourites in a RecyclerView using the shared home layout. An empty ModAdapter
 * is attached first, and two seconds later the favourites from MainViewModel are loaded into it.
 * Tapping an item opens a detail screen. The action deletes the item from the database and from
 * the list.
 */
package com.alvara.ui.favs

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvara.BaseViewModelFactory
import com.alvara.MainActivity
import com.alvara.MainViewModel
import com.alvara.R
import com.alvara.adapters.ModAdapter
import com.alvara.model.Mod
import com.alvara.ui.mods.ModActivity
import com.alvara.ui.skins.SkinActivity

class FavoriteFragment : Fragment() {

    /**
     * Created on first access with the hosting activity and scoped to this fragment.
     */
    val viewModel by lazy {
        val factory = BaseViewModelFactory { MainViewModel(requireActivity()) }
        ViewModelProviders.of(this, factory).get(MainViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setLayoutManager(LinearLayoutManager(requireActivity()))

        val adapter = ModAdapter(
            requireContext(),
            ArrayList(),
            object : ModAdapter.OnShowDialog {
                override fun onShow(item: Mod) {
                    // Any type containing "mod" opens ModActivity, and every other type, such as
                    // "skin", opens SkinActivity; the host must be MainActivity for the cast to
                    // succeed.
                    if (item.type.contains("mod")) {
                        ModActivity.showActivity((requireActivity() as MainActivity), item)
                    } else {
                        SkinActivity.showActivity((requireActivity() as MainActivity), item)
                    }
                }

                override fun actionItem(item: Mod, position: Int) {
                    viewModel.dbProvider.delete(item)
                    val adapter =
                        requireView().findViewById<RecyclerView?>(R.id.recyclerView)?.adapter as ModAdapter?
                    if (adapter != null) {
                        // The database row is removed first, then the same position is dropped
                        // from the adapter's list and the whole list is refreshed.
                        adapter.list.removeAt(position)
                        adapter.notifyDataSetChanged()
                    }
                }

            })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        Handler().postDelayed({
            // This check is needed because the callback fires two seconds later, when the fragment
            // may already be detached and requireView would throw.
            if (isAdded) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.GONE
                adapter.setList(viewModel.getFavs())
                adapter.notifyDataSetChanged()
            }
        }, 2000)
    }
}
