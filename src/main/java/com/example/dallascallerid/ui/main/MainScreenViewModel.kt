/*
 * Backs the main screen by holding caller ID settings and the call log as state flows for the UI
 * to observe, and by sending start, stop, reconnect and simulated-call intents to CallerIdService.
 * Each update method writes the new value to CallerIdSettings first and then to its flow, so the
 * stored and shown values match. Every flow is seeded once, when the view model is created, so
 * changes made elsewhere appear only after a refresh or in a new instance.
 */
package com.example.dallascallerid.ui.main

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dallascallerid.CallLogHelper
import com.example.dallascallerid.CallLogItem
import com.example.dallascallerid.CallerIdService
import com.example.dallascallerid.CallerIdSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = CallerIdSettings(application)
    private val logHelper = CallLogHelper(application)

    private val _serverUrl = MutableStateFlow(settings.serverUrl)
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    private val _connectionType = MutableStateFlow(settings.connectionType)
    val connectionType: StateFlow<String> = _connectionType.asStateFlow()

    private val _eventName = MutableStateFlow(settings.eventName)
    val eventName: StateFlow<String> = _eventName.asStateFlow()

    private val _payloadKey = MutableStateFlow(settings.payloadKey)
    val payloadKey: StateFlow<String> = _payloadKey.asStateFlow()

    private val _isServiceEnabled = MutableStateFlow(settings.isServiceEnabled)
    val isServiceEnabled: StateFlow<Boolean> = _isServiceEnabled.asStateFlow()

    /**
     * The log list is read only here and in refreshLogs, so entries the service adds later stay
     * hidden until a refresh.
     */
    private val _logs = MutableStateFlow(logHelper.getLogs())
    val logs: StateFlow<List<CallLogItem>> = _logs.asStateFlow()

    fun updateServerUrl(url: String) {
        settings.serverUrl = url
        _serverUrl.value = url
    }

    fun updateConnectionType(type: String) {
        settings.connectionType = type
        _connectionType.value = type
    }

    fun updateEventName(name: String) {
        settings.eventName = name
        _eventName.value = name
    }

    fun updatePayloadKey(key: String) {
        settings.payloadKey = key
        _payloadKey.value = key
    }

    /**
     * The flag is stored before the intent is sent, so it stays set even if starting the service
     * throws and the error is only printed.
     */
    fun toggleService(enabled: Boolean) {
        settings.isServiceEnabled = enabled
        _isServiceEnabled.value = enabled

        val context = getApplication<Application>()
        if (enabled) {
            val intent = Intent(context, CallerIdService::class.java).apply {
                action = CallerIdService.ACTION_START_SERVICE
            }
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val intent = Intent(context, CallerIdService::class.java).apply {
                action = CallerIdService.ACTION_STOP_SERVICE
            }
            try {
                // The stop request also goes through startForegroundService and reaches the
                // service as a start command carrying the stop action.
                context.startForegroundService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Settings are already stored by the update methods, so this only asks the service to
     * reconnect, and does nothing while the stored flag is false.
     */
    fun saveAndRestart() {
        val context = getApplication<Application>()
        if (settings.isServiceEnabled) {
            val intent = Intent(context, CallerIdService::class.java).apply {
                action = CallerIdService.ACTION_RECONNECT
            }
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun refreshLogs() {
        _logs.value = logHelper.getLogs()
    }

    fun clearLogs() {
        logHelper.clearLogs()
        // The flow is emptied directly instead of being re-read, since storage was just cleared.
        _logs.value = emptyList()
    }

    fun simulateCall(phoneNumber: String) {
        val context = getApplication<Application>()
        val intent = Intent(context, CallerIdService::class.java).apply {
            action = CallerIdService.ACTION_INCOMING_CALL
            putExtra(CallerIdService.EXTRA_PHONE_NUMBER, phoneNumber)
        }
        try {
            context.startForegroundService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // refresh logs after one second to show the simulated call
        viewModelScope.launch {
            delay(1000)
            refreshLogs()
        }
    }
}
