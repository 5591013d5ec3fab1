package jp.minodor.rakuradi2.common

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the radiko login in the app's private preferences.
 */
class SecureData(context: Context) {
    private val prefs = context.getSharedPreferences("SecureData", Context.MODE_PRIVATE)

    val loginRadiko: Map<String, String?>
        get() = mapOf(
            LOGIN_RADIKO_EMAIL to prefs.getString(LOGIN_RADIKO_EMAIL, ""),
            LOGIN_RADIKO_PASSWORD to prefs.getString(LOGIN_RADIKO_PASSWORD, "")
        )

    fun setLoginRadiko(email: String, password: String) {
        prefs.edit {
            putString(LOGIN_RADIKO_EMAIL, email)
            putString(LOGIN_RADIKO_PASSWORD, password)
        }
    }

    companion object {
        private const val LOGIN_RADIKO_EMAIL = "login_radiko_email"
        private const val LOGIN_RADIKO_PASSWORD = "login_radiko_password"
    }
}
