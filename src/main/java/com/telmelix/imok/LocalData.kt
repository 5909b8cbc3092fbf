package com.telmelix.imok

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Configuration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONArray
import org.json.JSONObject

/** The app's own preferences file, which PushApi and MainActivity use too. */
internal fun prefs(context: Context) = context.getSharedPreferences("imok", Context.MODE_PRIVATE)

/** A linked loved one; imokUserToken is their user ID on the server. */
data class Contact(
    val name: String,
    val imokUserToken: String? = null,
    val noNewsIsGoodNews: Boolean = false,
    val email: String = "",
    val lowConfThreshold: Int = 0,
    val lowConfPercent: Int = 30,
)

object ContactStore {
    private const val KEY = "contacts"

    fun load(context: Context): List<Contact> {
        val a = prefs(context).getString(KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until a.length()).map { i ->
            val j = a.getJSONObject(i)
            Contact(
                name = j.getString("name"),
                imokUserToken = j.str("token"),
                noNewsIsGoodNews = j.optBoolean("noNewsIsGoodNews"),
                email = j.optString("email"),
                lowConfThreshold = j.optInt("lowConfThreshold", 0),
                lowConfPercent = j.optInt("lowConfPercent", 30),
            )
        }
    }

    fun save(context: Context, contacts: List<Contact>) {
        val a = JSONArray(contacts.map {
            JSONObject().put("name", it.name).put("token", it.imokUserToken).put("noNewsIsGoodNews", it.noNewsIsGoodNews)
                .put("email", it.email).put("lowConfThreshold", it.lowConfThreshold).put("lowConfPercent", it.lowConfPercent)
        })
        prefs(context).edit().putString(KEY, a.toString()).apply()
    }

    /** Adds a newly linked contact, or renames the one already stored under that user ID. */
    fun addLinked(context: Context, name: String, userId: String): List<Contact> {
        val contacts = load(context)
        val updated = if (contacts.any { it.imokUserToken == userId }) {
            contacts.map { if (it.imokUserToken == userId) it.copy(name = name) else it }
        } else contacts + Contact(name, userId)
        save(context, updated)
        return updated
    }
}

/** What the app was told by a push: a check-in, an alert, a wellness answer, a voice check-in. */
data class InboundEvent(
    val kind: String,
    val senderName: String = "",
    val fromUserId: String? = null,
    val source: String? = null,
    val score: Double? = null,
    val baselineScore: Double? = null,
    val baselineLabel: String? = null,
    val lastManualCheckInMs: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val mediaType: String? = null,
    val time: Long = System.currentTimeMillis(),
)

/** Events not shown yet, kept across restarts until the open app takes them. */
object PendingInbox {
    private const val KEY = "pendingInbox"

    @Synchronized
    fun add(context: Context, e: InboundEvent) {
        val a = read(context)
        a.put(JSONObject().put("kind", e.kind).put("senderName", e.senderName).put("fromUserId", e.fromUserId)
            .put("source", e.source).put("score", e.score).put("baselineScore", e.baselineScore)
            .put("baselineLabel", e.baselineLabel).put("lastManualCheckInMs", e.lastManualCheckInMs)
            .put("latitude", e.latitude).put("longitude", e.longitude).put("mediaType", e.mediaType).put("time", e.time))
        prefs(context).edit().putString(KEY, a.toString()).commit()
    }

    /** Returns every pending event, oldest first, and empties the inbox. */
    @Synchronized
    fun drain(context: Context): List<InboundEvent> {
        val a = read(context)
        prefs(context).edit().remove(KEY).commit()
        return (0 until a.length()).map { i ->
            val j = a.getJSONObject(i)
            InboundEvent(
                j.getString("kind"), j.optString("senderName"), j.str("fromUserId"), j.str("source"), j.num("score"),
                j.num("baselineScore"), j.str("baselineLabel"), j.num("lastManualCheckInMs")?.toLong(),
                j.num("latitude"), j.num("longitude"), j.str("mediaType"), j.optLong("time"),
            )
        }
    }

    private fun read(context: Context) =
        prefs(context).getString(KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
}

/** In-process stream of events for the open UI. */
object InboundBus {
    private val flow = MutableSharedFlow<InboundEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<InboundEvent> = flow

    fun emit(e: InboundEvent) {
        flow.tryEmit(e)
    }
}

/**
 * Counts each contact's consecutive reports below their alarm percent. record returns the streak
 * once it reaches the contact's threshold, else null; a threshold below 1 turns the alarm off, and
 * a report without a score leaves the streak as it was.
 */
object LowConfAlarmStore {
    private const val PREFS = "imok_lowconf"

    fun record(context: Context, id: String, score: Double?): Int? {
        val contact = ContactStore.load(context).find { it.imokUserToken == id } ?: return null
        val store = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (contact.lowConfThreshold < 1) {
            store.edit().remove(id).apply()
            return null
        }
        if (score == null) return null
        val streak = if (score * 100 < contact.lowConfPercent) store.getInt(id, 0) + 1 else 0
        store.edit().putInt(id, streak).apply()
        return streak.takeIf { it >= contact.lowConfThreshold }
    }
}

fun postLowConfidenceAlarm(context: Context, name: String, streak: Int, contactUserId: String) {
    val who = name.ifBlank { ContactStore.load(context).find { it.imokUserToken == contactUserId }?.name ?: "A loved one" }
    PushRouter.showNotification(
        context,
        "Low confidence: $who",
        "$who's confidence has stayed low for $streak report${if (streak == 1) "" else "s"} in a row. Please check on them.",
        PushRouter.CHANNEL_ALERT,
    )
}

/** The trusted regions GeofenceManager evaluates, and the IDs of those the device is inside. */
object TrustedRegionStore {
    private const val REGIONS = "trustedRegions"
    private const val INSIDE = "insideRegions"

    fun saveRegions(context: Context, regions: List<GeofenceRegion>) {
        val a = JSONArray(regions.map {
            JSONObject().put("id", it.id).put("latitude", it.latitude).put("longitude", it.longitude).put("radius", it.radiusMeters.toDouble())
        })
        prefs(context).edit().putString(REGIONS, a.toString()).apply()
    }

    fun loadRegions(context: Context): List<GeofenceRegion> {
        val a = prefs(context).getString(REGIONS, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until a.length()).map { i ->
            val j = a.getJSONObject(i)
            GeofenceRegion(j.getString("id"), j.getDouble("latitude"), j.getDouble("longitude"), j.getDouble("radius").toFloat())
        }
    }

    fun save(context: Context, insideIds: Set<String>) {
        prefs(context).edit().putStringSet(INSIDE, insideIds).apply()
    }

    fun clearInside(context: Context) {
        prefs(context).edit().remove(INSIDE).apply()
    }

    fun isInsideAny(context: Context): Boolean {
        val known = loadRegions(context).map { it.id }.toSet()
        return prefs(context).getStringSet(INSIDE, emptySet())!!.any { it in known }
    }
}

/** The last confidence score this device computed. */
object ConfidenceCache {
    data class Entry(val score: Double, val threshold: Double, val reason: String, val time: Long)

    fun save(context: Context, score: Double, threshold: Double, reason: String) {
        prefs(context).edit().putString(
            "confidenceCache",
            JSONObject().put("score", score).put("threshold", threshold).put("reason", reason)
                .put("time", System.currentTimeMillis()).toString(),
        ).apply()
    }

    fun load(context: Context): Entry? {
        val j = prefs(context).getString("confidenceCache", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        return Entry(j.getDouble("score"), j.getDouble("threshold"), j.optString("reason"), j.getLong("time"))
    }
}

/** Keeps the 4-digit code of an invite link (https://imok.example/link?code=1234) for the pair screens. */
object DeepLink {
    private const val KEY = "inviteCode"

    fun capture(context: Context, intent: Intent?) {
        val code = intent?.data?.getQueryParameter("code") ?: return
        if (code.length == 4 && code.all(Char::isDigit)) prefs(context).edit().putString(KEY, code).apply()
    }

    fun code(context: Context): String? = prefs(context).getString(KEY, null)

    fun link(code: String) = "https://imok.example/link?code=$code"
}

/** After a reboot, polling restarts (PushTransport.onBoot) and the trusted regions are evaluated again. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        PushTransport.onBoot(context)
        GeofenceManager.reregisterFromStore(context)
    }
}

data class WellnessReport(
    val contactName: String,
    val contactUserId: String,
    val score: Double?,
    val missed: Boolean,
    val baselineScore: Double? = null,
    val baselineLabel: String? = null,
)

/** The day's memory game results; the newest feeds the confidence engine's attentive-focus signal. */
object GameSessionStore {
    fun save(context: Context, s: GameSession) {
        prefs(context).edit().putString(
            "lastGameSession",
            JSONObject().put("gameType", s.gameType).put("hitCount", s.hitCount).put("totalFlips", s.totalFlips)
                .put("repeatErrors", s.repeatErrors).put("engagementSeconds", s.engagementSeconds)
                .put("timestamp", s.timestamp).toString(),
        ).apply()
    }

    fun last(context: Context): GameSession? {
        val j = prefs(context).getString("lastGameSession", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        return GameSession(
            j.getString("gameType"), j.getInt("hitCount"), j.getInt("totalFlips"),
            j.getInt("repeatErrors"), j.getInt("engagementSeconds"), j.getLong("timestamp"),
        )
    }
}

/** Lets WorkManager start on first use, wherever the app was started from (activity, boot, worker). */
class ImOkApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
