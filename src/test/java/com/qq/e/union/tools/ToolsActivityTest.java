/*
 * Robolectric tests that drive ToolsActivity through its four tabs. AsyncTask work is held in a
 * paused executor, so each test decides through settle when requests run and when replies are
 * delivered. newProcess clears static state, so each test, and each restart simulated inside a
 * test, begins as a fresh process would. Tests that need replies call serve to start ToolsServer
 * writing into a temporary folder; the others point at a closed port, so their requests fail.
 * Preferences and the cache dir last through a whole test, which is how saved choices and cached
 * replies are checked across reopened activities.
 */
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.union.tools.devtools.MockFragment;
import com.qq.e.union.tools.devtools.SelfCheckFragment;
import com.qq.e.union.tools.util.FileUtils;
import com.qq.e.union.tools.util.MockPrefs;
import com.qq.e.union.tools.view.MockFloatWindowManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import toolsserver.ToolsServer;

/**
 * A screen of a common phone's height, so that all seven basic info rows are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ToolsActivityTest {

    /**
     * Tasks started with execute wait here until runAll, so a test can click twice while the first
     * request is still pending.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * JUnit creates this folder for each test and deletes it afterwards. The server writes
     * feedback.json and uploaded logs into it.
     */
    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    /**
     * Stays null unless serve ran, which is why stopServer checks it.
     */
    private HttpServer server;

    /**
     * Resets what a new process starts without, and points the server at a loopback port where
     * nothing listens, so every request fails and the mock tab falls back to its built-in tables.
     */
    @Before
    public void newProcess() throws Exception {
        // These statics outlive an activity within one JVM, so clearing them is what lets the next
        // open behave like a first start.
        ToolsActivity.initialized = false;
        MockPrefs.initialized = false;
        SelfCheckFragment.queried = false;
        MockFragment.ptTypes = MockFragment.crtSizeTypes = MockFragment.sceneTypes = null;
        // Undoes an earlier GDTAdSdk.init by reflection. Fields typed Boolean get false and every
        // other field gets null, which for this manager means initialized false and appId null.
        Object manager = GDTAdSdk.getGDTAdManger();
        for (Field field : manager.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            field.set(manager, Boolean.class.equals(field.getType()) ? false : null);
        }
        // try-with-resources closes the socket before the property is used, so the port was free a
        // moment ago and nothing listens on it now.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tools.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        // Applies to every AsyncTask started after this point in the test.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Starts the server replacement on a free loopback port and points tools.server at it.
     */
    private void serve() throws Exception {
        // Port 0 lets the server pick a free port. A null data path makes it read the default data
        // file, relative to the working directory.
        server = ToolsServer.start(0, received.getRoot(), null);
        System.setProperty("tools.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Background work runs first, then the main looper idles, so each onPostExecute and the UI
     * work it posts have run. The reverse order would leave finished replies undelivered.
     */
    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a fresh activity through setup. Selecting the tab starts that page's
     * loading, and settle completes it.
     */
    private ToolsActivity open(int tab) {
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        settle();
        return activity;
    }

    /**
     * A fresh start lands on tab 0 and sets the float window hidden, and pausing clears that flag.
     * The tab selected before destroy is the one the next activity opens on.
     */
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

        // No newProcess call comes in between, so whatever stored the last tab carries over to
        // this activity.
        ToolsActivity again = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        assertEquals(2, ((TabLayout) again.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(2, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
    }

    private TextView basicInfoRow(ToolsActivity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.basic_info_recycler_view);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_content);
    }

    /**
     * Without init the app id row reads "null" and the init row reads "false" in red.
     */
    @Test
    public void basicInfoShowsTheSdkStateProbedOncePerProcess() {
        ToolsActivity activity = open(0);
        assertEquals("null", basicInfoRow(activity, 1).getText().toString());
        // SDKStatus reports version "1.0" and plugin version 1, which this row expects joined as
        // 1.0.1.
        assertEquals("1.0.1", basicInfoRow(activity, 2).getText().toString());
        assertEquals("false", basicInfoRow(activity, 4).getText().toString());
        assertEquals(Color.RED, basicInfoRow(activity, 4).getCurrentTextColor());
        assertEquals("tools版本：2.4", ((TextView) activity.findViewById(R.id.tools_version)).getText().toString());

        // init stores the app id and sets initialized, yet the reopened activity still shows
        // "null": the probe runs once per process while ToolsActivity.initialized stays true.
        GDTAdSdk.init(activity, "1000000001");
        assertEquals("null", basicInfoRow(open(0), 1).getText().toString());

        // Clearing only this flag is enough to make the next open read the manager again.
        ToolsActivity.initialized = false;
        activity = open(0);
        assertEquals("1000000001", basicInfoRow(activity, 1).getText().toString());
        assertEquals("true", basicInfoRow(activity, 4).getText().toString());
        assertFalse(basicInfoRow(activity, 4).getCurrentTextColor() == Color.RED);
    }

    /**
     * No server here, so the spinners use the built-in tables, with five ad types. Confirm saves
     * the choices as ints and as labels, deletes the adnet dir, turns mock on and shows a toast.
     */
    @Test
    public void applyAndClearMockWriteAndRemoveTheirKeys() throws Exception {
        ToolsActivity activity = open(1);
        Spinner adType = activity.findViewById(R.id.adTypeSp);
        Spinner crtSize = activity.findViewById(R.id.crtSizeSp);
        Spinner scenes = activity.findViewById(R.id.scenesSp);
        assertEquals(View.VISIBLE, adType.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pt_progress_bar).getVisibility());
        assertEquals(5, adType.getCount());
        // The test expects position 2 of the built-in ad type table to save 12, while crtSize and
        // scenes save 3 and 1.
        adType.setSelection(2);
        crtSize.setSelection(3);
        scenes.setSelection(1);
        activity.findViewById(R.id.isFullscreenCheckBox).performClick();
        // getDir creates the folder if needed. The file placed inside checks that confirm deletes
        // the folder together with its contents.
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

        // Cancel removes all seven keys, ifs among them, so the fullscreen box that tab 3 shares
        // is cleared as well.
        activity.findViewById(R.id.cancel).performClick();
        for (String key : new String[]{"pt", "cs", "scenes", "ptStr", "csStr", "scenesStr", "ifs"}) {
            assertFalse(key, MockPrefs.prefs.contains(key));
        }
        assertEquals(0, scenes.getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.isFullscreenCheckBox)).isChecked());
        assertFalse(MockFloatWindowManager.getInstance().mockOn);
        assertEquals("取消mock成功！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fullscreen box on tab 3 and the one on tab 1 share the int key ifs, so a click on one
     * shows on the other. The log switch stores needRecord as a boolean that a reopened tab reads
     * back.
     */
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
        // The header arrow toggles the list between GONE and VISIBLE and swaps the up and down
        // drawables.
        ImageView arrow = activity.findViewById(R.id.header_icon);
        arrow.performClick();
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(R.drawable.gdt_arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        arrow.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(R.drawable.gdt_arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    /**
     * The second click comes while the first request still waits in the paused executor, so it is
     * refused. After settle the toast shows the reply text the server sends, and feedback.json
     * holds the star count and text that were sent.
     */
    @Test
    public void feedbackShowsTheServersReplyAndRefusesASecondSend() throws Exception {
        serve();
        ToolsActivity activity = open(0);
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) activity.findViewById(R.id.feedback_edit)).setText("好用");
        activity.findViewById(R.id.submit).performClick();
        activity.findViewById(R.id.submit).performClick();
        assertEquals("反馈中，请勿重复提交！", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        JSONObject sent = new JSONObject(FileUtils.readFile(new File(received.getRoot(), "feedback.json")));
        assertEquals(4, sent.getInt("star"));
        assertEquals("好用", sent.getString("qa_desc"));

        // A reply that arrives after the user has left the screen shows nothing.
        ActivityController<ToolsActivity> controller = Robolectric.buildActivity(ToolsActivity.class).setup();
        controller.get().findViewById(R.id.submit).performClick();
        controller.pause().stop().destroy();
        // Counting before settle shows that the late reply adds no toast.
        int toasts = ShadowToast.shownToastCount();
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * The server's tables replace the built-in ones, with three ad types. csStr is preset to a
     * label that only the built-in tables have, and the test then expects both saved ids to come
     * from the server's tables, 202 and 301.
     */
    @Test
    public void mockSpinnersCarryTheServersTables() throws Exception {
        serve();
        // A label saved from the built-in tables that the server's tables lack.
        RuntimeEnvironment.getApplication().getSharedPreferences("gdt_mock", 0).edit().putString("csStr", "横版视频").commit();
        ToolsActivity activity = open(1);
        Spinner adType = activity.findViewById(R.id.adTypeSp);
        assertEquals(3, adType.getCount());
        assertEquals("全屏视频", ((Spinner) activity.findViewById(R.id.crtSizeSp)).getItemAtPosition(0));
        assertEquals("开屏场景", ((Spinner) activity.findViewById(R.id.scenesSp)).getItemAtPosition(1));
        adType.setSelection(1);
        settle();
        activity.findViewById(R.id.confirm).performClick();
        assertEquals(202, MockPrefs.prefs.getInt("pt", -1));
        assertEquals(301, MockPrefs.prefs.getInt("cs", -1));
    }

    /**
     * The child must exist: getChildAt gives null for an index out of range, and this then throws.
     */
    private String rowTitle(ToolsActivity activity, int container, int position) {
        LinearLayout rows = activity.findViewById(container);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.item_title)).getText().toString();
    }

    /**
     * With the app id 1000000001, opening tab 3 loads that app's info, and the member rows stay
     * folded until the header arrow is clicked.
     */
    @Test
    public void selfCheckShowsTheAppsRowsThenFromTheCache() throws Exception {
        serve();
        GDTAdSdk.init(RuntimeEnvironment.getApplication(), "1000000001");
        ToolsActivity activity = open(3);
        assertEquals(View.GONE, activity.findViewById(R.id.member_info_container).getVisibility());
        activity.findViewById(R.id.header_icon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.member_info_container).getVisibility());
        assertEquals("账号ID", rowTitle(activity, R.id.member_info_container, 0));
        assertEquals("媒体状态", rowTitle(activity, R.id.media_info_container, 2));

        server.stop(0);
        // The server is down, so the rows expected here can't come from a fresh reply.
        activity = open(3);
        assertEquals("账号名称", rowTitle(activity, R.id.member_info_container, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_media_text_view).getVisibility());

        // newProcess also clears the SDK manager's app id, and after it both empty texts show and
        // no member rows are built.
        newProcess();
        activity = open(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_media_text_view).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.member_info_container)).getChildCount());
    }

    /**
     * An empty edit gives only a toast. Querying one slot twice still leaves five rows, so a
     * repeat query does not add to the container.
     */
    @Test
    public void slotQueryShowsTheSlotsRowsOrWhyNot() throws Exception {
        serve();
        ToolsActivity activity = open(3);
        EditText posEdit = activity.findViewById(R.id.pos_edit);
        View query = activity.findViewById(R.id.pos_query);
        LinearLayout rows = activity.findViewById(R.id.pos_info_container);
        query.performClick();
        assertEquals("广告位不能为空", ShadowToast.getTextOfLatestToast());

        posEdit.setText("3000000001");
        for (int i = 0; i < 2; i++) {
            query.performClick();
            settle();
            assertEquals(5, rows.getChildCount());
        }
        assertEquals("广告位名称", rowTitle(activity, R.id.pos_info_container, 2));

        // This id is not in the server's data, so the reply has no posid_info. The test then
        // expects two rows, the empty text shown and the progress bar hidden.
        posEdit.setText("3000000002");
        query.performClick();
        settle();
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_pos_text_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pos_info_progress_bar).getVisibility());
    }

    /**
     * Without tools_log files the message says none exist. Two files are merged oldest first into
     * one upload, the saved file's name comes back as the id, and the sources are deleted. A
     * failed upload shows the error string and keeps its file.
     */
    @Test
    public void uploadMergesTheLogsAndShowsTheirId() throws Exception {
        serve();
        ToolsActivity activity = open(3);
        TextView logId = activity.findViewById(R.id.log_id);
        View upload = activity.findViewById(R.id.upload_log);
        upload.performClick();
        assertEquals("日志文件不存在，请抓取日志后重试！", logId.getText().toString());

        File dir = new File(activity.getCacheDir(), "tools_log");
        File fileA = new File(dir, "A");
        File fileB = new File(dir, "B");
        FileUtils.writeFile(fileB, "B\n", false);
        FileUtils.writeFile(fileA, "A\n", false);
        // One second after the epoch makes B far older than A, which fixes the merge order to B
        // then A.
        assertTrue(fileB.setLastModified(1000));
        upload.performClick();
        upload.performClick();
        assertEquals("上传中，请勿重复提交！", ShadowToast.getTextOfLatestToast());
        settle();
        // The id is the text after the success prefix; it names the file the server saved in the
        // received folder.
        String id = logId.getText().toString().replace("日志上传成功，id为：", "");
        assertEquals("B\nA\n", FileUtils.readFile(new File(received.getRoot(), id)));
        assertFalse(fileA.exists() || fileB.exists());

        // The file is written again and the server stopped, so this upload fails.
        FileUtils.writeFile(fileA, "A\n", false);
        server.stop(0);
        upload.performClick();
        settle();
        assertEquals(activity.getString(R.string.msg_log_upload_error), logId.getText().toString());
        assertTrue(fileA.exists());
    }
}
