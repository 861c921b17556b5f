/*
 * Room database holding the Mod table, with list columns converted by DataConverter. getDatabase
 * builds it lazily once per process and returns the same instance afterwards. Version 2 with
 * destructive fallback means a schema change without a migration wipes stored rows.
 */
package com.alvara.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.alvara.model.Mod

@Database(entities = [Mod::class], version = 2)
@TypeConverters(DataConverter::class)
abstract class DataBase : RoomDatabase() {
    abstract fun getUserDao(): DbDao

    companion object {
        @Volatile
        private var INSTANCE: DataBase? = null

        fun getDatabase(context: Context): DataBase {
            // The volatile field is read once into a local, so the null check and the return see
            // the same value.
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            // Checked again inside the lock, so two threads that both saw null build one database.
            synchronized(this) {
                INSTANCE?.let { return it }
                // The application context keeps the database from holding an Activity.
                // allowMainThreadQueries lets DAO calls run on the UI thread without Room
                // throwing.
                val instance: DataBase = Room.databaseBuilder(
                    context.applicationContext,
                    DataBase::class.java, "database"
                ).fallbackToDestructiveMigration().allowMainThreadQueries().build()
                INSTANCE = instance
                return instance
            }
        }
    }


}
