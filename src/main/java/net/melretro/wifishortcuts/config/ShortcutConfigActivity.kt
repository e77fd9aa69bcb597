/*
 * Configures and creates a home-screen shortcut that opens ConnectActivity for the current alias,
 * with a live preview managed by a ColorsPlugin. The parent class's hooks drive the flow.
 * wireControls builds the plugin and finds the checkbox, and bindViews sets up the preview and
 * reapplies any stored bitmap. restoreState and onSaveInstanceState carry the background flag and
 * the picked bitmap across recreation. A gallery pick goes through onActivityResult and
 * setUserIcon into setUserBitmap, which replaces the preview foreground. On okay the alias is
 * saved, then either a legacy intent or a pinned ShortcutInfo request is issued, depending on
 * platform version, and the activity finishes.
 */
package net.melretro.wifishortcuts.config

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.TableRow
import android.widget.Toast

import java.io.FileNotFoundException

import net.melretro.core.Versions
import net.melretro.core.logging.LoggerManager
import net.melretro.core.setGone
import net.melretro.core.setVisible
import net.melretro.wifishortcuts.ConnectActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Alias
import net.melretro.wifishortcuts.entities.ShortcutIcon
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.help.ShortcutHelpActivity
import net.melretro.wifishortcuts.legacy.BitmapUtils
import net.melretro.wifishortcuts.legacy.ToastCompat
import net.melretro.wifishortcuts.settings.AppPreferences

class ShortcutConfigActivity : AbstractAPConfigActivity() {

    /**
     * Assigned in wireControls, so bindViews, useBackground and setUserBitmap must not run before
     * it, or lateinit access throws.
     */
    private lateinit var colorsPlugin: ColorsPlugin

    /**
     * Whether the background colour is drawn behind the icon. It defaults to true, is saved under
     * USE_BACKGROUND, and is forced to false on Oreo and later once a user bitmap is set.
     */
    private var mUseBackground = true
    /**
     * Scaled gallery image. While it is null, the built-in icon drawable tinted with the
     * foreground colour is used instead.
     */
    private var mUserBitmap: Bitmap? = null

    private lateinit var useBackgroundTableRow: TableRow
    private lateinit var useBackgroundCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.i { "onCreate" }
        // The help screen is launched before super.onCreate, and only on Oreo or later when the
        // stored preference asks for it.
        if (Versions.isOreoOrGreater() && showInitialHelp()) {
            showHelp(false)
        }
        super.onCreate(savedInstanceState)
    }

    override fun initEntity(): Boolean {
        // The parent's result is ignored, so initialization is always reported as successful.
        super.initEntity()
        return true
    }

    override fun wireControls(content: View) {
        super.wireControls(content)
        colorsPlugin = ColorsPlugin(content, widget)
        useBackgroundTableRow = content.findViewById(R.id.useBackgroundTableRow)
        useBackgroundCheckBox = content.findViewById(R.id.useBackgroundCheckBox)
        // Toggling the checkbox updates the flag, the preview background and the background
        // selector together.
        useBackgroundCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> useBackground(isChecked) }
    }

    override fun bindViews() {
        super.bindViews()
        settingsButton.setVisible(true)
        settingsButton.setText(R.string.shortcutPickIcon)
        settingsButton.setOnClickListener { openGallery() }

        colorsPlugin.bindViews()
        // default background is a circle
        colorsPlugin.sampleBackground.setImageResource(R.drawable.shortcut_sample_background_circle)
        colorsPlugin.sampleForeground.setImageResource(R.drawable.shortcut_icon_foreground)
        colorsPlugin.borderSelector.setGone(true)

        colorsPlugin.sampleBorder.setGone(true)

        // the background option is hidden on Oreo and later
        if (Versions.isOreoOrGreater()) {
            useBackgroundTableRow.visibility = View.GONE
        } else {
            // Restores the checkbox from saved state. Its listener only calls useBackground when
            // this actually changes the checked value.
            useBackgroundCheckBox.isChecked = mUseBackground
        }

        // Reapplies a bitmap restored by restoreState. A null value is ignored, leaving the
        // default foreground drawable.
        setUserBitmap(mUserBitmap)
    }

    override fun restoreState(b: Bundle?) {
        super.restoreState(b)
        if (b != null) {
            // Falls back to true when the key is absent.
            mUseBackground = b.getBoolean(USE_BACKGROUND, true)
            mUserBitmap = b.getParcelable(USER_BITMAP)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(USE_BACKGROUND, mUseBackground)
        // Nothing is written when no image was picked, so restoreState later reads null for
        // USER_BITMAP.
        if (mUserBitmap != null) {
            outState.putParcelable(USER_BITMAP, mUserBitmap)
        }
    }

    override fun getContentViewResId(): Int =
        R.layout.layout_shortcut_config

    override fun showInitialHelp(): Boolean {
        return AppPreferences.getInstance().loadShowHelpFor("SHORTCUT_PREF")
    }

    override fun getHelpIntent(fromTitle: Boolean): Intent {
        return Intent(this, ShortcutHelpActivity::class.java)
    }

    /**
     * Nothing is stored as a widget here. onOkay persists the alias instead.
     */
    override fun saveWidget() {
        // NOP
    }

    private fun useBackground(useBackground: Boolean) {
        mUseBackground = useBackground
        // INVISIBLE rather than GONE keeps the preview's layout size unchanged.
        colorsPlugin.sampleBackground.visibility = if (useBackground) View.VISIBLE else View.INVISIBLE
        colorsPlugin.backgroundSelector.isEnabled = useBackground
        colorsPlugin.backgroundSelector.setVisible(useBackground)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, PICK_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without a URI leaves the current icon unchanged.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            val imageUri = data.data
            if (imageUri != null) {
                setUserIcon(imageUri)
            }
        }
    }

    private fun setUserIcon(imageUri: Uri) {
        // The same resource value serves as both the width and height target when sampling the
        // decoded image.
        val scale = resources.getInteger(R.integer.userIconScale)
        try {
            setUserBitmap(BitmapUtils.decodeSampledBitmapFromResolver(contentResolver, imageUri, scale, scale))
        } catch (e: FileNotFoundException) {
            // Only a missing file is caught. The preview and mUserBitmap keep their previous
            // values.
            Toast.makeText(this, R.string.iconLoadFailed, Toast.LENGTH_SHORT).show()
        }

    }

    private fun setUserBitmap(bitmap: Bitmap?) {
        // A null bitmap never clears an existing one, so once an image is picked it stays until
        // the activity ends.
        if (bitmap == null) {
            return
        }
        mUserBitmap = bitmap
        colorsPlugin.sampleForeground.setImageBitmap(mUserBitmap)
        // The colour filter is removed so the picture shows its own colours, and the click handler
        // is dropped so tapping the sample does nothing.
        colorsPlugin.sampleForeground.colorFilter = null
        colorsPlugin.sampleForeground.setOnClickListener(null)
        colorsPlugin.foregroundSelector.isEnabled = false
        colorsPlugin.foregroundSelector.visibility = View.INVISIBLE
        if (Versions.isOreoOrGreater()) {
            useBackground(false)
        }
    }

    override fun enableOkay(alias: Alias) {
        super.enableOkay(alias)
        // Further checks run only when the parent already enabled the button. Pinned shortcuts
        // exist only on Oreo and later.
        if (!okayButton.isEnabled) {
            return
        }
        if (Versions.isLessThanOreo()) {
            return
        }
        val shortcutManager = getSystemService(ShortcutManager::class.java)
        var exists = false
        for (shortcutInfo in shortcutManager.pinnedShortcuts) {
            // Shortcut ids are the alias label, as createShortcut builds them. For example, if
            // "Home" is already pinned, the button is disabled and a toast is shown.
            if (shortcutInfo.id == alias.label) {
                exists = true
                break
            }
        }
        if (exists) {
            okayButton.isEnabled = false
            Toast.makeText(this, R.string.shortcutExists, Toast.LENGTH_LONG).show()
        }
    }

    override fun onOkay() {
        LOG.i { "onOkay" }
        // The alias is saved before the shortcut is created, whichever branch runs.
        AppPreferences.getInstance().saveAlias(shortcut.ssid, shortcut.label, false)
        if (Versions.isLessThanOreo()) {
            createShortcutLegacy()
        } else {
            createShortcut()
        }
        finish()
    }

    @Suppress("DEPRECATION")
    private fun createShortcutLegacy() {
        val connectToIntent = ConnectActivity.createConnectToIntent(this, shortcut)
        val shortcutIntent = Intent()
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, connectToIntent)
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.label)
        // Three icon cases: the built-in icon with an optional background, the user bitmap drawn
        // on the background colour, or the raw user bitmap.
        if (mUserBitmap == null) {
            val icon = ShortcutIcon.newInstance(this, 1,
                    R.drawable.shortcut_icon, widget.foregroundColorInt, if (useBackgroundCheckBox.isChecked) widget.backgroundColorInt else Color.TRANSPARENT)
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon.drawBitmap())
        } else {
            if (useBackgroundCheckBox.isChecked) {
                val icon = ShortcutIcon.newInstance(this, 1,
                        R.drawable.shortcut_icon, mUserBitmap, widget.backgroundColorInt)
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon.drawBitmap())
            } else {
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mUserBitmap)
            }
        }

        // When launched as a create-shortcut request, the launcher receives the result intent.
        // Otherwise the shortcut is requested with an install broadcast.
        if (Intent.ACTION_CREATE_SHORTCUT == intent.action) {
            // we came from a shortcut request
            setResult(RESULT_OK, shortcutIntent)
        } else {
            shortcutIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            applicationContext.sendBroadcast(shortcutIntent)
        }
    }

    private fun createShortcut() {
        val connectToIntent = ConnectActivity.createConnectToIntent(this, shortcut)
        val icon: Icon
        // The checkbox is ignored here. The adaptive icon always includes the widget's background
        // colour.
        if (mUserBitmap == null) {
            icon = Icon.createWithAdaptiveBitmap(ShortcutIcon
                    .newInstance(this, 1, R.drawable.shortcut_icon_adaptive, widget.foregroundColorInt, widget.backgroundColorInt)
                    .drawBitmap())
        } else {
            icon = Icon.createWithAdaptiveBitmap(ShortcutIcon
                    .newInstance(this, 1, R.drawable.shortcut_icon_adaptive, mUserBitmap, widget.backgroundColorInt)
                    .drawBitmap())
        }
        // The label serves as both id and short label, which is what the duplicate check in
        // enableOkay relies on.
        val shortcutInfo = ShortcutInfo.Builder(this, shortcut.label)
                .setIntent(connectToIntent)
                .setIcon(icon)
                .setShortLabel(shortcut.label)
                .build()
        val shortcutManager = getSystemService(ShortcutManager::class.java)
        // If the pin request is refused, a toast is shown. onOkay still calls finish afterwards.
        if (shortcutManager.requestPinShortcut(shortcutInfo, null)) {
            setResult(RESULT_OK, intent)
        } else {
            ToastCompat.showToast(this, R.string.createShortcutFailed)
        }
    }

    private inner class ColorsPlugin(parent: View, widget: Widget) : WidgetColorsPlugin(parent, widget) {

        override fun onForegroundColorSelected(color: Int) {
            // Foreground colour choices are ignored while a user bitmap replaces the foreground.
            if (mUserBitmap == null) {
                super.onForegroundColorSelected(color)
            }
        }
    }

    companion object {
        private val LOG = LoggerManager.logFor(ShortcutConfigActivity::class.java)
        /**
         * Request code that onActivityResult matches to recognise the gallery pick.
         */
        private const val PICK_IMAGE = 809
        private const val USER_BITMAP = "USER_BITMAP"
        private const val USE_BACKGROUND = "USE_BACKGROUND"
    }
}
