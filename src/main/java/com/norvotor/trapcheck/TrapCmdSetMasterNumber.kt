/*
 * Serializable TrapCmd that fills the password and master number into its type's command template,
 * MASTER_PHONE by default.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

//Sets the Masterphone Number and Password on the Endpoint


@Serializable
class TrapCmdSetMasterNumber( override val pPhoneNumber : String
                              , private val pMasterPhoneNumber : String
                              , private val pPassword : String
                              , override val pType : TrapCmd.TypeEnum = TrapCmd.TypeEnum.MASTER_PHONE)
    : TrapCmd(){

    override val smsText: String get() {
        // Password fills the first placeholder, master number the second.
        return String.format(pType.cmd, pPassword, pMasterPhoneNumber)
    }
}
