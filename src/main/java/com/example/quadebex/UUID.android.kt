/*
 * Returns a random version 4 UUID as a hyphenated string.
 */
package com.example.quadebex

import java.util.UUID

fun randomUUID(): String = UUID.randomUUID().toString()
