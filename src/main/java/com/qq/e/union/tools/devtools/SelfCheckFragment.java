/*
 * Self-check screen with collapsible member and media info sections, a position query and a log
 * upload. On the first creation in a process, guarded by the static queried flag, it requests app
 * info for the stored appId and hands the response to AppInfoCallback. Later creations rebuild the
 * sections from the cache file through showInfo. fillInfoSection turns one object under "data" of
 * a JSON response into title/value rows and is shared by showInfo and PosQueryCallback. Its public
 * view fields and the uploading flag are read and written by PosQueryListener, PosQueryCallback,
 * UploadLogListener and UploadLogCallback.
 */
package com.qq.e.union.tools.devtools;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.qq.e.union.tools.R;
import com.qq.e.union.tools.net.FeedbackTask;
import com.qq.e.union.tools.util.FileUtils;
import com.qq.e.union.tools.util.MockPrefs;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfCheckFragment extends Fragment {
    /**
     * Static, so it outlives fragment instances; it is set before the request is sent, so a view
     * created while that request is pending reads the cache file instead of querying again.
     */
    public static boolean queried = false;
    public LinearLayout memberInfoContainer;
    public LinearLayout mediaInfoContainer;
    public TextView emptyTextView;
    public TextView emptyMediaTextView;
    public ProgressBar memberInfoProgressBar;
    public ProgressBar mediaInfoProgressBar;
    public LinearLayout posInfoContainer;
    public EditText posEdit;
    public ProgressBar posInfoProgressBar;
    public TextView emptyPosTextView;
    /**
     * Set by UploadLogListener when an upload starts and cleared by UploadLogCallback, or by the
     * listener itself when no log file exists; while true, further upload clicks are refused.
     */
    public boolean uploading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gdt_fragment_self_check, container, false);
        initViews(root);
        return root;
    }

    public final void initViews(View root) {
        ImageView memberInfoHeaderIcon = root.findViewById(R.id.header_icon);
        memberInfoHeaderIcon.setImageResource(R.drawable.gdt_arrow_up);
        // The lambda reads memberInfoContainer, which is assigned further down; this is fine
        // because it runs only on a later click.
        memberInfoHeaderIcon.setOnClickListener(v -> {
            boolean isVisible = memberInfoContainer.getVisibility() == View.VISIBLE;
            memberInfoContainer.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            // isVisible is the state before the click: hiding shows the up arrow and showing shows
            // the down arrow.
            memberInfoHeaderIcon.setImageResource(isVisible ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        ImageView mediaInfoHeaderIcon = root.findViewById(R.id.media_icon);
        mediaInfoHeaderIcon.setImageResource(R.drawable.gdt_arrow_up);
        mediaInfoHeaderIcon.setOnClickListener(v -> {
            boolean isVisible = mediaInfoContainer.getVisibility() == View.VISIBLE;
            mediaInfoContainer.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            mediaInfoHeaderIcon.setImageResource(isVisible ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        emptyTextView = root.findViewById(R.id.empty_text_view);
        emptyMediaTextView = root.findViewById(R.id.empty_media_text_view);
        emptyPosTextView = root.findViewById(R.id.empty_pos_text_view);
        memberInfoContainer = root.findViewById(R.id.member_info_container);
        mediaInfoContainer = root.findViewById(R.id.media_info_container);
        posInfoContainer = root.findViewById(R.id.pos_info_container);
        memberInfoProgressBar = root.findViewById(R.id.member_info_progress_bar);
        mediaInfoProgressBar = root.findViewById(R.id.media_info_progress_bar);
        posInfoProgressBar = root.findViewById(R.id.pos_info_progress_bar);
        posEdit = root.findViewById(R.id.pos_edit);
        View posQueryBtn = root.findViewById(R.id.pos_query);
        posQueryBtn.setOnClickListener(new PosQueryListener(this));

        // The flag is flipped before the request so that a second creation never fires it again,
        // even if this one fails.
        if (!queried) {
            queried = true;
            final FeedbackTask feedbackTask = new FeedbackTask();
            final String appId = MockPrefs.get("appId");
            // A stored app id starting with "null" counts as having none, so both sections go
            // straight to their empty state.
            if (appId.startsWith("null")) {
                showEmptyState();
            } else {
                feedbackTask.callback = new AppInfoCallback(this);
                feedbackTask.execute("https://adtools.example/v2/query/info?appid=" + appId);
            }
        } else {
            // Empty or unreadable cache content ends in showEmptyState through showInfo.
            File file = FileUtils.getCacheFile(getActivity());
            String content = FileUtils.readFile(file);
            showInfo(content);
        }

        // 日志信息
        final EditText uploadDescEt = root.findViewById(R.id.log_desc);
        final Switch logSwitch = root.findViewById(R.id.log_switch);
        // The log-record switch defaults to off and is saved on every click.
        logSwitch.setChecked(MockPrefs.prefs.getBoolean("needRecord", false));
        logSwitch.setOnClickListener(v -> {
            // 保存开关状态
            MockPrefs.prefs.edit().putBoolean("needRecord", logSwitch.isChecked()).apply();
        });
        TextView logId = root.findViewById(R.id.log_id);
        ProgressBar logProgress = root.findViewById(R.id.log_upload_progress_bar);
        View uploadButton = root.findViewById(R.id.upload_log);
        uploadButton.setOnClickListener(
                new UploadLogListener(this, logId, logProgress, uploadDescEt));
    }

    public final void showInfo(String content) {
        // Empty content means neither section can be filled, so both show their empty text.
        if (TextUtils.isEmpty(content)) {
            showEmptyState();
            return;
        }
        // Each section is filled and its progress bar hidden separately, so one missing section
        // does not hide the other.
        if (!fillInfoSection(content, "memberinfo", memberInfoContainer)) {
            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
        if (memberInfoProgressBar != null) {
            memberInfoProgressBar.setVisibility(View.GONE);
        }

        if (!fillInfoSection(content, "appinfo", mediaInfoContainer)) {
            if (emptyMediaTextView != null) {
                emptyMediaTextView.setVisibility(View.VISIBLE);
            }
        }
        if (mediaInfoProgressBar != null) {
            mediaInfoProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 填充信息
     */
    public final boolean fillInfoSection(String content, String sectionKey, LinearLayout containerView) {
        // Returns true only if at least one row was added. Example:
        // {"data":{"appinfo":{"name":"x","id":1}}} with key "appinfo" adds two rows, name→x and
        // id→1, because optString turns the number into text. A missing sectionKey makes
        // getJSONObject throw JSONException, which is caught and returns false.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(content);
            JSONObject data = json.optJSONObject("data");
            if (data != null && containerView != null) {
                JSONObject obj = data.getJSONObject(sectionKey);
                if (obj != null) {
                    Iterator<String> keys;
                    // An empty section object returns false so the caller can show its empty text.
                    if (!(keys = obj.keys()).hasNext()) {
                        return false;
                    }

                    while (keys.hasNext()) {
                        // Checked before each row; if the activity goes away midway, rows already
                        // added stay but the result is false.
                        if (getActivity() == null) {
                            return false;
                        }
                        View item = LayoutInflater.from(getActivity()).inflate(R.layout.gdt_text_item, null);
                        TextView title = item.findViewById(R.id.item_title);
                        TextView value = item.findViewById(R.id.item_content);
                        String k = keys.next();
                        title.setText(k);
                        value.setText(obj.optString(k));
                        containerView.addView(item);
                    }
                    return true;
                }
            }
            return false;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Ends loading for the member and media sections only; the position section is left as it is.
     */
    public final void showEmptyState() {
        if (memberInfoProgressBar != null) {
            memberInfoProgressBar.setVisibility(View.GONE);
        }
        if (mediaInfoProgressBar != null) {
            mediaInfoProgressBar.setVisibility(View.GONE);
        }
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        if (emptyMediaTextView != null) {
            emptyMediaTextView.setVisibility(View.VISIBLE);
        }
    }
}
