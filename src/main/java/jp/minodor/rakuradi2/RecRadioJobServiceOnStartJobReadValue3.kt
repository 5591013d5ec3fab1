/*
 * Type token for reading a RadioRecordingItem from JSON with Jackson.
 */
package jp.minodor.rakuradi2

import com.fasterxml.jackson.core.type.TypeReference

import jp.minodor.rakuradi2.common.RadioRecordingItem

class RecRadioJobServiceOnStartJobReadValue3: TypeReference<RadioRecordingItem>()
