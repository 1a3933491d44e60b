/*
 * Serializable account data holding a Profile, an integer balance and a list of Ticket values.
 */
package ru.ixmevan.launcher.services.account

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val profile: Profile,
    val balance: Int,
    val tickets: List<Ticket>
)
