package com.cyravik.cast

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: launches the app in Robolectric and prints the texts its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() = texts(launch().window.decorView).filter { it.isNotEmpty() }.forEach(::println)
}
