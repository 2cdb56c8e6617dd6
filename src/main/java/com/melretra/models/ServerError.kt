/*
 * Error payload whose description Jackson reads from the key error_description.
 */
package com.melretra.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ServerError(val error: String,
                       @JsonProperty("error_description") val errorDescription: String)
