/*
 * Groups client and remote integer addresses with their ports, and data-class equality gives
 * identical tuples equal values and hashes.
 */
package com.zalvarix.dsnana.core

internal data class TcpFlowKey(
    val clientIp: Int,
    val clientPort: Int,
    val remoteIp: Int,
    val remotePort: Int
)
