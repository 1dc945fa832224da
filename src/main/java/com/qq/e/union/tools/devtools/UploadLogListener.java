/*
 * Click handler for the log upload button. It refuses to start while the fragment's uploading flag
 * is set. It looks for log files A and B under the cache directory's tools_log folder and appends
 * them, oldest first, into a file named by the current time. It then posts that file with a JSON
 * params object through a FeedbackTask. UploadLogCallback gets all three files, so A and B are
 * deleted only after the server reports success.
 */
package com.qq.e.union.tools.devtools;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.union.tools.net.FeedbackTask;
import com.qq.e.union.tools.util.FileUtils;
import com.qq.e.union.tools.util.MockPrefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogListener implements View.OnClickListener {
    public final TextView logIdView;
    public final ProgressBar progressBar;
    public final EditText descEdit;
    public final SelfCheckFragment fragment;

    public UploadLogListener(SelfCheckFragment fragment, TextView logIdView, ProgressBar progressBar,
            EditText descEdit) {
        this.fragment = fragment;
        this.logIdView = logIdView;
        this.progressBar = progressBar;
        this.descEdit = descEdit;
    }

    @Override
    public void onClick(View v) {
        // The flag stays set until UploadLogCallback runs, so clicks during a pending upload only
        // show a toast.
        if (fragment.uploading) {
            Toast.makeText(fragment.getContext(), "上传中，请勿重复提交！", Toast.LENGTH_SHORT).show();
            return;
        }

        fragment.uploading = true;
        // requireNonNull throws NullPointerException if the fragment has no context at the time of
        // the click.
        String dirPath = Objects.requireNonNull(fragment.getContext()).getCacheDir() + File.separator + "tools_log" + File.separator;
        File fileA = new File(dirPath + "A");
        File fileB = new File(dirPath + "B");

        // The upload goes ahead if at least one file exists; with neither, no callback will run,
        // so the flag is cleared here.
        if (!fileA.exists() && !fileB.exists()) {
            fragment.uploading = false;
            logIdView.setText("日志文件不存在，请抓取日志后重试！");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        logIdView.setText("");
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA);
        // The merged file is named by the time in yyyy-MM-dd_HH:mm:ss format and is deleted by
        // UploadLogCallback whatever the outcome.
        File target = new File(dirPath + simpleDateFormat.format(new Date()));
        // 按修改时间先后合并两个日志文件
        if (fileA.lastModified() < fileB.lastModified()) {
            FileUtils.writeFile(target, FileUtils.readFile(fileA), true);
            FileUtils.writeFile(target, FileUtils.readFile(fileB), true);
        } else {
            FileUtils.writeFile(target, FileUtils.readFile(fileB), true);
            FileUtils.writeFile(target, FileUtils.readFile(fileA), true);
        }

        FeedbackTask feedbackTask = new FeedbackTask();
        feedbackTask.callback = new UploadLogCallback(this, fileA, fileB, target);
        // Request body shape: {"params":{"c_os":"android","c_pkgname":…,"appid":…,"desc":…}},
        // where desc is the text the user typed.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("c_os", "android");
            params.put("c_pkgname", Objects.requireNonNull(fragment.getContext()).getPackageName());
            params.put("appid", MockPrefs.get("appId"));
            params.put("desc", descEdit.getText().toString());
            jsonObject.put("params", params);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Passes the URL, method, a null argument, the JSON body and the merged file to
        // FeedbackTask.
        feedbackTask.execute("https://adtools.example/v2/uploadfile/", "POST",
                null, jsonObject, target);
    }
}
