/*
 * Captures the generic type RadioRecordingItem so Jackson can deserialize JSON into it.
 */
package jp.minodor.rakuradi2

import com.fasterxml.jackson.core.type.TypeReference

import jp.minodor.rakuradi2.common.RadioRecordingItem

class RecordingForegroundServiceOnStartCommandReadValue1: TypeReference<RadioRecordingItem>()
