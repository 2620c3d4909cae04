/*
 * Holds a trap SMS reply's phone number, text and time, typed as UNKNOWN.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapRespUnknown(
    override val pPhoneNumber: String,
    override val pSmsText: String,
    override val pTime: String)
    : TrapResp() {
    /**
     * Fixed for every instance, not taken from the constructor.
     */
    override val pType: TypeEnum = TypeEnum.UNKNOWN
}
