/*
 * Builds the app's only screen in code: a dark scrolling column with a screen-cast card that shows
 * the device's local IPv4 address and port, and a files card that opens FilesActivity. Tapping the
 * cast button either sends a "stop" action to CastService or asks the system for screen-capture
 * consent. The consent result comes back through onActivityResult, which starts CastService with
 * the consent data and the port. The button's label and colour follow CastService.running when the
 * screen is created and after each toggle, and the button is found again as castCard's last child.
 */
package com.cyravik.cast

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.NetworkInterface
import java.util.Collections

// ألوان ثابتة (داكن + كروت)
internal val BG = Color.parseColor("#0E1020")
internal val CARD = Color.parseColor("#171A2E")
internal val LINE = Color.parseColor("#242844")
internal val TEXT = Color.parseColor("#ECEEF8")
internal val MUTED = Color.parseColor("#8A90B4")
/**
 * ACCENT fills the cast button while idle and STOP fills it while casting; setCastButton swaps
 * between them.
 */
internal val ACCENT = Color.parseColor("#5B6EF5")
internal val STOP = Color.parseColor("#E0574B")

class MainActivity : AppCompatActivity() {

    // Request code for the screen-capture consent Intent; onActivityResult ignores any result that
    // does not carry it.
    private val REQ = 1001
    // Shown under the address and sent to CastService as the "port" extra; nothing in this class
    // opens the port.
    private val port = 8080
    // Shared by onCreate and onActivityResult so both casting states show the same status text.
    private val castingStatus = "جارٍ البثّ — افتح قسم البثّ المباشر في السيارة واكتب العنوان أعلاه"

    // Assigned only in onCreate; toggle, setCastButton and onActivityResult read them, and those
    // run only after creation through clicks and results.
    private lateinit var ipView: TextView
    private lateinit var castCard: LinearLayout
    private lateinit var castTitle: TextView
    private lateinit var status: TextView

    // Scales by screen density and truncates, e.g. density 2.75 turns dp(22) = 60.5 into 60
    // pixels.
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // Returns a new drawable on each call, so views never share one background; the stroke is
    // always 1dp wide.
    private fun card(radius: Int = 18, fill: Int = CARD, stroke: Int = LINE): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(radius).toFloat(); setStroke(dp(1), stroke)
        }

    private fun wide() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // طلب إذن الإشعارات (أندرويد 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request's outcome is not read anywhere in this class, and any Throwable is
            // swallowed so the screen is still built.
            try { requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 9) } catch (_: Throwable) {}
        }
        window.statusBarColor = BG
        window.navigationBarColor = BG

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setPadding(dp(22), dp(28), dp(22), dp(28))
        }

        // ===== رأس الشعار =====
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.logo_onehub)
            adjustViewBounds = true
        }, LinearLayout.LayoutParams(dp(112), WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })

        root.addView(TextView(this).apply {
            text = "One Hub"
            setTextColor(TEXT); textSize = 26f; gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, 0); letterSpacing = 0.02f
        }, wide())

        root.addView(TextView(this).apply {
            text = "اربط جوالك بشاشة السيارة"
            setTextColor(MUTED); textSize = 14f; gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(26))
        }, wide())

        // ===== بطاقة "بثّ الشاشة" =====
        castCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = card()
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        castTitle = TextView(this).apply {
            text = "ابدأ البثّ"; setTextColor(TEXT); textSize = 18f
        }
        castCard.addView(castTitle, wide())

        castCard.addView(TextView(this).apply {
            text = "لبثّ شاشة الجوال على شاشة السيارة."
            setTextColor(MUTED); textSize = 13f; setPadding(0, dp(7), 0, 0)
        }, wide())
        castCard.addView(TextView(this).apply {
            text = "يجب أن تكون السيارة والجوال على نفس شبكة الواي فاي."
            setTextColor(MUTED); textSize = 13f; setPadding(0, dp(3), 0, dp(16))
        }, wide())

        // صندوق عنوان IP
        val ipBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = card(14, Color.parseColor("#101326"), LINE)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        ipBox.addView(TextView(this).apply {
            text = "اكتب هذا العنوان في تطبيق السيارة"
            setTextColor(MUTED); textSize = 12f
        }, wide())
        // The address is read once here and read again after casting starts, since the network may
        // have changed by then.
        ipView = TextView(this).apply {
            text = wifiIp(); setTextColor(TEXT); textSize = 27f; setPadding(0, dp(6), 0, dp(2))
        }
        ipBox.addView(ipView, wide())
        ipBox.addView(TextView(this).apply {
            text = "المنفذ $port"; setTextColor(MUTED); textSize = 12f
        }, wide())
        castCard.addView(ipBox, wide())

        // زر بدء/إيقاف البثّ
        val btn = actionButton(label = "ابدأ البثّ", fill = ACCENT) { toggle() }
        castCard.addView(btn, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(16) })

        root.addView(castCard, wide())

        // ===== إدارة المحتوى: ملفاتي =====
        val filesCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = card()
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        filesCard.addView(TextView(this).apply { text = "ملفاتي"; setTextColor(TEXT); textSize = 18f }, wide())
        filesCard.addView(TextView(this).apply {
            text = "إرسال روابط وصور للسيارة — ينقل الملفات إلى شاشة السيارة."
            setTextColor(MUTED); textSize = 13f; setPadding(0, dp(7), 0, 0)
        }, wide())
        filesCard.addView(TextView(this).apply {
            text = "يجب أن تكون السيارة والهاتف مقترنَين بنفس البلوتوث."
            setTextColor(MUTED); textSize = 13f; setPadding(0, dp(3), 0, dp(16))
        }, wide())
        filesCard.addView(
            actionButton("فتح ملفاتي", 0, outlined = true) {
                startActivity(Intent(this, FilesActivity::class.java))
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(52))
        )
        root.addView(filesCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })

        status = TextView(this).apply {
            text = ""; setTextColor(MUTED); textSize = 12f; gravity = Gravity.CENTER
            setPadding(0, dp(18), 0, 0)
        }
        root.addView(status, wide())

        setContentView(ScrollView(this).apply {
            setBackgroundColor(BG); addView(root)
        })
        // Restores the stopping state when the activity is recreated while CastService still
        // reports running.
        if (CastService.running) {
            setCastButton("إيقاف البثّ", STOP)
            status.text = castingStatus
        }
    }

    // زر: أولي (امتلاء) أو شبحي (حدّ)
    private fun actionButton(label: String, fill: Int, outlined: Boolean = false, onTap: () -> Unit): TextView =
        TextView(this).apply {
            // Outlined buttons use TEXT on a transparent fill with a LINE stroke and ignore fill,
            // which is why the files button passes 0.
            text = label; setTextColor(if (outlined) TEXT else Color.WHITE); textSize = 16f
            gravity = Gravity.CENTER
            background = card(14,
                fill = if (outlined) Color.TRANSPARENT else fill,
                stroke = if (outlined) LINE else fill)
            isClickable = true; isFocusable = true
            setOnClickListener { onTap() }
        }

    // Stopping updates the button and status at once. Starting only asks for consent and leaves
    // the UI to onActivityResult, so a refused prompt leaves the button unchanged.
    private fun toggle() {
        if (CastService.running) {
            startService(Intent(this, CastService::class.java).apply { action = "stop" })
            setCastButton("ابدأ البثّ", ACCENT)
            status.text = "توقف البثّ"
        } else {
            val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ)
        }
    }

    // If castCard's last child is not a TextView, the call does nothing.
    private fun setCastButton(label: String, fill: Int) {
        val btn = castCard.getChildAt(castCard.childCount - 1) as? TextView ?: return
        btn.text = label
        btn.background = card(14, fill = fill, stroke = fill)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled consent arrives as RESULT_CANCELED or with null data, and then no service is
        // started and the UI is not changed.
        if (requestCode == REQ && resultCode == RESULT_OK && data != null) {
            val i = Intent(this, CastService::class.java).apply {
                // The consent result code and Intent are forwarded as extras, and this activity
                // keeps neither.
                action = "start"; putExtra("code", resultCode); putExtra("data", data)
                putExtra("port", port)
            }
            // From API 26 a service started from here must be launched with
            // startForegroundService; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i) else startService(i)
            ipView.text = wifiIp()
            setCastButton("إيقاف البثّ", STOP)
            status.text = castingStatus
        }
    }

    private fun wifiIp(): String = try {
        var found: String? = null
        // This takes the first non-loopback IPv4 address that starts with 192., 10. or 172., on
        // the Wi-Fi interfaces (wlan) first.
        for (ni in Collections.list(NetworkInterface.getNetworkInterfaces()).sortedBy { !it.name.startsWith("wlan") }) {
            for (addr in Collections.list(ni.inetAddresses)) {
                // Addresses with no host string are skipped.
                val h = addr.hostAddress ?: continue
                // The check for ':' drops IPv6 addresses, which leaves only IPv4 ones.
                if (!addr.isLoopbackAddress && h.indexOf(':') < 0 &&
                    (h.startsWith("192.") || h.startsWith("10.") || h.startsWith("172."))) {
                    found = h; break
                }
            }
            // Stops the outer loop at the first interface that gives a match.
            if (found != null) break
        }
        // The same fallback text is returned when no address matches. It is also returned when
        // enumeration throws, including when getNetworkInterfaces returns null and
        // Collections.list fails on it.
        found ?: "غير متصل بالواي فاي"
    } catch (e: Throwable) { "غير متصل بالواي فاي" }
}
