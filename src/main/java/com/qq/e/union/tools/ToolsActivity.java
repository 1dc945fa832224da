/*
 * Hosts the four-tab developer tools screen. On its first creation in a process it sets up the
 * shared preferences behind MockPrefs. It then probes the ad SDK's manager by reflection and
 * stores the app id and init state there, for the fragments to read later. It then builds the tab
 * bar and view pager, links them in both directions, and reselects the last tab used. While this
 * screen is in front it tells the float window manager to hide, and it lifts that when the screen
 * pauses.
 */
package com.qq.e.union.tools;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.Toast;

import com.qq.e.union.tools.devtools.BasicInfoFragment;
import com.qq.e.union.tools.devtools.ConfigCheckFragment;
import com.qq.e.union.tools.devtools.MockFragment;
import com.qq.e.union.tools.devtools.SelfCheckFragment;
import com.qq.e.union.tools.util.MockPrefs;
import com.qq.e.union.tools.view.MockFloatWindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends FragmentActivity {

    /**
     * Static, so the setup and SDK probe run once per process, not on every recreation of the
     * activity.
     */
    public static boolean initialized;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.gdt_activity_tools);

        // check sdk class
        try {
            Class.forName("com.qq.e.comm.managers.GDTAdSdk");
        } catch (ClassNotFoundException e) {
            Toast.makeText(this, "请在工程中接入优量汇SDK后再启用tools工具！", Toast.LENGTH_LONG).show();
            finish();
        }

        if (!initialized) {
            if (!MockPrefs.initialized) {
                // MockPrefs.prefs has to be set before the put calls below and the getInt at the
                // end of onCreate.
                MockPrefs.prefs = getSharedPreferences("gdt_mock", MODE_PRIVATE);
                MockPrefs.initialized = true;
            }

            // check sdk status
            String appId = null, isInit = "false";
            try {
                // The manager comes from a static getter, so invoke gets a null receiver. Any
                // reflective failure lands in the catch and leaves the defaults: appId null and
                // isInit "false".
                Object manager = Class.forName("com.qq.e.comm.managers.GDTAdSdk").getMethod("getGDTAdManger").invoke(null);
                Field[] fields = manager.getClass().getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    // Only fields typed as boxed Boolean match, because primitive boolean fields
                    // have type boolean.class. A single true one is enough to mark the SDK as
                    // initialised.
                    if (Boolean.class.equals(field.getType()) && (Boolean) field.get(manager)) {
                        isInit = "true";
                    }
                    if (String.class.equals(field.getType())) {
                        // When the manager has several String fields, the last one read overwrites
                        // the earlier ones.
                        appId = (String) field.get(manager);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null or empty id is stored as the literal text "null", so readers always get a
            // non-empty string.
            MockPrefs.put("appId", TextUtils.isEmpty(appId) ? "null" : appId);
            MockPrefs.put("isInit", isInit);
            initialized = true;
        }

        // prepare views
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Titles and fragments are matched by index, so their order must stay the same in both
        // lists.
        String[] titles = new String[]{"基础信息", "广告配置", "状态检查", "自助排查"};
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new BasicInfoFragment());
        fragments.add(new MockFragment());
        fragments.add(new ConfigCheckFragment());
        fragments.add(new SelfCheckFragment());
        // This listener updates the tabs when the user swipes the pager. TabSelectListener handles
        // the other direction, so together they keep both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setAdapter(new TabPagerAdapter(this, getSupportFragmentManager(), fragments, titles));
        tabLayout.addOnTabSelectedListener(new TabSelectListener(this, viewPager));
        // Calling select() runs TabSelectListener, which moves the pager to the saved page. If the
        // saved index is 0, tab 0 is already selected from the first addTab, so the call reaches
        // the empty reselect handler and the pager stays on page 0.
        tabLayout.getTabAt(MockPrefs.prefs.getInt("selectTab", 0)).select();
    }

    @Override
    public void onResume() {
        super.onResume();
        MockFloatWindowManager.getInstance().needHide(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MockFloatWindowManager.getInstance().needHide(false);
    }
}
