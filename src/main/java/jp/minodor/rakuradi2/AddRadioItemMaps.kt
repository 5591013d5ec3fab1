package jp.minodor.rakuradi2

import kotlin.jvm.internal.Ref

/**
 * Adds queried radio item metadata into result list.
 *
 * Format each radio item as a Map with the keys
 *  "id", "uri", "title", "dname", "album", "artist" and "thumbnail".
 *
 * @param mediaItemRadios list of queried radio item metadata
 * @param queryResult list of metadata to return
 */
fun addRadioItemMaps(
    mediaItemRadios: List<MainActivity.Radio>,
    queryResult: Ref.ObjectRef<Any?>
) {
    // queryResult.element must already hold a MutableList, or the cast throws. Radios are appended
    // in input order, and the uri is stored as its string form.
    mediaItemRadios.forEach { radio ->
        val itemData = mapOf(
            "id" to radio.id,
            "uri" to "${radio.uri}",
            "title" to radio.title,
            "dname" to radio.dname,
            "album" to radio.album,
            "artist" to radio.artist,
            "thumbnail" to radio.thumbnail
        )
        (queryResult.element as MutableList<Any?>).add(itemData)
    }
}
