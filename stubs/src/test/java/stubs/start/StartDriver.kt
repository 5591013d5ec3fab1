// The start: creates MainActivity under Robolectric and plays the Dart side and the OS from a
// file of lines: `<channel> <method> <JSON arguments>`, `jobs` (run the scheduled jobs), `alarms`
// (fire the due alarms), `wait <seconds>` (keep the app and the main looper's clock going),
// `listen <channel>`; `#` comments.
// Prints each reply, the events heard, and at the end the notices posted and the MediaStore rows.
// Run: stubs/src/test/net/with-hosts mvn -q test -Dtest=StartDriver -Dcalls=example/calls.txt
package stubs.start

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartDriver {
    @Test
    fun start() {
        Host.start()
        println("MainActivity started")
        val events = mutableListOf<Any?>()
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "jobs" -> Host.runJobs()
                "alarms" -> Host.fireAlarms()
                "wait" -> Host.waitUntil(words[1].toInt()) { false }
                "listen" -> Host.listen(words[1], events)
                else -> {
                    val args: Map<String, Any?> = if (words.size > 2) jacksonObjectMapper().readValue(words[2]) else emptyMap()
                    println("${words[0]} ${words[1]} -> ${Host.call(words[0], words[1], args)}")
                }
            }
            events.forEach { println("event: $it") }
            events.clear()
        }
        Host.noticeTitles().forEach { println("notice: $it") }
        Host.mediaRows().forEach { println("media: $it") }
    }
}
