package com.pelmetia.mobile.setup

import com.melletix.k9.Account
import com.melletix.k9.controller.g
import com.melletix.k9.controller.m
import java.util.concurrent.CountDownLatch

fun g.waitForAccountSync(account: Account) {
    // A count of one lets whichever callback fires first release the waiting thread.
    val latch = CountDownLatch(1)
    b(account, true, object : m() {
        override fun h(account: Account) {
            latch.countDown()
        }

        override fun c(account: Account, message: String) {
            latch.countDown()
        }
    })

    // Blocks the calling thread with no timeout; if neither h nor c is ever called, this never
    // returns.
    latch.await()
}
