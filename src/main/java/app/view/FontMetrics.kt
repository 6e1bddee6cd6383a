package app.view

/** The advances that measureTextAdvances replies with, one per entry. */
class TextAdvances(@JvmField val advances: DoubleArray)

/**
 * Font measurement for Host ops 82 and 83 (AppState.measureFontMetrics / measureTextAdvances).
 * Like every user of FontCache's shared Paint, both hold the FontCache lock.
 */
object FontMeasure {
    /**
     * Metrics of the resolved font (family, size, weight, italic) as six doubles in Transform2D's
     * field order: ascent, descent, leading, top, bottom (ascent and top as positive distances
     * above the baseline), and the line spacing (descent - ascent + leading).
     */
    @JvmStatic
    fun measureFontMetrics(style: TextStyle): Transform2D = synchronized(FontCache.instance) {
        val paint = FontCache.buildPaint(style.chars, style.outline, style.weight, style.active, false, false)
        val fm = paint.fontMetrics
        Transform2D().apply {
            scaleX = -fm.ascent.toDouble()
            skewY = fm.descent.toDouble()
            skewX = fm.leading.toDouble()
            scaleY = -fm.top.toDouble()
            translateX = fm.bottom.toDouble()
            translateY = paint.fontSpacing.toDouble()
        }
    }

    /**
     * One advance per entry, each measured alone with the resolved font (title = family, ratio =
     * size, size = weight, enabled = italic, visible = the same flag as op 84's fifth field).
     */
    @JvmStatic
    fun measureTextAdvances(info: ItemInfo): TextAdvances = synchronized(FontCache.instance) {
        val paint = FontCache.buildPaint(info.title, info.ratio, info.size, info.enabled, info.visible, false)
        val entries = info.entries
        TextAdvances(DoubleArray(entries.size) { paint.measureText(entries[it] as String).toDouble() })
    }
}
