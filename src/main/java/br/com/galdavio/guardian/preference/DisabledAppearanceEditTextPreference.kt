package br.com.galdavio.guardian.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import br.com.galdavio.guardian.R

class DisabledAppearanceEditTextPreference(context: Context, attrs: AttributeSet) : EditTextPreference(context, attrs) {

    /**
     * Starts false, so the row looks disabled and clicks show the toast until
     * setEnabledAppearance(true) is called.
     */
    protected var mEnabledAppearance = false

    public override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        // The row is drawn enabled only when the preference and the appearance flag are both on.
        val isEnabled = isEnabled && mEnabledAppearance

        holder?.itemView?.let { enableView(it, isEnabled)  }
    }

    /**
     * Recurses so nested widgets share the row's state, not just the outer view.
     */
    protected fun enableView(view: View, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                enableView(child, isEnabled)
            }
        }
    }

    fun setEnabledAppearance(enabledAppearance: Boolean) {
        mEnabledAppearance = enabledAppearance
        // Rebinds the view so the new appearance shows at once.
        notifyChanged()
    }

    public override fun performClick() {
        onClick()
    }

    override fun getOnPreferenceClickListener(): Preference.OnPreferenceClickListener {
        return super.getOnPreferenceClickListener()
    }
    /**
     * Clicks still arrive while the row looks disabled, so a message is shown instead of the edit
     * dialog.
     */
    override fun onClick() {
        if (mEnabledAppearance) {
            super.onClick()
        } else {
            Toast.makeText(
                context ,
                context.getString(R.string.funcionalidade_nao_disponivel_na_versao_gratuita),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
