/*
 * Base of the queued REST calls that must reach the server: persisted, run when there is network
 * and a token, in their queue group one at a time. onRun sends the call and throws on a failure
 * that may pass (no answer, 401 before a refresh, 408, 429, 5xx), so the queue retries with a
 * backoff capped at five minutes, up to 100 runs; it gives up when authentication is lost. Any
 * other 4xx is the server's final word: logged, not retried.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.lorrerio.restlibrary.attivitapp.RestClient;
import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.communications.StatusManager;
import com.lorrerio.restlibrary.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

abstract class RestJob<T> extends Job {
    public static final int PRIORITY = 1;
    private static final long MAX_RETRY_DELAY_MS = 5 * 60 * 1000;

    RestJob(String group) {
        super(new Params(PRIORITY).groupBy(group).persist().requireNetwork());
    }

    /**
     * The call to send, with the stored token.
     */
    abstract Call<T> call(RestService service, String token) throws Throwable;

    /**
     * What to do with a successful answer; nothing by default.
     */
    void onAnswer(T body) throws Throwable {
    }

    @Override
    public void onAdded() {
        Logger.debug("onAdded " + getClass().getSimpleName());
    }

    @Override
    public void onRun() throws Throwable {
        String token = StatusManager.getToken(getApplicationContext());
        if (token.isEmpty()) {
            throw new Exception("access token not available yet");
        }
        Response<T> response = call(RestClient.getInstance().getService(), token).execute();
        int code = response.code();
        if (response.isSuccessful()) {
            onAnswer(response.body());
        } else if (code >= 400 && code < 500 && code != 401 && code != 408 && code != 429) {
            Logger.info(getClass().getSimpleName() + " refused, code=" + code + " " + RestClient.errorMessage(response));
        } else {
            throw new Exception(getClass().getSimpleName() + " failed, code=" + code);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Logger.debug(getClass().getSimpleName() + " onCancel, cancelReason=" + cancelReason);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Logger.debug(getClass().getSimpleName() + " shouldReRunOnThrowable: " + throwable.getMessage());
        if (RestClient.isAuthenticationLost()) {
            return RetryConstraint.CANCEL;
        }
        RetryConstraint retry = RetryConstraint.createExponentialBackoff(runCount, 1000);
        Long delay = retry.getNewDelayInMs();
        retry.setNewDelayInMs(Math.min(delay == null ? MAX_RETRY_DELAY_MS : delay, MAX_RETRY_DELAY_MS));
        return retry;
    }

    @Override
    protected int getRetryLimit() {
        return 100;
    }
}
