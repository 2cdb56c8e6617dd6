// Stand-in for com.google.firebase.iid.FirebaseInstanceId and InstanceIdResult: hands out one device
// token per process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()
        private val token = "device-" + UUID.randomUUID()

        fun getInstance() = instance
    }
}

class InstanceIdResult internal constructor(val token: String)
