/*
 * Robolectric tests that drive the app through its own screens: a server-entry screen reached from
 * the launcher, and MainActivity, which shows the server inside a WebView. Most tests start with
 * openMain, which types a server, clicks connect and builds MainActivity from the intent that the
 * config screen started. Shadows stand in for the parts the JVM cannot run: WebView callbacks,
 * history, toasts, dialogs and the DownloadManager queue. Stored preferences and cookies come from
 * the Robolectric application, so one test can check what an earlier launch saved.
 */
package com.miradex.vorazcloud

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VorazCloudTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app as a launcher does: the package manager's launch intent, no class named. */
    private fun launch(): ActivityController<Activity> {
        // The !! fails the test at once if the manifest declares no launcher activity, rather than
        // failing later inside buildActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName returns an untyped Class, so the cast to Class<Activity> cannot be checked
        // at runtime.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, resume and visible, so views and menus exist when the
        // controller is returned.
        return Robolectric.buildActivity(launcher, intent).setup()
    }

    private fun connect(config: Activity, typed: String) {
        config.findViewById<EditText>(R.id.edit_url_server)!!.setText(typed)
        config.findViewById<Button>(R.id.btn_connect)!!.performClick()
    }

    /** Connects from the launcher screen and starts MainActivity with the intent that it sent. */
    private fun openMain(): Activity {
        val config = launch().get()
        connect(config, "example.com")
        // nextStartedActivity removes the intent from the shadow's queue, so each started intent
        // is read only once.
        val intent = shadowOf(config).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Draining the main looper runs work that MainActivity posted during setup, such as the
        // first page load and its loading dialog.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun webView(main: Activity) = main.findViewById<WebView>(R.id.webview)!!

    /**
     * performIdentifierAction returns true only when the activity handled the item, which is why
     * tests assert its result.
     */
    private fun menu(main: Activity, id: Int) =
        main.findViewById<Toolbar>(R.id.my_toolbar)!!.menu.performIdentifierAction(id, 0)

    /**
     * Only an ACTION_DOWN event is sent, with no matching ACTION_UP, so the activity must react on
     * key down.
     */
    private fun back(main: Activity, keyCode: Int = KeyEvent.KEYCODE_BACK) =
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    private fun answer(button: Int) {
        // The button is taken from whichever dialog was shown last, so each call must follow the
        // dialog it is meant to answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idling lets work posted by the click listener run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun startsOnConfigActivityWithServerFieldAndConnectButton() {
        val config = launch().get()
        assertTrue(config is ConfigActivity)
        assertEquals("", config.findViewById<EditText>(R.id.edit_url_server)!!.text.toString())
        assertEquals("Conectar", config.findViewById<Button>(R.id.btn_connect)!!.text.toString())
    }

    @Test
    fun connectOpensMainActivityAddingHttpsOnlyWhenNoSchemeWasTyped() {
        for ((typed, host) in listOf("example.com" to "https://example.com", "http://lan" to "http://lan")) {
            val config = launch().get()
            connect(config, typed)
            val next = shadowOf(config).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            assertEquals(host, next.getStringExtra("host"))
            // The config screen finishes after handing off, so back from MainActivity does not
            // return to it.
            assertTrue(config.isFinishing)
        }
    }

    @Test
    fun connectWithEmptyFieldMarksItRequiredAndStays() {
        val config = launch().get()
        connect(config, "")
        assertEquals("Obrigatório!", config.findViewById<EditText>(R.id.edit_url_server)!!.error)
        // A null result means no activity was started at all.
        assertNull(shadowOf(config).nextStartedActivity)
        assertFalse(config.isFinishing)
    }

    @Test
    fun connectedServerIsRememberedAndOpenedAtNextStart() {
        val first = launch()
        connect(first.get(), "example.com")
        // The first activity is fully destroyed, so the second launch can only learn the server
        // from saved preferences.
        first.pause().stop().destroy()
        assertEquals("https://example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("host", null))

        val config = launch().get()
        // No text is typed here, so the second launch forwards to MainActivity on its own.
        val next = shadowOf(config).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("https://example.com", next.getStringExtra("host"))
        assertTrue(config.isFinishing)
    }

    @Test
    fun showsServerWebAppWithLoadingUntilFirstPage() {
        val main = openMain()
        val view = webView(main)
        assertEquals("https://example.com", shadowOf(view).lastLoadedUrl)
        assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
        assertFalse(view.settings.allowFileAccess)
        val loading = ShadowAlertDialog.getLatestAlertDialog() as ProgressDialog
        assertEquals("Carregando...", shadowOf(loading).message.toString())
        assertTrue(loading.isShowing)
        // The shadow WebView loads nothing, so the page-finished callback is invoked by hand to
        // make the loading dialog close.
        shadowOf(view).webViewClient.onPageFinished(view, "https://example.com")
        assertFalse(loading.isShowing)
    }

    @Test
    fun linksOpenInWebViewOverHttpsAndLoadErrorsShowToast() {
        val view = webView(openMain())
        val client = shadowOf(view).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/a"))
        assertEquals("https://example.com/a", shadowOf(view).lastLoadedUrl)
        // Another host is also kept inside the WebView rather than passed to an external browser.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.org/b"))
        assertEquals("https://other.org/b", shadowOf(view).lastLoadedUrl)
        // The toast text is "Error:" joined straight to the description, with no space.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com")
        assertEquals("Error:net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadAsksForStorageAndEnqueuesPedidoPdf() {
        val main = openMain()
        val listener = shadowOf(webView(main)).downloadListener
        listener.onDownloadStart("blob:https://example.com/f/1", "agent", "", "application/pdf", 10)
        // The permission is requested with code 1, yet at the runner's default SDK level the
        // download is still enqueued without a grant.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertEquals(1, asked.requestCode)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("https://example.com/f/1"), request.uri)
        assertTrue(request.destination.toString().endsWith("/Download/pedido.pdf"))
        assertEquals("Baixando arquivo", ShadowToast.getTextOfLatestToast())

        // Below Android 10 the public Downloads folder needs the permission: nothing is enqueued.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // With SDK_INT set to 28 and no grant, the request count stays at 1.
        listener.onDownloadStart("https://example.com/f/2", "agent", "", "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun permissionAnswerShowsWhetherItWasGranted() {
        val main = openMain()
        val asked = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(1, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("permission granted", ShadowToast.getTextOfLatestToast())
        // An empty grant array is reported as not granted, the same as a denial.
        main.onRequestPermissionsResult(1, asked, intArrayOf())
        assertEquals("permission not granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshMenuReloadsPage() {
        val main = openMain()
        assertTrue(menu(main, R.id.action_refresh))
        assertEquals(1, shadowOf(webView(main)).reloadInvocations)
    }

    @Test
    fun logoutMenuAsksThenClearsCookiesAndServerOrStays() {
        val main = openMain()
        // The host is written here so that the later check on an empty preference store shows the
        // logout cleared it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", "https://example.com").apply()
        CookieManager.getInstance().setCookie("https://example.com", "session=1")

        assertTrue(menu(main, R.id.action_logout))
        assertEquals("Deseja desconectar deste servidor?", lastDialogMessage())
        // Declining leaves the cookies and the activity as they were.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        assertTrue(CookieManager.getInstance().hasCookies())

        menu(main, R.id.action_logout)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertFalse(CookieManager.getInstance().hasCookies())
        // Every preference is gone, not only the host key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).all.isEmpty())
        assertEquals(ConfigActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun pageScriptCanShowToastThroughAndroidBridge() {
        val bridge = shadowOf(webView(openMain())).getJavascriptInterface("Android")
        // The method is found by reflection on the registered object, and setting isAccessible
        // lets invoke work even when the declaring class is not public.
        bridge.javaClass.getMethod("showToast", String::class.java).apply { isAccessible = true }.invoke(bridge, "Pedido salvo")
        assertEquals("Pedido salvo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksHistoryThenAsksBeforeLeaving() {
        val main = openMain()
        val web = shadowOf(webView(main))
        // Two history entries make canGoBack true, so the first back press steps through history
        // instead of asking to leave.
        web.pushEntryToHistory("https://example.com")
        web.pushEntryToHistory("https://example.com/a")
        assertTrue(back(main))
        assertEquals(1, web.goBackInvocations)
        // Going back shows the loading dialog again until the earlier page finishes.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() is ProgressDialog)

        // After the shadow's goBack there is no earlier entry, so this press shows the exit
        // question.
        back(main)
        assertEquals("Deseja sair?", lastDialogMessage())
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(main.isFinishing)

        // Keys other than back are not consumed and open no dialog; the latest dialog is still the
        // one dismissed above.
        assertFalse(back(main, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        back(main)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }
}
