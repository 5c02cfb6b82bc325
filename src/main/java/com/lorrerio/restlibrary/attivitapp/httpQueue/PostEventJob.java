/*
 * Queues one Event for upload to the server through RestClient, surviving restarts and waiting for
 * network. The caller's callback is told success as soon as the job is queued. onRun posts later
 * and throws on any failure, so the queue retries with a capped backoff. It gives up when
 * authentication is lost or after 100 runs.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.lorrerio.restlibrary.attivitapp.RestClient;
import com.lorrerio.restlibrary.communications.StatusManager;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.event.Event;
import com.lorrerio.restlibrary.utils.GenericCallback;
import com.lorrerio.restlibrary.utils.Logger;

import retrofit2.Response;

public class PostEventJob extends Job {
    public static final int PRIORITY = 1;
    private static final long MAX_RETRY_DELAY_MS = 5 * 60 * 1000; // 5 minutes
    private final Event mEvent;
    /**
     * transient keeps the callback out of the persisted copy, so a job restored from disk has it
     * null; only onAdded uses it.
     */
    private final transient GenericCallback<GenericError> mCallback;

    public PostEventJob( Event event, GenericCallback<GenericError> callback) {
        // Sharing the "ping" group with PostPingJob means the queue runs these jobs one at a time
        // alongside pings.
        super(new Params(PRIORITY).groupBy("ping").persist().requireNetwork());
        this.mEvent = event;
        this.mCallback = callback;
    }

    @Override
    public void onAdded() {
        Logger.debug("onAdded event " + mEvent.getType());
        mCallback.success(new GenericError(false));

    }

    @Override
    public void onRun() throws Throwable {
        Logger.debug("onRun event " + mEvent.getType());
        String token = StatusManager.getToken(getApplicationContext());

        // With no token yet, throwing hands the job to shouldReRunOnThrowable instead of sending
        // an unauthenticated request.
        if (token.isEmpty()) {
            throw new TokenNotReadyException();
        }

        Response<GenericError<Object>> response = RestClient.getInstance().postEventHttp(token, mEvent);

        if (!response.isSuccessful()) {
            throw new Throwable(response.message());
        }
        if(response.body().isError()){
            throw new Throwable("error from server");
        }
        Logger.debug("success event");
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Logger.debug("event onCancel, cancelReason=" + cancelReason);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Logger.debug("event shouldReRunOnThrowable");
        if (RestClient.isAuthenticationLost()) {
            return RetryConstraint.CANCEL;
        }
        RetryConstraint rc1 = RetryConstraint.createExponentialBackoff(runCount, 1000);

        Long newDelayInMs = rc1.getNewDelayInMs();
        // A null delay from the library is treated as the maximum, and min keeps every delay at or
        // under five minutes.
        long delay = (newDelayInMs == null) ? MAX_RETRY_DELAY_MS : newDelayInMs;
        // cap the backoff delay
        rc1.setNewDelayInMs(Math.min(delay,MAX_RETRY_DELAY_MS));
        return rc1;
    }

    @Override
    protected int getRetryLimit() {
        return 100;
    }

    private static class TokenNotReadyException extends Exception {
        TokenNotReadyException() {
            super("access token not available yet");
        }
    }
}
