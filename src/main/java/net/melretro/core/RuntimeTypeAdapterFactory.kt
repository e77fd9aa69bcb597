package net.melretro.core

/**
 * Gson's RuntimeTypeAdapterFactory, as Maven Central serves it (org.danilopianini:gson-extras).
 */
typealias RuntimeTypeAdapterFactory<T> = com.google.gson.typeadapters.RuntimeTypeAdapterFactory<T>
