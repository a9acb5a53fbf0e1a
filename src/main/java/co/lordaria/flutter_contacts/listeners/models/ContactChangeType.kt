package co.lordaria.flutter_contacts.listeners.models

enum class ContactChangeType(val value: String) {
    ADDED("added"),
    UPDATED("updated"),
    DELETED("deleted"),
}
