/*
 * Handles the config query response for MockFragment. It reads the three label-to-code tables from
 * data.config in the server JSON: pt from its android sub-object, plus crtsize and scenes. It
 * stores them in MockFragment's static fields. If any step throws, it fills all three from
 * built-in JSON instead. Either way it then asks the fragment to build its spinners.
 */
package com.qq.e.union.tools.devtools;

import org.json.JSONException;
import org.json.JSONObject;

import com.qq.e.union.tools.net.FeedbackTask;

public class MockConfigCallback implements FeedbackTask.FeedbackCallback {
    public final MockFragment fragment;

    public MockConfigCallback(MockFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // optJSONObject returns null for a missing key, so a missing data, config or
            // sub-object throws NullPointerException on the next call and lands in the catch
            // below.
            JSONObject config = json.optJSONObject("data").optJSONObject("config");
            // The tables are assigned one by one; if a later one fails after an earlier one
            // succeeded, the fallback overwrites all three.
            MockFragment.ptTypes = MockFragment.parseIntMap(fragment, config.optJSONObject("pt").optJSONObject("android"));
            MockFragment.crtSizeTypes = MockFragment.parseIntMap(fragment, config.optJSONObject("crtsize"));
            MockFragment.sceneTypes = MockFragment.parseIntMap(fragment, config.optJSONObject("scenes"));
        } catch (Exception exception) {
            try {
                // 如果服务端配置出错使用本地的
                String ptConfig =
                        "{\"不限\":10,\"应用直达\":121,\"下载\":12,\"落地页\":1000,\"微信小游戏\":46}";
                String crtSizeConfig =
                        "{\"竖版大图\":0,\"横版大图\":1,\"竖版视频\":2,\"横版视频\":3,\"三小图\":4,\"20:3(只支持自渲染)\":5,\"不限\":100}";
                String sceneConfig =
                        "{\"不限\":0,\"激励\":1}";

                MockFragment.ptTypes = MockFragment.parseIntMap(fragment, new JSONObject(ptConfig));
                MockFragment.crtSizeTypes = MockFragment.parseIntMap(fragment, new JSONObject(crtSizeConfig));
                MockFragment.sceneTypes = MockFragment.parseIntMap(fragment, new JSONObject(sceneConfig));
            } catch (JSONException jsonException) {
                // ignore
            }
            exception.printStackTrace();
        }
        // Runs after both the server path and the fallback path, so the progress bars give way to
        // spinners in either case.
        fragment.populateSpinners();
    }
}
