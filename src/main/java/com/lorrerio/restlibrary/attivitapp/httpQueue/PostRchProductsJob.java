/*
 * Hands the shop's products to its RCH cash register through the server.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.Product;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class PostRchProductsJob extends RestJob<GenericError<Object>> {
    private final ArrayList<Product> mProducts;

    public PostRchProductsJob(List<Product> products) {
        // This job has a group of its own, so these uploads run one at a time among themselves and
        // not behind receipts in "checkins".
        super("rch");
        // The job keeps its own copy, so later changes to the caller's list do not change what is
        // sent, and a null list throws here.
        this.mProducts = new ArrayList<>(products);
    }

    @Override
    Call<GenericError<Object>> call(RestService service, String token) {
        return service.postRchProducts(token, mProducts);
    }
}
