// Stand-in for Firebase's FirebaseInstanceId (no served version has it): holds the device token
// that the push service hands out. A run or test plays the push service by setting `token`.
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    var token: String? = null

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
