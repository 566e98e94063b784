/*
 * Writes four typed settings taken from the command line into a preferences file, then reads each
 * back and prints it. Between the two steps it joins the child jobs of the store's scope, so the
 * reads see the writes.
 */
package com.peldalio.tech.preference

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import java.io.File

// Arguments: file.preferences_pb text comma,separated,set number true|false
fun main(args: Array<String>) {
    val dataStore = PreferenceDataStoreFactory.create { File(args[0]) }
    // Kept so that the writes' child jobs can be joined below.
    val job = Job()
    val store = PreferencesPreferenceDataStore(CoroutineScope(Dispatchers.Default + job), dataStore)
    store.putString("name", args[1])
    store.putStringSet("colours", args[2].split(",").toMutableSet())
    // toInt throws NumberFormatException on non-numeric text, which ends the run.
    store.putInt("count", args[3].toInt())
    store.putBoolean("enabled", args[4].toBoolean())
    // Puts return at once: wait for the writes.
    runBlocking { job.children.forEach { it.join() } }
    println(store.getString("name", "none"))
    println(store.getStringSet("colours", null))
    println(store.getInt("count", 0))
    println(store.getBoolean("enabled", false))
}
