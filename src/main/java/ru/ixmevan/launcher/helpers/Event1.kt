package ru.ixmevan.launcher.helpers

import java.util.concurrent.CopyOnWriteArrayList

/** An event with one argument; handlers may be added from any thread and run on the caller's. */
class Event1<T> {
    private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    operator fun plusAssign(handler: (T) -> Unit) {
        handlers.add(handler)
    }

    operator fun invoke(value: T) {
        for (handler in handlers) {
            handler(value)
        }
    }
}
