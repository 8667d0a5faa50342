/*
 * Holds an announcement as three strings; equality compares id, title and date.
 */
package com.alvofen.modal

data class Announcement(
    val id: String,
    val title: String,
    val date: String,
)
