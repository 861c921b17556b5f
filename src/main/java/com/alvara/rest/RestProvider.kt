package com.alvara.rest

import androidx.lifecycle.MutableLiveData
import com.alvara.CustomNative
import com.alvara.model.Mod
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs each request asynchronously and posts its result, or null when the call fails, into the
 * returned LiveData.
 */
class RestProvider {

    /**
     * The client follows no redirects, so the posted value is the Location the check redirects to.
     */
    fun checkTds(url: String): MutableLiveData<String> {
        // postValue may be called from the callback thread; observers get the value on the main
        // thread.
        val data = MutableLiveData<String>()
        RestApi.create().checkTds(url).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Posted for any response code; the header lookup ignores case and gives null when
                // the header is absent.
                data.postValue(response.headers()["Location"])
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                data.postValue(null)
            }
        })
        return data
    }

    fun getCustom(): MutableLiveData<CustomNative> {
        return load(RestApi.create().getCustom())
    }

    fun getMods(sort: String, page: Int): MutableLiveData<ArrayList<Mod>> {
        return load(RestApi.create().getAllAddons(sort, page))
    }

    fun getSkins(sort: String, page: Int): MutableLiveData<ArrayList<Mod>> {
        return load(RestApi.create().getSkins(sort, page))
    }

    fun getMod(mod: Mod): MutableLiveData<Mod> {
        return load(RestApi.create().getPage(mod))
    }

    private fun <T> load(call: Call<T>): MutableLiveData<T> {
        // A fresh LiveData per call; it keeps the posted value, so an observer added after the
        // response still receives it.
        val data = MutableLiveData<T>()
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // An unsuccessful response has no body, so it posts null too.
                data.postValue(response.body())
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                data.postValue(null)
            }
        })
        return data
    }
}
