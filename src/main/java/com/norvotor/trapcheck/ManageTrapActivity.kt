/*
 * Screen for managing one stored trap, chosen by the list position passed in the intent. onCreate
 * loads that trap, fills the title, fields and message list, and registers with ObservableResult;
 * onDestroy unregisters. Each button handler checks SMS permission and passes the current switch
 * or field values plus the position to TrapCommunicator or TrapDataHandler. It then hands the
 * Boolean outcome to respond, which on success notifies ObservableResult so that update redraws
 * the message list.
 */
package com.norvotor.trapcheck

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.util.Observable
import java.util.Observer

class ManageTrapActivity : AppCompatActivity(), Observer, Helper {

    private var pTrap:Trap? = null
    /**
     * Position sent with every command; stays -1 when the intent has no
     * POSITION_TO_MANAGE_TRAP_ACTIVITY extra.
     */
    private var pPosition = -1
    /**
     * This device's line number; stays empty when the permission check fails or the system reports
     * none.
     */
    private var pThisPhoneNumber = ""


    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_trap)

        // There must be provided a position; otherwise we're stuck
        // because that is how the trap gets identified
        pPosition = intent.getIntExtra(POSITION_TO_MANAGE_TRAP_ACTIVITY, -1)
        this.pTrap = TrapDataHandler.get(pPosition)

        // Use the top of the main GUI to display trap phone
        this.title = pTrap?.phoneNumber

        findViewById<EditText>(R.id.manage_trap_name).setText(
            pTrap?.name
        )

        // Listen to 'ObservableResult' to refresh the message list
        ObservableResult.addObserver(this);

        val lView = (findViewById<RecyclerView>(R.id.messages_view))
        // The adapter reads the trap's commands and responses on each bind, so new entries appear
        // only after update triggers a redraw.
        lView.adapter = MessagesAdapter(TrapDataHandler.get(pPosition))
        lView.layoutManager = LinearLayoutManager(this)

        findViewById<EditText>(R.id.trap_password).setText(
            pTrap?.password
        )

        // Without the permission the number is not read, and the master number field starts empty.
        if (checkForPermission(findViewById<View>(R.id.manage_trap_activity), Manifest.permission.READ_PHONE_NUMBERS)) {
            pThisPhoneNumber = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).getLine1Number() ?: ""
        }

        findViewById<EditText>(R.id.master_phone_number).setText(pThisPhoneNumber)

        // Alert mode and vibration sensitivity get fixed defaults (SMS only, 1) rather than values
        // taken from the trap.
        findViewById<RadioGroup>(R.id.alert_mode).check(R.id.radio_sms)


        findViewById<EditText>(R.id.vibration_sensitivity).setText("1")
    }

    override fun onDestroy() {
        // Unregister first so that later ObservableResult notifications no longer reach this
        // finished activity.
        ObservableResult.deleteObserver(this)
        super.onDestroy()
    }

    override fun update(o: Observable?, arg: Any?) {
        // Runs on every ObservableResult.update from any caller and redraws the whole list.
        findViewById<RecyclerView>(R.id.messages_view).adapter?.notifyDataSetChanged()
    }

    private fun checkForSmsPermission(): Boolean {
        return checkForPermission(findViewById<View>(R.id.manage_trap_activity), Manifest.permission.SEND_SMS)
    }

    /**
     * Shared ending of every handler: it hides the keyboard using the clicked view's window token,
     * then shows done or failed; only a true result notifies observers.
     */
    private fun respond(pView:View, pResult:Boolean) {
       // Hide keyboard if it was shown
        with (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) { hideSoftInputFromWindow(pView.windowToken, 0) }
        if (pResult) {
            Snackbar.make(pView, this@ManageTrapActivity.getString(R.string.done), Snackbar.LENGTH_LONG).show()
            ObservableResult.update()   // Inform all observers about the new result
        } else
            Snackbar.make(pView, this@ManageTrapActivity.getString(R.string.failed), Snackbar.LENGTH_LONG).show()
    }

    /**
     * This and every handler below do nothing when checkForSmsPermission returns false.
     */
    fun setMagnetAlert(view:View) {
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setMagnetAlert(findViewById<SwitchCompat>(R.id.magnet_on_off).isChecked, pPosition))
        }
    }

    fun setName(view:View) {
        if (checkForSmsPermission()) {
            // Renaming goes through TrapDataHandler instead of TrapCommunicator but is still gated
            // on SMS permission.
            respond(view, TrapDataHandler.renameTrap(pPosition, findViewById<EditText>(R.id.manage_trap_name).text.toString()))
        }
    }

    fun setSoundAlert(view:View) {
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setSoundAlert(findViewById<SwitchCompat>(R.id.sound_on_off).isChecked, pPosition))
        }
    }

    fun setVibrationAlert(view:View) {
        val isOn:Boolean = findViewById<SwitchCompat>(R.id.vibration_sensitivity_on_off).isChecked
        // Null when the field is empty or not an integer, e.g. "abc" or "1.5", and passed on as
        // null; both values are read before the permission check.
        var value:Int? = findViewById<EditText>(R.id.vibration_sensitivity).text.toString().toIntOrNull()
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setVibrationAlert(isOn, value, pPosition))
        }
    }

    fun setLanguage(view:View) {
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setLanguage(pPosition))
        }
    }

    fun setWebPlatform(view:View) {
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setWebPlatform(findViewById<SwitchCompat>(R.id.web_on_off).isChecked, pPosition))
        }
    }

    fun setPassword(view:View) {
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setPassword(findViewById<EditText>(R.id.trap_password).text.toString(), pPosition))
        }
    }

    fun setMasterPhoneNumber(view:View) {
        if (checkForSmsPermission()) {
            // Sends the password field's text together with the master number field's text.
            respond(view, TrapCommunicator.setMasterPhoneNumber(findViewById<EditText>(R.id.trap_password).text.toString(), findViewById<EditText>(R.id.master_phone_number).text.toString(), pPosition))
        }
    }

    fun setAlertMode(view: View) {
        var typeAlarm:TrapCmdAlarmMode.TypeAlarm
        // Any id outside the three radio buttons, including -1 when none is checked, throws before
        // the permission check.
        when (findViewById<RadioGroup>(R.id.alert_mode).checkedRadioButtonId) {
            R.id.radio_sms -> typeAlarm = TrapCmdAlarmMode.TypeAlarm.SMS_ONLY
            R.id.radio_call -> typeAlarm = TrapCmdAlarmMode.TypeAlarm.CALL_ONLY
            R.id.radio_sms_call -> typeAlarm = TrapCmdAlarmMode.TypeAlarm.SMS_CALL
            else -> throw Exception("Wrong id")
        }
        if (checkForSmsPermission()) {
            respond(view, TrapCommunicator.setAlertMode(typeAlarm, pPosition))
        }
    }

}
