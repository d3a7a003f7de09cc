package com.miradex.vorazcloud

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; every other method dereferences it with !!, so each assumes onCreate has
     * already run.
     */
    private var myWebView: WebView? = null
    /**
     * Shown once in onCreate and dismissed by the first onPageFinished; later page finishes find
     * it hidden and do nothing.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Comes from ConfigActivity, typed or read back from preferences; the !! below throws if
        // the activity is started without it.
        val host = intent.getStringExtra("host")

        setSupportActionBar(findViewById(R.id.my_toolbar))

        myWebView = findViewById(R.id.webview)
        myWebView!!.loadUrl(host!!)
        myWebView!!.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        myWebView!!.settings.builtInZoomControls = true
        myWebView!!.settings.useWideViewPort = true
        myWebView!!.settings.loadWithOverviewMode = true
        myWebView!!.settings.domStorageEnabled = true
        myWebView!!.settings.setSupportMultipleWindows(true)
        myWebView!!.settings.loadWithOverviewMode = true
        myWebView!!.settings.allowContentAccess = true
        myWebView!!.settings.setGeolocationEnabled(true)
        // All file-URL access is switched off, while JavaScript is switched on below.
        myWebView!!.settings.allowUniversalAccessFromFileURLs = false
        myWebView!!.settings.allowFileAccessFromFileURLs = false
        myWebView!!.settings.allowFileAccess = false
        myWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        myWebView!!.settings.javaScriptEnabled = true
        myWebView!!.settings.setAppCacheEnabled(true)
        myWebView!!.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // The app cache lives in the app's private cache directory.
        val appCachePath = cacheDir
        myWebView!!.settings.setAppCachePath(appCachePath.path)

        myWebView!!.settings.setSupportZoom(true)
        myWebView!!.settings.builtInZoomControls = true
        myWebView!!.settings.displayZoomControls = true
        myWebView!!.settings.textZoom = 100
        myWebView!!.settings.blockNetworkImage = false
        myWebView!!.settings.loadsImagesAutomatically = true
        // The Safe Browsing setter exists only from API 26, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            myWebView!!.settings.safeBrowsingEnabled = true
        }
        myWebView!!.settings.useWideViewPort = true
        myWebView!!.settings.loadWithOverviewMode = true
        myWebView!!.settings.javaScriptCanOpenWindowsAutomatically = true
        myWebView!!.settings.mediaPlaybackRequiresUserGesture = false
        // requestPermissions only asks and returns at once. Below Android 10 the enqueue into the
        // public Downloads folder needs the permission, so there the download waits for the next try.
        myWebView!!.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // Both branches send the same request with code 1, the code
                    // onRequestPermissionsResult checks.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return@DownloadListener
            }

            val source = Uri.parse(url.replace("blob:", ""))
            val request = DownloadManager.Request(source)

            // Let this downloaded file be scanned by Media Scanner
            request.allowScanningByMediaScanner()
            // The notification stays visible while the download runs and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // set destination
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "pedido.pdf")

            // Get download service and enqueue file
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            // The toast confirms only that the download was queued, not that it finished.
            Toast.makeText(applicationContext, "Baixando arquivo", Toast.LENGTH_LONG).show()
        })
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Carregando...")
        progressDialog!!.show()
        val myWebClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(if (url.contains("http://")) url.replace("http://", "https://") else url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }

            // Reports only the WebView's description as a short toast; the progress dialog is left
            // to onPageFinished.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                Toast.makeText(this@MainActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }
        myWebView!!.webViewClient = myWebClient
        // Page scripts reach WebAppInterface as window.Android, e.g. Android.showToast("text").
        myWebView!!.addJavascriptInterface(WebAppInterface(this), "Android")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the download listener's request; the result is only toasted, so a download
        // that returned early is not retried here.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "permission granted", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_logout -> {
                logout()
                return true
            }
            R.id.action_refresh -> {
                refreshPage()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * After confirmation, removes every cookie and clears all default preferences, the saved
     * "host" included, so ConfigActivity shows its form instead of forwarding.
     */
    private fun logout() {
        AlertDialog.Builder(this).setTitle(R.string.atention).setMessage(R.string.confirm_disconnect)
            .setPositiveButton(android.R.string.yes) {
                dialog, which ->
                CookieSyncManager.createInstance(this)
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()

                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = prefs.edit()
                editor.clear()
                editor.apply()
                startActivity(Intent(this, ConfigActivity::class.java))
                this.finish()
            }.setNegativeButton(android.R.string.no, null).show()

    }

    private fun refreshPage() {
        // Re-fetches the page currently shown, not the original host.
        myWebView!!.reload()
    }

    private class WebAppInterface(internal var mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Back first walks the WebView history; Back with no history shows the exit prompt and
     * consumes the event. Other keys go on to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys other than Back go to the default handling; Back with no history falls through to
        // the exit prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (myWebView!!.canGoBack()) {
                myWebView!!.goBack()
                return true
            }
        } else return super.onKeyDown(keyCode, event)
        // Made not cancelable, so only its buttons close it: "Sim" finishes the activity and "Nao"
        // just closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Deseja sair?")
            .setCancelable(false)
            .setPositiveButton("Sim") { dialog, id -> finish() }
            .setNegativeButton("Nao") { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.show()

        // Return true because we handled the event.
        return true

    }

}
