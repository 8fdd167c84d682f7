/*
 * Runs one parameterless RelatedMeRequest synchronously; a thrown failure ends the job without a
 * retry.
 */
package cn.norvevik.qianlong.jobs;

import cn.norvevik.qianlong.http.feed.RelatedMeRequest;

public class FetchRelatedMeJob extends FetchJob {

    @Override
    public void onRun() throws Throwable {
        new RelatedMeRequest().execute();
    }
}
