/*
 * Holds an access token string and converts it to and from JSON using the default kotlinx Json
 * configuration.
 */
package ru.ixmevan.launcher.services.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class Token(val accessToken: String) {
    companion object {
        /**
         * Throws on malformed JSON, a missing accessToken, or unknown keys.
         */
        fun fromJson(json: String) = Json.decodeFromString<Token>(json)

    }

    fun toJson() = Json.encodeToString(this)
}
