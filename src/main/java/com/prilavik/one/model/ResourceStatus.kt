/*
 * The states a network resource can be in, including loading and timeout.
 */
package com.prilavik.one.model

enum class ResourceStatus {
    SUCCESS, ERROR, LOADING, TIMEOUT
}
