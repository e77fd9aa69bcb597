package net.melretro.wifishortcuts.providers

import android.content.Intent
import android.widget.RemoteViewsService

//  ListWidgetRemoteViewsService
//    Functionality: Provides the factory for list items in the App Widget ListView.
// ================================================================================================
// ListWidgetRemoteViewsService - A RemoteViewsService subclass
class ListWidgetRemoteViewsService : RemoteViewsService()
{
    /**
     * The intent is the one built by ListWidgetProvider and carries the WIDGET_ID extra. The
     * application context is used so the factory does not hold the service.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory
    {
        return ListWidgetRemoteViewsFactory(applicationContext, intent)
        }
    }
