/*
 * Scroll container whose measured height is capped at maxH pixels.
 */
package com.bridalin.sinclair

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** ScrollView, das seine Höhe auf höchstens maxH begrenzt. */
class MaxScroll(ctx: Context, var maxH: Int) : ScrollView(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is dropped, so maxH applies even when the parent offers more or
        // less room.
        val cap = View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, cap)
    }
}
