package com.pelmetia.mobile.setup

import com.melletix.k9.Account
import com.melletix.k9.controller.MessagingController
import com.melletix.k9.controller.MessagingListener
import com.melletix.k9.mail.MessagingException
import java.util.concurrent.CountDownLatch

@Throws(MessagingException::class)
fun MessagingController.waitForAccountSync(account: Account) {
    // A count of one lets whichever callback fires first release the waiting thread; a failure
    // is thrown once released.
    val latch = CountDownLatch(1)
    var failure: String? = null
    checkMail(account, true, object : MessagingListener() {
        override fun checkMailFinished(account: Account) {
            latch.countDown()
        }

        override fun checkMailFailed(account: Account, message: String) {
            failure = message
            latch.countDown()
        }
    })

    // Blocks the calling thread with no timeout; if neither callback is ever called, this never
    // returns.
    latch.await()
    failure?.let { throw MessagingException(it) }
}
