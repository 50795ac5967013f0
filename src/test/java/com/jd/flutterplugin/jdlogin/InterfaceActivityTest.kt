/*
 * Checks, under Robolectric, that the activity for the jdlogin.openapp.jdmobile scheme reads a
 * token and an action from the link. It should broadcast the token only for a thirdPartyLogin
 * action on the virtual host. Each case goes through open, which launches the activity with a VIEW
 * intent, requires it to finish during setup, and returns the thirdToken of the one matching
 * broadcast sent by that launch.
 */
package com.jd.flutterplugin.jdlogin

import android.content.Intent
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterfaceActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // Opens the deep link as Android would; returns the thirdToken broadcast, if any
    private fun open(link: String): String? {
        val sent = shadowOf(app).broadcastIntents
        // The shadow's broadcast list keeps growing across calls in a test, so the count taken
        // before launch lets each call see only its own broadcasts.
        val n = sent.size
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("jdlogin.openapp.jdmobile://$link"))
        val a = Robolectric.buildActivity(InterfaceActivity::class.java, intent).setup().get()
        assertTrue(a.isFinishing)
        // singleOrNull also gives null when two matching broadcasts were sent, so a duplicate
        // fails the cases that expect a token.
        return sent.drop(n).singleOrNull { it.action == "com.jd.wjloginclient.jdloginreceiver" }
            ?.getStringExtra("thirdToken")
    }

    @Test
    fun deepLinkBroadcastsThirdToken() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("jdlogin.openapp.jdmobile://virtual?params={}"))
        // Confirms the manifest routes the scheme to this activity, so the launches below match
        // what the system would pick.
        assertEquals(InterfaceActivity::class.java.name,
            app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals("t1", open("virtual?params={\"token\":\"t1\",\"action\":\"thirdPartyLogin\"}"))
        // Percent-encoded quotes are decoded, and the action matches even with a capital T.
        assertEquals("t2", open("virtual?params={%22token%22:%22t2%22,%22action%22:%22ThirdPartyLogin%22}"))
        // A bare key=value list joined by commas is accepted in place of JSON.
        assertEquals("t3", open("virtual?params=token=t3,action=thirdPartyLogin"))
        // plain query parameters are read when params can't be decoded or is missing
        assertEquals("t4", open("virtual?params={%22%&token=t4&action=thirdPartyLogin"))
        assertEquals("t5", open("virtual?token=t5&action=thirdPartyLogin"))
        // a value that itself holds '=' is kept whole
        assertEquals("dDY=", open("virtual?params=token=dDY=,action=thirdPartyLogin"))
    }

    @Test
    fun otherActionEmptyTokenOrHostSendNothing() {
        assertNull(open("virtual?params={\"token\":\"t1\",\"action\":\"logout\"}"))
        assertNull(open("virtual?params={\"token\":\"\",\"action\":\"thirdPartyLogin\"}"))
        assertNull(open("other?params={\"token\":\"t1\",\"action\":\"thirdPartyLogin\"}"))
    }
}
