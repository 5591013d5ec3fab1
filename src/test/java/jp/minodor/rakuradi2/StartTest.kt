/*
 * Starts the host, then checks that each listed method channel has a handler (invokeMethod returns
 * true for any method once one is registered, so "none" suffices) and that the recordingevents
 * event channel accepts a listener.
 */
package jp.minodor.rakuradi2

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.start.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityRegistersItsChannels() {
        Host.start()
        for (channel in listOf("record", "alarmmanager", "mediastore", "securedsharedpreferences", "recording", "ffmpeg")) {
            assertTrue(channel, Host.messenger.invokeMethod(Host.CHANNEL + channel, "none", null, Host.Reply()))
        }
        assertTrue(Host.listen("recordingevents", mutableListOf()))
    }
}
