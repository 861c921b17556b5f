/*
 * Declares the Retrofit endpoints for listings, pages and a custom object. create() builds one
 * shared client with converters, logging and redirect handling, and caches it.
 */
package com.alvara.rest

import com.alvara.CustomNative
import com.alvara.model.Mod
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface RestApi {

    /**
     * The full address passed in replaces BASE_URL for this call.
     */
    @GET
    fun checkTds(
        @Url url: String
    ): Call<String>

    @GET("/customNative1")
    fun getCustom(): Call<CustomNative>

    @GET("/skinsUnicorn")
    fun getSkins(
        @Query("title") sort: String,
        @Query("page") page: Int
    ): Call<ArrayList<Mod>>

    @GET("/modsFnFStas")
    fun getAllAddons(
        @Query("sort") sort: String,
        @Query("page") page: Int
    ): Call<ArrayList<Mod>>

    @POST("/pageFnFStas")
    fun getPage(@Body mod: Mod): Call<Mod>

    companion object {
        // Read only when create() first builds the client, so later changes do not reach the
        // cached instance.
        var BASE_URL: String = "https://skins-api.example"

        @Volatile
        private var INSTANCE: RestApi? = null

        fun create(): RestApi {

            return INSTANCE ?: synchronized(this) {
                // Scalars is registered before Gson, so String responses such as checkTds come
                // back as plain text.
                val retrofit = Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(
                        OkHttpClient.Builder().apply {
                            val logging = HttpLoggingInterceptor()
                            logging.level = HttpLoggingInterceptor.Level.BODY
                            // Redirect responses are returned to the caller as-is instead of being
                            // followed.
                            followRedirects(false)
                            addInterceptor(logging)
                        }.build()
                    ).build()
                retrofit.create(RestApi::class.java).apply {
                    INSTANCE = this
                }

            }
        }
    }
}
