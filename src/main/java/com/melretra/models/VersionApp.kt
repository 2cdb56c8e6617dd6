/*
 * Pairs an app version string with a flag saying whether updating is forced.
 */
package com.melretra.models

data class VersionApp(val forceUpdate: Boolean,
                      val version: String) {
}
