/*
 * Sends one prize redemption, in the "checkins" group after the receipts queued before it.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.PrizePost;

import retrofit2.Call;

public class PostPrizeJob extends RestJob<GenericError<Object>> {
    private final PrizePost mPrize;

    public PostPrizeJob(PrizePost prize) {
        super("checkins");
        this.mPrize = prize;
    }

    @Override
    Call<GenericError<Object>> call(RestService service, String token) {
        return service.postPrize(token, mPrize);
    }
}
