/*
 * Read-only user identity and status strings, each defaulting to empty.
 */
package com.solmera.levelup.entity

class UserDetailsData(
    val id: String = "",
    val email: String = "",
    val statuses: String = "",
)
