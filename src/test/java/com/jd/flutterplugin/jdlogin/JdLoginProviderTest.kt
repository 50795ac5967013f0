/*
 * Checks that creating the login content provider from its manifest entry hands the application to
 * the WJLoginHelper sign-in SDK, which getApplication then reads back.
 */
package com.jd.flutterplugin.jdlogin

import jd.wjlogin_sdk.common.WJLoginHelper
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JdLoginProviderTest {
    @Test
    fun providerInitialisesSignIn() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric 4.18.1 doesn't create manifest providers at start: create it from its manifest entry
        val info = app.packageManager.resolveContentProvider("com.jd.auntie_gang.jdloginprovider", 0)!!
        // Loading the class by the manifest's declared name checks the registered provider, not
        // just that the class exists.
        Robolectric.buildContentProvider(Class.forName(info.name) as Class<JdLoginProvider>).create(info)
        assertSame(app, WJLoginHelper.getApplication())
    }
}
