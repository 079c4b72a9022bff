package com.cyravik.cast

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/** Sends a typed link or a picked image to the car through the share sheet's Bluetooth. */
class FilesActivity : AppCompatActivity() {

    private val PICK = 1002

    private lateinit var link: EditText
    private lateinit var status: TextView

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun card(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(14).toFloat(); setStroke(dp(1), stroke)
    }

    private fun row() = LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(14) }

    private fun button(label: String, onTap: () -> Unit) = TextView(this).apply {
        text = label; setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER
        background = card(ACCENT, ACCENT); setOnClickListener { onTap() }
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        window.statusBarColor = BG
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = card(CARD, LINE)
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        box.addView(TextView(this).apply { text = "ملفاتي"; setTextColor(TEXT); textSize = 18f })
        link = EditText(this).apply {
            hint = "الصق الرابط هنا"; setTextColor(TEXT); setHintTextColor(MUTED)
            background = card(BG, LINE); setPadding(dp(16), 0, dp(16), 0)
        }
        box.addView(link, row())
        box.addView(button("إرسال الرابط") { sendLink() }, row())
        box.addView(button("إرسال صورة") {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK)
        }, row())
        status = TextView(this).apply { setTextColor(MUTED); setPadding(0, dp(18), 0, 0) }
        box.addView(status)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(BG); setPadding(dp(22), dp(28), dp(22), dp(28)); addView(box)
        })
    }

    private fun sendLink() {
        val url = link.text.toString().trim()
        if (url.isEmpty()) status.text = "اكتب الرابط أولًا"
        else share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url))
    }

    private fun share(send: Intent) {
        startActivity(Intent.createChooser(send, "إرسال إلى السيارة"))
        status.text = "اختر البلوتوث ثم السيارة"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        if (requestCode != PICK || resultCode != RESULT_OK || picked == null) return
        // The copy lies in the folder that res/xml/file_paths.xml shares.
        val file = File(File(filesDir, "shared").apply { mkdirs() }, "image")
        contentResolver.openInputStream(picked)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        share(Intent(Intent.ACTION_SEND).setType(contentResolver.getType(picked) ?: "image/*")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.files", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
