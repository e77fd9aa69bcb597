package net.melretro.wifishortcuts.entities

/**
 * Told when an alias is picked or its label is edited; index is the picked position.
 */
fun interface OnAliasChangedListener {
    fun onAliasChanged(alias: Alias, index: Int, added: Boolean)
}
