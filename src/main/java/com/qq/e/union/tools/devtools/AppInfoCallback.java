/*
 * Receives the member and media info reply of a FeedbackTask, stores it in the cache file while
 * the fragment still has an activity, and then hands it to the fragment's showInfo.
 */
package com.qq.e.union.tools.devtools;

import com.qq.e.union.tools.net.FeedbackTask;
import com.qq.e.union.tools.util.FileUtils;

/**
 * Caches the member and media info reply, so that a later creation of the tab shows it from the
 * file, and shows it now.
 */
public class AppInfoCallback implements FeedbackTask.FeedbackCallback {
    public final SelfCheckFragment fragment;

    public AppInfoCallback(SelfCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(String result) {
        // The cache file needs a context, so nothing is cached once the fragment is detached.
        if (fragment.getActivity() != null) {
            FileUtils.writeFile(FileUtils.getCacheFile(fragment.getActivity()), result, false);
        }
        // A failed request arrives as null. writeFile skips null, so the last cached reply stays,
        // and showInfo still gets the null.
        fragment.showInfo(result);
    }
}
