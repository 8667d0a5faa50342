/*
 * Immutable value holding one speaker's id, name, employer, position, profile image, talk
 * description and contact links.
 */
package com.alvofen.modal

data class Speaker(
    val id: String,
    val name: String,
    val companyName: String,
    val profileImage: String,
    val position: String,
    val takeDescription: String,
    val contactNumber: String,
    val email: String,
    val website: String,
    val linkedin: String,
    val twitter: String
)
