/*
 * Shows a remote's web page and sends input for it to the server that serves the page. onCreate
 * reads the RemoteCtrlData extra, loads its URL into a WebView that reacts to pinch, and then
 * calls loadScreens. loadScreens fetches the screen list on a worker thread and hands it to
 * showScreens on the UI thread, which builds one tab per screen. Tab clicks and typed keys each
 * become an HTTP request built by serverUrl and run on its own thread by send. Replies from those
 * requests are only logged.
 */
package com.ralledor.remote_ctrl_web.view

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralledor.nova_remote_ctrl.R
import com.ralledor.remote_ctrl_web.adapter.ScreenPageAdapter
import com.ralledor.remote_ctrl_web.model.MultiScreenInfo
import com.ralledor.remote_ctrl_web.model.RemoteCtrlData
import com.ralledor.remote_ctrl_web.model.ScreenInfo
import com.ralledor.remote_ctrl_web.model.SwitchScreenModel
import com.ralledor.remote_ctrl_web.model.TextBody
import com.ralledor.remote_ctrl_web.util.HttpUtil
import com.ralledor.vicp.util.KeyBoardUtil

import org.json.JSONObject

/**
 * The remote-control screen for the page in the "remote" extra: the page in a WebView that pinches
 * to zoom, a tab for each of the remote's screens, and a button that can be dragged anywhere and
 * opens the keyboard, whose keys are typed on the remote.
 */
class WebViewActivity : Activity() {

    private val tag = "WebViewActivity"

    private lateinit var remoteCtrlData: RemoteCtrlData
    private lateinit var webView: WebView
    /**
     * Stays null until showScreens gets a parsed reply. It stays null for good if the request or
     * the parse fails.
     */
    private var multiScreenInfo: MultiScreenInfo? = null

    companion object {
        /** GET: the remote's screens, a MultiScreenInfo. */
        const val MONITORS_PATH = "/monitors"

        /** PUT: a SwitchScreenModel, the port of the screen to show. */
        const val SWITCH_SCREEN_PATH = "/switchScreen"

        /** POST: a TextBody, a key typed; typeKey 1 for enter, space and backspace, else 0. */
        const val TEXT_PATH = "/text"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // getSerializableExtra gives null when the extra is missing, and the cast to a non-null
        // type then throws. The activity must therefore always be started with "remote".
        remoteCtrlData = intent.getSerializableExtra("remote") as RemoteCtrlData
        Log.d(tag, "onCreate: $remoteCtrlData")

        val title = findViewById<TextView>(R.id.tv_title)
        title.text = remoteCtrlData.sourceName
        // GONE rather than INVISIBLE, so a hidden title takes no room in the layout.
        title.visibility = if (remoteCtrlData.isDisplayTitle) View.VISIBLE else View.GONE

        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // going to an outside browser.
        webView.webViewClient = WebViewClient()
        val scaleDetector = ScaleGestureDetector(this, ScaleGestureListener(webView))
        // The detector only observes touches. Returning false leaves scrolling and taps to the
        // WebView itself.
        webView.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            false
        }
        webView.loadUrl(remoteCtrlData.url)

        // Only shows or hides the soft keyboard. The keys typed on it arrive in dispatchKeyEvent.
        findViewById<DragImageView>(R.id.iv_keyboard).setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(0, 0)
        }

        loadScreens()
    }

    private fun serverUrl(path: String): String {
        val page = Uri.parse(remoteCtrlData.url)
        return "${page.scheme}://${page.encodedAuthority}$path"
    }

    /** Asks for the remote's screens and shows a tab for each. */
    private fun loadScreens() {
        // Android does not allow network calls on the main thread, so the request runs on a new
        // thread.
        Thread {
            val info = try {
                parseMultiScreenInfo(HttpUtil.sendGetRequest(serverUrl(MONITORS_PATH)))
            } catch (e: Exception) {
                Log.e(tag, "loadScreens: ${e.message}")
                null
            }
            // The reply can arrive after the activity has closed. isDestroyed is checked on the UI
            // thread so views of a destroyed activity are never touched.
            runOnUiThread { if (info != null && !isDestroyed) showScreens(info) }
        }.start()
    }

    /**
     * Expects {"rfbport": n, "monitors": [{"port", "x", "y", "width", "height", "screenId"},
     * ...]}. Screens keep the array's order, and any missing key throws JSONException, which
     * loadScreens catches.
     */
    private fun parseMultiScreenInfo(json: String): MultiScreenInfo {
        val obj = JSONObject(json)
        val monitors = obj.getJSONArray("monitors")
        val screens = (0 until monitors.length()).map {
            val m = monitors.getJSONObject(it)
            ScreenInfo(m.getInt("port"), m.getInt("x"), m.getInt("y"), m.getInt("width"), m.getInt("height"), m.getInt("screenId"))
        }
        return MultiScreenInfo(obj.getInt("rfbport"), screens)
    }

    private fun showScreens(info: MultiScreenInfo) {
        multiScreenInfo = info
        val adapter = ScreenPageAdapter(this, info.monitors.size, remoteCtrlData.themeName,
            remoteCtrlData.screenStr, remoteCtrlData.language)
        adapter.setOnItemClickListener { _, position ->
            val body = JSONObject().put("port", SwitchScreenModel(info.monitors[position].port).port)
            send { HttpUtil.sendPutRequest(body.toString(), serverUrl(SWITCH_SCREEN_PATH)) }
        }
        val tabs: RecyclerView = findViewById(R.id.rv_screen_page)
        tabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        tabs.adapter = adapter
    }

    /**
     * Every call starts its own thread and only logs the reply or the error. Requests therefore
     * run concurrently, and the caller never learns the outcome.
     */
    private fun send(request: () -> String) {
        Thread {
            try {
                Log.d(tag, "send: ${request()}")
            } catch (e: Exception) {
                Log.e(tag, "send: ${e.message}")
            }
        }.start()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Acting only on key-down sends each press once. BACK always goes to super, so it still
        // closes the activity.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            val text = KeyBoardUtil.keyCode2Str(event)
            // Keys that keyCode2Str maps to no text fall through to the normal handling.
            if (text.isNotEmpty()) {
                val textBody = TextBody(text)
                if (KeyBoardUtil.isSpecialKey(event.keyCode)) {
                    textBody.typeKey = 1
                }
                val body = JSONObject().put("contents", textBody.contents).put("typeKey", textBody.typeKey)
                send { HttpUtil.sendPostRequest(body.toString(), serverUrl(TEXT_PATH)) }
                // Returning true consumes the key, so the WebView does not also receive it.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy while the activity is still valid.
        webView.destroy()
        super.onDestroy()
    }
}
