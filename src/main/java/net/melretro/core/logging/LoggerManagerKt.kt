package net.melretro.core.logging

fun <R : Any> R.logFactory(): Lazy<Logger> {
    // Lookup waits until first access, so settings loaded by init before then apply.
    return lazy { LoggerManager.logFor(this.javaClass) }
}

fun logFor(clazz: Class<*>): Logger = LoggerManager.logFor(clazz)
