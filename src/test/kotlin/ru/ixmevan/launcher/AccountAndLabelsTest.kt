/*
 * Checks that Auth and Token read back what they write, including a quote inside a password.
 * Decoding must fail on a missing field and on an unknown key. The yes/no converter, branch titles
 * and branch folder name come from the bundle.
 */
package ru.ixmevan.launcher

import kotlinx.serialization.SerializationException

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import ru.ixmevan.launcher.helpers.UseAltServerConverter
import ru.ixmevan.launcher.services.account.Auth
import ru.ixmevan.launcher.services.account.Token
import ru.ixmevan.launcher.services.download.ClientBranch

class AccountAndLabelsTest {
    @Test
    fun `auth and token read back what they write and refuse unknown or missing keys`() {
        assertEquals(Auth("user", "p\"w"), Auth.fromJson(Auth("user", "p\"w").toJson()))
        assertEquals(Token("t1"), Token.fromJson("""{"accessToken":"t1"}"""))
        assertThrows<SerializationException> { Auth.fromJson("""{"login":"user"}""") }
        assertThrows<SerializationException> { Token.fromJson("""{"accessToken":"t1","extra":1}""") }
    }

    @Test
    fun `labels come from the bundle`() {
        // null reads as No, the same as false.
        assertEquals(listOf("Yes", "No", "No"), listOf(true, false, null).map { UseAltServerConverter.toString(it) })
        assertEquals(listOf("Main", "Test"), ClientBranch.entries.map { it.title })
        assertEquals("branch_test", ClientBranch.TEST.value)
    }
}
