/*
 * Holds one agenda item, with its date and duration kept as plain strings.
 */
package com.alvofen.modal

data class Agenda(
    val id: String,
    val name: String,
    val date: String,
    val duration: String,
    val location: String,
    val description: String,
)
