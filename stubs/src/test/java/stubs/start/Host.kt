// Test-side host: plays Android around the app under Robolectric (registers the MediaStore
// stand-in, reports Wi-Fi, runs scheduled jobs, fires due alarms, builds started services) and
// the Dart side of MainActivity's channels (method calls with their replies, event listeners).
package stubs.start

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import com.ryanheise.audioservice.AudioServicePlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import java.time.Instant
import jp.minodor.rakuradi2.MainActivity
import jp.minodor.rakuradi2.RecRadioJobService
import jp.minodor.rakuradi2.RecordingForegroundService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.media.MediaStoreProvider
import stubs.net.RadioServers

object Host {
    const val CHANNEL = "jp.minodor.rakuradi2/"
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var jobService: RecRadioJobService? = null
    var foregroundService: RecordingForegroundService? = null
    private var startId = 0

    val app: Application get() = RuntimeEnvironment.getApplication()
    val messenger get() = AudioServicePlugin.getFlutterEngine(app).dartExecutor.binaryMessenger

    /** Starts the servers and the MediaStore, reports Wi-Fi, and creates MainActivity. */
    fun start(): MainActivity {
        RadioServers.start(File("src/main/assets/radiko_key.bin"))
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        jobService = null
        foregroundService = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** A reply as the Dart side sees it. */
    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { replied = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replied = true; error = "$errorCode: $errorMessage ($errorDetails)" }
        override fun notImplemented() { replied = true; error = "notImplemented" }
        override fun toString() = if (!replied) "(no reply)" else error ?: value.toString()
    }

    fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        check(messenger.invokeMethod(CHANNEL + channel, method, args, reply)) { "no handler on $channel" }
        idle()
        return reply
    }

    /** Listens to an event channel; the events land in the list. */
    fun listen(channel: String, events: MutableList<Any?>): Boolean = messenger.listen(CHANNEL + channel, null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events += event }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
        override fun endOfStream() { }
    })

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock pass, running what falls due. */
    fun idleFor(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Runs the scheduled jobs in the job service, which lives while its jobs do. */
    fun runJobs(): RecRadioJobService? {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        for (info in scheduler.allPendingJobs) {
            scheduler.cancel(info.id)
            val service = jobService ?: Robolectric.buildService(RecRadioJobService::class.java).create().get().also { jobService = it }
            service.onStartJob(JobParameters(null, null, info.id, info.extras, info.transientExtras, info.clipData, 0, false, false, false, null, null, null))
        }
        idle()
        return jobService
    }

    /** Fires the alarms that are due, then delivers the services they start. */
    fun fireAlarms(): RecordingForegroundService? {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        while (true) {
            val alarm = alarms.peekNextScheduledAlarm() ?: break
            if (alarm.triggerAtTime > Instant.now().toEpochMilli()) break
            alarms.fireAlarm(alarm)
            idle()
        }
        return deliverServices()
    }

    /** Hands each started service intent to the running foreground service, or creates it. */
    fun deliverServices(): RecordingForegroundService? {
        idle()
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val running = foregroundService?.takeIf { !shadowOf(it).isStoppedBySelf }
            if (running != null) running.onStartCommand(intent, 0, ++startId)
            else foregroundService = Robolectric.buildService(RecordingForegroundService::class.java, intent).create().startCommand(0, ++startId).get()
        }
        return foregroundService
    }

    /** Waits in real time, keeping the main looper (and its clock) and started services going, until done. */
    fun waitUntil(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            deliverServices()
            if (done()) return true
            Thread.sleep(200)
            idleFor(Duration.ofMillis(200))
        }
        return done()
    }

    fun notices(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun noticeTitles(): List<String> = notices().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /** The MediaStore rows: _id, relative_path, _display_name, title. */
    fun mediaRows(): List<List<String?>> {
        val rows = mutableListOf<List<String?>>()
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE)
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) rows += projection.indices.map { c.getString(it) }
        }
        return rows
    }
}
