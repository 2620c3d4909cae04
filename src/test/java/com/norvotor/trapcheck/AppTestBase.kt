/*
 * Shared base of the UI tests. It runs the app under Robolectric, resets static app state before
 * each test, and offers helpers that type, click, answer dialogs and read rows as a user would.
 * Helpers that post work to the main looper end with idle(), so the checks that follow see its
 * effects. Rows are read by forcing a layout of the RecyclerView, and incoming SMS are built as
 * raw PDU broadcasts for the app's receiver.
 */
package com.norvotor.trapcheck

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDateTime
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Number of the trap most tests add; input such as "0664 1234567" or "+43 664 1234567" is taken as
 * this same number.
 */
const val TRAP = "+436641234567"

/** Drives the app as a user does, under Robolectric; each test starts as a new process would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() {
        // Robolectric gives each test a new Application but keeps the static state of app classes,
        // so the observers, the last sent SMS and TrapDataHandler's pTrapDb are reset by hand.
        ObservableResult.deleteObservers()
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        // pTrapDb is static, which is why set takes null as its receiver; with it null, the tests
        // see only what was stored, as after a restart.
        TrapDataHandler::class.java.getDeclaredField("pTrapDb").apply { isAccessible = true }.set(null, null)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
    /**
     * Runs every task queued on the main looper, such as the work a click or a broadcast posted.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    fun addTrap(main: MainActivity, number: String, name: String) {
        main.findViewById<EditText>(R.id.phone_num).setText(number)
        main.findViewById<EditText>(R.id.trap_name).setText(name)
        main.findViewById<View>(R.id.add_trap_button).performClick()
        idle()
    }

    /**
     * Matches the message text exactly and skips dialogs already dismissed; several may match, in
     * the order they were shown.
     */
    fun dialogs(message: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { it.isShowing && shadowOf(it).message.toString() == message }

    fun answer(message: String, button: Int) {
        // The newest matching dialog is answered; with none shown, last() throws.
        dialogs(message).last().getButton(button).performClick()
        idle()
    }

    /**
     * The snackbar is looked up from the window's root view; when none is shown, the safe call
     * yields null and the result is the string "null".
     */
    fun snackbar(root: View) =
        root.rootView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    fun sentText(): String? = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.text

    /** Lays a list out, so that it binds its rows, and gives row i. */
    fun item(list: RecyclerView, i: Int): View {
        // Measuring at a fixed 1080x1920 and laying out makes the list create and bind its visible
        // rows without a real screen; child i is then row i because nothing has scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.getChildAt(i)
    }

    fun row(main: MainActivity, i: Int) = item(main.findViewById(R.id.recycler_view), i)

    fun rowText(main: MainActivity, i: Int = 0) = row(main, i).findViewById<TextView>(R.id.last_com).text.toString()
    fun rowColor(main: MainActivity, i: Int = 0) = (row(main, i).findViewById<View>(R.id.trap_item).background as ColorDrawable).color
    fun color(id: Int) = app.getColor(id)

    fun menu(main: MainActivity, i: Int, item: Int) {
        row(main, i).findViewById<View>(R.id.trap_options).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is not drawn under Robolectric, so the item is chosen by calling the menu's
        // listener directly with the item of the given id.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /** An incoming SMS as the phone broadcasts it: one 3GPP SMS-DELIVER PDU, its text in UCS-2. */
    fun smsIntent(from: String, text: String, at: LocalDateTime): Intent {
        // Writes digits as semi-octets: an odd count gets an F appended, and each pair is swapped
        // and read as hex, so "123" gives bytes 0x21 and 0xF3.
        fun semiOctets(digits: String) = digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2)
            .map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val number = from.removePrefix("+")
        // Year mod 100, month, day, hour, minute and second as two digits each, then "00":
        // fourteen digits that become seven semi-octet bytes below.
        val time = "%02d%02d%02d%02d%02d%02d00".format(at.year % 100, at.monthValue, at.dayOfMonth, at.hour, at.minute, at.second)
        val body = text.toByteArray(Charsets.UTF_16BE)
        // The length byte counts the digits of the number, not bytes; the body size is in bytes,
        // two per character for these texts, so "Hello" gives 10.
        val pdu = listOf<Byte>(0, 4, number.length.toByte(), 0x91.toByte()) + semiOctets(number) +
            listOf<Byte>(0, 8) + semiOctets(time) + body.size.toByte() + body.toList()
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu.toByteArray())).putExtra("format", "3gpp")
    }
}
