package com.jetbrains.rd.actions

/**
 * The permissions that a session needs to run an action.
 */
data class AccessRequirements(val permissions: Set<String>)
