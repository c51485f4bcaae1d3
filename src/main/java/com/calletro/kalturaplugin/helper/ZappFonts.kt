/*
 * Applies the session's player font settings to the title and description views of the given
 * layout. Without that session namespace nothing changes, and a view that is not in the layout is
 * skipped.
 */
package com.calletro.kalturaplugin.helper

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.calletro.kalturaplugin.R
import com.calletro.session.SessionStorage

/**
 * Styles the player's title and description with the fonts that the app keeps in the session
 * under "QuickBrickPlayerPlugin": "<title|summary>_font_family" (a font resource of the app or a
 * system family), "_font_size" (sp) and "_font_color". A value that is not given stays as it is.
 */
@Suppress("FunctionName")
fun ZappFonts(view: View, context: Context) {
    val settings = SessionStorage.getNamespace("QuickBrickPlayerPlugin") ?: return
    mapOf("title" to R.id.player_title, "summary" to R.id.player_description).forEach { (key, id) ->
        val text = view.findViewById<TextView>(id) ?: return@forEach
        settings["${key}_font_family"]?.let { family ->
            val resource = context.resources.getIdentifier(family, "font", context.packageName)
            text.typeface = if (resource != 0) ResourcesCompat.getFont(context, resource) else Typeface.create(family, Typeface.NORMAL)
        }
        // A size that is not a number is ignored; e.g. "18" sets 18 sp.
        settings["${key}_font_size"]?.toFloatOrNull()?.let { text.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for any other text.
        settings["${key}_font_color"]?.let { text.setTextColor(Color.parseColor(it)) }
    }
}
