/*
 * Sends one promo redemption, in the "checkins" group.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.PromoPost;

import retrofit2.Call;

/**
 * Only call is overridden, so the empty onAnswer drops a successful answer, and RestJob.onRun only
 * logs a refusing 4xx.
 */
public class PostPromoJob extends RestJob<GenericError<Object>> {
    private final PromoPost mPromo;

    public PostPromoJob(PromoPost promo) {
        super("checkins");
        this.mPromo = promo;
    }

    @Override
    Call<GenericError<Object>> call(RestService service, String token) {
        // The token arrives non-empty, because onRun checks it first.
        return service.postPromo(token, mPromo);
    }
}
