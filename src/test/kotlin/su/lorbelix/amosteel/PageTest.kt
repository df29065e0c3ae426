package su.lorbelix.amosteel

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3 to 7: what the app does around the portal's pages. */
class PageTest : AppTest() {
    private fun view(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    private fun started(activity: MainActivity): MainActivity {
        waitFor("first page") { web(activity).lastLoadedUrl != null }
        return activity
    }

    private fun fileInput(multiple: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*", "application/pdf")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun aFileInputGetsTheChosenFilesOrNothingOnCancel() {
        val activity = launch()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        web(activity).webChromeClient.onShowFileChooser(view(activity), callback, fileInput(multiple = true))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("image/*", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val files = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val two = Intent().apply { clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, two)
        assertEquals(files, picked.single()!!.toList())

        web(activity).webChromeClient.onShowFileChooser(view(activity), callback, fileInput(multiple = false))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun aDownloadOpensInAnotherAppOrSaysItFailed() {
        val activity = launch()
        val url = BuildConfig.SITE_URL + "files/report.pdf"
        web(activity).downloadListener.onDownloadStart(url, "", "attachment; filename=\"report.pdf\"", "application/pdf", 3)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, open.action to open.dataString)
        assertEquals(app.getString(R.string.download_started, "report.pdf"), toast())

        shadowOf(app).checkActivities(true)
        web(activity).downloadListener.onDownloadStart(url, "", "", "application/pdf", 3)
        assertEquals(app.getString(R.string.download_failed), toast())
    }

    @Test
    fun ownLinksStayInTheAppAndOthersGoToAnotherApp() {
        val activity = launch()
        val client = web(activity).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(view(activity), request(BuildConfig.SITE_URL + "admin/index.php?page=planned")))
        for (url in listOf("https://example.org/doc", "mailto:shift@example.org", "sms:+70000000000")) {
            assertTrue(client.shouldOverrideUrlLoading(view(activity), request(url)))
            assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        }
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(view(activity), request("https://example.org/doc")))
        assertEquals(app.getString(R.string.cannot_open_link), toast())
    }

    @Test
    fun aDeepLinkOfAnotherHostIsRefusedAndANewIntentOpensAPortalLink() {
        signIn("operator", "line-7")
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://phishing.example/admin/index.php")),
        ).setup()
        val web = web(controller.get())
        waitFor("home page") { ApiTokenStore.get(app) != null && web.lastLoadedUrl != null }
        settle()
        assertEquals(BuildConfig.SITE_URL + "admin/index.php?page=shift_operators", web.lastLoadedUrl)

        val link = BuildConfig.SITE_URL + "admin/index.php?page=incidents&id=3"
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, web.lastLoadedUrl)
    }

    @Test
    fun offlineShowsThePanelAndRetryLoadsOnceOnline() {
        setOnline(false)
        val activity = launch()
        val panel = activity.findViewById<View>(R.id.offlinePanel)
        waitFor("offline panel") { panel.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(app.getString(R.string.still_offline), toast())

        setOnline(true)
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(BuildConfig.SITE_URL, web(activity).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOrShowsOfflineAndIsOffUnderAnOpenModal() {
        val activity = started(launch())
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        assertEquals(1, web(activity).reloadInvocations)

        val bridge = web(activity).getJavascriptInterface("") as MainActivity.WebAppBridge
        bridge.setModalOpen(true)
        assertFalse(swipe.isEnabled)
        refresh.onRefresh()
        assertEquals(1, web(activity).reloadInvocations)

        bridge.setModalOpen(false)
        setOnline(false)
        refresh.onRefresh()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlinePanel).visibility)
    }

    @Test
    fun aFinishedPageGetsTheAppsScriptAndBackGoesBackInTheWebView() {
        val activity = started(launch())
        val scripts = mutableListOf<String>()
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        web(activity).webViewClient.onPageFinished(page, BuildConfig.SITE_URL)
        assertEquals(AppChromeInjector.js, scripts.first())

        web(activity).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        advance(500)
        assertEquals(1, web(activity).goBackInvocations)
        web(activity).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Where the system only moves the task back, back still goes through the WebView on return.
        web(activity).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        advance(500)
        assertEquals(2, web(activity).goBackInvocations)
    }
}
