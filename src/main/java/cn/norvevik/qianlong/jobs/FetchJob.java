package cn.norvevik.qianlong.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Base of the fetch jobs that server pushes queue: each runs its requests synchronously with
 * execute() when the network is up. Requests report their own failures, so nothing is re-run.
 */
abstract class FetchJob extends Job {

    FetchJob() {
        super(new Params(1).requireNetwork());
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
