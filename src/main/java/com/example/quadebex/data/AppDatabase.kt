/*
 * Builds the Room database that holds tasks. getDatabaseBuilder reads appContext, so MainActivity
 * must set it first; getRoomDatabase then turns the builder into the database.
 */
package com.example.quadebex.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Application context, set by MainActivity before anything reads it. */
lateinit var appContext: Context

@Database(entities = [TaskEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
}

fun getDatabaseBuilder(): RoomDatabase.Builder<AppDatabase> =
    Room.databaseBuilder(appContext, AppDatabase::class.java, "quadebex.db")

fun getRoomDatabase(builder: RoomDatabase.Builder<AppDatabase>): AppDatabase = builder.build()
