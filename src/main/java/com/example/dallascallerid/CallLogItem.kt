package com.example.dallascallerid

/** One attempt to forward a call: status is "DELIVERED" or "FAILED". */
data class CallLogItem(
    val id: String,
    val phoneNumber: String,
    val timestamp: Long,
    val status: String,
    val errorMessage: String?,
    val connectionType: String
)
