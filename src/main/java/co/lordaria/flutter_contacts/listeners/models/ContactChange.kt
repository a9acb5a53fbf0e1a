/*
 * Holds one contact change, a type and a contact id, and turns it into a JSONObject with keys
 * "type" and "contactId".
 */
package co.lordaria.flutter_contacts.listeners.models

import org.json.JSONObject

data class ContactChange(
    val type: ContactChangeType,
    val contactId: String
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", type.value)
            put("contactId", contactId)
        }
    }
}
