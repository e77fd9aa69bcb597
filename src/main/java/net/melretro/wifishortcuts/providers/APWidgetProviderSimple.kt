/*
 * Renders the access-point widget in a single fixed layout showing only title, status indicator
 * and refresh control. It keeps one size type regardless of resizing and skips the status message
 * and signal views.
 */
package net.melretro.wifishortcuts.providers

import android.content.Context
import android.widget.RemoteViews
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.Widget

class APWidgetProviderSimple : APWidgetProvider() {

    public override fun getLayoutResource(params: WidgetParams): Int {
        return R.layout.layout_ap_widget_simple
    }

    override fun newSizeType(widget: Widget, widthDelta: Int, heightDelta: Int, widthThreshold: Int, heightThreshold: Int): Int {
        // This widget doesn't do anything with resizing.
        return 0
    }

    override fun configRemoteViews(context: Context, params: APWidgetParams, remoteViews: RemoteViews): RemoteViews {
        configBackground(context, params, remoteViews)
        configTitle(context, params, remoteViews)
        configStatusImage(context, params, remoteViews)
        configRefresh(context, params, remoteViews)
        return remoteViews
    }

    /**
     * The empty override makes sure nothing writes status text to this layout, even if it is
     * called directly.
     */
    public override fun configStatusMessage(context: Context, params: APWidgetParams, remoteViews: RemoteViews) {
        // This widget shows no status message.
    }

}
