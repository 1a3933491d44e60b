/*
 * Stores login credentials and round-trips them through JSON using the default kotlinx Json
 * configuration.
 */
package ru.ixmevan.launcher.services.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class Auth(val login: String, val password: String) {
    companion object {
        /**
         * Throws on malformed text, unknown keys, or a missing login or password.
         */
        fun fromJson(json: String) = Json.decodeFromString<Auth>(json)
    }

    fun toJson() = Json.encodeToString(this)
}
