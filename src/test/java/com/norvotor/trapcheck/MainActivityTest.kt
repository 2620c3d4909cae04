/*
 * Checks the main screen end to end: the first-start notice, adding traps, picking a contact,
 * importing inbox SMS, sending commands and the row menu. Each test builds MainActivity through
 * the base class, acts on its views, then checks both the screen and the app's state through the
 * static TrapDataHandler, TrapCommunicator and ObservableResult objects. Tests that read the SMS
 * inbox or contacts register stub content providers first. Tests that send SMS grant the
 * permission beforehand, and the last test leaves it ungranted.
 */
package com.norvotor.trapcheck

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ContactsProvider
import stubs.SmsInboxProvider

class MainActivityTest : AppTestBase() {
    private val notice get() = app.getString(R.string.copyright_content)

    @Test
    fun startShowsTheScreenAndAsksForTheNoticeUntilYes() {
        val main = startMain()
        for (id in listOf(R.id.phone_num, R.id.trap_name, R.id.add_trap_button, R.id.settings_button, R.id.recycler_view))
            assertTrue(main.findViewById<View>(id).isShown)
        // The button counts the traps, and there are none on a fresh start.
        assertEquals("Check all (0)", main.findViewById<Button>(R.id.check_button).text)
        answer(notice, BUTTON_POSITIVE)
        // Yes stores IS_FIRST_TIME as false in the default preferences, and the recreated screen
        // below then shows no notice.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IS_FIRST_TIME", true))
        // A second screen is built and then recreated, so the check below covers both a new start
        // and a configuration change.
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        assertTrue(dialogs(notice).isEmpty())
        // The first screen and the recreated one listen for results, not the one it replaced.
        assertEquals(2, ObservableResult.countObservers())
    }

    @Test
    fun trapsCommandsAndRepliesComeBackOnTheNextStart() {
        grant(SEND_SMS)
        addTrap(startMain(), TRAP, "Shed")
        // Sends a status request to trap 0 and logs it as a command, then records a reply dated a
        // minute ahead so that it is later than that command.
        TrapCommunicator.checkTrap(0)
        TrapCommunicator.insertResponse(TRAP, LocalDateTime.now().plusMinutes(1), "ID:0123456789;Battery life:85;")
        // Drops the in-memory database, so the next screen shows only what was saved to storage.
        newProcess()
        val main = startMain()
        assertEquals(1, TrapDataHandler.getNumTraps())
        assertEquals("Shed", TrapDataHandler.get(0).name)
        // One command and one reply survive the restart.
        assertEquals(listOf(1, 1), TrapDataHandler.get(0).let { listOf(it.commands.size, it.responses.size) })
        assertEquals("Check all (1)", main.findViewById<Button>(R.id.check_button).text)
    }

    @Test
    fun anUnreadableDatabaseLeadsToTheResetQuestion() {
        // Text that isn't valid JSON, written where the database file is kept.
        File(app.filesDir, "database.json").writeText("{ not json")
        startMain()
        // The start asks whether to reset the database, and yes leaves it empty.
        answer(app.getString(R.string.reset_db_on_startup), BUTTON_POSITIVE)
        assertEquals(0, TrapDataHandler.getNumTraps())
    }

    @Test
    fun addTrapShowsTheRowAndRefusesBadOrKnownNumbers() {
        val main = startMain()
        val add = main.findViewById<Button>(R.id.add_trap_button)
        // A local number with a space is stored in international form, which the row header shows
        // after the name.
        addTrap(main, "0664 1234567", "Shed")
        assertEquals("Shed ($TRAP)", row(main, 0).findViewById<TextView>(R.id.trap_header).text)
        // The number field is cleared after a successful add.
        assertEquals("", main.findViewById<EditText>(R.id.phone_num).text.toString())
        addTrap(main, "not a number", "Barn")
        assertEquals(app.getString(R.string.bad_phone_number_error), snackbar(add))
        // The same number written another way still counts as known, so the snackbar reports a
        // duplicate and the count stays at one.
        addTrap(main, "+43 664 1234567", "Barn")
        assertEquals(app.getString(R.string.trap_already_exists_error_message), snackbar(add))
        assertEquals(1, TrapDataHandler.getNumTraps())
    }

    @Test
    fun longPressOnAddPicksAContactIntoTheFields() {
        grant(READ_CONTACTS)
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        // Inserts a contact and a phone row for it into the stub provider and returns both URIs.
        fun contact(name: String, number: String): Pair<Uri, Uri> {
            val contact = app.contentResolver.insert(Contacts.CONTENT_URI, ContentValues().apply { put(Contacts.DISPLAY_NAME, name) })!!
            val phone = app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.CONTACT_ID, ContentUris.parseId(contact)); put(Phone.NUMBER, number) })!!
            return contact to phone
        }
        // One pick result is a phone row URI and the other a contact URI, so the loop checks that
        // both kinds fill the fields.
        val shed = contact("Shed", "+43 664 1111111").second
        val barn = contact("Barn", "+43 664 2222222").first
        val main = startMain()
        // A long press is consumed and starts the contact picker for a result.
        assertTrue(main.findViewById<Button>(R.id.add_trap_button).performLongClick())
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        for ((picked, name, number) in listOf(Triple(shed, "Shed", "+43 664 1111111"), Triple(barn, "Barn", "+43 664 2222222"))) {
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
            assertEquals(name, main.findViewById<EditText>(R.id.trap_name).text.toString())
            // The number is copied as the contact holds it, spaces included.
            assertEquals(number, main.findViewById<EditText>(R.id.phone_num).text.toString())
        }
    }

    @Test
    fun inboxSmsFromTrapsAreImportedOnceEach() {
        grant(READ_SMS)
        Robolectric.setupContentProvider(SmsInboxProvider::class.java, "sms")
        // Adds an inbox row dated the given minutes before now, since the stub's date column holds
        // epoch milliseconds.
        fun inbox(from: String, body: String, minutesAgo: Long) = app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI,
            ContentValues().apply {
                put("address", from); put("body", body); put("date", System.currentTimeMillis() - minutesAgo * 60000)
            })
        inbox(TRAP, "Attention: Device detected noise", 30)
        inbox(TRAP, "ID:0123456789;Battery life:85;", 20)
        inbox("+436649999999", "Hello", 10)
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        // Adding the trap imports its two inbox messages; the one from the other number is
        // ignored.
        assertEquals(2, TrapDataHandler.get(0).responses.size)
        inbox(TRAP, "ID:0123456789;Battery life:70;", 5)
        // A new start imports only the message not seen before: three replies, not five.
        val again = startMain()
        assertEquals(3, TrapDataHandler.get(0).responses.size)
        // The row shows the newest status, so 70 replaces 85.
        assertTrue(rowText(again).endsWith("battery 70%"))
    }

    @Test
    fun checkAllSendsTheStatusCommandToEachTrapAfterYes() {
        grant(SEND_SMS)
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        addTrap(main, "+436647654321", "Barn")
        main.findViewById<Button>(R.id.check_button).performClick()
        // Sending waits for yes in a confirmation dialog.
        answer(app.getString(R.string.confirm_check_all_traps_message), BUTTON_POSITIVE)
        assertEquals("dsp#", sentText())
        // Only the last SMS is recorded, and it went to the second trap, addressed in the spaced
        // form rather than the form TRAP is written in.
        assertEquals("+43 664 7654321", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
        for (i in 0..1) {
            // Each trap gets exactly one STATUS command, and its row shows it as pending.
            assertEquals(TrapCmd.TypeEnum.STATUS, TrapDataHandler.get(i).commands.single().pType)
            assertEquals(color(R.color.pending), rowColor(main, i))
            assertTrue(rowText(main, i).endsWith("STATUS (pending)"))
        }
    }

    @Test
    fun rowMenuChecksClearsCallsManagesAndDeletes() {
        grant(SEND_SMS, CALL_PHONE)
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        menu(main, 0, R.id.menu_check)
        assertEquals(TrapCmd.TypeEnum.STATUS, TrapDataHandler.get(0).commands.single().pType)
        // An alarm reply turns the row to the alert colour until Clear alarm sets it back to
        // neutral.
        TrapCommunicator.insertResponse(TRAP, LocalDateTime.now(), "Attention: Device vibration")
        assertEquals(color(R.color.alert), rowColor(main))
        menu(main, 0, R.id.clear_alarm)
        assertEquals(color(R.color.neutral), rowColor(main))
        menu(main, 0, R.id.call_trap)
        // Call dials the trap number directly with ACTION_CALL, which is why CALL_PHONE is
        // granted.
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:$TRAP", call.data.toString())
        menu(main, 0, R.id.manage_trap)
        assertEquals(ManageTrapActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        menu(main, 0, R.id.menu_delete)
        // Deleting needs a yes in a confirmation dialog.
        answer(app.getString(R.string.delete_trap), BUTTON_POSITIVE)
        assertEquals(0, TrapDataHandler.getNumTraps())
    }

    @Test
    fun settingsButtonOpensInfo() {
        val main = startMain()
        main.findViewById<Button>(R.id.settings_button).performClick()
        val info = Robolectric.buildActivity(Info::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // The second child of the Info layout holds the notice text.
        val screen = info.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(notice, (screen.getChildAt(1) as TextView).text)
    }

    @Test
    fun aMissingPermissionSendsNothingAndOffersTheSettingsPage() {
        val main = startMain()
        addTrap(main, TRAP, "Shed")
        // SEND_SMS is not granted here, so Check neither sends nor logs a command.
        menu(main, 0, R.id.menu_check)
        assertNull(sentText())
        assertTrue(TrapDataHandler.get(0).commands.isEmpty())
        // The dialog gives the missing permission on a new line after the message; yes opens this
        // app's details page in system settings.
        answer(app.getString(R.string.missing_permission) + "\n" + SEND_SMS, BUTTON_POSITIVE)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.data.toString())
    }
}
