package br.com.galdavio.guardian.pinlockview

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.GridLayout
import br.com.galdavio.guardian.R

/**
 * A keypad of the digits 0 to 9 and a delete key that builds a PIN of PIN_LENGTH digits.
 */
class PinLockView(context: Context, attrs: AttributeSet? = null) : GridLayout(context, attrs) {
    private var pin = ""
    private var listener: PinLockListener? = null
    private var indicatorDots: IndicatorDots? = null
    private val delete = context.getString(R.string.pin_apagar)

    init {
        columnCount = 3
        for (key in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", delete)) {
            addView(Button(context).apply {
                text = key
                isEnabled = key.isNotEmpty()
                setOnClickListener { onKey(key) }
            })
        }
    }

    private fun onKey(key: String) {
        if (key == delete) {
            if (pin.isEmpty()) return
            pin = pin.dropLast(1)
        } else if (pin.length < PIN_LENGTH) {
            pin += key
        } else return
        indicatorDots?.updateDot(pin.length)
        listener?.onPinChange(pin.length, pin)
        if (pin.isEmpty()) listener?.onEmpty() else if (pin.length == PIN_LENGTH) listener?.onComplete(pin)
    }

    fun attachIndicatorDots(indicatorDots: IndicatorDots) {
        this.indicatorDots = indicatorDots
    }

    fun setPinLockListener(listener: PinLockListener) {
        this.listener = listener
    }

    /** Clears the entry and empties the dots. */
    fun resetPinLockView() {
        pin = ""
        indicatorDots?.updateDot(0)
    }

    /** The colour of the keys' text. */
    fun setTextColor(color: Int) {
        for (i in 0 until childCount) (getChildAt(i) as Button).setTextColor(color)
    }

    companion object {
        const val PIN_LENGTH = 4
    }
}
