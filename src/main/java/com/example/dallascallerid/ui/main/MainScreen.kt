/*
 * Draws the whole app as one scrolling column and sends every user action to MainScreenViewModel.
 * Connection status and the last number come from CallerIdService's state flows, and the settings
 * and the log come from the view model's flows. Each collectAsState recomposes the screen when its
 * flow emits. Settings fields report every keystroke to the view model. The switch, the save
 * button, the simulate button and the log buttons call view model methods. The number typed for a
 * simulated call stays in this composable until the button is pressed.
 */
package com.example.dallascallerid.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.dallascallerid.CallLogItem
import com.example.dallascallerid.CallerIdService
import com.example.dallascallerid.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's one screen: status, settings, the service switch, a simulated call and the call log. */
@Composable
fun MainScreen(viewModel: MainScreenViewModel) {
    val status by CallerIdService.connectionStatus.collectAsState()
    val lastCall by CallerIdService.lastIncomingCall.collectAsState()
    val serverUrl by viewModel.serverUrl.collectAsState()
    val connectionType by viewModel.connectionType.collectAsState()
    val eventName by viewModel.eventName.collectAsState()
    val payloadKey by viewModel.payloadKey.collectAsState()
    val isServiceEnabled by viewModel.isServiceEnabled.collectAsState()
    val logs by viewModel.logs.collectAsState()
    // Kept with rememberSaveable, so the typed number survives configuration changes such as
    // rotation, which a plain remember would not.
    var phoneNumber by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(48.dp))
            Text(stringResource(R.string.app_name), Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineSmall)
        }
        // Any status other than the two named ones, such as "DISCONNECTED", shows the
        // not-connected text.
        val statusText = when (status) {
            "CONNECTED" -> "Bağlı"
            "CONNECTING" -> "Bağlanıyor..."
            else -> "Bağlı Değil"
        }
        Text("Bağlantı Durumu: $statusText")
        // When no call has arrived yet, the null value shows as a dash.
        Text("Son Gelen Arama: ${lastCall ?: "-"}")

        OutlinedTextField(serverUrl, viewModel::updateServerUrl, Modifier.fillMaxWidth(),
            label = { Text("Sunucu Adresi") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole row is selectable and the radio button has no click handler of its own, so
            // a tap on either the label or the button selects the type once. These strings must
            // match the values CallerIdSettings stores.
            listOf("Socket.IO", "WebSocket").forEach { type ->
                Row(
                    Modifier.selectable(connectionType == type) { viewModel.updateConnectionType(type) }.padding(end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = connectionType == type, onClick = null)
                    Text(type)
                }
            }
        }
        OutlinedTextField(eventName, viewModel::updateEventName, Modifier.fillMaxWidth(),
            label = { Text("Olay Adı") }, singleLine = true)
        OutlinedTextField(payloadKey, viewModel::updatePayloadKey, Modifier.fillMaxWidth(),
            label = { Text("Veri Anahtarı") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Arayan Numara Servisi", Modifier.weight(1f))
            // The switch passes its new checked state to toggleService, but it displays whatever
            // the view model's flow holds, so it only moves once that flow updates.
            Switch(checked = isServiceEnabled, onCheckedChange = viewModel::toggleService)
        }
        Button(onClick = viewModel::saveAndRestart, modifier = Modifier.fillMaxWidth()) {
            Text("Kaydet ve Yeniden Bağlan")
        }

        OutlinedTextField(phoneNumber, { phoneNumber = it }, Modifier.fillMaxWidth(),
            label = { Text("Telefon Numarası") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        Button(onClick = { viewModel.simulateCall(phoneNumber) }, modifier = Modifier.fillMaxWidth()) {
            Text("Arama Simüle Et")
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Arama Kayıtları", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = viewModel::refreshLogs) { Text("Yenile") }
            TextButton(onClick = viewModel::clearLogs) { Text("Temizle") }
        }
        // An empty list shows a placeholder and forEach then draws nothing. Every entry is
        // composed inside the scrolling column, so a long log is laid out in full.
        if (logs.isEmpty()) Text("Kayıt yok")
        logs.forEach { LogEntry(it) }
    }
}

/**
 * Draws one log entry as a card. Any status other than "DELIVERED" gets the failure label and the
 * error color.
 */
@Composable
private fun LogEntry(item: CallLogItem) {
    val delivered = item.status == "DELIVERED"
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.phoneNumber, style = MaterialTheme.typography.titleMedium)
            // Formats the epoch-millisecond timestamp with the day first, in the device's default
            // time zone.
            Text(SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale("tr")).format(Date(item.timestamp)))
            Text(
                "${if (delivered) "İletildi" else "Başarısız"} · ${item.connectionType}",
                color = if (delivered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            // The error line is drawn only when the message is non-null.
            item.errorMessage?.let { Text("Hata: $it", color = MaterialTheme.colorScheme.error) }
        }
    }
}
