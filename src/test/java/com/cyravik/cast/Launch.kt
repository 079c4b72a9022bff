package com.cyravik.cast

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: prints the texts of the launcher activity's screen. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() = texts(launch().window.decorView).filter { it.isNotEmpty() }.forEach(::println)
}

fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf()

fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }

fun tap(a: Activity, label: String) = all(a.window.decorView).last { it is TextView && it.text == label && it.isClickable }.performClick()
