package app.view

/** The advances that measureTextAdvances replies with, one per text. */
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
        val paint = FontCache.buildPaint(style.fontFamily, style.textSize, style.weight, style.italic, false, false)
        val fm = paint.fontMetrics
        Transform2D().apply {
            ascent = -fm.ascent.toDouble()
            descent = fm.descent.toDouble()
            leading = fm.leading.toDouble()
            top = -fm.top.toDouble()
            bottom = fm.bottom.toDouble()
            lineSpacing = paint.fontSpacing.toDouble()
        }
    }

    /**
     * One advance per text, each measured alone with the resolved font (kerning is the same flag as
     * op 84's fifth field).
     */
    @JvmStatic
    fun measureTextAdvances(info: ItemInfo): TextAdvances = synchronized(FontCache.instance) {
        val paint = FontCache.buildPaint(info.family, info.textSize, info.weight, info.italic, info.kerning, false)
        val texts = info.texts
        TextAdvances(DoubleArray(texts.size) { paint.measureText(texts[it] as String).toDouble() })
    }
}
