/*
 * Copies every key of other into this object in place, overwriting duplicates, and returns this.
 */
package com.velriria.multimodal_dialog.util

import org.json.JSONObject

fun JSONObject.merge(other: JSONObject): JSONObject {
    val keys = other.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, other.get(key))
    }
    return this
}
