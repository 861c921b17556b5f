/*
 * Fetches one mod's details from restProvider, keeps the latest reply in localMod, and reposts it
 * only when non-null.
 */
package com.alvara

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.alvara.model.Download
import com.alvara.model.Mod

class ModViewModel(var context: Context) : BaseViewModel(context) {
    var localMod: Mod? = null
    var download: Download? = null


    fun getMod(mod: Mod): MutableLiveData<Mod> {
        val data = MutableLiveData<Mod>()
        restProvider.getMod(mod).observeForever {
            // Overwritten even by null, so localMod always holds the most recent reply.
            localMod = it
            if (localMod != null)
                data.postValue(localMod)
        }
        return data
    }


}
