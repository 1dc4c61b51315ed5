// Stand-in for the androidtoggleswitch library's button, which no registry here serves: one entry
// of a ToggleSwitch, holding the view inflated from the switch's layout.
package com.llollox.androidtoggleswitch.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

class ToggleSwitchButton(context: Context, val position: Int, layoutId: Int) : FrameLayout(context) {
    val view: View = LayoutInflater.from(context).inflate(layoutId, this, true)

    interface ToggleSwitchButtonDecorator {
        fun decorate(toggleSwitchButton: ToggleSwitchButton, view: View, position: Int)
    }

    interface ViewDecorator {
        fun decorate(view: View, position: Int)
    }
}
