/*
 * Wraps a deferred recWebSocket call with the item's stream URL, an empty fourth argument and the
 * save directory.
 */
package jp.minodor.rakuradi2

import android.app.job.JobParameters

import jp.minodor.rakuradi2.common.RadioRecordingItem

import kotlin.jvm.internal.Ref

class RecRadioJobServiceOnStartJob5Step1(
    private val service: RecRadioJobService,
    private val serviceContext: RecRadioJobService,
    private val item: RadioRecordingItem,
    private val saveDir: Ref.ObjectRef<out Any>,
    private val fileName: String,
    private val metas: List<String>,
    private val params: JobParameters,
) {
    fun run() {
        // The arguments are in the same order as in the recRadio wrappers. Only the target method
        // differs, so keep the argument order matched to recWebSocket.
        service.recWebSocket(
            serviceContext,
            item,
            item.streamUrl,
            "",
            saveDir.element.toString(),
            fileName,
            metas,
            params
        )
    }
}
