/*
 * Holds a token response read by Jackson, where JsonProperty maps snake_case and header-style JSON
 * keys onto camelCase properties; the device id may be null.
 */
package com.melretra.models

import com.fasterxml.jackson.annotation.JsonProperty

data class AccessToken(
        @JsonProperty("access_token")
        val accessToken: String,
        @JsonProperty("token_type")
        val tokenType: String,
        @JsonProperty("refresh_token")
        val refreshToken: String,
        @JsonProperty("expires_in")
        val expiresIn: Int,
        val scope: String,
        @JsonProperty("X-UPAY-Deviceid")
        val upayDevices: String?,
        val jti: String
)
