/*
 * Owns the single JobManager used for queued REST work, and each add method hands a job to it in
 * the background and returns at once. getInstance creates the manager on first call, and search
 * jobs can be cancelled as a group by their "search" tag.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue;

import android.content.Context;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.birbit.android.jobqueue.config.Configuration;
import com.lorrerio.restlibrary.model.PrizePost;
import com.lorrerio.restlibrary.utils.FreeDataHandler;
import com.lorrerio.restlibrary.utils.Logger;

public class RestQueuePersistManager {

    private static RestQueuePersistManager instance;

    private final JobManager jobManager;
    private final Context mContext;

    private RestQueuePersistManager(Context context) {

        // Between 1 and 3 consumer threads run jobs, roughly one per 3 pending, and extra
        // consumers idle out after 120 seconds.
        Configuration configuration = new Configuration.Builder(context.getApplicationContext())
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minute
                .build();
        jobManager = new JobManager(configuration);
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's Context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static RestQueuePersistManager getInstance(Context context) {
        if (instance == null)
            instance = new RestQueuePersistManager(context);
        return instance;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public void addReceipt(PostReceiptsJob job) {
        this.jobManager.addJobInBackground(job);
    }

    public void addPrize(PostPrizeJob job) {
        this.jobManager.addJobInBackground(job);
    }

    public void addSearch(PostSearchJob job) {
        this.jobManager.addJobInBackground(job);
    }

    /**
     * Nothing is cancelled here: a PostDeletePrizeJob for the given prize is queued like any other
     * job.
     */
    public void deleteLastPrizeJob(PrizePost prizePost) {
        this.jobManager.addJobInBackground(new PostDeletePrizeJob(prizePost));
    }

    public void deleteallSearchJob() {
        this.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                                                   @Override
                                                   public void onCancelled(CancelResult result) {
                                                       Logger.info("onCancelled" + result.getCancelledJobs().size());

                                                   }
                                               }
                , TagConstraint.ANY, "search");

    }

    public void addPromo(PostPromoJob job) {
        this.jobManager.addJobInBackground(job);
    }

    public void addRightRedeem(PostRightRedeemJob job) {
        this.jobManager.addJobInBackground(job);
    }

    public void addUsersIndex() {
        // When FreeDataHandler reports no free space, the index job is silently not queued.
        if (FreeDataHandler.getInstance().has_free_space())
            this.jobManager.addJobInBackground(new GetUsersIndexJob());
    }

    public void addRchProducts(PostRchProductsJob postRchProductsJob) {
        this.jobManager.addJobInBackground(postRchProductsJob);
    }

    public void addUpdatesCheck(PostUpdateAppJob job) {
        this.jobManager.addJobInBackground(job);
    }

}
