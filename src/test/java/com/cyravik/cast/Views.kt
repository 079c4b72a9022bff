package com.cyravik.cast

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the manifest's launcher activity as Android's launcher does. */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun texts(v: View): List<String> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

/** Taps the control that reads label, as a user does. */
fun tap(a: Activity, label: String) {
    val found = ArrayList<View>()
    a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.last { it.isClickable }.performClick()
}
