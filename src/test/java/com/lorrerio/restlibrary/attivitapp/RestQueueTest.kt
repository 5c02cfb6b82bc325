package com.lorrerio.restlibrary.attivitapp

import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.httpQueue.PostReceiptsJob
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager
import com.lorrerio.restlibrary.model.ReceiptPost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestQueueTest {

    @Test
    fun aQueuedReceiptIsSentAgainAfterAServerError() {
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
            server.answer("POST /api/partner/v1/receipts", 500 to """{"error":true,"message":"busy"}""",
                200 to """{"receipt_coins":3,"receipt_amount":3.0}""")

            RestQueuePersistManager.getInstance(app)
                .addReceipt(PostReceiptsJob(ReceiptPost("u1", 3.0, "h", null, false, true, false, true, false)))

            awaitMain { server.requestsTo("POST /api/partner/v1/receipts").size == 2 }
            Thread.sleep(1500)
            assertEquals(2, server.requestsTo("POST /api/partner/v1/receipts").size)
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }
}
