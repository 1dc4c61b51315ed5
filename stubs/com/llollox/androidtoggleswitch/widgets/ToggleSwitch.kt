// Stand-in for the androidtoggleswitch library's ToggleSwitch, which no registry here serves: a
// row of entries of which one is checked; a tap on another entry checks it and tells the listener.
package com.llollox.androidtoggleswitch.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class ToggleSwitch(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val buttons = mutableListOf<ToggleSwitchButton>()
    private var checkedDecorator: ToggleSwitchButton.ViewDecorator? = null
    private var uncheckedDecorator: ToggleSwitchButton.ViewDecorator? = null
    private var onChangeListener: OnChangeListener? = null

    var checkedPosition: Int? = null
        set(value) {
            field = value
            decorateButtons()
        }

    interface OnChangeListener {
        fun onToggleSwitchChanged(position: Int)
    }

    fun setOnChangeListener(listener: OnChangeListener) {
        onChangeListener = listener
    }

    /** Inflates numEntries entries from layoutId and decorates each. */
    fun setView(
        layoutId: Int,
        numEntries: Int,
        decorator: ToggleSwitchButton.ToggleSwitchButtonDecorator,
        checked: ToggleSwitchButton.ViewDecorator,
        unchecked: ToggleSwitchButton.ViewDecorator
    ) {
        removeAllViews()
        buttons.clear()
        checkedDecorator = checked
        uncheckedDecorator = unchecked
        for (position in 0 until numEntries) {
            val button = ToggleSwitchButton(context, position, layoutId)
            decorator.decorate(button, button.view, position)
            button.setOnClickListener {
                if (checkedPosition != position) {
                    checkedPosition = position
                    onChangeListener?.onToggleSwitchChanged(position)
                }
            }
            buttons.add(button)
            addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        decorateButtons()
    }

    private fun decorateButtons() {
        for (button in buttons) {
            val decorator = if (button.position == checkedPosition) checkedDecorator else uncheckedDecorator
            decorator?.decorate(button.view, button.position)
        }
    }
}
