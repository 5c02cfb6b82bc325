/*
 * Runs a user search and hands the found user to the DataActionHandler as a Gson JsonObject. The
 * "search" tag lets RestQueuePersistManager cancel pending searches, and the job sits in the
 * "checkins" group. onAdded records when the job was queued, and shouldReRunOnThrowable retries
 * with backoff only within 30 seconds of that. HTTP 404 and 412 are handled as answers, not
 * failures.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import android.content.Intent;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrerio.restlibrary.LorrerioParams;
import com.lorrerio.restlibrary.attivitapp.RestClient;
import com.lorrerio.restlibrary.communications.DataActionHandler;
import com.lorrerio.restlibrary.communications.StatusManager;
import com.lorrerio.restlibrary.model.CurrentUser;
import com.lorrerio.restlibrary.model.Pass;
import com.lorrerio.restlibrary.utils.Logger;

import java.io.IOException;

import retrofit2.Response;

public class PostSearchJob extends Job {

    public static final int PRIORITY = 1;
    private final DataActionHandler mDataActionHandler;
    /**
     * Set only in onAdded; the 30-second retry window is measured from it.
     */
    private long createdAtMillisec;

    public PostSearchJob(DataActionHandler callback) {
        super(new Params(PRIORITY).groupBy("checkins").requireNetwork().addTags("search"));
        this.mDataActionHandler = callback;
    }

    @Override
    public void onAdded() {
        Logger.debug("onAdded search");
        createdAtMillisec = System.currentTimeMillis();
    }

    @Override
    public void onRun() throws Throwable {
        Logger.debug("onRun search");
        String token = StatusManager.getToken(getApplicationContext());

        if (!token.isEmpty()) {
            Response<CurrentUser> response = RestClient.getInstance().getSearchUserHttp(false).execute();


            if (!response.isSuccessful()) {
                int errno = response.code();
                Logger.info("code=" + errno);
                // A 404 with no CurrentUser falls through to the 412 check and, not being 412,
                // throws and is retried.
                if (errno == 404 && CurrentUser.getInstance() != null) {
                    Logger.info("mDataActionHandler mDataActionHandler=" + mDataActionHandler);
                    if (mDataActionHandler != null)
                        try {
                            // The current user gets "404" as id and name and the Pass parsed from
                            // the error body's "data" field, then the whole CurrentUser goes to
                            // the handler as JSON. With a null handler nothing changes, but the
                            // job still ends without retry.
                            JsonObject jsonObject = (JsonObject) JsonParser.parseString(response.errorBody().string());
                            CurrentUser.getInstance().setId("404");
                            CurrentUser.getInstance().setFirst_name("404");
                            Pass pass = new Gson().fromJson(jsonObject.get("data"), Pass.class);
                            CurrentUser.getInstance().setNotFoundPass(pass);
                            JsonObject userJson = (JsonObject) JsonParser.parseString(new Gson().toJson(CurrentUser.getInstance()));
                            Logger.info("mDataActionHandler isUser");
                            mDataActionHandler.isUser(userJson, null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }

                    return;
                }
                if (errno == 412) {
                    Intent i = new Intent(LorrerioParams.INTENT_SEARCH_CODE_ERROR);
                    // setPackage keeps the broadcast inside this app.
                    i.setPackage(getApplicationContext().getPackageName());
                    getApplicationContext().sendBroadcast(i);
                } else throw new Throwable(response.message());
                return;
            }

            if (mDataActionHandler != null && response.body() != null) {

                CurrentUser dataObject = null;
                dataObject = response.body();
                // Serializing the body and parsing it back turns the CurrentUser into the
                // JsonObject form that isUser takes.
                String json = new Gson().toJson(dataObject);
                JsonObject jsonObject = (JsonObject) JsonParser.parseString(json);
                mDataActionHandler.isUser(jsonObject, null);
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Logger.debug("ping onCancel, cancelReason=" + cancelReason);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Logger.debug("ping shouldReRunOnThrowable runCount=" + runCount);
        // For example, a job added at t=0 that fails at t=20 s is retried with backoff starting
        // from 500 ms, while a failure at t=31 s cancels it.
        if (System.currentTimeMillis() - createdAtMillisec < 1000 * 30) {
            Logger.info("Retry search job");
            return RetryConstraint.createExponentialBackoff(runCount, 500);
        } else {
            Logger.info("NOT Retry search job");
            return RetryConstraint.CANCEL;
        }
    }


}
