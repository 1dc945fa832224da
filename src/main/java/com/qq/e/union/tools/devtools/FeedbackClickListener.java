/*
 * Sends the rating and text from the feedback form as one JSON request, allowing only one request
 * in flight per fragment. The owner's submitting flag is set before the task starts and cleared in
 * the callback. A click while the flag is set only shows a "don't resubmit" toast. The reply is
 * shown as a toast with the server's message on success, or a fixed error text otherwise.
 */
package com.qq.e.union.tools.devtools;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.qq.e.union.tools.R;
import com.qq.e.union.tools.net.FeedbackTask;
import com.qq.e.union.tools.util.MockPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackClickListener implements View.OnClickListener {

    public final View rootView;
    public final BasicInfoFragment owner;

    public FeedbackClickListener(BasicInfoFragment owner, View rootView) {
        this.owner = owner;
        this.rootView = rootView;
    }

    @Override
    public void onClick(View view) {
        if (!owner.submitting) {
            // The flag is set before the request is built, so a second tap during the round trip
            // takes the else branch.
            BasicInfoFragment.setSubmitting(owner, true);
            float rate = ((RatingBar) rootView.findViewById(R.id.rating_bar)).getRating();
            String content = ((EditText) rootView.findViewById(R.id.feedback_edit)).getText().toString();
            FeedbackTask task = new FeedbackTask();
            Map<String, String> header = new HashMap<>();
            header.put("content-type", "application/json");
            JSONObject body = new JSONObject();
            try {
                body.put("c_os", "android");
                // This throws if the fragment has lost its context, and it throws before the task
                // starts while the flag is already set.
                body.put("c_pkgname", Objects.requireNonNull(owner.getContext()).getPackageName());
                body.put("appid", MockPrefs.get("appId"));
                body.put("star", rate);
                body.put("qa_desc", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            task.callback = new FeedbackTask.FeedbackCallback() {
                @Override
                public void onResult(String result) {
                    // The flag is cleared before any check, so an empty reply or a detached
                    // fragment still allows a new submission.
                    BasicInfoFragment.setSubmitting(owner, false);
                    // A reply that arrives after the fragment is detached has no context to show in.
                    if (TextUtils.isEmpty(result) || owner.getContext() == null) {
                        return;
                    }
                    try {
                        JSONObject resp = new JSONObject(result);
                        // A missing "ret" field also reads as 0, so a reply with no ret and no
                        // data shows an empty success toast.
                        if (resp.optInt("ret") == 0) {
                            Toast.makeText(owner.getContext(), resp.optString("data"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(owner.getContext(), R.string.msg_feedback_error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON ends here and shows the same error text
                        // as a nonzero ret.
                        Toast.makeText(owner.getContext(), R.string.msg_feedback_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            task.execute("https://feedback.example/v2/add/qa", "POST", header, body);
        } else {
            Toast.makeText(owner.getContext(), "反馈中，请勿重复提交！", Toast.LENGTH_SHORT).show();
        }
    }
}
