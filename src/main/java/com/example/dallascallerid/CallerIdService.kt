/*
 * Runs as a foreground Android service that keeps one outgoing connection to a configured server,
 * either Socket.IO or a plain OkHttp WebSocket, and forwards incoming phone numbers over it.
 * Intents drive it: onStartCommand handles start, stop, reconnect and incoming-call actions, and
 * connectWebSocket picks the transport from CallerIdSettings. The transport callbacks write the
 * shared connectionStatus flow, refresh the persistent notification and start a 10-second
 * heartbeat. Each forwarded number is recorded through CallLogHelper as DELIVERED or FAILED.
 * onCreate must run before anything else, because it initialises settings and logHelper, which
 * every other method reads.
 */
package com.example.dallascallerid

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class CallerIdService : Service() {

    companion object {
        const val CHANNEL_ID = "DallasCallerIdServiceChannel"
        /**
         * Both startForeground and updateNotification use this ID, so each status update replaces
         * the foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 8916

        /**
         * ACTION_START_SERVICE is also what onStartCommand assumes when the intent or its action
         * is null, which is how a START_STICKY restart arrives.
         */
        const val ACTION_START_SERVICE = "ACTION_START_SERVICE"
        const val ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE"
        const val ACTION_RECONNECT = "ACTION_RECONNECT"
        const val ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL"

        const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"

        // Flow to expose current connection status and last call
        val connectionStatus = MutableStateFlow("DISCONNECTED") // DISCONNECTED, CONNECTING, CONNECTED
        /**
         * Set only for numbers that pass the 10-second duplicate check, and set before the send
         * starts, so it changes whether or not delivery succeeds.
         */
        val lastIncomingCall = MutableStateFlow<String?>(null)
    }

    /**
     * SupervisorJob keeps one failed child (a send, a retry or the heartbeat) from cancelling the
     * others. Once the scope is cancelled in stopForegroundService or onDestroy, later launches on
     * it never run.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var settings: CallerIdSettings
    lateinit var logHelper: CallLogHelper

    // Socket.IO & WebSocket clients
    var mSocket: Socket? = null
    private var okHttpClient: OkHttpClient? = null
    var mWebSocket: WebSocket? = null

    /**
     * Maps a phone number to the epoch millis of its last accepted call event and backs the
     * 10-second duplicate window in onStartCommand.
     */
    private val processedCalls = mutableMapOf<String, Long>()
    /**
     * Holds the single heartbeat loop. startHeartbeat cancels the old one before storing a new
     * one.
     */
    private var heartbeatJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        settings = CallerIdSettings(this)
        logHelper = CallLogHelper(this)
        createNotificationChannel()

        // Start foreground right away with persistent status details
        val notification = buildNotification("Servis Başlatılıyor", "Bağlantı kuruluyor...")
        // The service is promoted to the foreground before any connection attempt, so the
        // notification exists for updateNotification to replace.
        startForeground(NOTIFICATION_ID, notification)

        // Auto-connect to WebSocket when service is created
        if (settings.isServiceEnabled) {
            // On a fresh start, this sets the status to CONNECTING, so the ACTION_START_SERVICE
            // that follows sees a value other than DISCONNECTED and does not connect a second
            // time.
            connectWebSocket()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: ACTION_START_SERVICE
        Log.d("CallerIdService", "onStartCommand Action: $action")

        when (action) {
            ACTION_START_SERVICE -> {
                // Only a DISCONNECTED status triggers a connect, so repeated start intents while
                // CONNECTING or CONNECTED are no-ops.
                if (settings.isServiceEnabled && connectionStatus.value == "DISCONNECTED") {
                    connectWebSocket()
                }
            }
            ACTION_STOP_SERVICE -> {
                stopForegroundService()
            }
            ACTION_RECONNECT -> {
                // The old connection is torn down first. disconnectWebSocket leaves the status
                // DISCONNECTED, and connectWebSocket then moves it to CONNECTING.
                disconnectWebSocket()
                if (settings.isServiceEnabled) {
                    connectWebSocket()
                }
            }
            ACTION_INCOMING_CALL -> {
                val phoneNumber = intent?.getStringExtra(EXTRA_PHONE_NUMBER)
                Log.d("CallerIdService", "Processing Action Incoming Call: $phoneNumber")
                if (!phoneNumber.isNullOrEmpty()) {
                    val currentTime = System.currentTimeMillis()
                    // The fallback 0 makes a first-seen number always pass. For example, a call at
                    // t=1000 is accepted, a repeat at t=9000 (difference 8000) is ignored, and one
                    // at t=11001 (difference 10001) is accepted. Ignored events don't update the
                    // stored time, so the window runs from the last accepted event.
                    val lastTime = processedCalls[phoneNumber] ?: 0L

                    // Ignore if processed within the last 10 seconds
                    if (currentTime - lastTime > 10000L) {
                        processedCalls[phoneNumber] = currentTime

                        // Notify UI and broadcast via WebSocket
                        lastIncomingCall.value = phoneNumber
                        sendCallToWebSocket(phoneNumber)
                    } else {
                        Log.d("CallerIdService", "Ignored duplicate call event for $phoneNumber within 10s window")
                    }
                }
            }
        }

        // Ask the system to restart this service if killed
        return START_STICKY
    }

    fun connectWebSocket() {
        // When the service is disabled, this returns without touching status or notification.
        if (!settings.isServiceEnabled) return
        val url = settings.serverUrl
        val type = settings.connectionType

        Log.d("CallerIdService", "Connecting to WebSocket ($type): $url")
        connectionStatus.value = "CONNECTING"
        updateNotification("Bağlanıyor...", url)

        // Any connection type other than exactly "Socket.IO" uses the plain WebSocket path.
        if (type == "Socket.IO") {
            connectSocketIO(url)
        } else {
            connectPlainWebSocket(url)
        }
    }

    private fun connectSocketIO(rawUrl: String) {
        try {
            var cleanUrl = rawUrl
            if (cleanUrl.startsWith("ws://")) {
                cleanUrl = "http://" + cleanUrl.substring(5)
            } else if (cleanUrl.startsWith("wss://")) {
                cleanUrl = "https://" + cleanUrl.substring(6)
            }

            val uri = URI(cleanUrl)
            val query = uri.query

            val options = IO.Options().apply {
                // Force websocket transport
                transports = arrayOf("websocket")
                // The Socket.IO library reconnects by itself every 2000 ms, with a 15000 ms
                // timeout, so this path schedules no manual retry, unlike the plain WebSocket
                // failure handler.
                reconnection = true
                reconnectionDelay = 2000
                timeout = 15000
                if (!query.isNullOrEmpty()) {
                    this.query = query
                }
                // If path contains standard /socket.io/, strip it from socket namespace path
                val socketIoPath = "/socket.io"
                // For example, the path "/api/socket.io/" gives idx 4 and a client path of
                // "/api/socket.io/". A path without "/socket.io" leaves options.path unset, and
                // that path is not sent at all, because baseUrl keeps only the scheme, host and
                // port.
                val idx = uri.path.indexOf(socketIoPath)
                if (idx != -1) {
                    this.path = uri.path.substring(0, idx) + "/socket.io/"
                }
            }

            val baseUrl = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
            Log.d("CallerIdService", "Socket.IO parsed base: $baseUrl, path: ${options.path}, query: ${options.query}")

            // A socket still reconnecting on its own is dropped first, so two connections don't both send.
            mSocket?.off()
            mSocket?.disconnect()
            val socket = IO.socket(baseUrl, options)

            socket.on(Socket.EVENT_CONNECT) {
                Log.d("CallerIdService", "Socket.IO Connected")
                connectionStatus.value = "CONNECTED"
                updateNotification("Aktif (Bağlı)", rawUrl)
                // Runs on every connect, including the library's own reconnects, and each run
                // replaces the previous heartbeat loop.
                startHeartbeat()
            }
            // The heartbeat loop is left running on disconnect; it sends only while the status
            // reads CONNECTED.
            socket.on(Socket.EVENT_DISCONNECT) {
                Log.d("CallerIdService", "Socket.IO Disconnected")
                connectionStatus.value = "DISCONNECTED"
                updateNotification("Bağlantı Kesildi", rawUrl)
            }
            socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
                val errMsg = args.getOrNull(0)?.toString() ?: "Bilinmeyen Hata"
                Log.e("CallerIdService", "Socket.IO Connect Error: $errMsg")
                connectionStatus.value = "DISCONNECTED"
                updateNotification("Hata: $errMsg", rawUrl)
            }
            socket.connect()
            // mSocket is assigned only after connect() is called, and is skipped if anything above
            // throws, so a parse failure leaves it null.
            mSocket = socket

        } catch (e: Exception) {
            Log.e("CallerIdService", "Socket.IO Init Error: ${e.message}")
            connectionStatus.value = "DISCONNECTED"
            updateNotification("Hata: ${e.message}", rawUrl)
        }
    }

    private fun connectPlainWebSocket(rawUrl: String) {
        try {
            // Each connect builds a new client. Its identity is what the listener's okHttpClient
            // checks compare against.
            val client = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build()
            okHttpClient = client

            val request = Request.Builder().url(rawUrl).build()
            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d("CallerIdService", "Plain WS Connected")
                    connectionStatus.value = "CONNECTED"
                    updateNotification("Aktif (Bağlı)", rawUrl)
                    startHeartbeat()
                }

                // Incoming server messages are only logged and never change state.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    Log.d("CallerIdService", "Plain WS Message: $text")
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // A socket that disconnectWebSocket discarded no longer changes status or notification.
                    if (okHttpClient !== client) return
                    Log.d("CallerIdService", "Plain WS Closed: $reason")
                    connectionStatus.value = "DISCONNECTED"
                    updateNotification("Bağlantı Kapatıldı", rawUrl)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (okHttpClient !== client) return
                    Log.e("CallerIdService", "Plain WS Failure: ${t.message}")
                    connectionStatus.value = "DISCONNECTED"
                    updateNotification("Hata: ${t.message}", rawUrl)

                    // Auto-retry after 5 seconds if still disconnected
                    serviceScope.launch {
                        delay(5000)
                        if (connectionStatus.value == "DISCONNECTED") {
                            connectWebSocket()
                        }
                    }
                }
            }

            // newWebSocket returns at once. Opening happens in the background and reports through
            // the listener callbacks above.
            mWebSocket = okHttpClient?.newWebSocket(request, listener)
        } catch (e: Exception) {
            Log.e("CallerIdService", "Plain WS Init Error: ${e.message}")
            connectionStatus.value = "DISCONNECTED"
            updateNotification("Hata: ${e.message}", rawUrl)
        }
    }

    private fun sendCallToWebSocket(phoneNumber: String) {
        // Settings are read per call, so the branch follows the current connectionType even if the
        // open connection was made with another type.
        val type = settings.connectionType
        val eventName = settings.eventName
        val payloadKey = settings.payloadKey

        Log.d("CallerIdService", "Sending phone $phoneNumber via $type event: $eventName, key: $payloadKey")

        // The send runs on the IO scope, so onStartCommand returns without waiting for delivery or
        // logging.
        serviceScope.launch {
            var success = false
            var errMsg: String? = null

            try {
                if (type == "Socket.IO") {
                    // A Socket.IO send needs a live connection. The plain WebSocket branch needs a
                    // socket that accepts the frame: one still connecting queues it, a failed one refuses.
                    if (mSocket != null && mSocket!!.connected()) {
                        val payload = JSONObject()
                        payload.put(payloadKey, phoneNumber)
                        // Emits a JSON object such as {"phone": number}, where the key and event
                        // name come from settings.
                        mSocket?.emit(eventName, payload)
                        success = true
                        Log.d("CallerIdService", "Socket.IO Event sent: $payload")
                    } else {
                        errMsg = "Soket bağlı değil"
                    }
                } else {
                    // Plain WebSocket. Wrap payload in standard JSON structure
                    // We support {"event": "...", "data": {"key": "..."}} as standard
                    if (mWebSocket != null) {
                        val payload = JSONObject()
                        payload.put("event", eventName)
                        val data = JSONObject()
                        data.put(payloadKey, phoneNumber)
                        payload.put("data", data)

                        // OkHttp's send returns false once the socket is closing, closed or
                        // failed, and that false becomes a FAILED log entry. The debug line below
                        // is written either way.
                        success = mWebSocket?.send(payload.toString()) == true
                        if (!success) errMsg = "WS bağlı değil"
                        Log.d("CallerIdService", "Plain WS message sent: $payload")
                    } else {
                        errMsg = "WS bağlı değil"
                    }
                }
            } catch (e: Exception) {
                errMsg = e.message
                Log.e("CallerIdService", "Send Error: ${e.message}")
            }

            // Log the delivery attempt
            val status = if (success) "DELIVERED" else "FAILED"
            val logItem = CallLogItem(
                id = System.currentTimeMillis().toString(),
                phoneNumber = phoneNumber,
                timestamp = System.currentTimeMillis(),
                status = status,
                errorMessage = errMsg,
                connectionType = type
            )
            logHelper.addLog(logItem)
        }
    }

    /**
     * Steps run in a fixed order: an offline heartbeat (only if CONNECTED), cancelling the
     * heartbeat, closing Socket.IO, closing the WebSocket, then forcing DISCONNECTED. Each step
     * sits in its own try, so one throwing does not skip the rest.
     */
    private fun disconnectWebSocket() {
        Log.d("CallerIdService", "Disconnecting websockets...")
        
        // Send offline status before the channel closes
        if (connectionStatus.value == "CONNECTED") {
            sendHeartbeat("offline")
            try {
                // Block short while to flush socket buffer if required
                Thread.sleep(250)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        try {
            heartbeatJob?.cancel()
            heartbeatJob = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            mSocket?.disconnect()
            mSocket?.off()
            mSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Close code 1000 is a normal closure. Clearing okHttpClient here is what makes the
            // old listener's later callbacks return early.
            mWebSocket?.close(1000, "Service stopped")
            mWebSocket = null
            okHttpClient = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The status is forced to DISCONNECTED regardless of which transport callbacks still fire.
        connectionStatus.value = "DISCONNECTED"
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            // Send the first status right away
            if (connectionStatus.value == "CONNECTED") {
                sendHeartbeat("online")
            }
            while (isActive) {
                // The loop runs until cancelled. While not CONNECTED it only wakes every 10 s and
                // sends nothing.
                delay(10000L) // 10 seconds loop
                if (connectionStatus.value == "CONNECTED") {
                    sendHeartbeat("online")
                }
            }
        }
    }

    /**
     * Heartbeats use the same event name as calls, with the payload key set to "HEARTBEAT" and a
     * "type" field. With key "phone" and event "call", the plain WebSocket frame is
     * {"event":"call","data":{"phone":"HEARTBEAT","type":"heartbeat","status":"online"}}. Failures
     * are only logged and are never written to the call log.
     */
    private fun sendHeartbeat(status: String = "online") {
        val type = settings.connectionType
        val eventName = settings.eventName
        val payloadKey = settings.payloadKey
        
        Log.d("CallerIdService", "Broadcasting background service status: $status via $type...")
        
        try {
            if (type == "Socket.IO") {
                if (mSocket != null && mSocket!!.connected()) {
                    val payload = JSONObject().apply {
                        put(payloadKey, "HEARTBEAT")
                        put("type", "heartbeat")
                        put("status", status)
                    }
                    mSocket?.emit(eventName, payload)
                }
            } else {
                if (mWebSocket != null) {
                    val payload = JSONObject().apply {
                        put("event", eventName)
                        put("data", JSONObject().apply {
                            put(payloadKey, "HEARTBEAT")
                            put("type", "heartbeat")
                            put("status", status)
                        })
                    }
                    mWebSocket?.send(payload.toString())
                }
            }
        } catch (e: Exception) {
            Log.e("CallerIdService", "Heartbeat send error: ${e.message}")
        }
    }

    /**
     * Disconnecting comes before cancelling the scope and stopping. stopSelf then triggers
     * onDestroy, which repeats both calls, and the repeat does nothing further because the fields
     * are null and the status is already DISCONNECTED.
     */
    private fun stopForegroundService() {
        Log.d("CallerIdService", "Stopping service...")
        disconnectWebSocket()
        serviceScope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        disconnectWebSocket()
        serviceScope.cancel()
    }

    /**
     * Binding is refused. Callers read state through the companion flows instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Creating one with an existing ID again on
        // each onCreate does not duplicate it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Dallas Caller ID Hizmeti",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    private fun buildNotification(title: String, text: String): Notification {
        // Tapping notification opens MainActivity
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_UPDATE_CURRENT replaces any existing PendingIntent's extras. FLAG_IMMUTABLE stops
        // other apps from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // "Kapat" toggle action to stop service cleanly
        val stopIntent = Intent(this, CallerIdService::class.java).apply {
            action = ACTION_STOP_SERVICE
        }
        // Tapping the action sends ACTION_STOP_SERVICE back into onStartCommand, which runs
        // stopForegroundService.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Kapat", stopPendingIntent)
            .build()
    }

    /**
     * The whole notification is rebuilt on each status change and posted under the foreground ID,
     * with the status prefixed in the title and details as the body.
     */
    private fun updateNotification(status: String, details: String) {
        val manager = getSystemService(NotificationManager::class.java)
        val updatedNotification = buildNotification("Dallas Caller ID: $status", details)
        manager?.notify(NOTIFICATION_ID, updatedNotification)
    }
}
