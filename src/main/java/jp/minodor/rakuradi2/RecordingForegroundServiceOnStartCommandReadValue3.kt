/*
 * Anonymous-style TypeReference holding RadioRecordingItem, so a Jackson readValue call knows the
 * result type.
 */
package jp.minodor.rakuradi2

import com.fasterxml.jackson.core.type.TypeReference

import jp.minodor.rakuradi2.common.RadioRecordingItem

class RecordingForegroundServiceOnStartCommandReadValue3: TypeReference<RadioRecordingItem>()
