/*
 * Drives the score and evaluation screens of a signed-in MainActivity through the navigation
 * drawer, asserting on list rows, summary texts, toasts and dialogs. open() selects a drawer item
 * and lets the fragment load, and rate() plays one rating dialog through. starRequests() reads
 * back the requests Host recorded for "/course/stars", so each test can check both what the user
 * saw and what was sent.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanScore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Scores with the star rating, and one-tap course evaluation. */
@RunWith(RobolectricTestRunner.class)
public class ScoreAccessTest {
    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /**
     * Selects the item through onNavigationItemSelected, as a drawer tap would. Host.pump and 100
     * ms of main-looper idling let posted work finish before the fragment in fragment_main is
     * read.
     */
    private static View open(MainActivity a, int navId) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(navId));
        Host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a.getFragmentManager().findFragmentById(R.id.fragment_main).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsScoresWithCreditWeightedMean() throws Exception {
        MainActivity a = Host.signIn();
        View v = open(a, R.id.nav_score);
        assertEquals(a.getString(R.string.score_fragment), a.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) v.findViewById(R.id.listView_score);
        // Six score rows arrive for the signed-in user.
        assertEquals(6, list.getAdapter().getCount());
        BeanScore pass = (BeanScore) list.getAdapter().getItem(4);
        assertEquals("学术道德与写作规范", pass.getTitle());
        assertEquals("通过", pass.getScore());
        // "通过" is left out: (88*3 + 92*3 + 85*1 + 79*2 + 90*2) / 11 = 87.545...
        assertEquals("87.55", text(v, R.id.score_mean));
        // The credit field holds 11, the same sum the mean divides by, so the pass-graded course's
        // credit is not counted.
        assertEquals(11.0, Double.parseDouble(text(v, R.id.credit_mean)), 0.0);
        // getChildAt reads the laid-out row views, so this also checks that the first record is
        // bound into the title and score fields.
        assertEquals("数值分析", text(list.getChildAt(0), R.id.title));
        assertEquals("88", text(list.getChildAt(0), R.id.score));
    }

    /**
     * Depth-first search that returns root itself if it matches, else the first match among the
     * children in order, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row's rating button, chooses the stars (none if 0) and confirms. */
    private static void rate(ListView list, int row, int stars) {
        list.getChildAt(row).findViewById(R.id.btn_like).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must be the row's course title, which ties the dialog to the tapped
        // row.
        assertEquals(((BeanScore) list.getAdapter().getItem(row)).getTitle(), shadowOf(d).getMessage().toString());
        // Leaving the rating untouched for 0 tests the dialog's own starting value.
        if (stars > 0) find(d.getWindow().getDecorView(), RatingBar.class).setRating(stars);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    /**
     * Keeps only the bodies of recorded requests to the star path, in recorded order.
     */
    private static List<JSONObject> starRequests() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = Host.requests();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").equals("/course/stars")) {
                out.add(all.getJSONObject(i).getJSONObject("body"));
            }
        }
        return out;
    }

    @Test
    public void ratingNeedsAStarAndIsAcceptedOncePerCourse() throws Exception {
        MainActivity a = Host.signIn();
        ListView list = (ListView) open(a, R.id.nav_score).findViewById(R.id.listView_score);
        String refused = "请给予每一位辛勤的园丁至少一颗星";

        // A zero-star confirm is refused at once with a toast.
        rate(list, 0, 0);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        rate(list, 0, 4);
        // An accepted rating is answered later, so the test waits for the toast rather than
        // reading it at once.
        Host.waitFor(() -> "已为\"数值分析\"打分：4颗星".equals(ShadowToast.getTextOfLatestToast()));
        // a new dialog shows no stars, so confirming it at once is refused too
        rate(list, 1, 0);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A second rating of the same course is still sent, and the reply reports it as already
        // rated.
        rate(list, 0, 2);
        Host.waitFor(() -> "已评价过了，无需再评价".equals(ShadowToast.getTextOfLatestToast()));

        List<JSONObject> sent = starRequests();
        // Only the two confirmed ratings with stars were sent; the refused zero-star confirms sent
        // nothing. courseID carries the title and support_index the stars.
        assertEquals(2, sent.size());
        assertEquals("数值分析", sent.get(0).getString("courseID"));
        assertEquals(4, sent.get(0).getInt("support_index"));
        assertEquals("数值分析", sent.get(1).getString("courseID"));
        assertEquals(2, sent.get(1).getInt("support_index"));

        // with the network down a rating gets no reply and nothing is shown
        Host.offline(() -> {
            rate(list, 2, 3);
            // The sleep and pump give any reply time to arrive, yet the latest toast must still be
            // the earlier one.
            Thread.sleep(500);
            Host.pump();
        });
        assertEquals("已评价过了，无需再评价", ShadowToast.getTextOfLatestToast());
    }

    private static String latestMessage() {
        // String.valueOf turns a missing message into "null", so waitFor keeps polling instead of
        // failing on null.
        CharSequence m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return String.valueOf(m);
    }

    @Test
    public void oneTapEvaluationReportsHowManyCoursesWereEvaluated() throws Exception {
        MainActivity a = Host.signIn();
        View button = open(a, R.id.nav_access).findViewById(R.id.btn_access);
        assertEquals(a.getString(R.string.access_fragment), a.getSupportActionBar().getTitle().toString());
        button.performClick();
        // The first tap evaluates five courses. The second finds none left and reports 0, and the
        // dialog stays showing.
        Host.waitFor(() -> "已成功评教：共5门课".equals(latestMessage()));
        button.performClick();
        Host.waitFor(() -> "已成功评教：共0门课".equals(latestMessage()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
