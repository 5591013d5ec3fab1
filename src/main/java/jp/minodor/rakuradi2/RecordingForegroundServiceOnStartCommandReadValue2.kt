/*
 * Subclass of Jackson's TypeReference that keeps RadioRecordingItem as the target type at runtime.
 */
package jp.minodor.rakuradi2

import com.fasterxml.jackson.core.type.TypeReference

import jp.minodor.rakuradi2.common.RadioRecordingItem

class RecordingForegroundServiceOnStartCommandReadValue2: TypeReference<RadioRecordingItem>()
