package net.melretro.core

import android.content.Context

/**
 * Using an AppContextSingleton helps solve some common problems:
 * 1) Ensuring all clients get the same instances of items
 * 2) Avoiding the need to call destroy or manage a Context reference
 *
 * T can be any type as long as its constructor takes a Context argument
 *
 * Usage:
 *
 *  val foo = object : AppContextSingleton<FooType>(::FooType) {}
 *
 */
open class AppContextSingleton<T>(creator: (Context) -> T) : SingletonHolder<T, Context>(creator) {
    /**
     * The creator always receives the application context, whatever Context the caller passes, so
     * no Activity is captured.
     */
    public override fun init(arg: Context): T {
        return super.init(arg.applicationContext)
    }
}
