/*
 * Main screen that lists traps, adds new ones typed in or picked from contacts, and feeds earlier
 * SMS replies from trap numbers into TrapCommunicator. On creation it registers with
 * ObservableResult and points TrapDataHandler at the app's files directory, then loads data before
 * building the list, so every later call works on loaded data. Changes reported through
 * ObservableResult reach update, which redraws the list and the trap count shown on the check
 * button. Permission checks go through the Helper dialog, and contact picks come back through
 * onActivityResult under PHONE_REQUEST_CODE.
 */
package com.norvotor.trapcheck

import android.Manifest
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Telephony
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Observable
import java.util.Observer

class MainActivity : AppCompatActivity(), Observer, Helper {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		ObservableResult.addObserver(this)
		// setPath has to run before loadData and any other TrapDataHandler use below.
		TrapDataHandler.setPath(applicationContext.filesDir)

		val preferences = PreferenceManager.getDefaultSharedPreferences(this)
		// The flag defaults to true, so the notice appears on every start until the user confirms
		// it once.
		val isFirstTime = preferences.getBoolean("IS_FIRST_TIME", true)
		if (isFirstTime) {
			confirm(this, getString(R.string.copyright_content)) {
				preferences.edit().putBoolean("IS_FIRST_TIME", false).apply()
			}
		}

		// When loading fails, the user may choose a reset: stored data is deleted and loading runs
		// again on an empty store.
		if (!TrapDataHandler.loadData()) {
			confirm(this, getString(R.string.reset_db_on_startup)) {
				TrapDataHandler.deleteData()
				TrapDataHandler.loadData()
			}
		}

		findViewById<RecyclerView>(R.id.recycler_view).apply {
			adapter = TrapAdapter()
			layoutManager = LinearLayoutManager(this@MainActivity)
		}

		// Returning false when contacts permission is missing leaves the long click unconsumed.
		findViewById<Button>(R.id.add_trap_button).setOnLongClickListener {
			addTrapFromPhoneBook()
		}

		findViewById<Button>(R.id.settings_button).setOnClickListener {
			ContextCompat.startActivity(this, Intent(this, Info::class.java), null)
		}

		// Runs on every creation, so replies already in the inbox are handed to insertResponse
		// again each time.
		importExistingSms()
	}

	private fun importExistingSms() {
		// The column numbers won't change during iteration so we can
		// get them once in advance to avoid repeated lookups
		val projection = arrayOf("body", "address", "date")
		// These indices match the cursor because its columns come back in the order the projection
		// requests them.
		val bodyIdx = projection.indexOf("body")
		val addressIdx = projection.indexOf("address")
		val dateIdx = projection.indexOf("date")

		val trapPhoneNumbers = TrapDataHandler.getTrapPhoneNumbers()
		// One placeholder per trap number, bound to selectionArgs; for three numbers, dropLast
		// removes the trailing comma to give "address IN (?,?,?)".
		val selection = "address IN (${"?,".repeat(trapPhoneNumbers.size).dropLast(1)})"
		val selectionArgs = trapPhoneNumbers.toTypedArray()

		if (!checkForPermission(Manifest.permission.READ_SMS))
			return
		// Rows arrive newest first, and each date is epoch milliseconds converted to local time in
		// the device's zone.
		val cursor: Cursor = contentResolver.query(
			Telephony.Sms.Inbox.CONTENT_URI,
			projection,
			selection,
			selectionArgs,
			"date DESC"
		)!!
		val smsQuerySize = cursor.count
		if (cursor.moveToFirst()) {
			for (i in 0..<smsQuerySize) {
				val timestamp = LocalDateTime.ofInstant(
					Instant.ofEpochMilli(cursor.getLong(dateIdx)),
					ZoneId.systemDefault()
				)
				val address = cursor.getString(addressIdx)
				val body = cursor.getString(bodyIdx)
				TrapCommunicator.insertResponse(address, timestamp, body)
				cursor.moveToNext()
			}
		}
		cursor.close()
	}

	private fun addTrapFromPhoneBook(): Boolean {
		if (!checkForPermission(Manifest.permission.READ_CONTACTS))
			return false

		val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
		intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
		startActivityForResult(intent, PHONE_REQUEST_CODE)
		return true
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only successful results are handled, so a cancelled pick leaves both fields untouched.
		if (resultCode == RESULT_OK) {
			val phoneNumberField: EditText = findViewById(R.id.phone_num)
			val trapNameField: EditText = findViewById(R.id.trap_name)
			when (requestCode) {
				PHONE_REQUEST_CODE -> {
					val contactData: Uri = data?.data!!
					val cursor: Cursor? = contentResolver.query(contactData, null, null, null, null)
					// Only the first row of the picked contact is read, and its display name fills
					// the trap name field.
					if (cursor!!.count > 0) {
						if (cursor.moveToNext()) {
							val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
							val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
							val phoneIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
							if (nameIndex >= 0 && phoneIndex >= 0) {
								trapNameField.setText(cursor.getString(nameIndex))
								val numberOfNums = cursor.getString(phoneIndex)
								// HAS_PHONE_NUMBER comes back as a string and is parsed to decide
								// whether to look for a number at all.
								if (numberOfNums.toInt() > 0) {
									val phoneNumberIndex =
										cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
									if (phoneNumberIndex > 0) {
										phoneNumberField.setText(cursor.getString(phoneNumberIndex))
									} else {
										// Look up the contact's first phone number separately
										val phoneCursor: Cursor? =
											contentResolver.query(
												ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
												arrayOf<String>(contactId), null
											)
										if (phoneCursor!!.moveToNext()) {
											phoneNumberField.setText(
												phoneCursor.getString(
													phoneCursor.getColumnIndex(
														ContactsContract.CommonDataKinds.Phone.NUMBER
													)
												)
											)
										}
										phoneCursor.close()
									}
								}
							}
						}
					}
					cursor.close()
				}
			}
		}
	}

	fun checkAll(view: View) {
		confirm(this, getString(R.string.confirm_check_all_traps_message)) {
			// Permission is checked only after the user confirms, so a missing SEND_SMS permission
			// stops the check before anything is sent.
			if (checkForPermission(Manifest.permission.SEND_SMS))
				TrapCommunicator.checkAll()
		}
	}
	private fun checkForPermission(p : String) : Boolean {
		// Dialogs are built from the root view, whose context is this activity.
		return checkForPermission(findViewById<View>(R.id.main_activity), p)
	}

	fun addTrap(view: View) {
		val phoneNumberField: EditText = findViewById(R.id.phone_num)
		val trapNameField: EditText = findViewById(R.id.trap_name)
		val number = phoneNumberField.text.toString()
		// An invalid number or a refused addition shows a snackbar and keeps the typed fields as
		// they are.
		if (!TrapDataHandler.isValidPhoneNumber(number)) {
			Snackbar.make(
				view, getString(R.string.bad_phone_number_error), Snackbar.LENGTH_LONG
			).show()
			return
		}
		if (!TrapDataHandler.addTrap(number, trapNameField.text.toString())) {
			Snackbar.make(
				view, getString(R.string.trap_already_exists_error_message), Snackbar.LENGTH_LONG
			).show()
			return
		}
		// Rereads the inbox so that earlier messages from the newly added number are picked up.
		importExistingSms()

		// Reset the edit fields
		val textFields = listOf(phoneNumberField, trapNameField)
		for (field in textFields) {
			field.text.clear()
			field.clearFocus()
		}
		// Hide keyboard
		val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(view.windowToken, 0)
	}

	override fun onRequestPermissionsResult(
		requestCode : Int,
		permissions : Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		throw Exception("Not implemented")
	}

	override fun onDestroy() {
		// Unregistering stops ObservableResult from calling update on this activity once it is
		// destroyed.
		ObservableResult.deleteObserver(this)
		super.onDestroy()
	}

	override fun update(o: Observable?, arg: Any?) {
		// The whole list is rebound on each notification, and the check button label is
		// reformatted with the current trap count.
		findViewById<RecyclerView>(R.id.recycler_view).adapter?.notifyDataSetChanged()
		findViewById<Button>(R.id.check_button).text =
			resources.getString(R.string.check_all_button, TrapDataHandler.getNumTraps())
	}

	companion object {
		/**
		 * Links the picker request in addTrapFromPhoneBook to its branch in onActivityResult.
		 */
		const val PHONE_REQUEST_CODE : Int = 1
	}

}
