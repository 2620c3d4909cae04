/*
 * Serializable root of the JSON file: a version number and the mutable trap list.
 */
package com.norvotor.trapcheck

import kotlinx.serialization.Serializable

@Serializable
data class TrapDatabase(
    val version: Double,
    val traps: MutableList<Trap>
)
