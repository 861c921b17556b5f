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
        /**
         * Volatile lets the unsynchronized fast path see an instance published by another thread.
         */
        @Volatile
        private var INSTANCE: DataBase? = null

        fun getDatabase(context: Context): DataBase {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            // Two threads that both see null can each build a database in turn, because INSTANCE
            // is not checked again inside the lock.
            synchronized(this) {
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
