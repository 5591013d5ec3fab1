package jp.minodor.rakuradi2

/**
 * Adds queried radio item metadata into result list.
 *
 * Format each radio item as a Map with the keys
 *  "id", "uri", "title", "dname", "album", "artist" and "thumbnail".
 *
 * @param mediaItemRadios list of queried radio item metadata
 * @param queryResult list of metadata to return
 */
fun addRadioMaps(
    mediaItemRadios: List<MainActivity.Radio>,
    queryResult: MutableList<Map<String, Any?>>
) {
    // Entries are appended after anything queryResult already holds; an empty input adds nothing.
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
        // The uri was stored as text through string templating, not as the uri object itself.
        queryResult.add(itemData)
    }
}
