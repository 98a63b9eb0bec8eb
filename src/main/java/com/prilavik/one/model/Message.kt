package com.prilavik.one.model

/**
 * The base of the messages shown to the user: alerts, errors, snack bars and toasts.
 */
abstract class Message
