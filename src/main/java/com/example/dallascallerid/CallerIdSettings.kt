/*
 * Exposes each setting as a property whose getter reads the shared preferences file and whose
 * setter writes to it, with no cached copy, so a read always sees the latest write. Writes use
 * apply, which updates the in-memory store at once and saves to disk in the background.
 */
package com.example.dallascallerid

import android.content.Context

/**
 * The user's settings, kept in SharedPreferences. Every instance reads the same store, so a value the
 * screen writes is what the service reads when it next connects or sends.
 */
class CallerIdSettings(context: Context) {

    private val prefs = context.getSharedPreferences("caller_id_settings", Context.MODE_PRIVATE)

    // No default address: the user enters their own server.
    var serverUrl: String
        get() = read("server_url", "")
        set(value) = write("server_url", value)

    // "Socket.IO" or "WebSocket".
    var connectionType: String
        get() = read("connection_type", "Socket.IO")
        set(value) = write("connection_type", value)

    var eventName: String
        get() = read("event_name", "incoming_call")
        set(value) = write("event_name", value)

    var payloadKey: String
        get() = read("payload_key", "phoneNumber")
        set(value) = write("payload_key", value)

    // The service is off until the user turns it on.
    var isServiceEnabled: Boolean
        get() = prefs.getBoolean("service_enabled", false)
        set(value) = prefs.edit().putBoolean("service_enabled", value).apply()

    /**
     * A stored null also falls back to the default, so the string getters never return null.
     */
    private fun read(key: String, default: String) = prefs.getString(key, default) ?: default

    private fun write(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
