/*
 * Holds one category's identifier and display name as an immutable value.
 */
package com.alvimex.app

data class Category(
    val category_id: String,
    val category_name: String,
)
