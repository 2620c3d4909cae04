@file:JvmName("TrapOptionsKt")

package com.norvotor.trapcheck

/**
 * Intent extra key for the trap index. The package prefix keeps it distinct from other extras.
 */
const val POSITION_TO_MANAGE_TRAP_ACTIVITY = "com.norvotor.trapcheck.POSITION"
