/*
 * Runs CallerIdService end to end under Robolectric against real local servers: one Socket.IO
 * server shared by the class, and MockWebServer WebSocket servers created per test. Each test
 * changes settings through MainScreenViewModel as the screen would, then deliverIntents hands
 * every intent the app started to one ServiceController. Frames and events arrive on network
 * threads and reach the test through blocking queues. waitFor polls shared state against a
 * deadline because the service does its work off the test thread.
 */
package com.example.dallascallerid

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.example.dallascallerid.ui.main.MainScreenViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Drives the service as the app does: the view model starts it, each intent is handed to it as Android would. */
@RunWith(RobolectricTestRunner::class)
class CallerIdServiceTest {

    companion object {
        /**
         * Binding port 0 and closing the socket borrows a free port number, chosen once for the
         * whole class.
         */
        private val socketIoPort = ServerSocket(0).use { it.localPort }
        private val socketIoEvents = LinkedBlockingQueue<Map<*, *>>()
        private lateinit var socketIo: SocketIOServer

        @BeforeClass @JvmStatic
        fun startSocketIo() {
            socketIo = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; port = socketIoPort })
            // Every "incoming_call" payload is decoded as a map and queued, so tests can search it
            // by any key, including a payload key they set themselves.
            socketIo.addEventListener("incoming_call", Map::class.java) { _, data, _ -> socketIoEvents.put(data) }
            socketIo.start()
        }

        @AfterClass @JvmStatic
        fun stopSocketIo() = socketIo.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = MainScreenViewModel(app)
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val servers = mutableListOf<MockWebServer>()
    private var service: ServiceController<CallerIdService>? = null

    @Before
    fun reset() {
        // The service's status flows are static and outlive each test, so they are reset to idle
        // values before every test.
        CallerIdService.connectionStatus.value = "DISCONNECTED"
        CallerIdService.lastIncomingCall.value = null
        socketIoEvents.clear()
    }

    @After
    fun tearDown() {
        service?.destroy()
        servers.forEach { it.shutdown() }
    }

    /** A plain WebSocket server on 127.0.0.1 that hands each text frame to [frames] and answers a close after [closeDelay] ms. */
    private fun webSocketServer(port: Int = 0, closeDelay: Long = 0) = MockWebServer().apply {
        // One queued upgrade response serves one WebSocket connection per server.
        enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // Text frames are parsed as JSON into frames. When the client closes, the server waits
            // closeDelay before answering, which lets a test keep the old connection closing while
            // a new one opens.
            override fun onMessage(webSocket: WebSocket, text: String) { frames.put(JSONObject(text)) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { Thread.sleep(closeDelay); webSocket.close(1000, null) }
        }))
        start(InetAddress.getByName("127.0.0.1"), port)
        servers += this
    }

    private fun wsUrl(server: MockWebServer) = "ws://127.0.0.1:${server.port}/"

    /** Hands every intent that the app started to the service, creating it on the first one. */
    private fun deliverIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // The first intent creates the service with that intent; later intents reuse the same
            // controller, so onCreate runs only once, as it would for a real started service.
            val controller = service ?: Robolectric.buildService(CallerIdService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * Polls the condition every 20 ms until it holds or the deadline passes, then fails the test
     * with the name of the wait. The default deadline is 5 s.
     */
    private fun waitFor(what: String, seconds: Long = 5, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun nextFrame() = frames.poll(5, SECONDS) ?: throw AssertionError("no frame arrived")

    /**
     * The URL and type are stored before the switch is turned on, so they are already in
     * preferences when the start intent is delivered.
     */
    private fun turnOn(url: String, type: String) {
        viewModel.updateServerUrl(url)
        viewModel.updateConnectionType(type)
        viewModel.toggleService(true)
        deliverIntents()
        waitFor("CONNECTED") { CallerIdService.connectionStatus.value == "CONNECTED" }
    }

    /** Waits for the service's background write, then takes the one log entry. */
    private fun onlyLog(): CallLogItem {
        // The log is written on a background thread, so the test polls until an entry appears and
        // only then asserts there is exactly one.
        waitFor("the log entry") { CallLogHelper(app).getLogs().isNotEmpty() }
        return CallLogHelper(app).getLogs().also { assertEquals(1, it.size) }.single()
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun webSocketForwardsACallOnceAndTurnsOff() {
        turnOn(wsUrl(webSocketServer()), "WebSocket")
        assertEquals("online", nextFrame().getJSONObject("data").getString("status"))

        viewModel.simulateCall("05551234567")
        deliverIntents()
        val frame = nextFrame()
        assertEquals("incoming_call", frame.getString("event"))
        assertEquals("05551234567", frame.getJSONObject("data").getString("phoneNumber"))
        assertEquals("05551234567", CallerIdService.lastIncomingCall.value)
        onlyLog()
        // Advances the main looper by one second of fake time before reading the view model's log
        // flow, which is expected to show the delivered entry by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("DELIVERED", viewModel.logs.value.single().status)

        // A repeat of the same number and an empty number are both expected to send nothing; the
        // 500 ms poll confirms that no frame arrives.
        viewModel.simulateCall("05551234567")
        viewModel.simulateCall("")
        deliverIntents()
        assertNull(frames.poll(500, MILLISECONDS))

        viewModel.toggleService(false)
        deliverIntents()
        val offline = nextFrame().getJSONObject("data")
        assertEquals("heartbeat", offline.getString("type"))
        assertEquals("offline", offline.getString("status"))
        Thread.sleep(300)
        assertEquals("DISCONNECTED", CallerIdService.connectionStatus.value)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun socketIoForwardsACallAndStopsFromTheNotification() {
        turnOn("ws://127.0.0.1:$socketIoPort", "Socket.IO")
        viewModel.updatePayloadKey("numara")
        viewModel.simulateCall("05557654321")
        deliverIntents()
        waitFor("the event") { socketIoEvents.any { it["numara"] == "05557654321" } }
        assertEquals("DELIVERED", onlyLog().status)

        // The foreground notification is expected to open MainActivity and to carry a stop action
        // titled "Kapat". The action's intent is delivered to the running service as start id 2.
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val stop = notification.actions.single { it.title.toString() == "Kapat" }
        service!!.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        waitFor("the offline heartbeat") { socketIoEvents.any { it["status"] == "offline" } }
        assertEquals("DISCONNECTED", CallerIdService.connectionStatus.value)
        assertTrue(notifications().isEmpty())
    }

    /**
     * Sends a phone-state broadcast to this app only, then idles the main looper so the receiver
     * has run before the next assertion.
     */
    private fun phoneState(state: String, number: String?) = app.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.packageName)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun aRingingCallIsForwardedWhileTheServiceIsOn() {
        turnOn(wsUrl(webSocketServer()), "WebSocket")
        nextFrame()
        // Neither a ringing broadcast without a number nor an off-hook broadcast with one may
        // start the service.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "05553334455")
        assertNull(shadowOf(app).peekNextStartedService())

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "05553334455")
        deliverIntents()
        assertEquals("05553334455", nextFrame().getJSONObject("data").getString("phoneNumber"))
        assertEquals("DELIVERED", onlyLog().status)

        viewModel.toggleService(false)
        deliverIntents()
        // After the service is switched off, a ringing call must not start it, because the
        // receiver checks the stored setting.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "05556667788")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aCallWhileNotConnectedIsLoggedAsFailed() {
        // No server was started, so the call is expected to be logged as failed with the socket
        // error text.
        viewModel.simulateCall("05550000000")
        deliverIntents()
        val item = onlyLog()
        assertEquals("FAILED", item.status)
        assertEquals("Soket bağlı değil", item.errorMessage)
    }

    @Test
    fun saveAndRestartConnectsToTheNewServerOnlyWhileOn() {
        // While the service is off, saveAndRestart must not start it.
        viewModel.saveAndRestart()
        assertNull(shadowOf(app).nextStartedService)

        // The first server delays its close reply by 500 ms, so the old connection is still
        // closing when the new one opens. The test expects offline from the old server, then
        // online from the new one, a single connection to the second server, and the status still
        // CONNECTED after the late close.
        turnOn(wsUrl(webSocketServer(closeDelay = 500)), "WebSocket")
        nextFrame()
        val second = webSocketServer()
        viewModel.updateServerUrl(wsUrl(second))
        viewModel.saveAndRestart()
        deliverIntents()
        assertEquals("offline", nextFrame().getJSONObject("data").getString("status"))
        assertEquals("online", nextFrame().getJSONObject("data").getString("status"))
        assertEquals(1, second.requestCount)
        Thread.sleep(800)
        assertEquals("CONNECTED", CallerIdService.connectionStatus.value)
    }

    @Test
    fun aFailedWebSocketLogsCallsAsFailedAndRetriesFiveSecondsLater() {
        // A free port with nothing listening makes the first connection fail. A server is later
        // started on the same port so the retry can succeed.
        val port = ServerSocket(0).use { it.localPort }
        viewModel.updateServerUrl("ws://127.0.0.1:$port/")
        viewModel.updateConnectionType("WebSocket")
        viewModel.toggleService(true)
        deliverIntents()
        waitFor("the failure") { notifications().single().extras.getString(Notification.EXTRA_TITLE)!!.contains("Hata") }
        assertEquals("DISCONNECTED", CallerIdService.connectionStatus.value)

        viewModel.simulateCall("05551112233")
        deliverIntents()
        assertEquals("WS bağlı değil", onlyLog().errorMessage)

        webSocketServer(port)
        // Waits up to 7 s because the retry is expected about 5 s after the failure.
        waitFor("the retry", seconds = 7) { CallerIdService.connectionStatus.value == "CONNECTED" }
        assertEquals("online", nextFrame().getJSONObject("data").getString("status"))
    }
}
