/*
 * Sends one Ping synchronously through the given RestService with the stored token and a
 * "sid:"-prefixed device id, and reports the outcome to the callback. Pings are not persisted, and
 * they share the "ping" group with PostEventJob. A static failure counter across all ping jobs
 * posts a ping_failed Event on the third failure in a row, and a cancelled ping posts
 * ping_cancelled. Both events are skipped once authentication is lost.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.lorrerio.restlibrary.attivitapp.RestClient;
import com.lorrerio.restlibrary.attivitapp.RestService;
import com.lorrerio.restlibrary.communications.StatusManager;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.Ping;
import com.lorrerio.restlibrary.model.event.Event;
import com.lorrerio.restlibrary.utils.GenericCallback;
import com.lorrerio.restlibrary.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Response;

public class PostPingJob extends Job {

    public static final int PRIORITY = 1;
    /**
     * Every instance shares this counter: a successful ping resets it and each failed run
     * increments it, so the event fires only when it reaches exactly 3. For example, failures 1, 2
     * and 3 send one event, and failures 4 and 5 send none until a success resets it.
     */
    private static final AtomicInteger consecutiveFailures = new AtomicInteger();
    private final Ping mPing;
    private final RestService mService;
    static final int FAILURES_BEFORE_EVENT = 3;

    private final GenericCallback<Void> mCallback;

    public PostPingJob(RestService service, Ping ping, GenericCallback<Void> callback) {
        super(new Params(PRIORITY).groupBy("ping").requireNetwork());
        this.mPing = ping;
        this.mService = service;
        this.mCallback = callback;
    }

    @Override
    public void onAdded() {
        Logger.debug("onAdded ping");
    }

    @Override
    public void onRun() throws Throwable {
        Logger.debug("onRun Ping");
        String token = StatusManager.getToken(getApplicationContext());
        // With no token the run ends normally: nothing is sent, the callback is not called and the
        // job counts as finished.
        if (!token.isEmpty()) {
            Response<GenericError<Object>> response = mService.postPingSync(token, "sid:" + StatusManager.getId(getApplicationContext()), this.mPing).execute();
            if (!response.isSuccessful()) {
                int errzno = response.code();
                // The callback hears the HTTP code before the throw starts the retry path.
                mCallback.failure(errzno, "");
                throw new Throwable(response.message());
            }

            consecutiveFailures.set(0);
            mCallback.success(null);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Logger.debug("ping onCancel, cancelReason=" + cancelReason);
        if (!RestClient.isAuthenticationLost()) {
            RestClient.getInstance().postEvent(new Event(getApplicationContext(),
                    Event.TYPE.queue.name(), Event.VALUE.ping_cancelled.name()));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Logger.debug("ping shouldReRunOnThrowable");
        if (RestClient.isAuthenticationLost()) {
            return RetryConstraint.CANCEL;
        }

        if (PostPingJob.consecutiveFailures.incrementAndGet() == PostPingJob.FAILURES_BEFORE_EVENT) {

            RestClient.getInstance().postEvent(new Event(getApplicationContext(),
                    Event.TYPE.queue.name(), Event.VALUE.ping_failed.name()));
        }

        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }


}
