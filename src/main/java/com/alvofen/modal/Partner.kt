/*
 * Holds one partner's identity, company, image, contact and social-link fields as non-null
 * strings; equality and copy come from the data class.
 */
package com.alvofen.modal

data class Partner(
    val id: String,
    val companyName: String,
    val companyImage: String,
    val contactNumber: String,
    val email: String,
    val website: String,
    val linkedin: String,
    val twitter: String,
    val title: String
)
