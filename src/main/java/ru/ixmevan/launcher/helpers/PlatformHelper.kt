package ru.ixmevan.launcher.helpers

object PlatformHelper {
    enum class Platform { WINDOWS, LINUX, MACOS }

    val PLATFORM: Platform = System.getProperty("os.name").lowercase().let {
        when {
            it.startsWith("windows") -> Platform.WINDOWS
            it.startsWith("mac") -> Platform.MACOS
            else -> Platform.LINUX
        }
    }

    private val ARCH = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "x86_64"

    /** The platform's bundle in the manifest and the torrents. */
    val GAME_BUNDLE_ID = PLATFORM.name.lowercase() + "-" + ARCH

    /** The classpath folder that holds the jlibtorrent native for this platform. */
    val NATIVE_LIB_PATH = "natives/" + GAME_BUNDLE_ID
}
