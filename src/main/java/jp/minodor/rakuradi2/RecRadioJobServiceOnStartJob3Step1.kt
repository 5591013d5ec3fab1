/*
 * Wraps a deferred recRadio call that passes the item's stream URL, a token and a save directory.
 */
package jp.minodor.rakuradi2

import android.app.job.JobParameters

import jp.minodor.rakuradi2.common.RadioRecordingItem

import kotlin.jvm.internal.Ref

class RecRadioJobServiceOnStartJob3Step1(
    private val service: RecRadioJobService,
    private val serviceContext: RecRadioJobService,
    private val item: RadioRecordingItem,
    private val token: Ref.ObjectRef<String>,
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
            token.element,
            saveDir.element.toString(),
            fileName,
            metas,
            params
        )
    }
}
