/*
 * A terms-of-use text with its version number and language.
 */
package com.prilavik.one.model

data class TermsOfUse(val version: Int, val content: String, val language: String)
