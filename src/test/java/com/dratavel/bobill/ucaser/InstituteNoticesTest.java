/*
 * Drives the home screen's institute notice list in a signed-in MainActivity. It checks paging,
 * the institute picker, refresh, and opening a notice in a browser. It also checks the source
 * editor that validates a new notice source and rewrites the stored institute file. Each test
 * starts from Host.freshApp and Host.signIn, so the server's request log, the database helper and
 * the globals are reset first. Notice pages load off the main thread, so the helpers wait on the
 * page label and adapter contents rather than on time.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Institute notices on the home screen (FragmentMain). */
@RunWith(RobolectricTestRunner.class)
public class InstituteNoticesTest {
    /**
     * Title of the first notice on page one for the signed-in user's institute, used to tell that
     * page one has been loaded again.
     */
    private static final String ICT1 = "关于2027年元旦放假安排的通知";
    /**
     * Reassigned by relaunch, so every helper that looks up views works on the newest activity.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        Host.freshApp();
        a = Host.signIn();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The adapter items of this list are the notice titles compared in waitPage.
     */
    private ListView list() {
        return (ListView) a.findViewById(R.id.lv_tzgg);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /** Waits until the list shows page p whose first notice is first and which has n notices. */
    private void waitPage(String p, String first, int n) throws Exception {
        // All three checks are needed because pages 1/3 and 2/3 both hold 4 notices, so only the
        // first title tells them apart. A missing adapter or an empty list throws a
        // RuntimeException, which waitFor treats as not yet true.
        Host.waitFor(() -> text(R.id.txt_show_page).equals(p) && list().getAdapter().getCount() == n
                && first.equals(list().getAdapter().getItem(0)));
    }

    /**
     * Clicks the institute button before choosing, as the user would, then selects the spinner
     * item whose text matches; if none matches, nothing is selected and the next waitPage times
     * out.
     */
    private void pick(String institute) {
        click(R.id.btn_spinner_news);
        Spinner s = (Spinner) a.findViewById(R.id.spinner_tzgg);
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (institute.equals(s.getAdapter().getItem(i))) s.setSelection(i);
    }

    @Test
    public void ownInstituteShownThenPagedPickedRefreshedAndOpened() throws Exception {
        // the user's institute (计算技术研究所 from the login's college) is chosen by itself
        waitPage("1/3", ICT1, 4);
        // The button caption names the institute whose notices are shown.
        assertEquals("计算技术研究所", text(R.id.btn_spinner_news));
        click(R.id.ibtn_next_page);
        waitPage("2/3", "图书馆数据库试用通知", 4);
        // Refresh reloads from page one, so the list returns to 1/3 although page 2 was showing.
        click(R.id.ibtn_update);
        waitPage("1/3", ICT1, 4);

        click(R.id.ibtn_next_page);
        waitPage("2/3", "图书馆数据库试用通知", 4);
        // Picking another institute restarts paging at page one of that institute.
        pick("物理研究所");
        waitPage("1/3", "物理所2027年元旦放假通知", 4);
        assertEquals("物理研究所", text(R.id.btn_spinner_news));
        click(R.id.ibtn_next_page);
        waitPage("2/3", "关于液氦供应调整的通知", 4);
        click(R.id.ibtn_next_page);
        // The last page holds 2 notices, so the three pages hold 4 + 4 + 2 = 10.
        waitPage("3/3", "研究生宿舍调整通知", 2);
        // This button steps back one page, from 3/3 to 2/3.
        click(R.id.ibtn_last_page);
        waitPage("2/3", "关于液氦供应调整的通知", 4);

        // Clicking a row opens a dialog whose message is the notice body, which arrives later;
        // that is why the wait checks the message text.
        list().performItemClick(null, 0, 0);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("11月下旬液氦供应时间调整为每周二、周四。"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the notice link; the VIEW intent is not for MainActivity, so
        // Host files it in others, where lastOther finds it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = Host.lastOther();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getData().toString();
        assertTrue(url, url.startsWith("http://www.iop.cas.cn/tzgg/") && url.endsWith(".html"));
    }

    /**
     * Opens the source editor and fills it by child position: 1 is the institute name, 2 the list
     * URL, 3 the button that starts validation. Reordering the form's children breaks these
     * indexes.
     */
    private void validate(String institute, String url) throws Exception {
        click(R.id.ibtn_config);
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(1)).setText(institute);
        ((EditText) form.getChildAt(2)).setText(url);
        form.getChildAt(3).performClick();
    }

    private void refused(String institute, String url) throws Exception {
        // Counts toasts first, then waits for exactly two new ones and requires the latest to be
        // the refusal message.
        int shown = ShadowToast.shownToastCount();
        validate(institute, url);
        Host.waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
        assertEquals("验证不通过", ShadowToast.getTextOfLatestToast());
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts MainActivity again through the launcher intent and waits for the spinner, so its
     * items reflect whatever institute file is on disk at that moment.
     */
    private Spinner relaunch() throws Exception {
        a = Host.launch().get();
        Host.waitFor(() -> a.findViewById(R.id.spinner_tzgg) != null);
        return (Spinner) a.findViewById(R.id.spinner_tzgg);
    }

    @Test
    public void sourceEditorValidatesAndRewritesTheInstituteFile() throws Exception {
        waitPage("1/3", ICT1, 4);
        click(R.id.ibtn_config);
        // The editor opens filled in with the current institute.
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("计算技术研究所", ((EditText) form.getChildAt(1)).getText().toString());
        // Requests logged so far, to show that the next two refusals never reach the network.
        int asked = Host.requests().length();
        refused("", "http://www.iop.cas.cn/tzgg/");
        refused("物理研究所", "http://www.iop.cas.cn/tzgg/index_1.html");
        // Both refusals above happen before any request is sent.
        assertEquals(asked, Host.requests().length());
        // Unlike the two above, this refusal is not checked against the request count.
        refused("紫金山天文台", "http://www.pmo.cas.cn/tzgg/");

        // Same location rule as the app: the external files directory when storage is mounted,
        // else the internal one.
        File file = new File((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? a.getExternalFilesDir(null) : a.getFilesDir()) + "/tzgg.bat");
        // A valid source becomes the current institute and is stored as a name@url line.
        validate("高能所公告", "http://www.ihep.cas.cn/tzgg/");
        Host.waitFor(() -> ShadowToast.showedToast("通过验证并添加修改成功"));
        waitPage("1/3", "高能所2027年元旦放假安排", 4);
        assertEquals("高能所公告", text(R.id.btn_spinner_news));
        assertTrue(read(file).endsWith("\n高能所公告@http://www.ihep.cas.cn/tzgg/\n"));

        // Validating an existing name with a new URL replaces that entry instead of adding one.
        // The file still has 5 lines, and the entry stays last.
        validate("高能所公告", "http://www.siom.cas.cn/tzgg/");
        waitPage("1/3", "上海光机所元旦放假通知", 4);
        String list = read(file);
        assertTrue(list.contains("物理研究所@") && list.endsWith("\n高能所公告@http://www.siom.cas.cn/tzgg/\n"));
        // split drops the trailing empty string, so 5 means five entries.
        assertEquals(5, list.split("\n").length);

        // a new start reads the file back; without it the bundled raw/tzgg list is used
        assertEquals("高能所公告", relaunch().getAdapter().getItem(5));
        // With the file gone, the next start falls back to the bundled list of 5 institutes,
        // without the added one, and does not write the file again.
        assertTrue(file.delete());
        Spinner spinner = relaunch();
        assertEquals(5, spinner.getAdapter().getCount());
        assertEquals("上海光学精密机械研究所", spinner.getAdapter().getItem(4));
        assertFalse(file.exists());
    }
}
