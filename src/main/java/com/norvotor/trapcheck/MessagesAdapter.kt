/*
 * Shows a trap's sent commands on the left and received responses on the right, newest first. Each
 * row pairs the entries at the same distance from the newest, not a command with its reply, and
 * each entry is prefixed by its bracketed formatted time.
 */
package com.norvotor.trapcheck

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

class MessagesAdapter(private val trap:Trap):RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder>() {

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int)
    :MessagesViewHolder {
        return MessagesViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.messages_item, parent, false
            )
        )
    }

    override fun getItemCount():Int {
        // E.g. 3 commands and 1 response give 3 rows, and the right side of rows 1 and 2 is blank.
        return max(trap.responses.size, trap.commands.size)
    }

    override fun onBindViewHolder(holder:MessagesViewHolder, position:Int) {
        holder.bind(trap, position)
    }

    class MessagesViewHolder(itemView: View):RecyclerView.ViewHolder(itemView), Helper {
        private val messageLeftTextView:TextView = itemView.findViewById(R.id.messages_left)
        private val messageRightTextView:TextView = itemView.findViewById(R.id.messages_right)

        fun bind(trap: Trap, position:Int) {
             if (trap.commands.size > position) {
                 // Reversing makes position 0 the last element, so with commands [a, b, c]
                 // position 0 shows c.
                 val lCmd = trap.commands.reversed()[position]
                 messageLeftTextView.text = "[" + formatDateTime(lCmd.dateTime(), true) + "]\n" + lCmd.smsText
             } else {
                 // Cleared explicitly because a recycled holder still shows text from its previous
                 // row.
                 messageLeftTextView.text = ""
             }
             if (trap.responses.size > position) {
                 val lResp = trap.responses.reversed()[position]
                 messageRightTextView.text = "[" + formatDateTime(lResp.dateTime(), true) + "]\n" + lResp.smsText
             } else {
                 messageRightTextView.text = ""
             }
        }
    }
}
