package io.privonor.wave

import java.util.concurrent.ConcurrentHashMap

/**
 * Once-only bookkeeping of one repository. [triggeredEvents] are the event keys already sent,
 * kept across restarts (loaded once, written by [save]); [add], [remove] and [clear] work on a
 * separate in-memory set of ids in flight.
 */
internal class UniqueAdRegistry(private val prefs: SharedPrefRepository) : ItemHandler<String> {

    private val events: MutableSet<String> by lazy {
        ConcurrentHashMap.newKeySet<String>().apply {
            addAll(prefs.getPrefs().getStringSet(AUCTION_IDS_KEY, null).orEmpty())
        }
    }

    private val items: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun triggeredEvents(): MutableSet<String> = events

    /**
     * Writes a copy, so later adds are not seen by the preferences before the next save.
     */
    fun save() {
        prefs.put(AUCTION_IDS_KEY, HashSet(events))
    }

    override fun add(item: String): Boolean = items.add(item)

    override fun remove(item: String) {
        items.remove(item)
    }

    override fun clear() {
        items.clear()
    }

    private companion object {
        const val AUCTION_IDS_KEY = "io.privonor.wave.AUCTION_IDS"
    }
}
