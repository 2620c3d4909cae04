/*
 * Shows each trap as a RecyclerView row, reading the count and each item by position from
 * TrapDataHandler instead of keeping its own list. The view holder's bind fills the header, wires
 * the options view, then picks one status line and one background color. The newest alarm after
 * the trap's alert-clear time wins, otherwise a pending command, otherwise the last response.
 * getAlertText turns a response into "[time] text" and can itself recolor the row, so the final
 * color depends on which branch ran last.
 */
package com.norvotor.trapcheck

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TrapAdapter : RecyclerView.Adapter<TrapAdapter.TrapViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrapViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout's params are resolved against it.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.trap_item, parent, false)
        return TrapViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The count is read from TrapDataHandler on every call, so it has to match the positions
        // that get() accepts in onBindViewHolder.
        return TrapDataHandler.getNumTraps()
    }

    override fun onBindViewHolder(holder: TrapViewHolder, position: Int) {
        val trap = TrapDataHandler.get(position)
        holder.bind(trap)
    }

    /**
     * Views are looked up once per holder; because holders are recycled across traps, bind has to
     * reset everything a previous trap may have changed.
     */
    class TrapViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), Helper {
        private val trapHeaderTextView: TextView = itemView.findViewById(R.id.trap_header)
        private val lastComTextView: TextView = itemView.findViewById(R.id.last_com)
        private val trapOptionsTextView: TextView = itemView.findViewById(R.id.trap_options)
        private val trapItemLayout: RelativeLayout = itemView.findViewById(R.id.trap_item)
        private val alarmTextView: TextView = itemView.findViewById(R.id.alarm_symbol)

        /**
         * Only the four ALERT_* types count as alarms; status replies and command acknowledgements
         * never raise the alarm state.
         */
        private fun isAlarm(resp: TrapResp): Boolean {
            val alarmTypes = listOf(
                TrapResp.TypeEnum.ALERT_MAGNET,
                TrapResp.TypeEnum.ALERT_VIBRATION,
                TrapResp.TypeEnum.ALERT_NOISE,
                TrapResp.TypeEnum.ALERT_BATTERY
            )
            return alarmTypes.contains(resp.pType)
        }
        
        private fun getAlertText(resp: TrapResp): String {
            val context: Context = lastComTextView.context
            // Every branch prefixes its message with the bracketed timestamp and a space, e.g.
            // "[<formatted time>] ".
            val datetimeString = String.format("[%s] ", formatDateTime(resp.dateTime()))
            // Several branches also recolor the whole item as a side effect. Every type has its
            // branch.
            val responseString: String = when(resp.pType) {
                TrapResp.TypeEnum.ALERT_MAGNET -> {
                    val stateString =
                        if ((resp as TrapRespAlertMagnet).wasRemoved())
                            context.getString(R.string.magnet_removed_txt)
                        else
                            context.getString(R.string.magnet_recognised_txt)
                    String.format("%s%s", datetimeString, stateString)
                }
                TrapResp.TypeEnum.ALERT_VIBRATION -> {
                    String.format("%s%s", datetimeString, context.getString(R.string.vibration_detected_txt))
                }
                TrapResp.TypeEnum.ALERT_NOISE -> {
                    String.format("%s%s", datetimeString, context.getString(R.string.noise_detected_txt))
                }
                TrapResp.TypeEnum.ALERT_BATTERY -> {
                    String.format("%s%s", datetimeString, "Battery low!")
                }
                TrapResp.TypeEnum.RESPONSE_STATUS -> {
                    // Status replies paint the row with the good color; when reached from bind's
                    // last-response branch, this overrides the neutral color set just before.
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.good))
                    // %% emits a literal percent sign, so a batteryStatus of 80 ends the line with
                    // "80%".
                    String.format(
                        "%s%s %s%%",
                        datetimeString,
                        context.getString(R.string.battery_txt),
                        (resp as TrapRespStatus).batteryStatus
                    )
                }
                TrapResp.TypeEnum.RESPONSE_MASTER_PHONE -> {
                    String.format("%s%s", datetimeString, context.getString(R.string.master_phone_set_txt))
                }
                TrapResp.TypeEnum.RESPONSE_SOS_PHONE -> {
                    String.format("%s%s", datetimeString, context.getString(R.string.slave_phone_number_set))
                }
                TrapResp.TypeEnum.RESPONSE_MAGNET_ALERT -> {
                    // These acknowledgement types have no dedicated text and show the enum
                    // constant name, e.g. RESPONSE_SOUND_TIME, after the timestamp.
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_SOUND_ALERT -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_WEB_PLATFORM -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_VIBRATION -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_ALARM_MOD -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_SOUND_TIME -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_POSITION -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_LANGUAGE -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_PASSWORD -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.RESPONSE_INCORRECT -> {
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                    String.format("%s%s", datetimeString, resp.pType.name)
                }
                TrapResp.TypeEnum.UNKNOWN -> {
                    // Unknown responses get the invalid color and a localized placeholder message.
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.invalid))
                    String.format("%s%s", datetimeString, context.getString(R.string.unknown_response))
                }
                else -> throw Exception("Invalid type")
            }
            return responseString
        }

        fun bind(trap: Trap) {
            val nameString: String
            // An empty name shows just the phone number; otherwise, e.g., name Barn and number 123
            // give "Barn (123)".
            if (trap.name.isEmpty()) {
                nameString = trap.phoneNumber
                trapHeaderTextView.text = nameString
            } else {
                nameString = String.format("%s (%s)", trap.name, trap.phoneNumber)
                trapHeaderTextView.text = nameString
            }
            val context = lastComTextView.context
            // Reset first, since a recycled holder would otherwise keep a previous trap's alert or
            // pending color.
            trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
            // layoutPosition is read at bind time, so the listener keeps the position the row had
            // when bound.
            trapOptionsTextView.setOnClickListener(
                TrapOptions(layoutPosition)
            )

            // Iterate over all responses in reverse order to find the newest uncleared alarm
            var alarm = false
            // reversed() builds a new list walking from the last element, so the response log is
            // taken to be chronological with the newest entry last.
            for (resp in trap.responses.reversed()) {
                // The comparison is strict: an alarm stamped exactly at the clear time counts as
                // cleared. getAlertClearTime re-parses the stored string on each check.
                if (isAlarm(resp) && resp.dateTime() > trap.getAlertClearTime()) {
                    alarmTextView.text = context.getString(R.string.alarm_text)
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.alert))
                    // For alarm types getAlertText does not recolor, so the alert background
                    // stays.
                    lastComTextView.text = getAlertText(resp)
                    alarm = true
                    break
                }
            }
            if (!alarm) {
                alarmTextView.text = ""
                // Set background color to neutral
                trapItemLayout.setBackgroundColor(context.getColor(R.color.neutral))
                if (trap.commands.isEmpty() && trap.responses.isEmpty()) {
                    // No commands and no responses
                    lastComTextView.text = context.getString(R.string.not_available)
                }
                else if (trap.commands.isNotEmpty() && (trap.responses.isEmpty() || trap.responses.last().dateTime() <= trap.commands.last().dateTime())) {
                    // Waiting for response
                    val lastCommand = trap.commands.last()
                    // Pending when the newest response is not later than the newest command; a
                    // command and a response both at 10:00 still count as pending.
                    trapItemLayout.setBackgroundColor(context.getColor(R.color.pending))
                    lastComTextView.text = String.format(
                        "[%s] %s (%s)",
                        formatDateTime(lastCommand.dateTime()),
                        lastCommand.pType.name,
                        context.getString(R.string.pending_message)
                    )
                }
                else {
                    // Reached when the last response is newer than the last command, or when no
                    // commands exist. getAlertText may then recolor the row, e.g. status to good
                    // or unknown to invalid. A cleared alarm also lands here and shows its alert
                    // text on a neutral background.
                    lastComTextView.text = getAlertText(trap.responses.last())
                }
            }
        }
    }
}
