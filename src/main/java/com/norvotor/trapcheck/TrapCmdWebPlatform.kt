/*
 * Serializable on/off command with a trap's phone number, tagged WEB_PLATFORM by default.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdWebPlatform(
    override val pPhoneNumber: String,
    override val pEnable: Boolean,
    override val pType: TrapCmd.TypeEnum = TrapCmd.TypeEnum.WEB_PLATFORM
): TrapCmdOnOff()
