package net.melretro.wifishortcuts.providers

import net.melretro.wifishortcuts.R

//  StatusWidgetProvider
//    Functionality: Implements the Status App Widget.
// ================================================================================================
// StatusWidgetProvider - A subclass of AbstractStatusWidgetProvider with only minor adaptations
//   needed for the Status widget.
class StatusWidgetProvider : AbstractStatusWidgetProvider()
{
    /**
     * The small layout is used for every size, and params are ignored.
     */
    override fun getLayoutResource(params: WidgetParams): Int
    {
        return R.layout.layout_status_widget_small
        }
    
    /**
     * Signal drawables go into this image view. The list widget uses its refresh button here
     * instead.
     */
    override fun getSignalImageView(): Int
    {
        return R.id.signalStrengthImageView
        }
    }
