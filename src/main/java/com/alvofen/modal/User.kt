/*
 * Immutable value pairing an Int id with first name, last name and image.
 */
package com.alvofen.modal

data class User(
    val id: Int,
    val fname: String,
    val lname: String,
    val image: String
)
