/*
 * Serializable TrapCmd whose SMS text fills the password into the command template of its type,
 * PASSWORD by default.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

//Sets the Password on the Endpoint


@Serializable
class TrapCmdPassword(    override val pPhoneNumber : String
                          , private val pPassword : String
                          , override val pType : TrapCmd.TypeEnum = TrapCmd.TypeEnum.PASSWORD)
        : TrapCmd(){

        /**
         * Computed again on every read, not stored.
         */
        override val smsText: String get() {
            return String.format(pType.cmd,pPassword)
        }
    }
