/*
 * Groups a function name and callback name with parameters as name-value pairs; fileParams may be
 * null, while functionParams may not.
 */
package com.alvofen.modal

import cz.msebera.android.httpclient.NameValuePair

data class HttpRequest(
    val functionName: String,
    val callbackFunction: String,
    val functionParams: ArrayList<NameValuePair>,
    val fileParams: ArrayList<NameValuePair>?
)
