package com.cyravik.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun launcherShowsAddressAndPort() {
        val main = launch()
        assertTrue(main is MainActivity)
        val shown = texts(main.window.decorView)
        assertTrue(shown.contains("One Hub"))
        val ip = shown[shown.indexOf("اكتب هذا العنوان في تطبيق السيارة") + 1]
        assertTrue(ip, ip == "غير متصل بالواي فاي" || ip.matches(Regex("(192|10|172)(\\.\\d+){3}")))
        assertTrue(shown.contains("المنفذ 8080"))
        assertEquals("android.permission.POST_NOTIFICATIONS",
            shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }
}
