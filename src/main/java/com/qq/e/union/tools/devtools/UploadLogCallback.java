/*
 * Finishes a log upload started by UploadLogListener. It receives the two source logs and the
 * merged file from the listener. It clears the fragment's uploading flag so another upload can
 * start. It hides the progress bar and writes the outcome into the log id view.
 */
package com.qq.e.union.tools.devtools;

import android.view.View;

import com.qq.e.union.tools.R;
import com.qq.e.union.tools.net.FeedbackTask;

import java.io.File;

import org.json.JSONObject;

/**
 * Handles the upload response. The merged file is deleted on every response, the log files only
 * when the server reports success.
 */
public class UploadLogCallback implements FeedbackTask.FeedbackCallback {
    public final File fileA;
    public final File fileB;
    public final File target;
    public final UploadLogListener listener;

    public UploadLogCallback(UploadLogListener listener, File fileA, File fileB, File target) {
        this.listener = listener;
        this.fileA = fileA;
        this.fileB = fileB;
        this.target = target;
    }

    @Override
    public void onResult(String result) {
        listener.fragment.uploading = false;
        listener.progressBar.setVisibility(View.GONE);
        target.delete();
        // A null result shows the error text and keeps both log files for a later try.
        if (result == null) {
            listener.logIdView.setText(R.string.msg_log_upload_error);
            return;
        }
        try {
            JSONObject response = new JSONObject(result);
            System.out.println(response);
            // optInt yields 0 when "ret" is missing or not numeric, so such a response also counts
            // as success; a nonzero ret leaves the text empty, as the listener set it, and keeps
            // the logs.
            if (response.optInt("ret") == 0) {
                listener.logIdView.setText("日志上传成功，id为：" + response.optString("log_id"));
                fileA.delete();
                fileB.delete();
            }
        } catch (Exception exception) {
            // An unparsable response shows the error text and keeps the log files.
            listener.logIdView.setText(R.string.msg_log_upload_error);
        }
    }
}
