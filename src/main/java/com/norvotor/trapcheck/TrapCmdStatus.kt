/*
 * Serializable status command carrying only a phone number, with type set to STATUS.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
class TrapCmdStatus(
    override val pPhoneNumber: String) : TrapCmd() {
    override val pType: TypeEnum = TypeEnum.STATUS
}
