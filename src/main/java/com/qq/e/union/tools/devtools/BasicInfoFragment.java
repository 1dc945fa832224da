/*
 * Shows a fixed list of seven environment facts and hosts the feedback form. Package name, SDK
 * version and device data are read directly. The app id and init state are read from MockPrefs
 * values that ToolsActivity writes during its first onCreate. The submitting flag is shared with
 * FeedbackClickListener, which sets it before a request and clears it when the reply arrives.
 */
package com.qq.e.union.tools.devtools;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.managers.status.SDKStatus;
import com.qq.e.union.tools.R;
import com.qq.e.union.tools.adapter.InfoAdapter;
import com.qq.e.union.tools.model.InfoItem;
import com.qq.e.union.tools.util.MockPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BasicInfoFragment extends Fragment {

    /**
     * The flag is held per fragment instance, so a newly created fragment starts with it false.
     */
    public boolean submitting;

    /**
     * Sets the flag and returns the same value, so callers can set and test it in one expression.
     */
    public static boolean setSubmitting(BasicInfoFragment fragment, boolean submitting) {
        fragment.submitting = submitting;
        return submitting;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdt_fragment_basic_info, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.basic_info_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        List<InfoItem> items = new ArrayList<>();
        InfoItem item0 = new InfoItem();
        item0.title = "包名";
        // requireNonNull throws if the fragment has no context when the view is built.
        item0.content = Objects.requireNonNull(getContext()).getPackageName();
        items.add(item0);
        InfoItem item1 = new InfoItem();
        item1.title = "App_ID";
        item1.content = MockPrefs.get("appId");
        items.add(item1);
        InfoItem item2 = new InfoItem();
        item2.title = "SDK版本号";
        // The SDK and plugin versions are joined with a dot into a single version string.
        item2.content = SDKStatus.getSDKVersion() + "." + SDKStatus.getPluginVersion();
        items.add(item2);
        InfoItem item3 = new InfoItem();
        item3.title = "SDK类型";
        item3.content = "normal";
        items.add(item3);
        InfoItem item4 = new InfoItem();
        item4.title = "SDK初始化状态";
        item4.content = MockPrefs.get("isInit");
        items.add(item4);
        InfoItem item5 = new InfoItem();
        item5.title = "OS_Version";
        item5.content = android.os.Build.VERSION.RELEASE;
        items.add(item5);
        InfoItem item6 = new InfoItem();
        item6.title = "机型";
        item6.content = android.os.Build.MODEL;
        items.add(item6);
        recyclerView.setAdapter(new InfoAdapter(items));
        ((TextView) view.findViewById(R.id.tools_version)).append("2.4");
        // The listener gets the inflated root so it can read the rating bar and the feedback text
        // box from this same view.
        view.findViewById(R.id.submit).setOnClickListener(new FeedbackClickListener(this, view));
        return view;
    }
}
