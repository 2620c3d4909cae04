package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

// Sets the trap's language; the language code is filled into the SMS command
@Serializable
class TrapCmdLanguage(
    override val pPhoneNumber: String,
    val pLanguage: Int
) : TrapCmd() {

    override val pType = TypeEnum.LANGUAGE

    /**
     * The LANGUAGE cmd template needs one integer placeholder for pLanguage.
     */
    override val smsText: String get() = String.format(pType.cmd, pLanguage)
}
