/*
 * Runs the site inside a WebView as the app's main screen, with a native header (role label,
 * update button and badge), a bottom navigation bar, an offline panel and pull-to-refresh. On a
 * fresh start it gets a MeResponse from fetchMe off the main thread and applies it to the header
 * and bottom menu through applyMe. When authenticated it calls registerDevice and then loads an
 * allowed deep link or the user's home page; otherwise it loads the site root. After every page
 * load it re-runs the session check (throttled to 2.5 s), injects helper script, reads role and
 * name from the page and selects the bottom item matching the URL. While the user is signed in, a
 * 30-second handler loop calls pollNotifications, and a JavaScript bridge lets the page toggle
 * pull-to-refresh and reach the offline fact queue and the code scanner.
 */
package su.lorbelix.amosteel

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener
import su.lorbelix.amosteel.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate before anything touches views; the bridge checks isInitialized because page
     * script can call in on another thread.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * The WebView's pending file-chooser callback; each one must be answered exactly once, with
     * null meaning the pick was cancelled.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Starts as BuildConfig.SITE_URL and is replaced in onCreate; it is the retry target when the
     * WebView has no current URL.
     */
    private var startUrl: String = BuildConfig.SITE_URL
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last known sign-in state, set by applyMe or by the page scrape in applyMenuFromPage; it
     * gates polling and permission prompts.
     */
    private var lastAuth: Boolean = false
    /**
     * Maps bottom-nav item ids to their nav entries; an empty map means no menu is rendered, which
     * lets applyMenuFromPage fall back to a local menu.
     */
    private var menuByViewId: Map<Int, MobileApi.NavItem> = emptyMap()
    private var sessionJob: Job? = null
    /**
     * elapsedRealtime of the last accepted session refresh, used for the 2.5 s throttle in
     * refreshSessionUi.
     */
    private var lastMeAt: Long = 0
    /**
     * Raised while syncBottomNav selects an item in code, so the selection listener does not
     * navigate a second time.
     */
    private var suppressNavCallback: Boolean = false
    private var lastSelectedNavId: Int? = null
    private val ease = DecelerateInterpolator(1.4f)
    /**
     * True while the page reports an open modal through the bridge; it blocks pull-to-refresh and
     * is reset on every finished page load.
     */
    private var webModalOpen: Boolean = false
    private var updateCheckJob: Job? = null
    /**
     * Internal so update-check code outside this class can store a found release; the header
     * button reads it to skip a fresh check.
     */
    internal var pendingRelease: AppUpdater.Release? = null

    /**
     * Launchers must be registered while the activity is being constructed, before it is started,
     * which is why both are field initializers.
     */
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handleNotificationPermissionResult(granted)
    }

    /**
     * Answers the web file chooser with the picked URIs, or null on cancel or empty result.
     */
    private val pickWebFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = filePathCallback ?: pendingFileCallback
        // Both holders are cleared before answering so a late second result cannot answer the same
        // callback twice.
        filePathCallback = null
        pendingFileCallback = null
        if (callback == null) return@registerForActivityResult
        if (result.resultCode != RESULT_OK) {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }
        val uris = WebFileChooser.urisFromResult(result.resultCode, result.data)
        if (uris.isNullOrEmpty()) {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }
        // A persistable grant is tried first; providers that refuse it throw, and then a temporary
        // grant is tried. Failures are ignored and the URIs are passed on anyway.
        for (uri in uris) {
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {
                try {
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (_: Exception) {
                }
            }
        }
        callback.onReceiveValue(uris)
    }

    /**
     * Reposts itself every 30 s regardless of state and only polls when signed in or a token is
     * stored; onResume starts it, while onPause and onDestroy remove it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (lastAuth || ApiTokenStore.get(this@MainActivity) != null) {
                lifecycleScope.launch { pollNotifications() }
            }
            // Rescheduling outside the auth check keeps the loop alive, so polling resumes on its
            // own after a later sign-in.
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * elapsedRealtime of the last accepted permission-flow request.
     */
    private var permissionFlowAt: Long = 0

    /**
     * Debounced: a request within 2.5 s of the last accepted one is dropped. For example, applyMe
     * at t=0 schedules with 900 ms, and an onResume at t=1.2 s is ignored.
     */
    private fun schedulePermissionFlow(delayMs: Long = 700) {
        val now = SystemClock.elapsedRealtime()
        if (now - permissionFlowAt < 2500L) return
        permissionFlowAt = now
        handler.postDelayed({
            // Re-checked when the delay ends, because the user may have signed out or the activity
            // may be finishing by then.
            if (!isFinishing && (lastAuth || ApiTokenStore.get(this) != null)) {
                PushPermissionHelper.ensureAfterLogin(this, askNotifications)
            }
        }, delayMs)
    }

    private fun handleNotificationPermissionResult(granted: Boolean) {
        PushPermissionHelper.onNotificationPermissionResult(this, granted, askNotifications)
    }

    /**
     * Views start hidden and are revealed by animations once content or a menu arrives; all setup
     * runs before any saved state is restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing behind the system bars is what makes the manual inset padding in
        // applyHeaderInsets necessary.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyHeaderInsets()

        startUrl = resolveStartUrl(intent)
        PushNotifier.ensureChannel(this)
        PushPollWorker.schedule(this)
        PushAlarmReceiver.schedule(this)
        AppUpdater.ensureReceiver(this)

        // The bar is parked 72 px low and transparent so renderBottomMenu can slide it in; the
        // WebView stays invisible until the first page finishes.
        binding.bottomNav.visibility = View.GONE
        binding.bottomNav.translationY = 72f
        binding.bottomNav.alpha = 0f
        binding.webView.alpha = 0f

        setupHeaderUpdate()
        setupBottomNav()
        setupWebView()
        setupOfflineUi()
        setupBack()
        animateHeaderIn()

        // On recreation the WebView restores its own history, so the initial fetch is skipped and
        // only a forced session refresh runs, bypassing the throttle.
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
            binding.webView.alpha = 1f
            refreshSessionUi(force = true)
        } else {
            // Fresh start: the session is fetched before any page loads, so the first page already
            // matches the sign-in state.
            lifecycleScope.launch {
                val me = withContext(Dispatchers.IO) { fetchMe() }
                applyMe(me)
                if (me.authenticated) {
                    withContext(Dispatchers.IO) { registerDevice() }
                    val deep = intent?.data
                    if (deep != null && isAllowedHost(deep.host)) {
                        loadSite(deep.toString())
                    } else {
                        // Used when the server sends no home path.
                        val home = me.home ?: "admin/index.php?page=dashboard"
                        loadSite(absoluteUrl(home))
                    }
                } else {
                    loadSite(absoluteUrl(""))
                }
            }
        }

        // Silent check on every create; only a manual tap shows the checking toast.
        checkForUpdate(silent = true)
    }

    /**
     * The new intent replaces the stored one so later reads of intent see it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = resolveStartUrl(intent)
        // Loads only when the resolved URL differs from the current page, so reopening the same
        // link keeps scroll and form state.
        if (url != binding.webView.url) loadSite(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    /**
     * The pending loop is removed before reposting so two loops never run at once; the first poll
     * comes 3 s after resume.
     */
    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        // Without this removal each resume would add another 30-second chain.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 3_000)
        refreshSessionUi()
        if (lastAuth) {
            schedulePermissionFlow(1500)
        }
    }

    /**
     * While in the background, polling is handed to the worker and alarm scheduling; the cookie
     * flush saves the web session to disk before the process can be killed.
     */
    override fun onPause() {
        handler.removeCallbacks(pollRunnable)
        try {
            PushPollWorker.scheduleNext(this, false)
            PushAlarmReceiver.schedule(this)
        } catch (_: Exception) {
        }
        try {
            binding.webView.onPause()
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
        super.onPause()
    }

    /**
     * Stops every timer and job tied to this instance before the WebView is torn down.
     */
    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        updateCheckJob?.cancel()
        sessionJob?.cancel()
        // Callbacks are answered with null only when really finishing; on a configuration change
        // the static pendingFileCallback stays open for the picker result in the new instance.
        if (isFinishing) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            pendingFileCallback?.onReceiveValue(null)
            pendingFileCallback = null
        }
        // Blanking the page before destroy stops running scripts and media from outliving the
        // view.
        binding.webView.apply {
            stopLoading()
            loadUrl("about:blank")
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    private fun animateHeaderIn() {
        binding.appHeader.translationY = -24f
        binding.appHeader.alpha = 0.6f
        binding.appHeader.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(320)
            .setInterpolator(ease)
            .start()
    }

    /**
     * The button plays a press animation. It offers a known pending release directly and otherwise
     * starts a manual check.
     */
    private fun setupHeaderUpdate() {
        binding.headerUpdateBtn.setOnClickListener {
            it.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction {
                it.animate().scaleX(1f).scaleY(1f).setDuration(120).setInterpolator(ease).start()
            }.start()
            val release = pendingRelease
            if (release != null && release.updateAvailable) {
                confirmUpdate(release)
            } else {
                checkForUpdate(silent = false)
            }
        }
    }

    /**
     * Cancels any running check so only the latest one can report; silent mode skips the checking
     * toast.
     */
    private fun checkForUpdate(silent: Boolean) {
        if (!silent) {
            Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
        }
        // Only one check job is kept, so a quick second tap replaces the first.
        updateCheckJob?.cancel()
        updateCheckJob = lifecycleScope.launch { runUpdateCheck(silent) }
    }

    /**
     * Compares the wanted state with the dot's current visibility. When it is already shown, it
     * only pulses the button again; otherwise it fades the dot in or out.
     */
    internal fun setUpdateBadge(show: Boolean) {
        val currently = binding.headerUpdateDot.visibility == View.VISIBLE
        if (show == currently) {
            if (show) pulseUpdateBtn()
            return
        }
        if (show) {
            binding.headerUpdateDot.alpha = 0f
            binding.headerUpdateDot.scaleX = 0.4f
            binding.headerUpdateDot.scaleY = 0.4f
            binding.headerUpdateDot.visibility = View.VISIBLE
            binding.headerUpdateDot.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(220)
                .setInterpolator(ease)
                .start()
            pulseUpdateBtn()
        } else {
            // Visibility becomes GONE only after the fade, so the dot does not vanish abruptly.
            binding.headerUpdateDot.animate().alpha(0f).setDuration(160)
                .withEndAction { binding.headerUpdateDot.visibility = View.GONE }
                .start()
        }
    }

    private fun pulseUpdateBtn() {
        binding.headerUpdateBtn.animate().scaleX(1.08f).scaleY(1.08f).setDuration(180).withEndAction {
            binding.headerUpdateBtn.animate().scaleX(1f).scaleY(1f).setDuration(180)
                .setInterpolator(ease).start()
        }.start()
    }

    /**
     * Asks before downloading and shows the changelog, or a generic description when the changelog
     * is blank.
     */
    internal fun confirmUpdate(release: AppUpdater.Release) {
        val notes = release.changelog.ifBlank { getString(R.string.update_download_desc, release.versionName) }
        AlertDialog.Builder(this)
            .setTitle(R.string.update_available_title)
            .setMessage(getString(R.string.update_available_msg, release.versionName, notes))
            .setPositiveButton(R.string.update_download) { _, _ ->
                if (!packageManager.canRequestPackageInstalls()) {
                    // When installs from this app are not allowed, the settings screen is opened
                    // and a toast shown; the download below still starts either way.
                    AppUpdater.openUnknownSourcesSettings(this)
                    Toast.makeText(this, R.string.update_install_failed, Toast.LENGTH_LONG).show()
                }
                // startDownload reports failure by returning false, which is shown as a short
                // toast.
                if (!AppUpdater.startDownload(this, release)) {
                    Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /**
     * Because the decor no longer fits system windows, the header is padded by the status bar
     * height and the bottom bar by the navigation bar height.
     */
    private fun applyHeaderInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.appHeader) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.updatePadding(top = top)
            insets
        }
        // The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomNav) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.updatePadding(bottom = bottom)
            insets
        }
        // Turns off the system's translucent scrim behind the navigation bar, an API added in
        // Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }

    /**
     * Returning true marks the item selected and false leaves the selection unchanged. Items with
     * children open a sheet instead of navigating.
     */
    private fun setupBottomNav() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (suppressNavCallback) return@setOnItemSelectedListener true
            // Ids not in the map, such as those from a menu that was just cleared, are rejected.
            val nav = menuByViewId[item.itemId] ?: return@setOnItemSelectedListener false
            lastSelectedNavId = item.itemId
            if (nav.children.isNotEmpty()) {
                showSubmenu(nav)
                return@setOnItemSelectedListener true
            }
            val url = nav.url ?: return@setOnItemSelectedListener false
            softNavigate { loadSite(absoluteUrl(url)) }
            true
        }
    }

    /**
     * Dims the page to 0.88 alpha and runs the navigation when the dim ends; onPageFinished, or
     * loadSite for external links, brings alpha back to 1.
     */
    private fun softNavigate(action: () -> Unit) {
        binding.webView.animate().alpha(0.88f).setDuration(90).withEndAction(action).start()
    }

    /**
     * Builds a bottom sheet listing the item's children after ensureHistoryChildren; tapping a row
     * shrinks it, closes the sheet and navigates.
     */
    private fun showSubmenu(nav: MobileApi.NavItem) {
        val dialog = BottomSheetDialog(this, R.style.ThemeOverlay_AMO_BottomSheet)
        val view = layoutInflater.inflate(R.layout.sheet_submenu, null)
        view.findViewById<TextView>(R.id.sheetTitle).text = nav.title
        val list = view.findViewById<LinearLayout>(R.id.sheetList)
        val children = ensureHistoryChildren(nav)
        // Rows fade in with a 28 ms stagger per position; the fourth row, index 3, starts after 84
        // ms.
        children.forEachIndexed { index, child ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_sheet_link, list, false) as TextView
            item.text = child.title
            item.alpha = 0f
            item.translationY = 14f
            item.setOnClickListener {
                item.animate().scaleX(0.97f).scaleY(0.97f).setDuration(70).withEndAction {
                    dialog.dismiss()
                    softNavigate { loadSite(absoluteUrl(child.url)) }
                }.start()
            }
            list.addView(item)
            item.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(index * 28L)
                .setDuration(200)
                .setInterpolator(ease)
                .start()
        }
        dialog.setContentView(view)
        dialog.behavior.isDraggable = true
        dialog.show()
    }

    // Adds an order history link to the planning section unless one is already present
    private fun ensureHistoryChildren(nav: MobileApi.NavItem): List<MobileApi.NavChild> {
        if (nav.id != "planning") return nav.children
        if (nav.children.any {
                it.id == "planned_history" || it.url.contains("status=done") || it.title.contains("", ignoreCase = true)
            }) {
            return nav.children
        }
        return nav.children + MobileApi.NavChild(
            "planned_history",
            "История заказов",
            "admin/index.php?page=planned&status=done"
        )
    }

    /**
     * Applies the planning-only adjustment across a whole menu; other items are returned as the
     * same instances.
     */
    private fun ensureHistoryInMenu(menu: List<MobileApi.NavItem>): List<MobileApi.NavItem> {
        return menu.map { item ->
            if (item.id != "planning") return@map item
            item.copy(children = ensureHistoryChildren(item))
        }
    }

    /**
     * Throttled to once per 2.5 s unless forced. Any in-flight refresh is cancelled, so only the
     * newest response reaches applyMe.
     */
    private fun refreshSessionUi(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // onPageFinished calls this on every load, so the throttle keeps quick redirects from
        // triggering a burst of session requests.
        if (!force && now - lastMeAt < 2500L) return
        lastMeAt = now
        sessionJob?.cancel()
        sessionJob = lifecycleScope.launch {
            val me = withContext(Dispatchers.IO) { fetchMeForRefresh() }
            applyMe(me)
            if (me.authenticated) {
                withContext(Dispatchers.IO) { registerDeviceForRefresh() }
            }
        }
    }

    /**
     * Applies a session response to the UI. Signed out, it clears the stored token, stops push
     * delivery and removes the menu. Signed in, it starts push delivery, fills the header and
     * rebuilds the menu.
     */
    private fun applyMe(me: MobileApi.MeResponse) {
        lastAuth = me.authenticated
        // Early return, so a signed-out user never keeps a stale menu or role label.
        if (!me.authenticated) {
            ApiTokenStore.clear(this)
            PushAlarmReceiver.cancel(this)
            PushRealtimeService.stop(this)
            hideBottomNav()
            binding.headerRole.visibility = View.GONE
            menuByViewId = emptyMap()
            binding.bottomNav.menu.clear()
            return
        }
        // Each of these runs on every signed-in refresh, so they are expected to tolerate repeated
        // calls.
        PushPollWorker.schedule(this)
        PushAlarmReceiver.schedule(this)
        PushRealtimeService.start(this)
        schedulePermissionFlow(900)
        // Shows the role when it is non-blank, otherwise the user name; when both are blank, the
        // label is hidden.
        binding.headerRole.text = listOf(me.roleName?.takeIf { it.isNotBlank() }, me.userName?.takeIf { it.isNotBlank() })
            .firstNotNullOfOrNull { it }
        binding.headerRole.visibility = if (!binding.headerRole.text.isNullOrBlank()) View.VISIBLE else View.GONE
        // BottomNavigationView accepts at most five items, so both the server menu and the local
        // fallback are cut to five.
        val rawMenu = if (me.menu.isNotEmpty()) me.menu.take(5)
        else LocalNavFallback.menuForRole(me.roleName, me.profile).second.take(5)
        val menu = ensureHistoryInMenu(rawMenu)
        renderBottomMenu(menu)
        val url = binding.webView.url.orEmpty()
        // Redirects to home only from a blank page, the site root, or a site page outside /admin/.
        // For example, the site root jumps to home, while any /admin/ page stays put.
        if (url.isBlank() || url.trimEnd() == BuildConfig.SITE_URL.trimEnd() || (url.contains(BuildConfig.SITE_HOST) && !url.contains("/admin/"))) {
            me.home?.takeIf { it.isNotBlank() }?.let { loadSite(absoluteUrl(it)) }
        }
    }

    /**
     * Returns early when the bar is already hidden, so the slide-out animation is not replayed.
     */
    private fun hideBottomNav() {
        if (binding.bottomNav.visibility != View.VISIBLE) return
        binding.bottomNav.animate().translationY(72f).alpha(0f).setDuration(180).setInterpolator(ease)
            .withEndAction { binding.bottomNav.visibility = View.GONE }
            .start()
    }

    /**
     * Rebuilds every item from scratch. The bar animates in only when it goes from hidden to
     * shown; otherwise it snaps to its final state.
     */
    private fun renderBottomMenu(menu: List<MobileApi.NavItem>) {
        val items = ensureHistoryInMenu(menu)
        val map = mutableMapOf<Int, MobileApi.NavItem>()
        // Clearing first keeps stale items from a previous role out of the new menu.
        binding.bottomNav.menu.clear()
        // Menu item ids are 10000 + position
        items.forEachIndexed { index, nav ->
            val viewId = 10_000 + index
            map[viewId] = nav
            binding.bottomNav.menu.add(Menu.NONE, viewId, index, nav.title).setIcon(iconFor(nav.id))
        }
        menuByViewId = map
        // An empty menu hides the bar, since there is nothing to select.
        val shouldShow = items.isNotEmpty()
        if (shouldShow && binding.bottomNav.visibility != View.VISIBLE) {
            binding.bottomNav.visibility = View.VISIBLE
            binding.bottomNav.animate().translationY(0f).alpha(1f).setDuration(280).setInterpolator(ease).start()
        } else {
            binding.bottomNav.visibility = if (shouldShow) View.VISIBLE else View.GONE
            if (shouldShow) {
                binding.bottomNav.translationY = 0f
                binding.bottomNav.alpha = 1f
            }
        }
    }

    /**
     * Runs 220 ms after each page load. Outside /admin/ it only hides the bar for signed-out
     * users; on admin pages it scrapes role and name from the page header.
     */
    private fun applyMenuFromPage() {
        val url = binding.webView.url.orEmpty()
        val onAdmin = url.contains("/admin/")
        if (!onAdmin) {
            // A signed-in user keeps the bar on non-admin pages.
            if (!lastAuth) binding.bottomNav.visibility = View.GONE
            return
        }
        // The script always returns a JSON string, or '{}' on error, so the callback receives one
        // JSON-encoded string.
        binding.webView.evaluateJavascript(
            """
            (function(){
              try {
                var role = (document.querySelector('.user-menu small') || {}).textContent || '';
                var name = (document.querySelector('.user-menu b') || {}).textContent || '';
                return JSON.stringify({role: role.trim(), name: name.trim()});
              } catch(e) { return '{}'; }
            })();
            """.trimIndent()
        ) { jsonRaw ->
            try {
                // evaluateJavascript hands back the result JSON-encoded, so the string arrives
                // quoted; JSONTokener unwraps it once and JSONObject parses the inner text. A null
                // or non-string result becomes "{}".
                val json = JSONObject(JSONTokener(jsonRaw ?: "null").nextValue() as? String ?: "{}")
                val role = json.optString("role")
                lastAuth = true
                binding.headerRole.text = listOf(role, json.optString("name"))
                    .firstOrNull { it.isNotBlank() }
                binding.headerRole.visibility = if (!binding.headerRole.text.isNullOrBlank()) View.VISIBLE else View.GONE
                // The scraped role builds a local menu only when no server menu is already shown.
                if (menuByViewId.isEmpty()) {
                    val menu = LocalNavFallback.menuForRole(role).second.take(5)
                    renderBottomMenu(menu)
                }
            } catch (_: Exception) {
                // When parsing fails on an admin page with no menu, the admin fallback menu is
                // used and the user is treated as signed in.
                if (menuByViewId.isEmpty() && binding.webView.url.orEmpty().contains("/admin/")) {
                    lastAuth = true
                    renderBottomMenu(LocalNavFallback.menuForRole("admin").second.take(5))
                }
            }
        }
    }

    /**
     * Unknown ids get the home icon.
     */
    private fun iconFor(id: String): Int = when (id) {
        "home" -> R.drawable.ic_nav_home
        "planning" -> R.drawable.ic_nav_plan
        "ops" -> R.drawable.ic_nav_ops
        "qc" -> R.drawable.ic_nav_qc
        "incidents", "incidents_group" -> R.drawable.ic_nav_alert
        "monitoring", "monitoring_group" -> R.drawable.ic_nav_monitor
        "setup" -> R.drawable.ic_nav_setup
        "messages" -> R.drawable.ic_nav_messages
        "cabinet" -> R.drawable.ic_nav_profile
        else -> R.drawable.ic_nav_home
    }

    companion object {
        /**
         * A static copy of the chooser callback that outlives the activity instance, so
         * pickWebFile can still answer after a recreation.
         */
        private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    }

    /**
     * For example, "" gives base + "/", an absolute http(s) URL is returned unchanged, and
     * "admin/index.php" gives base + "/admin/index.php".
     */
    private fun absoluteUrl(path: String): String {
        val base = MobileApi.siteRoot()
        val p = path.trim()
        if (p.isEmpty()) return "$base/"
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        return "$base/$p"
    }

    /**
     * The amo_deep_link extra takes priority over the intent data URI; a disallowed host or an
     * unparsable value falls back to the site root.
     */
    private fun resolveStartUrl(intent: Intent?): String {
        val embedded = intent?.getStringExtra("amo_deep_link")
        // A blank extra is ignored, and the data URI is checked next.
        if (!embedded.isNullOrBlank()) {
            return try {
                val uri = Uri.parse(embedded)
                if (isAllowedHost(uri.host)) embedded else absoluteUrl("")
            } catch (_: Exception) {
                absoluteUrl("")
            }
        }
        // A null intent or missing data also leads to the site root.
        val deep = intent?.data
        return if (deep != null && isAllowedHost(deep.host)) deep.toString() else absoluteUrl("")
    }

    /**
     * Matches the configured host or any subdomain, ignoring case.
     */
    private fun isAllowedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val base = BuildConfig.SITE_HOST.lowercase()
        val h = host.lowercase()
        // With base example.com, app.example.com passes, while badexample.com fails because the
        // leading dot is required.
        return h == base || h.endsWith(".$base")
    }

    /**
     * Configures cookies, settings, the script bridge, the chrome and view clients, downloads and
     * pull-to-refresh for the single WebView.
     */
    private fun setupWebView() {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = false
            userAgentString = "$userAgentString"
        }
        binding.webView.addJavascriptInterface(WebAppBridge(), "")
        binding.webView.webChromeClient = object : WebChromeClient() {
            // The bar shows only while progress is between 1 and 99; visibility is changed only
            // when it differs from the current state.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                val active = newProgress in 1..99
                if ((binding.progress.visibility == View.VISIBLE) != active) {
                    binding.progress.visibility = if (active) View.VISIBLE else View.GONE
                }
                binding.progress.progress = newProgress
            }

            // Any earlier callback still waiting is answered with null before the new one is
            // stored, so none is left hanging.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams,
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                pendingFileCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                pendingFileCallback = filePathCallback
                // Tries the full chooser intent first and then a simpler fallback; if both fail to
                // launch, the callback is answered with null and a toast is shown.
                return try {
                    pickWebFile.launch(WebFileChooser.buildIntent(fileChooserParams))
                    true
                } catch (_: Exception) {
                    try {
                        pickWebFile.launch(WebFileChooser.buildFallbackIntent(fileChooserParams))
                        true
                    } catch (_: Exception) {
                        this@MainActivity.filePathCallback = null
                        pendingFileCallback = null
                        filePathCallback?.onReceiveValue(null)
                        Toast.makeText(this@MainActivity, "Не удалось открыть выбор файла", Toast.LENGTH_SHORT).show()
                        false
                    }
                }
            }
        }
        binding.webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; handleExternalUri decides.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                return handleExternalUri(uri)
            }

            // Dims a fully visible page to 0.92 as a load cue; the first load stays at 0, and
            // onPageFinished fades in.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.offlinePanel.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE
                if (binding.webView.alpha > 0.95f) {
                    binding.webView.alpha = 0.92f
                }
            }

            // Finishing a load re-enables refresh, injects the page helpers, refreshes the
            // session, schedules the page scrape and syncs the bottom selection.
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.swipeRefresh.isRefreshing = false
                // A new page starts without a modal, so the flag from the previous page is
                // dropped.
                webModalOpen = false
                binding.swipeRefresh.isEnabled = true
                CookieManager.getInstance().flush()
                binding.webView.animate().alpha(1f).setDuration(160).setInterpolator(ease).start()
                // The helper script runs first so the follow-up call can find the modal-state sync
                // function it defines.
                view?.evaluateJavascript(AppChromeInjector.js, null)
                view?.evaluateJavascript(
                    "(function(){try{if(window.__amoSyncAndroidModalState)window.__amoSyncAndroidModalState();}catch(e){}})();",
                    null,
                )
                refreshSessionUi()
                // Delayed 220 ms so the page header the scrape reads has time to render.
                handler.postDelayed({ applyMenuFromPage() }, 220)
                syncBottomNav(url)
            }

            // Only main-frame failures show the offline panel; failed images or scripts leave the
            // page visible.
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError) {
                if (request?.isForMainFrame == true) showOffline()
            }
        }
        // Hands the download URL to an external viewer; the guessed file name is used only for the
        // toast.
        binding.webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
                Toast.makeText(this, getString(R.string.download_started, name), Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            }
        }
        binding.swipeRefresh.setColorSchemeResources(R.color.accent, R.color.steel)
        // Pull-to-refresh triggers only when the page is scrolled to the top and no web modal is
        // open.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webModalOpen || binding.webView.canScrollVertically(-1)
        }
        // A refresh that slips through while a modal is open is cancelled at once; offline, the
        // offline panel replaces the reload.
        binding.swipeRefresh.setOnRefreshListener {
            if (webModalOpen) {
                binding.swipeRefresh.isRefreshing = false
                return@setOnRefreshListener
            }
            if (isOnline()) {
                binding.webView.reload()
            } else {
                binding.swipeRefresh.isRefreshing = false
                showOffline()
            }
        }
    }

    /**
     * Highlights the bottom item whose URL, or one of whose children, matches the loaded page,
     * without triggering navigation.
     */
    private fun syncBottomNav(url: String?) {
        if (url.isNullOrBlank() || menuByViewId.isEmpty()) return
        // The map keeps insertion order, so the leftmost matching item wins when several match.
        val match = menuByViewId.entries.find { (_, nav) ->
            val itemUrl = nav.url
            (itemUrl != null && urlContainsPage(url, itemUrl)) || nav.children.any { urlContainsPage(url, it.url) }
        } ?: return
        // Already selected: re-selecting would only replay the selection animation.
        if (binding.bottomNav.selectedItemId == match.key) return
        // The flag brackets the programmatic selection so the listener returns at once.
        suppressNavCallback = true
        binding.bottomNav.selectedItemId = match.key
        lastSelectedNavId = match.key
        suppressNavCallback = false
    }

    /**
     * Decides whether a nav path corresponds to the loaded URL.
     */
    private fun urlContainsPage(url: String, path: String): Boolean {
        // The done-history link matches only planned pages with the done status, so it is kept
        // apart from the plain planned page.
        if (path.contains("status=done")) {
            return url.contains("page=planned") && url.contains("status=done")
        }
        // For example, path "admin/index.php?page=ops" yields "ops", and any URL containing
        // "page=ops" matches; a path without a page parameter is matched as a plain substring.
        val page = Regex("page=([a-z0-9_]+)", RegexOption.IGNORE_CASE).find(path)?.groupValues?.getOrNull(1)
        return if (page != null) url.contains("page=$page") else url.contains(path)
    }

    /**
     * Returns true when the WebView must not load the URI. Mail, SMS and scheme-less links go to
     * other apps; allowed-host http(s) stays in the WebView; other hosts open externally; any
     * other scheme is dropped.
     */
    private fun handleExternalUri(uri: Uri): Boolean {
        return when (uri.scheme?.lowercase().orEmpty()) {
            "", "mailto", "sms" -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {
                    Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show()
                }
                true
            }
            "http", "https" -> {
                // Only this branch lets the WebView navigate.
                if (isAllowedHost(uri.host)) {
                    false
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Exception) {
                        Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show()
                    }
                    true
                }
            }
            else -> true
        }
    }

    /**
     * Retry reloads the current page, or startUrl when none, and only when a network is up.
     */
    private fun setupOfflineUi() {
        binding.btnRetry.setOnClickListener {
            if (isOnline()) {
                loadSite(binding.webView.url ?: startUrl)
            } else {
                Toast.makeText(this, R.string.still_offline, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * At the start of history, the callback disables itself, lets the dispatcher run the default
     * back action, and re-enables so the next press is intercepted again.
     */
    private fun setupBack() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webView.canGoBack()) {
                    softNavigate { binding.webView.goBack() }
                } else {
                    // Without disabling first, the dispatcher would call this same callback again.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * The single entry point for in-app loads. Off-host http(s) URLs are opened externally, and an
     * offline device gets the offline panel instead of a load.
     */
    private fun loadSite(url: String) {
        val target = Uri.parse(url)
        val scheme = target.scheme?.lowercase().orEmpty()
        // Alpha is restored here because softNavigate may have dimmed the page and no page load
        // will follow to undo it.
        if ((scheme == "http" || scheme == "https") && !isAllowedHost(target.host)) {
            binding.webView.animate().alpha(1f).setDuration(160).setInterpolator(ease).start()
            handleExternalUri(target)
            return
        }
        // Checked before loading so the user sees the app's offline panel rather than an error
        // page.
        if (!isOnline()) {
            showOffline()
            return
        }
        binding.offlinePanel.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.loadUrl(url)
    }

    /**
     * Stops the refresh spinner and progress bar and replaces the WebView with a fading-in offline
     * panel.
     */
    private fun showOffline() {
        binding.swipeRefresh.isRefreshing = false
        binding.progress.visibility = View.GONE
        binding.webView.visibility = View.GONE
        binding.offlinePanel.alpha = 0f
        binding.offlinePanel.visibility = View.VISIBLE
        binding.offlinePanel.animate().alpha(1f).setDuration(200).start()
    }

    /**
     * Any missing service, network or capabilities object counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Checks only that the network claims internet capability, not that it has been validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Exposed to page script; JavaScript interface methods run on a WebView background thread, not
     * the main thread.
     */
    inner class WebAppBridge {
        @JavascriptInterface
        fun setModalOpen(open: Boolean) {
            // View changes must run on the main thread, hence the hop.
            runOnUiThread {
                try {
                    // The page can call in before onCreate has set binding.
                    if (!this@MainActivity::binding.isInitialized) return@runOnUiThread
                    webModalOpen = open
                    binding.swipeRefresh.isEnabled = !open
                    if (open) binding.swipeRefresh.isRefreshing = false
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Hands a production record to the offline queue; failures are swallowed so page script
         * never sees an exception.
         */
        @JavascriptInterface
        fun enqueueFact(lineId: Int, doneQty: Int, scrapQty: Int, shiftNumber: Int) {
            try {
                OfflineFactQueue.enqueue(this@MainActivity, lineId, doneQty, scrapQty, shiftNumber)
            } catch (_: Exception) {
            }
        }

        /**
         * Returns whatever flush returns, or 0 if it throws.
         */
        @JavascriptInterface
        fun flushFactQueue(): Int {
            return try {
                OfflineFactQueue.flush(this@MainActivity)
            } catch (_: Exception) {
                0
            }
        }

        /**
         * Returns the scan result as its string form, or "[]" on failure, so page script can
         * always parse a JSON array.
         */
        @JavascriptInterface
        fun scan(code: String): String {
            return try {
                MobileApi.scanCode(this@MainActivity, code).toString()
            } catch (_: Exception) {
                "[]"
            }
        }
    }
}
