/*
 * Pairs one character with a mutable list of delegates; val fixes the list reference, not its
 * contents.
 */
package com.alvofen.modal

import java.util.ArrayList

data class DelegatesSection(
    val char: Char,
    val delegates: ArrayList<Delegates>
)
