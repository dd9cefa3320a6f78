/*
 * Polls a release feed for a newer app build while the activity is visible, and shows the result
 * in a native banner, a download dialog and a settings card injected into the portal page. The
 * host drives it: attach supplies the WebView, onResume starts a one-minute tick that calls check,
 * onPause stops it, and close ends everything for good. check runs the fetch on one background
 * thread and applies the result on the main looper, storing check time, outcome and the last
 * release in the "app-updates" preferences. The card's link comes back through handleCommand as a
 * manual check.
 */
package nl.valrero.chauffeur

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import java.util.concurrent.Executors
import org.json.JSONObject

class AppUpdates(private val activity: AppCompatActivity) {
    private val preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * active is true between onResume and onPause, checking is true while a fetch is in flight,
     * and destroyed is set by close and never cleared.
     */
    private var active = false
    private var checking = false
    private var destroyed = false
    /**
     * Remembers that a user asked for a check while one was already running, so that fetch's
     * result is still shown to them.
     */
    private var manualRequested = false
    private var webView: WebView? = null
    /**
     * Restores the last fetched release before any network call; if parsing throws, or isNewer
     * rejects it for 7 and the device SDK level, latest starts null.
     */
    private var latest: AppRelease? = runCatching { ReleaseFeed.parse(preferences.getString("last-release", "").orEmpty()) }
        .getOrNull()
        ?.takeIf { UpdatePolicy.isNewer(it, 7L, Build.VERSION.SDK_INT) }
    /**
     * Text shown in the settings card; check replaces it before and after each fetch.
     */
    private var status = "Controleert automatisch bij openen en iedere 15 minuten zolang de app zichtbaar is."
    private var dialog: AlertDialog? = null
    private val label = TextView(activity).apply {
        textSize = 15f
        setTextColor(Color.WHITE)
    }
    /**
     * Within this class only renderBanner changes its visibility; the two buttons get width 0 and
     * weight 1, so each takes half the row.
     */
    val banner = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(8), dp(12), dp(4))
        setBackgroundColor(activity.getColor(R.color.sani_navy))
        visibility = View.GONE
        addView(label)
        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    Button(activity).apply {
                        setText(R.string.update_view)
                        isAllCaps = false
                        // Both banner buttons ignore taps while latest is null.
                        setOnClickListener { latest?.let(::showDialog) }
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    Button(activity).apply {
                        setText(R.string.update_later)
                        isAllCaps = false
                        backgroundTintList = ColorStateList.valueOf(activity.getColor(R.color.sani_navy))
                        setTextColor(Color.WHITE)
                        setOnClickListener { latest?.let(::postpone) }
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            },
        )
    }

    /**
     * Reposts itself every 60 seconds while visible; whether a fetch actually happens is decided
     * by the due test in check. Once inactive or destroyed it stops without reposting.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (active && !destroyed) {
                check(manual = false)
                handler.postDelayed(this, 60_000L)
            }
        }
    }

    fun attach(view: WebView) {
        webView = view
    }

    fun onResume() {
        active = true
        // Removing first keeps a single tick chain across repeated onResume calls; posting runs
        // the first tick right away.
        handler.removeCallbacks(tick)
        handler.post(tick)
        renderBanner()
    }

    fun onPause() {
        active = false
        handler.removeCallbacks(tick)
        // A manually started check that finishes while paused then shows no dialog or toast.
        manualRequested = false
        dialog?.dismiss()
    }

    fun close() {
        // Flags are set first, so a result posted after this point returns early;
        // removeCallbacksAndMessages(null) also drops the tick and queued result posts.
        destroyed = true
        active = false
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
        webView = null
        executor.shutdownNow()
    }

    fun check(manual: Boolean) {
        if (destroyed || !active) return
        // A manual request during a running fetch is merged into it: e.g. a tick starts a fetch,
        // the user taps check, manualRequested becomes true, the next line returns, and the later
        // result is shown as a dialog or toast.
        manualRequested = manualRequested || manual
        if (checking) return
        val now = System.currentTimeMillis()
        // Na een geslaagde controle elke 15 minuten, na een mislukte elke 5 minuten.
        val interval = if (preferences.getBoolean("last-success", false)) {
            UpdatePolicy.CHECK_INTERVAL_MS
        } else {
            UpdatePolicy.RETRY_INTERVAL_MS
        }
        // Manual checks skip the due test; automatic ones compare now with the stored last-check
        // time against the interval chosen above.
        if (!manual && !UpdatePolicy.due(now, preferences.getLong("last-check", 0L), interval)) return

        checking = true
        status = "Controleren op updates…"
        // The card shows the checking text for the whole fetch.
        renderSettings()
        executor.execute {
            // runCatching turns any exception from fetch into a failure handled below.
            val result = runCatching { ReleaseFeed.fetch() }
            handler.post {
                // close may have run while the fetch was in flight.
                if (destroyed) return@post
                checking = false
                val show = manualRequested && active
                manualRequested = false
                // Stored for every completed fetch, so the outcome picks the next automatic
                // interval.
                preferences.edit {
                    putLong("last-check", System.currentTimeMillis())
                    putBoolean("last-success", result.isSuccess)
                }
                result.onSuccess { release ->
                    preferences.edit { putString("last-release", ReleaseFeed.serialize(release)) }
                    latest = release.takeIf {
                        UpdatePolicy.isNewer(it, 7L, Build.VERSION.SDK_INT)
                    }
                    // Worked case: a release with versionCode 9 and minSdk 30 on an SDK 28 device,
                    // if isNewer rejects it, gets the second message; a rejected release with
                    // versionCode 7 or lower gets the up-to-date text.
                    status = when {
                        latest != null -> "Versie ${release.versionName} is beschikbaar. Werk bij wanneer u veilig stilstaat."
                        release.versionCode > 7L &&
                            release.minSdk > Build.VERSION.SDK_INT ->
                            "Een nieuwere app vereist een nieuwere Android-versie. Uw huidige app blijft werken."
                        else -> "Uw app is up-to-date (versie 1.6)."
                    }
                    // showDialog returns Unit, so with a newer release the toast is skipped even
                    // if the dialog's guards stop it.
                    if (show) latest?.let(::showDialog) ?: message(status)
                }.onFailure {
                    status = "Controleren lukt nu niet. Controleer uw internetverbinding en probeer later opnieuw. " +
                        "Uw huidige app blijft werken."
                    if (show) message(status)
                }
                // Banner and card refresh after success and failure alike.
                renderBanner()
                renderSettings()
            }
        }
    }

    fun handleCommand(
        sourceUrl: String?,
        destination: Uri,
        mainFrame: Boolean,
        userGesture: Boolean,
    ): Boolean {
        // Every valrero-update URL is consumed by returning true, even when refused. A check
        // starts only on a user tap in the main frame of a trusted page.
        if (destination.scheme != "valrero-update") return false
        // check(true) still returns at once when paused or closed, and during a running fetch it
        // only marks the result to be shown.
        if (mainFrame && userGesture && GpsPolicy.trustedPage(sourceUrl) &&
            UpdatePolicy.isCheckCommand(destination.toString())
        ) check(true)
        return true
    }

    /**
     * Does nothing unless a WebView is attached and its current page passes trustedPage. The
     * script builds the card once, found again by its id, inside main.se-driver-settings, so later
     * calls only update the version and status texts; pages without that element stay unchanged.
     * The card's link uses the valrero-update scheme that handleCommand accepts.
     */
    fun renderSettings() {
        val view = webView ?: return
        if (destroyed || !GpsPolicy.trustedPage(view.url)) return
        val version = "Android-app 1.6"
        // JSONObject.quote makes each Kotlin string an escaped, quoted JavaScript literal, so
        // quotes or line breaks in status cannot break the script.
        view.evaluateJavascript(
            """
            (function(){
              var main=document.querySelector('main.se-driver-settings'); if(!main)return;
              var card=document.getElementById('se-native-app-updates');
              if(!card){
                card=document.createElement('section'); card.id='se-native-app-updates';
                card.className='se-driver-settings-card';
                var heading=document.createElement('h2');heading.textContent='App-updates';card.appendChild(heading);
                var version=document.createElement('p');version.id='se-native-app-version';card.appendChild(version);
                var state=document.createElement('p');state.id='se-native-app-update-status';state.setAttribute('role','status');card.appendChild(state);
                var button=document.createElement('a');button.href='valrero-update://check';button.textContent='Controleren op updates';button.style.display='inline-block';button.style.padding='12px 0';card.appendChild(button);
                var help=document.createElement('p');help.textContent='Schermwijzigingen komen via het portaal. Een nieuwe Android-app downloadt en installeert u zelf na een melding. Verwijder de bestaande app niet.';card.appendChild(help);
                main.appendChild(card);
              }
              document.getElementById('se-native-app-version').textContent=${JSONObject.quote(version)};
              document.getElementById('se-native-app-update-status').textContent=${JSONObject.quote(status)};
            })();
        """.trimIndent(),
            null,
        )
    }

    private fun renderBanner() {
        val release = latest
        // Postpone data is read with 0 as default; shouldRemind decides from it and the current
        // time whether the reminder is due again.
        val due = active && release != null && UpdatePolicy.shouldRemind(
            release,
            preferences.getLong("dismissed-version", 0L),
            preferences.getLong("dismissed-at", 0L),
            System.currentTimeMillis(),
        )
        // The label is updated even while the banner is hidden, and cleared when no release is
        // known.
        label.text = release?.let { activity.getString(R.string.update_available, it.versionName) }.orEmpty()
        banner.visibility = if (due) View.VISIBLE else View.GONE
    }

    /**
     * Shared by the banner's later button and the dialog's Later button; renderBanner then
     * re-evaluates visibility with the new values.
     */
    private fun postpone(release: AppRelease) {
        preferences.edit {
            putLong("dismissed-version", release.versionCode)
            putLong("dismissed-at", System.currentTimeMillis())
        }
        renderBanner()
    }

    private fun showDialog(release: AppRelease) {
        // Shows nothing when paused, closed, the activity is going away, or a dialog is already
        // open, so dialogs never stack.
        if (!active || destroyed || activity.isFinishing || activity.isDestroyed || dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle("Driver Portal ${release.versionName}")
            .setMessage(
                "${release.notes}\n\n" +
                    "Werk alleen bij wanneer u veilig stilstaat. Download de update en open het APK-bestand. " +
                    "Android vraagt u om de installatie te bevestigen. Verwijder de bestaande app niet: uw account " +
                    "en instellingen blijven dan behouden.",
            )
            .setNegativeButton("Later") { _, _ -> postpone(release) }
            .setPositiveButton("Download update") { _, _ ->
                try {
                    // The download URL goes to whichever app handles ACTION_VIEW; any exception
                    // from starting it, such as no handler, falls back to a toast.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)))
                } catch (_: Exception) {
                    message("Geen browser gevonden. Open app.driver-portal.example in uw browser.")
                }
            }
            .create()
        dialog?.show()
    }

    private fun message(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    /**
     * Pixels truncated towards zero, e.g. density 2.75 gives dp(12) = 33.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
