/*
 * Immutable value holder pairing a code string with a message text.
 */
package com.melretra.models

data class ResponseCode(val code: String,
                        val message: String)
