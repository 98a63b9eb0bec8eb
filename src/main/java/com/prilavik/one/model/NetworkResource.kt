/*
 * Wraps a request result: its status, optional data and status code.
 */
package com.prilavik.one.model

data class NetworkResource<T>(
    val status: ResourceStatus,
    val data: T?,
    val statusCode: Int
)
