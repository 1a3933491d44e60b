package ru.ixmevan.launcher.services

/** Log lines tagged with the part of the launcher that writes them. */
class CataclysmLogger(private val tag: String) {
    fun msg(message: String) = Log.msg("[$tag] $message")

    fun err(t: Throwable?, message: String) = Log.err(t, "[$tag] $message")

    fun err(message: String) = Log.err("[$tag] $message")
}
