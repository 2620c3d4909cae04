/*
 * Checks the screen for managing one trap: what it shows, how its history follows new commands and
 * replies, and which SMS each control sends. openManage adds a trap from the main screen and opens
 * the management screen with the intent that the row menu started, so the screen gets its trap the
 * way the app passes it. Controls are driven by clicks, or by calling the activity's click
 * handlers with the root view.
 */
package com.norvotor.trapcheck

import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.SEND_SMS
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ManageTrapActivityTest : AppTestBase() {
    private fun openManage(): ActivityController<ManageTrapActivity> {
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        menu(main, 0, R.id.manage_trap)
        // Building from the recorded intent gives the activity exactly what the row menu sent.
        return Robolectric.buildActivity(ManageTrapActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible()
    }

    private fun ManageTrapActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun manageShowsTheTrapWithItsHistoryAndRenamesIt() {
        grant(SEND_SMS, READ_PHONE_NUMBERS)
        // Gives the phone its own number, which the screen offers as the master number.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("+436601111111")
        val screen = openManage()
        val manage = screen.get()
        // The command and replies arrive after the screen is open, so the history has to pick them
        // up while it is shown.
        TrapCommunicator.checkTrap(0)
        TrapCommunicator.insertResponse(TRAP, LocalDateTime.now().plusMinutes(1), "ID:0123456789;Battery life:85;")
        TrapCommunicator.insertResponse(TRAP, LocalDateTime.now().plusMinutes(2), "Alarm mode is SMS")
        // The title is the trap number, and the password field starts at 123456.
        assertEquals(listOf(TRAP, "Shed", "123456", "+436601111111"), listOf(manage.title.toString(),
            manage.text(R.id.manage_trap_name), manage.text(R.id.trap_password), manage.text(R.id.master_phone_number)))
        val history = manage.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messages_view)
        fun message(row: Int, side: Int) = item(history, row).findViewById<TextView>(side).text.toString()
        // History rows are newest first, with commands on the left and replies on the right: row 0
        // pairs dsp# with the latest reply, and row 1 has a reply only.
        assertEquals(listOf(true, true, true, ""), listOf(message(0, R.id.messages_left).endsWith("dsp#"),
            message(0, R.id.messages_right).endsWith("Alarm mode is SMS"),
            message(1, R.id.messages_right).endsWith("Battery life:85;"), message(1, R.id.messages_left)))
        manage.findViewById<EditText>(R.id.manage_trap_name).setText("Barn")
        manage.setName(manage.findViewById(R.id.manage_trap_activity))
        assertEquals("Barn", TrapDataHandler.get(0).name)
        // Destroying the screen removes its observer, leaving only the main screen's.
        screen.pause().stop().destroy()
        assertEquals(1, ObservableResult.countObservers())
    }

    @Test
    fun anUnknownOwnNumberLeavesTheMasterNumberEmpty() {
        grant(READ_PHONE_NUMBERS)
        // The permission alone gives no number when none is set, and the field stays empty.
        assertEquals("", openManage().get().text(R.id.master_phone_number))
    }

    @Test
    fun eachCommandIsSentAndStoredOrRefused() {
        grant(SEND_SMS)
        val manage = openManage().get()
        val root = manage.findViewById<View>(R.id.manage_trap_activity)
        fun set(id: Int, text: String) = manage.findViewById<EditText>(id).setText(text)
        fun click(id: Int) = manage.findViewById<View>(id).performClick()
        // Clears the last SMS first, so a null result means this action sent nothing.
        fun sends(expected: String?, action: () -> Unit) {
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
            action()
            idle()
            assertEquals(expected, sentText())
        }
        set(R.id.vibration_sensitivity, "5")
        // Sensitivity 5 is refused with the failed snackbar; 4 is accepted below.
        sends(null) { click(R.id.vibration_sensitivity_on_off) }
        assertEquals(app.getString(R.string.failed), snackbar(root))
        // The next click sends the off command, which carries no sensitivity, so the 5 still in
        // the field doesn't matter.
        sends("voff#") { click(R.id.vibration_sensitivity_on_off) }
        set(R.id.vibration_sensitivity, "4")
        sends("von,4#") { click(R.id.vibration_sensitivity_on_off) }
        // Each toggle sends its on command, then its off command, on alternate clicks.
        sends("don#") { click(R.id.magnet_on_off) }
        sends("doff#") { click(R.id.magnet_on_off) }
        sends("non#") { click(R.id.sound_on_off) }
        sends("noff#") { click(R.id.sound_on_off) }
        sends("gon#") { click(R.id.web_on_off) }
        sends("lag,2#") { manage.setLanguage(root) }
        set(R.id.trap_password, "secret")
        sends("secret,t,password#") { manage.setPassword(root) }
        // The new password is kept on the trap as well as sent.
        assertEquals("secret", TrapDataHandler.get(0).password)
        set(R.id.master_phone_number, "+436601111111")
        sends("secret,sos1,+436601111111#") { manage.setMasterPhoneNumber(root) }
        set(R.id.trap_password, "12345678901")
        // An 11-character password is refused, and nothing goes out.
        sends(null) { manage.setMasterPhoneNumber(root) }
        set(R.id.trap_password, "secret")
        set(R.id.master_phone_number, "no number")
        sends(null) { manage.setMasterPhoneNumber(root) }
        for ((radio, text) in listOf(R.id.radio_sms_call to "mod,1#", R.id.radio_call to "mod,2#", R.id.radio_sms to "mod,3#")) {
            manage.findViewById<RadioGroup>(R.id.alert_mode).check(radio)
            sends(text) { manage.setAlertMode(root) }
        }
        // Thirteen commands were sent and stored; the three refused actions added none.
        assertEquals(13, TrapDataHandler.get(0).commands.size)
    }
}
