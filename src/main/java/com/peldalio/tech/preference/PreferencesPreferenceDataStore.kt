/*
 * Lets the androidx preference screens read and write values held in a DataStore of Preferences,
 * turning each string key into a typed key of the matching kind. Writes are launched in the given
 * coroutine scope and return at once. Reads block the calling thread until the store's current
 * snapshot arrives. A null key makes each write do nothing and each read return its default.
 */
package com.peldalio.tech.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.preference.PreferenceDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Bridge from preference ui to datastore
 *
 */
class PreferencesPreferenceDataStore(private val coroutineScope: CoroutineScope, private val dataStore: DataStore<Preferences>) : PreferenceDataStore() {

    override fun putString(key: String?, value: String?) {
        // The elvis return skips the write for a null key, while a null value removes the entry so
        // a later getString yields defValue.
        val prefKey = stringPreferencesKey(key ?: return)
        // The edit runs later in coroutineScope, so a read made right after this call may still
        // see the previous value.
        coroutineScope.launch {
            dataStore.edit { preferences ->
                if (value == null) preferences.remove(prefKey)
                else preferences[prefKey] = value
            }
        }
    }

    override fun putStringSet(key: String?, values: MutableSet<String>?) {
        val prefKey = stringSetPreferencesKey(key ?: return)
        // toSet copies the values into a new set before the coroutine starts, so changes the
        // caller makes to its own set afterwards are not stored.
        val nonNullValues = values?.filterNotNull()?.toSet()
        coroutineScope.launch {
            // Null removes the key, so getStringSet then returns defValues. An empty set is kept,
            // so a cleared choice doesn't fall back to the defaults.
            dataStore.edit { preferences ->
                if (nonNullValues == null) preferences.remove(prefKey)
                else preferences[prefKey] = nonNullValues
            }
        }
    }

    override fun putInt(key: String?, value: Int) {
        // An Int can't be null, so only a null key skips the write, and this class offers no way
        // to remove an int or boolean entry.
        val prefKey = intPreferencesKey(key ?: return)
        coroutineScope.launch {
            dataStore.edit { it[prefKey] = value }
        }
    }

    override fun putBoolean(key: String?, value: Boolean) {
        val prefKey = booleanPreferencesKey(key ?: return)
        coroutineScope.launch {
            dataStore.edit { it[prefKey] = value }
        }
    }

    override fun getString(key: String?, defValue: String?): String? {
        val prefKey = stringPreferencesKey(key ?: return defValue)
        // first takes just the current snapshot rather than collecting updates, and runBlocking
        // holds the caller until it is read.
        return runBlocking { dataStore.data.map { it[prefKey] ?: defValue }.first() }
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): Set<String>? {
        val prefKey = stringSetPreferencesKey(key ?: return defValues)
        return runBlocking { dataStore.data.map { it[prefKey] ?: defValues }.first() }
    }

    override fun getInt(key: String?, defValue: Int): Int {
        val prefKey = intPreferencesKey(key ?: return defValue)
        return runBlocking { dataStore.data.map { it[prefKey] ?: defValue }.first() }
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        val prefKey = booleanPreferencesKey(key ?: return defValue)
        return runBlocking { dataStore.data.map { it[prefKey] ?: defValue }.first() }
    }

}
