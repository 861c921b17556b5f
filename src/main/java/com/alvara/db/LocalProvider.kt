/*
 * Thin wrapper that reaches the DAO through the shared database instance.
 */
package com.alvara.db

import android.content.Context

import com.alvara.model.Mod

class LocalProvider(var context: Context) {
    var dataBase: DataBase = DataBase.getDatabase(context)
    fun getFavs(): ArrayList<Mod> {
        val favs = dataBase.getUserDao().getFavs()
        // Always returns a fresh mutable list, empty when the query gives null.
        return if (favs != null) ArrayList(favs) else ArrayList()
    }

    fun insert(item: Mod) {
        dataBase.getUserDao().insert(item)
    }

    fun delete(item: Mod) {
        dataBase.getUserDao().delete(item)
    }

}
