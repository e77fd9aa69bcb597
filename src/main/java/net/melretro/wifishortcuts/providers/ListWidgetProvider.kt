package net.melretro.wifishortcuts.providers

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Size
import android.widget.RemoteViews

import net.melretro.wifishortcuts.ConnectActivity
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.entities.APStatus
import net.melretro.wifishortcuts.entities.Widget
import net.melretro.wifishortcuts.entities.WifiState
import net.melretro.wifishortcuts.utils.isLocationEnabled

//  ListWidgetProvider
//    Functionality: Implements the List App Widget.
// ================================================================================================
// ListWidgetProvider
class ListWidgetProvider : AbstractStatusWidgetProvider()
{
    override fun getLayoutResource(params: WidgetParams): Int
    {
        return R.layout.layout_list_widget
        }
    
    /**
     * Only a width change moves the size type; a height-only change keeps it. Types step one level
     * per width change: 0 → 2 → 4 when widening, 4 → 2 → 0 when narrowing.
     */
    protected override fun newSizeType(widget: Widget, widthDelta: Int, heightDelta: Int,
                                       widthThreshold: Int, heightThreshold: Int): Int
    {
        if (widthDelta == 0)
        {
            // Size only changed in height, not width. No size change required.
            return widget.sizeType
            }
        else if (widget.lastSize.minSize == Size(0, 0))
        {
            // No size has been recorded yet.
            return 0
            }
        
        return if (widthDelta > 0)
        {
            // Widened: size type 0 becomes 2, any other becomes 4.
            if (widget.sizeType != 0) 4 else 2
            }
        else
        {
            // Narrowed: size type 4 becomes 2, any other becomes 0.
            if (widget.sizeType != 4) 0 else 2
            }
        }
    
    override fun buildRemoteViews(context: Context, params: WidgetParams): RemoteViews?
    {
        val remoteViews = super.buildRemoteViews(context, params)
        
        if (remoteViews == null)
        {
            return null
            }
        
        // The widget id goes in the WIDGET_ID_EXTRA extra so the service's factory can tell which
        // widget it builds items for; Intent.filterEquals ignores extras, so the data Uri carries
        // the id too, or every list widget would share the first one's factory.
        val listIntent = Intent(context, ListWidgetRemoteViewsService::class.java).apply()
        {
            putExtra(ListWidgetRemoteViewsFactory.WIDGET_ID_EXTRA, params.appWidgetId)
            data = Uri.parse(ListWidgetRemoteViewsService::class.java.simpleName + "://widget/id/#" + params.appWidgetId)
            }
        
        remoteViews.setRemoteAdapter(R.id.listWidgetListView, listIntent)
        // The widget id is the request code, so each widget gets its own template.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        remoteViews.setPendingIntentTemplate(R.id.listWidgetListView, PendingIntent.getActivity(
                context, params.appWidgetId, ConnectActivity.createIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT))
        showHideRefresh(context, params, remoteViews)
        
        // BROADCAST_SOURCE_RESIZE always refreshes the list. BROADCAST_SOURCE_WIFI refreshes it
        // only while wifi is not fully enabled.
        when (params.broadcastSource)
        {
            BROADCAST_SOURCE_RESIZE ->
                updateAdapter(context)
                
            BROADCAST_SOURCE_WIFI ->
            {
                if (params.wifiState.majorState != WifiState.MajorState.ENABLED)
                {
                    updateAdapter(context)
                    }
                }
            
            else -> { /* No action needed. */
                }
            }
        
        return remoteViews
        }
    
    override fun configBackground(context: Context, params: WidgetParams, remoteViews: RemoteViews)
    {
        super.configBackground(context, params, remoteViews)
        
        remoteViews.setInt(R.id.horizontalDivider, "setBackgroundColor",
                params.widget.borderColorInt)
        }
    
    protected override fun showHideInRange(context: Context, params: WidgetParams,
                                           remoteViews: RemoteViews)
    {
        // Intentionally empty, so the base in-range show/hide never runs for this widget.
        return  // Nothing needed here.
        }
    
    override fun showHideRefresh(context: Context, params: WidgetParams, remoteViews: RemoteViews)
    {
        // With location off, the refresh button shows the LOCATION_DISABLED indicator and the base
        // refresh handling is skipped. Color.RED is the fallback tint passed to getColorInt.
        if (!isLocationEnabled(context))
        {
            val apStatus = APStatus.LOCATION_DISABLED
            
            remoteViews.setImageViewResource(getSignalImageView(), apStatus.indicator)
            remoteViews.setInt(getSignalImageView(), "setColorFilter",
                    apStatus.getColorInt(context, Color.RED))
            return
            }
        
        super.showHideRefresh(context, params, remoteViews)
        }
    
    /**
     * The signal slot holds the refresh button, so the percent is ignored.
     */
    override fun getSignalStrengthDrawable(percent: Int): Int
    {
        return R.drawable.ic_refresh
        }
    
    /**
     * Force the ListViewFactory onDataSetChanged method to be called.
     */
    private fun updateAdapter(context: Context)
    {
        // This notifies every ListWidgetProvider instance, not only the one being built.
        val thisWidget = ComponentName(context, ListWidgetProvider::class.java)
        appWidgetManager.notifyAppWidgetViewDataChanged(
                appWidgetManager.getAppWidgetIds(thisWidget), R.id.listWidgetListView)
        }
    
    /**
     * Uses the list title unless a message resource is given.
     */
    override fun getTitleText(context: Context, params: WidgetParams, remoteViews: RemoteViews,
                              msgResId: Int): String
    {
        // A msgResId of zero or less means there is no message, so the list title is shown.
        return if (msgResId > 0)
        {
            super.getTitleText(context, params, remoteViews, msgResId)
            }
        else
        {
            context.getString(R.string.listWidgetProviderTitle)
            }
        }
    
    /**
     * While wifi is enabled, a click on the refresh button refreshes the widget.
     */
    override fun setSignalClick(context: Context, params: WidgetParams, remoteViews: RemoteViews)
    {
        if (params.wifiConn.isEnabled)
        {
            remoteViews.setOnClickPendingIntent(R.id.refreshImageButton,
                    createRefreshPendingIntent(context, params.appWidgetId))
            }
        else
        {
            // With wifi off, the click falls back to the base signal click.
            super.setSignalClick(context, params, remoteViews)
            }
        }
    
    override fun getSignalImageView(): Int
    {
        return R.id.refreshImageButton
        }
    }
