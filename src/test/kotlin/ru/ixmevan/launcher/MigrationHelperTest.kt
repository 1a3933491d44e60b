/*
 * Checks that MigrationHelper moves the old bin and res folders of the base game folder into
 * branch_main. A copy that branch_main already has is kept over the old one, a loose file at the
 * top stays, gameDirPath keeps pointing at the base, and shouldMigrate is false both before any
 * old folder exists and after the move.
 */
package ru.ixmevan.launcher

import java.nio.file.Files

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.download.MigrationHelper

class MigrationHelperTest {
    @Test
    fun `old game folders move into the main branch, which keeps a copy it already has`() {
        val base = TestEnv.freshGameBase()
        assertFalse(MigrationHelper.shouldMigrate())
        Files.createDirectories(base.resolve("bin"))
        Files.writeString(base.resolve("bin/old.exe"), "old")
        Files.createDirectories(base.resolve("res"))
        Files.writeString(base.resolve("res/old.dat"), "old")
        // branch_main/res exists before the migration, so the old res meets a folder that is
        // already there rather than an empty spot.
        Files.createDirectories(base.resolve("branch_main/res"))
        Files.writeString(base.resolve("branch_main/res/new.dat"), "new")
        Files.writeString(base.resolve("notes.txt"), "mine")
        assertTrue(MigrationHelper.shouldMigrate())

        MigrationHelper.migrate()

        assertEquals(base, Settings.gameDirPath)
        assertEquals("old", Files.readString(base.resolve("branch_main/bin/old.exe")))
        assertEquals("new", Files.readString(base.resolve("branch_main/res/new.dat")))
        // The old res is not merged file by file: old.dat does not appear next to new.dat, and the
        // old res is gone as well (checked below).
        assertFalse(Files.exists(base.resolve("branch_main/res/old.dat")))
        assertFalse(Files.exists(base.resolve("bin")))
        assertFalse(Files.exists(base.resolve("res")))
        // Only the game folders are moved; other files at the top of the base are left in place.
        assertTrue(Files.exists(base.resolve("notes.txt")))
        assertFalse(MigrationHelper.shouldMigrate())
    }
}
