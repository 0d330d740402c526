/*
 * Holds one voucher record as immutable values; imagePath may be null.
 */
package com.example.myapplication

data class VoucherEntry(
    val id: String,
    val extractionJson: String,
    val imagePath: String?,
    val status: String
)
