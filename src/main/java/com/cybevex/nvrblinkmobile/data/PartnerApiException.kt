package com.cybevex.nvrblinkmobile.data

/** Error from the partner API; [code] is the HTTP status, or 0 when not from a response. */
class PartnerApiException(val code: Int, message: String) : Exception(message)
