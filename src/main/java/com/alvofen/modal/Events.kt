/*
 * Holds one event; unlike the other models here, its id is an Int, not a String.
 */
package com.alvofen.modal

data class Events(
    val id: Int,
    val title: String,
    val date: String,
    val description: String,
)
