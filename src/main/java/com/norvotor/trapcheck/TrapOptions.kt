/*
 * Shows a popup menu for one trap and sends each choice to TrapCommunicator, TrapDataHandler or an
 * activity. Every action uses the list position captured at construction. That position is an
 * index into TrapDataHandler's trap list, so it has to still point at the same trap when an item
 * is picked.
 */
package com.norvotor.trapcheck

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.PopupMenu
import androidx.core.content.ContextCompat

/**
 * Intent extra key under which ManageTrapActivity receives the trap's list index.
 */
const val POSITION_TO_MANAGE_TRAP_ACTIVITY = "com.norvotor.trapcheck.POSITION"

/** Displays popup menu when trap list entry is clicked */

class TrapOptions(private val position: Int) : View.OnClickListener, Helper {
    override fun onClick(view: View) {
        val popUp = PopupMenu(view.context, view)
        popUp.inflate(R.menu.trap_menu)
        popUp.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_check -> {
                    // The check SMS is sent only when checkForPermission reports SEND_SMS as
                    // granted.
                    if (checkForPermission(view, Manifest.permission.SEND_SMS)) {
                        TrapCommunicator.checkTrap(position)
                    }
                }
                R.id.manage_trap -> {
                    val intent = Intent(view.context, ManageTrapActivity::class.java)
                    intent.putExtra(POSITION_TO_MANAGE_TRAP_ACTIVITY, position)
                    ContextCompat.startActivity(view.context, intent, null)
                }
                R.id.clear_alarm -> {
                    TrapDataHandler.clearAlarm(position)
                }
                R.id.menu_delete -> {
                    val msg = view.context.getString(R.string.delete_trap)
                    // Deletion runs only inside confirm's callback, after the user agrees to the
                    // prompt.
                    confirm(view.context, msg) { TrapDataHandler.delTrap(position) }
                }
                R.id.call_trap -> {
                    if (checkForPermission(view, Manifest.permission.CALL_PHONE)) {
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which is why CALL_PHONE is checked first.
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:" + TrapDataHandler.get(position).phoneNumber)
                        ContextCompat.startActivity(view.context, intent, null)
                    }
                }
                else -> {
                    // Any menu id not handled above throws.
                    throw Exception("Invalid Menu")
                }
            } // when
            // Returning true marks the click as consumed for every handled item.
            true
        } // popUp.setOnMenuItemClickListener...
        popUp.show()
    } // onClick
} // TrapOptions
