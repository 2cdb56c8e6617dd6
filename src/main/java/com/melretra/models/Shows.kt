/*
 * Wraps a single show UUID string in a data class compared by value.
 */
package com.melretra.models

data class Shows(val showUuid: String)
