package br.com.galdavio.guardian.pinlockview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A row of dots, one for each digit of the PIN; a dot is filled (activated) once its digit is
 * entered.
 */
class IndicatorDots(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var pinLength = 4

    init {
        initDots(context)
    }

    /** Rebuilds the dots, all empty. */
    fun initDots(context: Context) {
        removeAllViews()
        val size = (16 * resources.displayMetrics.density).toInt()
        repeat(pinLength) {
            addView(View(context).apply {
                layoutParams = LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
            })
        }
        updateDot(0)
    }

    fun setPinLength(pinLength: Int) {
        this.pinLength = pinLength
        initDots(context)
    }

    /** Fills the first length dots and empties the rest. */
    fun updateDot(length: Int) {
        for (i in 0 until childCount) {
            val dot = getChildAt(i)
            dot.isActivated = i < length
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(2, Color.WHITE)
                setColor(if (dot.isActivated) Color.WHITE else Color.TRANSPARENT)
            }
        }
    }
}
