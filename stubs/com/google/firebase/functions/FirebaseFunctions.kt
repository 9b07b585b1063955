// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), which no
// registry serves here. Its callables do the backend's work in the process, on the Firestore
// stand-in, and answer through a real Task whose listeners run on the main thread.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        /** One backend serves every region here. */
        fun getInstance(region: String) = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> {
        val result = TaskCompletionSource<HttpsCallableResult>()
        try {
            val answer = when (name) {
                "registerPairingCode" -> registerPairingCode(data as Map<*, *>)
                else -> throw Exception("NOT_FOUND: no function named $name")
            }
            result.setResult(HttpsCallableResult(answer))
        } catch (e: Exception) {
            result.setException(e)
        }
        return result.task
    }

    /** Stores pairingCodes/<code> as pending for the device, unless another device holds it. */
    private fun registerPairingCode(data: Map<*, *>): Any? {
        val deviceId = data["deviceId"] as String
        val code = data["code"] as String
        val document = FirebaseFirestore.getInstance().collection("pairingCodes").document(code)
        val holder = FirebaseFirestore.getInstance().documents["pairingCodes/$code"]?.get("deviceId")
        if (holder != null && holder != deviceId) {
            throw Exception("ALREADY_EXISTS: pairing code $code is held by another device")
        }
        document.set(mapOf("deviceId" to deviceId, "code" to code, "status" to "pending"))
        return mapOf("code" to code)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
