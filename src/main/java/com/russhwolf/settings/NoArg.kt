package com.russhwolf.settings

import android.content.Context

/**
 * Application context used to create the default [Settings]; it must be set before [Settings] is called.
 */
internal var appContext: Context? = null

fun Settings(): Settings {
    val preferences = appContext!!.getSharedPreferences("${appContext!!.packageName}_preferences", Context.MODE_PRIVATE)
    return SharedPreferencesSettings(preferences)
}
