/*
 * Sends one receipt, queued in the "checkins" group so receipts reach the server in order.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.ReceiptPost;
import com.lorrerio.restlibrary.model.ReceiptResponse;

import retrofit2.Call;

public class PostReceiptsJob extends RestJob<ReceiptResponse> {
    private final ReceiptPost mReceipt;

    public PostReceiptsJob(ReceiptPost receipt) {
        super("checkins");
        this.mReceipt = receipt;
    }

    @Override
    Call<ReceiptResponse> call(RestService service, String token) {
        return service.postReceipts(token, mReceipt);
    }
}
