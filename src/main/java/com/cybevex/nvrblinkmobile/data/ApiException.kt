/*
 * An exception that carries a numeric code alongside its message.
 */
package com.cybevex.nvrblinkmobile.data

class ApiException(val code: Int, message: String) : Exception(message)
