/*
 * Pairs one Char key with a mutable ArrayList of Speaker values.
 */
package com.alvofen.modal

data class SpeakerSection(
    val char: Char,
    val speaker: ArrayList<Speaker>
)
