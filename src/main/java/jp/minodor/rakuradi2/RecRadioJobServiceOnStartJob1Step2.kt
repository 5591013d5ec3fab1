/*
 * Wraps a deferred recRadio call on the job service. It passes the item's stream URL, an empty
 * token argument and the save directory.
 */
package jp.minodor.rakuradi2

import android.app.job.JobParameters

import jp.minodor.rakuradi2.common.RadioRecordingItem

import kotlin.jvm.internal.Ref

class RecRadioJobServiceOnStartJob1Step2(
    private val service: RecRadioJobService,
    private val serviceContext: RecRadioJobService,
    private val item: RadioRecordingItem,
    private val saveDir: Ref.ObjectRef<out Any>,
    private val fileName: String,
    private val metas: List<String>,
    private val params: JobParameters,
) {
    fun run() {
        service.recRadio(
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
