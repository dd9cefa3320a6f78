/*
 * Stores an on/off location choice per account key in the "location-choice" preferences; an unseen
 * account reads as enabled, while an empty account name reads as disabled and is never written.
 */
package nl.valrero.chauffeur

import android.content.Context

/** Locatiekeuze per chauffeursaccount; staat standaard aan. */
object GpsPreferences {
    fun enabled(context: Context, account: String): Boolean =
        account.isNotEmpty() && context.getSharedPreferences("location-choice", Context.MODE_PRIVATE)
            .getBoolean(account, true)

    fun set(context: Context, account: String, enabled: Boolean) {
        if (account.isNotEmpty()) {
            context.getSharedPreferences("location-choice", Context.MODE_PRIVATE)
                .edit().putBoolean(account, enabled).apply()
        }
    }
}
