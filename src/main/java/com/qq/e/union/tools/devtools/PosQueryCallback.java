/*
 * Handles the response to an ad-position query. It renders the posid_info object into the
 * fragment's position section. When nothing was added it shows the empty text; otherwise it hides
 * the soft keyboard. It reaches the fragment through the PosQueryListener that started the
 * request.
 */
package com.qq.e.union.tools.devtools;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qq.e.union.tools.net.FeedbackTask;

public class PosQueryCallback implements FeedbackTask.FeedbackCallback {
    public final PosQueryListener listener;

    public PosQueryCallback(PosQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String result) {
        // fillInfoSection returns false for an empty or unparsable response, a missing data or
        // posid_info object, an empty object, or a fragment without an activity.
        if (!listener.fragment
                .fillInfoSection(result, "posid_info", listener.fragment.posInfoContainer)) {
            if (listener.fragment.emptyPosTextView != null) {
                listener.fragment.emptyPosTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (listener.fragment.getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) listener.fragment.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        listener.fragment.getActivity().getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // Runs in both branches to end the loading state that PosQueryListener turned on.
        if (listener.fragment.posInfoProgressBar != null) {
            listener.fragment.posInfoProgressBar.setVisibility(View.GONE);
        }
    }
}
