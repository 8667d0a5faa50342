/*
 * Holds one delegate's profile and contact fields, all non-null strings, so a missing value cannot
 * be null.
 */
package com.alvofen.modal

data class Delegates(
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
