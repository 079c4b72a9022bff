package com.cyravik.cast

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Color
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.net.Socket

/** Each job of the app, run from its home screen as a user runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val main = launch()
    private val app = main.application
    private fun shown() = texts(main.window.decorView)
    private var android: IMediaProjectionCallback? = null

    // What Android's consent dialog hands back: an Intent that holds a projection.
    private fun consent(): Intent {
        val binder = Binder()
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, a ->
            when (m.name) {
                "asBinder" -> binder
                "canProjectVideo", "canProjectAudio", "isValid" -> true
                "canProjectSecureVideo" -> false
                "applyVirtualDisplayFlags" -> a[0]
                "getTaskId" -> -1
                "start" -> { android = a[0] as IMediaProjectionCallback; null }
                else -> null
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    private fun tapStart(result: Int, data: Intent?) {
        tap(main, "ابدأ البثّ")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result, data)
    }

    private fun startCasting() = tapStart(RESULT_OK, consent()).let {
        Robolectric.buildService(CastService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun refused() = try { Socket("127.0.0.1", 8080).close(); false } catch (e: ConnectException) { true }

    @Test
    fun homeScreenShowsAddressAndPort() {
        val ip = shown()[shown().indexOf("اكتب هذا العنوان في تطبيق السيارة") + 1]
        assertTrue(ip, ip == "غير متصل بالواي فاي" || ip.matches(Regex("(192|10|172)(\\.\\d+){3}")))
        assertTrue(main is MainActivity && shown().containsAll(listOf("One Hub", "المنفذ 8080")))
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(main).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun castServesFramesToTheCarUntilStopped() {
        // A denied consent changes nothing.
        val before = shown()
        tapStart(RESULT_CANCELED, null)
        assertTrue(shadowOf(app).nextStartedService == null && before == shown())

        val service = startCasting()
        assertTrue(CastService.running && "إيقاف البثّ" in shown())
        // So does a screen built again, as after a rotation.
        assertTrue("إيقاف البثّ" in texts(launch().window.decorView))
        Socket("127.0.0.1", 8080).use { car ->
            car.soTimeout = 10000
            val reader = CastService::class.java.getDeclaredField("reader").apply { isAccessible = true }.get(service.get())
            val screen = (reader as ImageReader).surface
            screen.unlockCanvasAndPost(screen.lockHardwareCanvas().apply { drawColor(Color.RED) })
            // The response up to the JPEG's first bytes, FF D8.
            val head = StringBuilder()
            while (!head.endsWith("\u00FF\u00D8")) head.append(car.getInputStream().read().also { assertTrue(it >= 0) }.toChar())
            assertTrue(head.startsWith("HTTP/1.0 200") && "multipart/x-mixed-replace" in head)
        }
        tap(main, "إيقاف البثّ")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(!CastService.running && refused() && "توقف البثّ" in shown() && "إيقاف البثّ" !in shown())
    }

    @Test
    fun androidEndingTheProjectionStopsTheCast() {
        startCasting()
        android!!.onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!CastService.running && refused())
    }

    private fun openFiles(): Activity {
        tap(main, "فتح ملفاتي")
        return Robolectric.buildActivity(FilesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    // What the share sheet was handed.
    private fun sent(a: Activity) = shadowOf(a).nextStartedActivity?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)

    @Test
    fun filesSendsTypedLinkButNoEmptyOne() {
        val files = openFiles()
        tap(files, "إرسال الرابط")
        assertTrue(sent(files) == null && "اكتب الرابط أولًا" in texts(files.window.decorView))
        all(files.window.decorView).filterIsInstance<EditText>().single().setText("https://example.com/map")
        tap(files, "إرسال الرابط")
        assertEquals("https://example.com/map", sent(files)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun filesSendsPickedImageThroughFileProvider() {
        val files = openFiles()
        val picked = Uri.parse("content://gallery/7")
        shadowOf(files.contentResolver).registerInputStream(picked, byteArrayOf(1, 2, 3).inputStream())
        tap(files, "إرسال صورة")
        shadowOf(files).receiveResult(shadowOf(files).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(picked))
        val uri = sent(files)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyravik.cast.files", uri.authority)
        assertArrayEquals(byteArrayOf(1, 2, 3), files.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
