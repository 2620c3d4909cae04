package com.norvotor.trapcheck

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.ContactsProvider
import stubs.SmsInboxProvider

/**
 * The app's start with Robolectric as its host (not a test: run it with `mvn -q test -Dtest=AppStart`).
 * It registers the stand-in providers, creates MainActivity as the launcher does and prints what the
 * screen shows: the texts of the visible views, then of each open dialog.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Robolectric.setupContentProvider(SmsInboxProvider::class.java, "sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        println("== ${activity.title}")
        printTexts(activity.window.decorView)
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("== dialog")
            printTexts(dialog.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty()))
            println(if (view.text.isEmpty()) "[${view.hint}]" else view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
