package com.melretra.utils

import android.content.Context
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

const val PREFS_ACCESS_TOKEN = "PREFS_ACCESS_TOKEN"
const val PREFS_USER = "PREFS_USER"
const val PREFS_NEW_USER = "PREFS_NEW_USER"
const val PREFS_MODE_OFFLINE = "PREFS_MODE_OFFLINE"
const val PREFS_ONLY_WIFI = "PREFS_ONLY_WIFI"
const val PREFS_PASS = "PREFS_PASS"

/**
 * App preferences in one private SharedPreferences file. Objects are stored as JSON strings.
 */
class ModelPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("melretra_prefs", Context.MODE_PRIVATE)

    /** Null when nothing is stored under [key]. */
    fun <T> getObject(key: String, type: Class<T>): T? =
            prefs.getString(key, null)?.let { om.readValue(it, type) }

    fun putObject(key: String, value: Any) = saveString(key, om.writeValueAsString(value))

    fun hasPreference(key: String) = prefs.contains(key)

    fun removeObject(key: String) = prefs.edit().remove(key).apply()

    /** False when nothing is stored under [key]. */
    fun getValueBoolean(key: String) = prefs.getBoolean(key, false)

    fun saveBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /** Empty when nothing is stored under [key]. */
    fun getValueString(key: String): String = prefs.getString(key, "")!!

    fun saveString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    companion object {
        /** Unknown properties are ignored, as in ServiceGenerator. */
        private val om = ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).registerKotlinModule()
    }
}
