/*
 * Holds a user's names, contact details, employer, position and social links, plus two Int fields,
 * activeEmail and activeNumber, stored as given.
 */
package com.alvofen.modal

data class UserProfile(
    val first_name: String,
    val last_name: String,
    val mobile: String,
    val email: String,
    val image: String,
    val company_name: String,
    val position: String,
    val linkedin: String,
    val twitter: String,
    val website: String,
    val activeEmail: Int,
    val activeNumber: Int
)
