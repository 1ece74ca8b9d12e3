/*
 * Each thread gets a sequential name, UserspaceNat-1, UserspaceNat-2 and so on, from one counter
 * shared by all calls; AtomicInteger keeps the numbers unique under concurrent requests.
 */
package com.zalvarix.dsnana.core

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names the NAT engine's threads and makes them daemons, so open sessions never keep the process
 * alive.
 */
internal class NatThreadFactory : ThreadFactory {
    private val count = AtomicInteger(1)

    override fun newThread(task: Runnable): Thread =
        Thread(task, "UserspaceNat-${count.getAndIncrement()}").apply { isDaemon = true }
}
