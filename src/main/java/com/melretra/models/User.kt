/*
 * Mutable data class for a member account, covering identity, credentials, account-status flags,
 * profile details and failed-access tracking.
 */
package com.melretra.models

/**
 * Only memberId, username, the four status flags and createdAt are non-null, so every other field
 * may be absent.
 */
data class User (
    var memberId: String,
    var username: String,
    var password: String?,
    var active: Boolean,
    var locked: Boolean,
    var expired: Boolean,
    var credentialExpired: Boolean,
    var createdAt: Long,
    var firstName: String?,
    var lastName: String?,
    var optionalName: String?,
    var gender: String?,
    var birthday: Long?,
    var nickname: String?,
    var avatar: String?,
    var phoneNumber: String?,
    var electronicAddress: String?,
    var lastAccess: String?,
    var failAttempts: Int?,
    var lastFailAccess: String?,
)
