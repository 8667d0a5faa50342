/*
 * Immutable value describing one sponsor by a Long interval, name, url and image.
 */
package com.alvofen.modal

data class Sponsor(
    val interval: Long,
    val name: String,
    val url: String,
    val image: String
)
