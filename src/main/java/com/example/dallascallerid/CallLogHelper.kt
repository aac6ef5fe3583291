/*
 * Stores call-log entries as one JSON string in a private SharedPreferences file and turns them
 * back into CallLogItem values. Every public method locks on the class object rather than the
 * instance, so the separate CallLogHelper instances created by the screen, the service and the
 * tests still exclude one another within a process. A null error message is stored as JSON null
 * and read back as Kotlin null.
 */
package com.example.dallascallerid

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call log, a JSON array in SharedPreferences, newest first. The service writes it from a
 * background coroutine while the screen reads it; both go through the one store of the process.
 */
class CallLogHelper(context: Context) {

    private val prefs = context.getSharedPreferences("caller_id_logs", Context.MODE_PRIVATE)

    fun addLog(item: CallLogItem) = synchronized(CallLogHelper::class.java) {
        val entry = JSONObject()
            .put("id", item.id)
            .put("phoneNumber", item.phoneNumber)
            .put("timestamp", item.timestamp)
            .put("status", item.status)
            .put("errorMessage", item.errorMessage ?: JSONObject.NULL)
            .put("connectionType", item.connectionType)
        // The new entry goes in first and the old ones are copied after it, which keeps the list
        // newest first: adding C to [B, A] gives [C, B, A].
        val logs = JSONArray().put(entry)
        val old = read()
        for (i in 0 until old.length()) logs.put(old.get(i))
        prefs.edit().putString("logs", logs.toString()).apply()
    }

    fun getLogs(): List<CallLogItem> = synchronized(CallLogHelper::class.java) {
        val logs = read()
        (0 until logs.length()).map { i ->
            val entry = logs.getJSONObject(i)
            CallLogItem(
                id = entry.getString("id"),
                phoneNumber = entry.getString("phoneNumber"),
                timestamp = entry.getLong("timestamp"),
                status = entry.getString("status"),
                errorMessage = if (entry.isNull("errorMessage")) null else entry.getString("errorMessage"),
                connectionType = entry.getString("connectionType")
            )
        }
    }

    fun clearLogs() = synchronized(CallLogHelper::class.java) {
        prefs.edit().remove("logs").apply()
    }

    private fun read() = JSONArray(prefs.getString("logs", null) ?: "[]")
}
