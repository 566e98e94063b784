/*
 * Tests PreferencesPreferenceDataStore against a real DataStore on a temporary file. Each case
 * runs in runBlocking with the store bound to that scope, and calls written() between its puts and
 * its reads. The cases cover each value type, null values removing keys while an empty set is
 * kept, sets being copied with nulls dropped, and null keys being ignored for both writes and
 * reads.
 */
package com.peldalio.tech.preference

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class PreferencesPreferenceDataStoreTest {

    /**
     * Each test gets its own temporary file, deleted when the JVM exits. JUnit creates a fresh
     * instance for each test method, so tests never share stored data.
     */
    private val dataStore = PreferenceDataStoreFactory.create {
        File.createTempFile("test", ".preferences_pb").apply { deleteOnExit() }
    }

    // Writes launch on runBlocking's thread, so they start only when written() joins them.
    private fun withStore(block: suspend CoroutineScope.(PreferencesPreferenceDataStore) -> Unit) =
        runBlocking { block(PreferencesPreferenceDataStore(this, dataStore)) }

    /**
     * Joins only the child jobs that exist when it is called, so it must come after the puts it
     * waits for. nullRemovesEmptySetStays calls it twice so the removals run after the first
     * writes.
     */
    private suspend fun written() = currentCoroutineContext().job.children.forEach { it.join() }

    @Test
    fun textSetting() = withStore { store ->
        store.putString("name", "Ada")
        written()
        assertEquals("Ada", store.getString("name", "none"))
        assertEquals("none", store.getString("other", "none"))
    }

    @Test
    fun multiChoiceSetting() = withStore { store ->
        store.putStringSet("colours", mutableSetOf("red", "blue"))
        written()
        assertEquals(setOf("red", "blue"), store.getStringSet("colours", null))
    }

    @Test
    fun numberSetting() = withStore { store ->
        store.putInt("count", 3)
        written()
        assertEquals(3, store.getInt("count", 0))
    }

    @Test
    fun switchSetting() = withStore { store ->
        store.putBoolean("on", true)
        written()
        assertEquals(true, store.getBoolean("on", false))
    }

    @Test
    fun nullRemovesEmptySetStays() = withStore { store ->
        store.putString("name", "Ada")
        store.putStringSet("colours", mutableSetOf("red"))
        written()
        store.putString("name", null)
        store.putStringSet("colours", null)
        store.putStringSet("sizes", mutableSetOf())
        written()
        val none = mutableSetOf("none")
        assertEquals("none", store.getString("name", "none"))
        // Once colours is removed, the default set passed in comes back.
        assertEquals(none, store.getStringSet("colours", none))
        assertEquals(emptySet<String>(), store.getStringSet("sizes", none))
    }

    @Test
    fun setIsCopiedWithoutNulls() = withStore { store ->
        val values = mutableSetOf<String?>("red", null)
        @Suppress("UNCHECKED_CAST")
        store.putStringSet("colours", values as MutableSet<String>)
        // Changing the caller's set after the put must not reach the stored value.
        values.add("blue")
        written()
        assertEquals(setOf("red"), store.getStringSet("colours", null))
    }

    @Test
    fun nullKeyWritesNothing() = withStore { store ->
        store.putString(null, "Ada")
        store.putStringSet(null, mutableSetOf("red"))
        store.putInt(null, 3)
        store.putBoolean(null, true)
        written()
        // Reads the DataStore directly to check that no entry was written under any key.
        assertEquals(0, dataStore.data.first().asMap().size)
        assertEquals("none", store.getString(null, "none"))
        assertEquals(null, store.getStringSet(null, null))
        assertEquals(7, store.getInt(null, 7))
        assertEquals(true, store.getBoolean(null, true))
    }
}
