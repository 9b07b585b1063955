// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry serves
// here. It keeps documents in memory for the process and calls listeners back on the main thread,
// as the real one does; its callers use it from the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper

class FirebaseFirestore private constructor() {

    internal val documents = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<(DocumentSnapshot?, FirebaseFirestoreException?) -> Unit>>()
    internal val mainHandler = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    /** Replaces the document and tells each of its listeners. */
    fun set(data: Map<String, Any?>) {
        firestore.documents[path] = HashMap(data)
        firestore.listeners[path]?.forEach { deliver(it) }
    }

    /** Delivers the current snapshot at once, then one after every write, until removed. */
    fun addSnapshotListener(
        listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit
    ): ListenerRegistration {
        firestore.listeners.getOrPut(path) { mutableListOf() } += listener
        deliver(listener)
        return ListenerRegistration { firestore.listeners[path]?.remove(listener) }
    }

    private fun deliver(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) {
        val snapshot = DocumentSnapshot(firestore.documents[path])
        firestore.mainHandler.post {
            if (firestore.listeners[path]?.contains(listener) == true) listener(snapshot, null)
        }
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
