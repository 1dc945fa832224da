/*
 * Lets the user pick mock ad parameters (placement type, creative size, scene and a fullscreen
 * flag) and stores them in MockPrefs. The label-to-code tables are static and shared by every
 * instance of the fragment. The first view in a process loads them through a FeedbackTask whose
 * MockConfigCallback fills them and then calls populateSpinners; later views fill the spinners
 * straight away. Spinner listeners keep the selected labels. applyMock turns them into codes,
 * saves codes and labels, deletes the private adnet directory and switches the float window to the
 * mocked state. clearMock deletes the same keys and resets the controls.
 */
package com.qq.e.union.tools.devtools;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.qq.e.union.tools.R;
import com.qq.e.union.tools.adapter.DropDownAdapter;
import com.qq.e.union.tools.net.FeedbackTask;
import com.qq.e.union.tools.util.FileUtils;
import com.qq.e.union.tools.util.MockPrefs;
import com.qq.e.union.tools.view.MockFloatWindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MockFragment extends Fragment {
    /**
     * Null until the config response (or its fallback) has been parsed; initViews, applyMock and
     * clearMock all test this field to tell whether the tables are loaded. Map iteration order
     * becomes the spinner item order.
     */
    public static Map<String, Integer> ptTypes;
    public static Map<String, Integer> crtSizeTypes;
    public static Map<String, Integer> sceneTypes;
    public Spinner adTypeSpinner;
    public Spinner crtSizeSpinner;
    public Spinner scenesSpinner;
    public DropDownAdapter adTypeAdapter;
    public DropDownAdapter crtSizeAdapter;
    public DropDownAdapter scenesAdapter;
    public CheckBox fullscreenCheckBox;
    /**
     * Label of the current spinner item, set by the item listener; applyMock uses it as the lookup
     * key into the matching table and saves it for restoring the selection.
     */
    public String selectedPt;
    public String selectedCrtSize;
    public String selectedScenes;
    public ProgressBar ptProgressBar;
    public ProgressBar crtSizeProgressBar;
    public ProgressBar scenesProgressBar;

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gdt_fragment_mock, container, false);
        initViews(root);
        return root;
    }

    public final void initViews(View root) {
        Button confirmBtn = root.findViewById(R.id.confirm);
        Button clearBtn = root.findViewById(R.id.cancel);
        adTypeSpinner = root.findViewById(R.id.adTypeSp);
        crtSizeSpinner = root.findViewById(R.id.crtSizeSp);
        scenesSpinner = root.findViewById(R.id.scenesSp);
        fullscreenCheckBox = root.findViewById(R.id.isFullscreenCheckBox);
        ptProgressBar = root.findViewById(R.id.pt_progress_bar);
        crtSizeProgressBar = root.findViewById(R.id.crt_size_progress_bar);
        scenesProgressBar = root.findViewById(R.id.scenes_progress_bar);

        // Only ptTypes is checked; the three tables are always assigned together by
        // MockConfigCallback.
        if (ptTypes == null) {
            FeedbackTask configTask = new FeedbackTask();
            configTask.callback = new MockConfigCallback(this);
            configTask.execute("https://adtools.example/v2/query/config", "GET", null, null);
        } else {
            populateSpinners();
        }

        // A stored "ifs" of 1 means fullscreen was on; a missing key reads as 0 and leaves the box
        // unchecked.
        if (MockPrefs.prefs.getInt("ifs", 0) == 1) {
            fullscreenCheckBox.setChecked(true);
        }

        adTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPt = adTypeSpinner.getSelectedItem().toString();
                adTypeAdapter.selectedPosition = position;
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        crtSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCrtSize = crtSizeSpinner.getSelectedItem().toString();
                crtSizeAdapter.selectedPosition = position;
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        scenesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedScenes = scenesSpinner.getSelectedItem().toString();
                scenesAdapter.selectedPosition = position;
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        confirmBtn.setOnClickListener(this::applyMock);

        clearBtn.setOnClickListener(this::clearMock);

        // The fullscreen flag is saved as soon as the box is clicked, while the spinner choices
        // are saved only by applyMock.
        fullscreenCheckBox.setOnClickListener(v -> MockPrefs.setInt("ifs", fullscreenCheckBox.isChecked() ? 1 : 0));
    }

    public final void populateSpinners() {
        // This may run from the network callback after the fragment has left its host, when there
        // is no context to build adapters with.
        if (getContext() == null) {
            return;
        }
        ptProgressBar.setVisibility(View.GONE);
        crtSizeProgressBar.setVisibility(View.GONE);
        scenesProgressBar.setVisibility(View.GONE);
        adTypeSpinner.setVisibility(View.VISIBLE);
        crtSizeSpinner.setVisibility(View.VISIBLE);
        scenesSpinner.setVisibility(View.VISIBLE);

        // Lists are copied from the key sets, so position i in a spinner matches the i-th key in
        // the map's iteration order.
        List<String> ptList = new ArrayList<>(ptTypes.keySet());
        List<String> crtSizeList = new ArrayList<>(crtSizeTypes.keySet());
        List<String> scenesList = new ArrayList<>(sceneTypes.keySet());

        adTypeAdapter = new DropDownAdapter(getContext(), android.R.layout.simple_spinner_item, ptList);
        adTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        crtSizeAdapter = new DropDownAdapter(getContext(), android.R.layout.simple_spinner_item, crtSizeList);
        crtSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        scenesAdapter = new DropDownAdapter(getContext(), android.R.layout.simple_spinner_item, scenesList);
        scenesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adTypeSpinner.setAdapter(adTypeAdapter);
        crtSizeSpinner.setAdapter(crtSizeAdapter);
        scenesSpinner.setAdapter(scenesAdapter);

        // Restores the labels saved by the last applyMock. A saved label that is empty or missing
        // from the loaded tables leaves the spinner on its default item.
        String ptStr = MockPrefs.get("ptStr");
        String csStr = MockPrefs.get("csStr");
        String scenesStr = MockPrefs.get("scenesStr");
        if (ptList.contains(ptStr)) {
            adTypeSpinner.setSelection(ptList.indexOf(ptStr));
        }
        if (crtSizeList.contains(csStr)) {
            crtSizeSpinner.setSelection(crtSizeList.indexOf(csStr));
        }
        if (scenesList.contains(scenesStr)) {
            scenesSpinner.setSelection(scenesList.indexOf(scenesStr));
        }
    }

    private void applyMock(View v) {
        // Before the tables are loaded the spinners have no items, so there is nothing to save.
        if (ptTypes == null) {
            return;
        }

        // Unboxing needs selectedPt to be a key of ptTypes; this holds once the spinner listener
        // has reported an item from this table.
        int pt = ptTypes.get(selectedPt);
        MockPrefs.setInt("pt", pt);
        int cs = crtSizeTypes.get(selectedCrtSize);
        MockPrefs.setInt("cs", cs);
        int scenes = sceneTypes.get(selectedScenes);
        MockPrefs.setInt("scenes", scenes);
        // The labels are saved beside the codes so that populateSpinners can later restore each
        // spinner by label.
        MockPrefs.set("ptStr", selectedPt);
        MockPrefs.set("csStr", selectedCrtSize);
        MockPrefs.set("scenesStr", selectedScenes);
        MockPrefs.setInt("ifs", fullscreenCheckBox.isChecked() ? 1 : 0);

        // getDir returns the app-private "adnet" directory, creating it if needed, and
        // FileUtils.deleteFile then removes it.
        File adnetDir = getContext().getDir("adnet", Context.MODE_PRIVATE);
        FileUtils.deleteFile(adnetDir);

        // 通知悬浮窗工具更新mock状态
        MockFloatWindowManager.getInstance().changeState(true);

        Toast.makeText(getContext(), "mock成功！", Toast.LENGTH_SHORT).show();
    }

    private void clearMock(View v) {
        if (ptTypes == null) {
            return;
        }

        // Deletes the same seven keys that applyMock writes, including the fullscreen flag.
        MockPrefs.del("pt");
        MockPrefs.del("cs");
        MockPrefs.del("scenes");
        MockPrefs.del("scenesStr");
        MockPrefs.del("ptStr");
        MockPrefs.del("csStr");
        MockPrefs.del("ifs");
        Toast.makeText(getContext(), "取消mock成功！", Toast.LENGTH_SHORT).show();
        // Moving each spinner to item 0 lets the item listeners reset the selected labels to the
        // first entries.
        adTypeSpinner.setSelection(0);
        crtSizeSpinner.setSelection(0);
        scenesSpinner.setSelection(0);
        fullscreenCheckBox.setChecked(false);

        // 通知悬浮窗工具更新mock状态
        MockFloatWindowManager.getInstance().changeState(false);
    }

    public static Map<String, Integer> parseIntMap(MockFragment fragment, JSONObject jsonObject) throws JSONException {
        // The fragment argument is used only for this null check.
        if (fragment == null) {
            throw new NullPointerException();
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        // Each value is read as a string and parsed as an int, so {"a":"7","b":2} yields a=7, b=2
        // in that order. A non-integer value throws NumberFormatException, which
        // MockConfigCallback catches as a general Exception.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int value = Integer.parseInt(jsonObject.getString(key));
            result.put(key, value);
        }

        return result;
    }
}
