package br.com.galdavio.guardian.extensions

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getPrefs(context: Context): SharedPreferences = context.getPrefs()

fun getPrefs(fragment: Fragment): SharedPreferences = fragment.requireContext().getPrefs()

fun setPrefs(fragment: Fragment, key: String, value: Boolean) =
    getPrefs(fragment).edit().putBoolean(key, value).apply()

fun setPrefs(fragment: Fragment, key: String, value: String) =
    getPrefs(fragment).edit().putString(key, value).apply()

fun toast(fragment: Fragment, message: String) =
    Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()

fun Long.toDateFormatAmerican(): String = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(this))
