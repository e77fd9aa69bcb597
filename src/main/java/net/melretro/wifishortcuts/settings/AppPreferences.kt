/*
 * Stores the app's settings as string entries in shared preferences, forming each key from a short
 * prefix plus a name or widget id, so widget 42 is kept under "W_42". Widgets, shortcuts, Wi-Fi
 * states and notice infos are turned into strings by their own serializers and parsed back on
 * load. Bulk readers scan every stored entry and keep those whose key starts with the wanted
 * prefix. Instances are built with an app context through the companion's AppContextSingleton,
 * which receives the private constructor.
 */
package net.melretro.wifishortcuts.settings

import android.appwidget.AppWidgetManager
import android.content.Context
import android.preference.PreferenceManager
import net.melretro.core.AppContextSingleton
import net.melretro.core.PrefsHelper
import net.melretro.core.logging.LogLevel
import net.melretro.core.logging.Logger
import net.melretro.core.logging.LoggerManager
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.notices.NoticeInfo

/**
 * Helper for loading and persisting application's preferences and settings.
 *
 * These include i.e. the value for the WiFi-First notice state, the
 * configuration persisted for each widget and shortcut, aliases, or
 * Wi-Fi states.
 */
class AppPreferences private constructor(private val appContext: Context) {

  private val helper = PrefsHelper(appContext)

  /**
   * Returns every stored entry whatever its prefix; allAliasLabels filters this map by prefix.
   */
  val all: Map<String, *> get() {
    return helper.sharedPreferences.all
  }

  // region MISC

  fun hasNoticeBeenShown(): Boolean =
    helper.loadPrefByType(HAS_NOTICE_BEEN_SHOWN_KEY, false)

  fun saveNoticeShown(shown: Boolean) {
    helper.changePrefByType(HAS_NOTICE_BEEN_SHOWN_KEY, shown)
  }

  fun hasWifiFirstNoticeBeenShown(): Boolean =
    helper.loadPrefByType(HAS_WIFI_FIRST_NOTICE_BEEN_SHOWN_KEY, false)

  fun saveWifiFirstNoticeShown(shown: Boolean) {
    helper.changePrefByType(HAS_WIFI_FIRST_NOTICE_BEEN_SHOWN_KEY, shown)
  }

  // endregion

  // region WIDGETS

  fun saveWidget(appWidgetId: Int, widget: Widget) {
    // The invalid-id sentinel is rejected so that no entry is written under a key no real widget
    // can have.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      throw IllegalArgumentException("'appWidgetId' is invalid.")
    }
    savePref(WIDGET_PREF_PREFIX_KEY, appWidgetId.toString(), widget.toParsableString())
  }

  fun loadWidget(appWidgetId: Int): Widget? {
    // Yields null when nothing is stored for the id; the id comes from the key and is handed to
    // Widget.parse next to the stored string.
    return loadPref(WIDGET_PREF_PREFIX_KEY, appWidgetId.toString())
      ?.let { Widget.parse(appWidgetId, it) }
  }

  fun removeWidget(appWidgetId: Int) {
    removePref(WIDGET_PREF_PREFIX_KEY, appWidgetId.toString())
  }

  val allWidgetIds: IntArray get() {
    return getAllPrefIds()
  }

  /**
   * Ids whose entry gives null, for example one removed between listing and loading, are dropped
   * by filterNotNull.
   */
  fun loadAllWidgets(): List<Widget> {
    return allWidgetIds
      .map { loadWidget(it) }
      .filterNotNull()
  }

  // endregion

  // region SHORTCUTS

  fun saveShortcut(appWidgetId: Int, shortcut: Shortcut) {
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      throw IllegalArgumentException("'appWidgetId' is invalid.")
    }
    savePref(SHORTCUT_PREF_PREFIX_KEY, appWidgetId.toString(), shortcut.toParsableString())
  }

  fun loadShortcut(appWidgetId: Int): Shortcut? {
    return loadPref(SHORTCUT_PREF_PREFIX_KEY, appWidgetId.toString())
      ?.let { Shortcut.parse(it) }
  }

  /**
   * The result is keyed by SSID, not widget id, so when two shortcuts share an SSID only one
   * survives, chosen by the scan's unordered iteration.
   */
  fun loadAllShortcuts(): Map<String, Shortcut> {
    return getAllPrefs(SHORTCUT_PREF_PREFIX_KEY)
      .map { s ->
        val shortcut = Shortcut.parse(s.value)
        shortcut.ssid to shortcut
      }
      .toMap()
  }

  fun removeShortcut(appWidgetId: Int) {
    removePref(SHORTCUT_PREF_PREFIX_KEY, appWidgetId.toString())
  }

  // endregion

  // region ALIASES

  fun saveAlias(alias: Alias,
                removeIfMatch: Boolean): Boolean {
    return saveAlias(alias.ssid, alias.label, removeIfMatch)
  }

  /**
   * Save the alias with the provided ssid and anticipated label.  If
   * 'removeIfMatch' is set to true, the alias will be removed
   * if both are the same, ignoring case.
   *
   * Returns true if a new alias has been set or changed, otherwise
   * false.
   */
  fun saveAlias(ssid: String,
                label: String?,
                removeIfMatch: Boolean): Boolean {
    val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
    val key = "$ALIAS_PREF_PREFIX_KEY$ssid"
    val prefs = settings.edit()
    val isSet: Boolean
    // With ssid "Home", label "home" and removeIfMatch true, the entry is removed and false is
    // returned. A null label fails the comparison and goes to putString, which shared preferences
    // treat like a removal, yet true is returned.
    if (ssid.equals(label, ignoreCase = true) && removeIfMatch) {
      if (LOG.isLoggable(LogLevel.DEBUG)) {
        LOG.d { "saveAliasPref: removed" }
      }
      prefs.remove(key)
      isSet = false
    } else {
      prefs.putString(key, label)
      isSet = true
    }
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // return value does not wait for the write.
    prefs.apply()
    return isSet
  }

  fun loadAliasLabel(ssid: String): String? {
    return loadPref(ALIAS_PREF_PREFIX_KEY, ssid)
  }

  fun removeAlias(alias: Alias) {
    removeAlias(alias.ssid)
  }

  private fun removeAlias(ssid: String) {
    removePref(ALIAS_PREF_PREFIX_KEY, ssid)
  }

  val allAliases: List<Alias> get() {
    return allAliasLabels.map { s ->
      Alias(s.key, s.value)
    }
  }

  /**
   * Each matching key has its prefix stripped to give the SSID; stored values are turned into
   * labels with toString.
   */
  val allAliasLabels: Map<String, String> get() {
    val aliases: MutableMap<String, String> = HashMap()
    for ((key, value) in all) {
      if (!key.startsWith(ALIAS_PREF_PREFIX_KEY)) {
        continue
      }
      val label = value.toString()
      val ssid = key.removePrefix(ALIAS_PREF_PREFIX_KEY)
      aliases[ssid] = label
    }
    return aliases
  }

  // endregion

  // region WIFI STATE

  fun saveWifiState(state: WifiState) {
    // Keyed by the major state's name, so saving another state with the same major state
    // overwrites the earlier one.
    val key = state.majorState.name
    savePref(WIFI_STATE_PREF_PREFIX_KEY, key, state.toParsableString())
  }

  // endregion

  // region SHOW_HELP

  fun loadShowHelpFor(name: String): Boolean {
    // A missing entry means true, so help shows by default; a stored value counts as true only if
    // it is "true", ignoring case.
    return loadPref(SHOW_HELP_PREF_PREFIX, name)?.toBoolean() ?: true
  }

  fun saveShowHelpFor(name: String, value: Boolean) {
    savePref(SHOW_HELP_PREF_PREFIX, name, value.toString())
  }

  // endregion

  // region CUSTOM COLORS

  fun saveCustomColors(colorInts: List<Int>) {
    // For example [-16777216, 255] becomes "-16777216,255"; an empty list becomes "", which loads
    // back as an empty list.
    val serialized = colorInts.joinToString(",")
    helper.changeStringPref(CUSTOM_COLORS_PREF, serialized)
  }

  fun loadCustomColors(): MutableList<Int> {
    val serialized = helper.loadStringPref(CUSTOM_COLORS_PREF, null)
    return if (serialized.isNullOrEmpty()) {
      mutableListOf()
    } else {
      // toInt throws NumberFormatException if any stored piece is not a whole number.
      serialized.split(",").map { it.toInt() }.toMutableList()
    }
  }

  // endregion

  // region NOTICE INFOS

  fun loadNoticeInfo(noticeKey: String): NoticeInfo {
    // The stored form holds tab-separated fields; with no entry, a NoticeInfo for just the key is
    // returned.
    return loadPref(NOTICE_INFO_PREF_PREFIX, noticeKey)?.let { NoticeInfo(it.split("\t")) }
      ?: NoticeInfo(noticeKey)
  }

  fun saveNoticeInfo(noticeInfo: NoticeInfo) {
    savePref(NOTICE_INFO_PREF_PREFIX, noticeInfo.key, noticeInfo.toStringBuilder().toString())
  }

  // endregion

  // region PRIVATE

  private fun savePref(prefix: String, name: String, data: String) {
    helper.changeStringPref("$prefix$name", data)
  }

  private fun loadPref(prefix: String, name: String): String? {
    // A null default lets callers tell a missing entry from a stored empty string.
    return helper.loadStringPref("$prefix$name", null)
  }

  private fun removePref(prefix: String, name: String) {
    val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
    val key = "$prefix$name"
    val prefs = settings.edit()
    prefs.remove(key)
    prefs.apply()
  }

  private fun getAllPrefs(prefPrefix: String): Map<Int, String> {
    val prefs: MutableMap<Int, String> = HashMap()
    for ((key, value) in PreferenceManager.getDefaultSharedPreferences(appContext).all) {
      if (!key.startsWith(prefPrefix)) {
        continue
      }
      // For example "W_42" with prefix "W_" gives id 42; a remainder that is not an integer throws
      // NumberFormatException.
      val id = key.replace(prefPrefix, "").toInt()
      prefs[id] = value.toString()
    }
    return prefs
  }

  private fun getAllPrefIds(): IntArray {
    val rawPrefs = getAllPrefs(WIDGET_PREF_PREFIX_KEY)
    val ids = IntArray(rawPrefs.size)
    // Ids come out in the map's hash order, not sorted.
    for ((index, key) in rawPrefs.keys.withIndex()) {
      ids[index] = key
    }
    return ids
  }

  // endregion

  companion object : AppContextSingleton<AppPreferences>(::AppPreferences) {

    private val LOG: Logger = LoggerManager.logFor(AppPreferences::class.java)

    /**
     * Bulk scans match keys with startsWith, so every key under these prefixes needs the form each
     * reader expects, such as an integer after "W_" or "S_".
     */
    private const val WIDGET_PREF_PREFIX_KEY = "W_"

    private const val SHORTCUT_PREF_PREFIX_KEY = "S_"

    private const val WIFI_STATE_PREF_PREFIX_KEY = "SS_"

    private const val ALIAS_PREF_PREFIX_KEY = "A_"

    private const val SHOW_HELP_PREF_PREFIX = "SHOW_HELP_"

    private const val HAS_NOTICE_BEEN_SHOWN_KEY = "HAS_NOTICE_BEEN_SHOWN"

    private const val HAS_WIFI_FIRST_NOTICE_BEEN_SHOWN_KEY = "HAS_WIFI_FIRST_NOTICE_BEEN_SHOWN"

    private const val CUSTOM_COLORS_PREF = "CUSTOM_COLORS"

    private const val NOTICE_INFO_PREF_PREFIX = "NOTICE_INFO_"

  }

}
