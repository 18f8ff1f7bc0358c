/*
 * Maps each stamp text-colour choice to the colour resource id saved as its preference value, so
 * the order of the entries must match the order of the options list shown in Settings.
 */
package com.quadetec.photolocationapp

import app.handlers.ColorResources

object Utils {
    /**
     * The stamp colours offered in Settings, in the order of text_color_options. Each holds a colour
     * resource id, which is what the text_color preference stores.
     */
    enum class TextColor(val colorRes: Int) {
        DEFAULT(ColorResources.colorDefault),
        YELLOW(ColorResources.colorYellow),
        RED(ColorResources.colorRed),
        GREEN(ColorResources.colorGreen),
        BLUE(ColorResources.colorBlue)
    }
}
