package com.qq.e.union.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.union.tools.devtools.MockFragment;
import com.qq.e.union.tools.devtools.SelfCheckFragment;
import com.qq.e.union.tools.util.MockPrefs;
import com.qq.e.union.tools.view.MockFloatWindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A screen of a common phone's height, so that all seven basic info rows are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ToolsActivityTest {

    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * Resets what a new process starts without, and points the server at a loopback port where
     * nothing listens, so every request fails and the mock tab falls back to its built-in tables.
     */
    @Before
    public void newProcess() throws Exception {
        ToolsActivity.initialized = false;
        MockPrefs.initialized = false;
        SelfCheckFragment.queried = false;
        MockFragment.ptTypes = MockFragment.crtSizeTypes = MockFragment.sceneTypes = null;
        Object manager = GDTAdSdk.getGDTAdManger();
        for (Field field : manager.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            field.set(manager, Boolean.class.equals(field.getType()) ? false : null);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tools.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ToolsActivity open(int tab) {
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        settle();
        return activity;
    }

    @Test
    public void opensWithFourTabsOnTheTabChosenLast() {
        ActivityController<ToolsActivity> controller = Robolectric.buildActivity(ToolsActivity.class).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"基础信息", "广告配置", "状态检查", "自助排查"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(MockFloatWindowManager.getInstance().hidden);
        tabs.getTabAt(2).select();
        controller.pause();
        assertFalse(MockFloatWindowManager.getInstance().hidden);
        controller.stop().destroy();

        ToolsActivity again = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        assertEquals(2, ((TabLayout) again.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(2, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }

    private TextView basicInfoRow(ToolsActivity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.basic_info_recycler_view);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_content);
    }

    @Test
    public void basicInfoShowsTheSdkStateProbedOncePerProcess() {
        ToolsActivity activity = open(0);
        assertEquals("null", basicInfoRow(activity, 1).getText().toString());
        assertEquals("1.0.1", basicInfoRow(activity, 2).getText().toString());
        assertEquals("false", basicInfoRow(activity, 4).getText().toString());
        assertEquals(Color.RED, basicInfoRow(activity, 4).getCurrentTextColor());
        assertEquals("tools版本：2.4", ((TextView) activity.findViewById(R.id.tools_version)).getText().toString());

        GDTAdSdk.init(activity, "1101152570");
        assertEquals("null", basicInfoRow(open(0), 1).getText().toString());

        ToolsActivity.initialized = false;
        activity = open(0);
        assertEquals("1101152570", basicInfoRow(activity, 1).getText().toString());
        assertEquals("true", basicInfoRow(activity, 4).getText().toString());
        assertFalse(basicInfoRow(activity, 4).getCurrentTextColor() == Color.RED);
    }

    @Test
    public void applyAndClearMockWriteAndRemoveTheirKeys() throws Exception {
        ToolsActivity activity = open(1);
        Spinner adType = activity.findViewById(R.id.adTypeSp);
        Spinner crtSize = activity.findViewById(R.id.crtSizeSp);
        Spinner scenes = activity.findViewById(R.id.scenesSp);
        assertEquals(View.VISIBLE, adType.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pt_progress_bar).getVisibility());
        assertEquals(5, adType.getCount());
        adType.setSelection(2);
        crtSize.setSelection(3);
        scenes.setSelection(1);
        activity.findViewById(R.id.isFullscreenCheckBox).performClick();
        File adnet = activity.getDir("adnet", 0);
        assertTrue(new File(adnet, "cache").createNewFile());
        settle();
        activity.findViewById(R.id.confirm).performClick();

        assertEquals(12, MockPrefs.prefs.getInt("pt", -1));
        assertEquals(3, MockPrefs.prefs.getInt("cs", -1));
        assertEquals(1, MockPrefs.prefs.getInt("scenes", -1));
        assertEquals("下载", MockPrefs.get("ptStr"));
        assertEquals("横版视频", MockPrefs.get("csStr"));
        assertEquals("激励", MockPrefs.get("scenesStr"));
        assertEquals(1, MockPrefs.prefs.getInt("ifs", -1));
        assertFalse(adnet.exists());
        assertTrue(MockFloatWindowManager.getInstance().mockOn);
        assertEquals("mock成功！", ShadowToast.getTextOfLatestToast());

        // A new process loads the tables again and selects the saved labels.
        newProcess();
        activity = open(1);
        scenes = activity.findViewById(R.id.scenesSp);
        assertEquals("下载", ((Spinner) activity.findViewById(R.id.adTypeSp)).getSelectedItem());
        assertEquals("横版视频", ((Spinner) activity.findViewById(R.id.crtSizeSp)).getSelectedItem());
        assertEquals("激励", scenes.getSelectedItem());

        activity.findViewById(R.id.cancel).performClick();
        for (String key : new String[]{"pt", "cs", "scenes", "ptStr", "csStr", "scenesStr", "ifs"}) {
            assertFalse(key, MockPrefs.prefs.contains(key));
        }
        assertEquals(0, scenes.getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.isFullscreenCheckBox)).isChecked());
        assertFalse(MockFloatWindowManager.getInstance().mockOn);
        assertEquals("取消mock成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenBoxAndLogSwitchPersist() {
        ToolsActivity activity = open(3);
        activity.findViewById(R.id.isFullscreenCheckBox).performClick();
        assertEquals(1, MockPrefs.prefs.getInt("ifs", -1));
        activity.findViewById(R.id.log_switch).performClick();
        assertTrue(MockPrefs.prefs.getBoolean("needRecord", false));

        activity = open(3);
        assertTrue(((Switch) activity.findViewById(R.id.log_switch)).isChecked());
        activity.findViewById(R.id.log_switch).performClick();
        assertFalse(MockPrefs.prefs.getBoolean("needRecord", true));
        activity = open(1);
        CheckBox fullscreen = activity.findViewById(R.id.isFullscreenCheckBox);
        assertTrue(fullscreen.isChecked());
        fullscreen.performClick();
        assertEquals(0, MockPrefs.prefs.getInt("ifs", -1));
    }

    @Test
    public void permissionRowsShowTheirStateAndFold() {
        // Android grants a normal permission that the manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        ToolsActivity activity = open(2);
        LinearLayout rows = activity.findViewById(R.id.children_group);
        assertEquals(9, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = ((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString();
            ImageView icon = rows.getChildAt(i).findViewById(R.id.item_icon);
            int expected = name.equals("INTERNET") ? R.drawable.gdt_item_select : R.drawable.gdt_item_unselect;
            assertEquals(name, expected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        ImageView arrow = activity.findViewById(R.id.header_icon);
        arrow.performClick();
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(R.drawable.gdt_arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        arrow.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(R.drawable.gdt_arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }
}
