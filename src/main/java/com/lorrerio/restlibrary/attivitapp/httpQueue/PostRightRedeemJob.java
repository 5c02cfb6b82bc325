/*
 * Sends one right redemption, in the "checkins" group.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.RightRedeemPost;
import com.lorrerio.restlibrary.model.RightRedeemResponse;

import retrofit2.Call;

/**
 * The body type wraps a RightRedeemResponse, but onAnswer is not overridden, so after a successful
 * code that body is dropped.
 */
public class PostRightRedeemJob extends RestJob<GenericError<RightRedeemResponse>> {
    private final RightRedeemPost mPost;

    public PostRightRedeemJob(RightRedeemPost post) {
        // This is the same group as receipts and prizes, so a redemption waits for the ones queued
        // before it.
        super("checkins");
        this.mPost = post;
    }

    @Override
    Call<GenericError<RightRedeemResponse>> call(RestService service, String token) {
        return service.postRightRedeem(token, mPost);
    }
}
