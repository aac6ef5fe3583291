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
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value).apply()

    // "Socket.IO" or "WebSocket".
    var connectionType: String
        get() = prefs.getString("connection_type", "Socket.IO") ?: "Socket.IO"
        set(value) = prefs.edit().putString("connection_type", value).apply()

    var eventName: String
        get() = prefs.getString("event_name", "incoming_call") ?: "incoming_call"
        set(value) = prefs.edit().putString("event_name", value).apply()

    var payloadKey: String
        get() = prefs.getString("payload_key", "phoneNumber") ?: "phoneNumber"
        set(value) = prefs.edit().putString("payload_key", value).apply()

    // The service is off until the user turns it on.
    var isServiceEnabled: Boolean
        get() = prefs.getBoolean("service_enabled", false)
        set(value) = prefs.edit().putBoolean("service_enabled", value).apply()
}
