/*
 * Cancels a prize already sent (the paired device took it back), in the "checkins" group so it
 * follows the prize itself.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.PrizePost;

import retrofit2.Call;

public class PostDeletePrizeJob extends RestJob<GenericError<Object>> {
    private final PrizePost mPrize;

    public PostDeletePrizeJob(PrizePost prize) {
        super("checkins");
        this.mPrize = prize;
    }

    @Override
    Call<GenericError<Object>> call(RestService service, String token) {
        return service.deletePrize(token, mPrize.getProduct_id(), mPrize);
    }
}
