/*
 * Serializable on/off command for a phone number whose type is set to SOUND_ALERT.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdSoundAlert(
    override val pPhoneNumber: String,
    override val pEnable: Boolean) :
    TrapCmdOnOff() {
    override val pType: TypeEnum = TypeEnum.SOUND_ALERT
}
