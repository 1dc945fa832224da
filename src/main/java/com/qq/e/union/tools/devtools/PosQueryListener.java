/*
 * Click handler for the position query button. It rejects an empty position id with a toast. It
 * then removes rows left by the previous query, shows the progress bar and hides the empty text.
 * Finally it starts a FeedbackTask whose PosQueryCallback renders the result.
 */
package com.qq.e.union.tools.devtools;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.qq.e.union.tools.net.FeedbackTask;

public class PosQueryListener implements View.OnClickListener {
    public final SelfCheckFragment fragment;

    public PosQueryListener(SelfCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String posId = fragment.posEdit.getText().toString();
        if (TextUtils.isEmpty(posId)) {
            Toast.makeText(fragment.getActivity(), "广告位不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (fragment.posInfoContainer != null) {
            // The first two children are kept and only rows after them are removed, since
            // fillInfoSection appends rows at the end; with 5 children, removeViews(2, 3) leaves
            // 2.
            if (fragment.posInfoContainer.getChildCount() > 2) {
                fragment.posInfoContainer
                        .removeViews(2, fragment.posInfoContainer.getChildCount() - 2);
            }
        }
        if (fragment.posInfoProgressBar != null) {
            fragment.posInfoProgressBar.setVisibility(View.VISIBLE);
        }
        if (fragment.emptyPosTextView != null) {
            fragment.emptyPosTextView.setVisibility(View.GONE);
        }
        FeedbackTask posTask = new FeedbackTask();
        // The callback gets this listener, not the fragment, and reaches the views through its
        // fragment field.
        posTask.callback = new PosQueryCallback(this);
        posTask.execute(
                        "https://adtools.example/v2/query/pinfo?posid=" + posId);
    }
}
