/*
 * Lets Room store ArrayList<Download> and ArrayList<Image> fields as JSON text, using Gson in both
 * directions.
 */
package com.alvara.db

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alvara.model.Download
import com.alvara.model.Image

class DataConverter {


    @TypeConverter
    fun fromDownloads(list: ArrayList<Download>?): String? {
        return Gson().toJson(list)
    }

    @TypeConverter
    fun toDownloads(data: String?): ArrayList<Download>? {
        // The anonymous TypeToken keeps the generic element type, so Gson builds Download objects
        // instead of generic maps.
        return Gson().fromJson(data, object : TypeToken<ArrayList<Download>>() {}.type)
    }

    @TypeConverter
    fun fromImages(list: ArrayList<Image>?): String? {
        return Gson().toJson(list)
    }

    @TypeConverter
    fun toImages(data: String?): ArrayList<Image>? {
        return Gson().fromJson(data, object : TypeToken<ArrayList<Image>>() {}.type)
    }
}
