/*
 * Holds one exhibitor's identity, company, location, image and contact fields, all as non-null
 * strings.
 */
package com.alvofen.modal

data class Exhibitor(
    val id: String,
    val companyName: String,
    val location: String,
    val image: String,
    val contactNumber: String,
    val email: String,
    val website: String,
    val title: String
)
