/*
 * Drives the login web activity through its WebView client under Robolectric. Each test starts it
 * with a url extra, feeds links to shouldOverrideUrlLoading through go, and reads the
 * com.jd.jdlogin_custom broadcasts it sends. Ordinary links load in place, a login.action page
 * finishes it, and safe-check links marked wjlogin broadcast token and safe_token, then finish it.
 * The back key is checked against the WebView's history.
 */
package com.jd.flutterplugin.jdlogin

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val page = "https://passport.example.com/check"
    private val check = "jdlogin.safecheck.jdmobile://communication?"
    private lateinit var a: WebActivity
    private lateinit var w: WebView
    private val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

    private fun start() {
        a = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", page)).setup().get()
        w = a.findViewById(R.id.mywebview)
    }

    private fun go(link: String) = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, link)

    private fun sent() = shadowOf(a.application).broadcastIntents.filter { it.action == "com.jd.jdlogin_custom" }

    /**
     * Joins both extras with a slash, so a missing one shows up as the text null.
     */
    private fun tokens() = sent().map { it.getStringExtra("token") + "/" + it.getStringExtra("safe_token") }

    @Test
    fun loadsUrlAndRoutesLinks() {
        start()
        assertEquals(page, shadowOf(w).lastLoadedUrl)
        assertTrue(go("https://m.example.com/next"))
        assertEquals("https://m.example.com/next", shadowOf(w).lastLoadedUrl)
        go(check + "status=true&token=t&safe_token=s") // not marked wjlogin: loads
        assertTrue(sent().isEmpty())
        assertFalse(a.isFinishing)
        go("https://passport.example.com/user/login.action?r=1")
        assertTrue(a.isFinishing)
    }

    @Test
    fun safeCheckBroadcastsTokens() {
        start()
        go(check + "typelogin_in=wjlogin&status=false") // neither token: waits
        assertTrue(sent().isEmpty())
        assertFalse(a.isFinishing)
        // The expected null/s shows that the token is not sent when status is false, even though
        // the link carries one.
        go(check + "typelogin_in=wjlogin&status=false&token=x&safe_token=s") // a safe_token alone
        assertEquals(listOf("null/s"), tokens())
        assertTrue(a.isFinishing)
        // The new activity shares the application, whose broadcast list still holds the first
        // broadcast; hence two entries below.
        start()
        // The wjlogin mark may also arrive inside a JSON params value rather than as its own query
        // parameter.
        go(check + "params={\"typelogin_in\":\"wjlogin\"}&status=true&token=t&safe_token=s")
        assertEquals(listOf("null/s", "t/s"), tokens())
        assertTrue(a.isFinishing)
    }

    @Test
    fun backGoesBackElseFinishesOtherKeysStay() {
        start()
        shadowOf(w).pushEntryToHistory(page) // the page history: page, then next
        shadowOf(w).pushEntryToHistory("https://m.example.com/next")
        // With an earlier entry to return to, back is consumed by stepping the WebView back
        // instead of finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertFalse(a.isFinishing)
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(a.isFinishing)
        // One step back has left no earlier entry, so back now finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(a.isFinishing)
    }
}
