/*
 * Loads pages of mods and skins from restProvider and marks each item as a favourite when the user
 * DAO has an entry for its url. Each call makes a new MutableLiveData, observes the rest result
 * with observeForever and reposts only non-null lists. The page counter is shared by mods and
 * skins: getMods and getSkins reset it to 1, and getNextMods and getNextSkins ask for page+1.
 * getFavs reads the database directly and returns at once.
 */
package com.alvara

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.alvara.model.Mod

class MainViewModel(var context: Context) : BaseViewModel(context) {

    /**
     * The last page delivered, shared by both lists, so loading skins after mods restarts the
     * count.
     */
    var page = 1


    fun checkTds(url: String): MutableLiveData<String> {
        val data = MutableLiveData<String>()
        // Null results are dropped, so the caller's LiveData never receives one.
        restProvider.checkTds(url).observeForever {
            if (it != null) {
                data.postValue(it)
            }
        }
        return data
    }

    fun getMods(): MutableLiveData<ArrayList<Mod>> {
        page = 1
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getMods("", page).observeForever {
            if (it != null) {
                // One DAO lookup per item: fav is true when getItem finds a row for the item's
                // url.
                it?.forEach {
                    it.fav = dbProvider.dataBase.getUserDao().getItem(it.url) != null
                }
                data.postValue(it)
            }
        }
        return data
    }

    fun getSkins(): MutableLiveData<ArrayList<Mod>> {
        page = 1
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getSkins("", page).observeForever {
            if (it != null) {
                it?.forEach {
                    it.fav = dbProvider.dataBase.getUserDao().getItem(it.url) != null
                }
                data.postValue(it)
            }
        }
        return data
    }

    fun getFavs(): ArrayList<Mod> {
        // A null list from the DAO becomes an empty ArrayList.
        return ArrayList(dbProvider.dataBase.getUserDao().getFavs() ?: mutableListOf())
    }

    fun getNextMods(): MutableLiveData<ArrayList<Mod>> {
        val data = MutableLiveData<ArrayList<Mod>>()
        // page is advanced only once a page arrives. After getMods, page is 1; this call asks for
        // 2 and sets page to 2. A null reply leaves it at 1, so page 2 is asked for again.
        restProvider.getMods("", page+1).observeForever {
            if (it != null) {
                page++
                it?.forEach {
                    it.fav = dbProvider.dataBase.getUserDao().getItem(it.url) != null
                }
                data.postValue(it)
            }
        }
        return data
    }

    fun getNextSkins(): MutableLiveData<ArrayList<Mod>> {
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getSkins("", page+1).observeForever {
            if (it != null) {
                page++
                it?.forEach {
                    it.fav = dbProvider.dataBase.getUserDao().getItem(it.url) != null
                }
                data.postValue(it)
            }
        }
        return data
    }



}
