/*
 * Shared default methods mixed into Android components: debug logging tagged with the implementing
 * class name, compact date-time formatting, and dialog helpers for permission prompts and yes/no
 * confirmations. The dialog helpers never block. They return as soon as the dialog is shown, and
 * any follow-up work runs later inside a button callback.
 */
package com.norvotor.trapcheck

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

interface Helper {
	fun dbg (txt: String) {
		// The tag is the simple name of the class that implements this interface, for example
		// MainActivity.
		Log.d(javaClass.simpleName, txt)
	}
	/**
	 * Fractions of a second are dropped. Today's values show only the time (HH:MM:SS), and other
	 * days show the date, with the time added when detailed is true.
	 */
	fun formatDateTime(dateTime: LocalDateTime, detailed: Boolean = false): String {
		val truncatedToSeconds = dateTime.truncatedTo(ChronoUnit.SECONDS)
		return if (isToday(dateTime)) {
			truncatedToSeconds.format(DateTimeFormatter.ISO_LOCAL_TIME)
		} else if(detailed) {
			truncatedToSeconds.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
		} else {
			truncatedToSeconds.format(DateTimeFormatter.ISO_LOCAL_DATE)
		}
	}

	fun isToday(dateTime: LocalDateTime): Boolean {
		return dateTime.dayOfYear == LocalDateTime.now().dayOfYear &&
				dateTime.year == LocalDateTime.now().year
	}

	// Return `true` if permission is already given. Otherwise try to ask for it, and return supposed permission.
	fun checkForPermission(view: View, permission: String): Boolean {
		if (ActivityCompat.checkSelfPermission(view.context, permission) != PackageManager.PERMISSION_GRANTED) {
			val builder = AlertDialog.Builder(view.context)
			builder.setMessage(
				view.context.getString(R.string.missing_permission) +
						"\n" + permission
			)
				.setPositiveButton(
					view.context.getString(R.string.fix_permission)
				) { dialog, _ ->
					val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
					val uri: Uri = Uri.fromParts("package", view.context.packageName, null)
					intent.data = uri

					view.context.startActivity(intent)
					dialog.dismiss()
				}
				.setNegativeButton(view.context.getString(R.string.cancel)) { _, _ -> }

			builder.create().show()
			// show() returns before the user answers, so this second check sees the permission
			// state from before any choice in the dialog. The positive button only opens the app's
			// system details page.
			return ActivityCompat.checkSelfPermission(view.context, permission) == PackageManager.PERMISSION_GRANTED
		}
		return true
	}

	/**
	 * functionToCall runs only when the yes button is pressed, and setCancelable(false) stops back
	 * presses and outside taps from closing the dialog without an answer.
	 */
	fun confirm(context: Context, message: String, functionToCall: () -> Unit) {
		val builder = AlertDialog.Builder(context)
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.confirm_yes)) { dialog, _ ->
				functionToCall()
				dialog.dismiss()
			}
			.setNegativeButton(context.getString(R.string.confirm_no)) { dialog, _ ->
				dialog.dismiss()
			}
		val alert = builder.create()
		alert.show()
	}
}
