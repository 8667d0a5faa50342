/*
 * Pairs a comment's text and date with its author's id, name and image string.
 */
package com.alvofen.modal

data class Comment(
    val id: String,
    val text: String,
    val date: String,
    val userId: String,
    val userName: String,
    val userImage: String,
)
