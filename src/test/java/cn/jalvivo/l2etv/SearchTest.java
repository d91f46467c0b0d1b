/*
 * Drives MainActivity's search fragment against the stub server. Typed text brings suggestions,
 * and picking one or pressing enter searches. Selecting near the end pages in more results, and
 * clicking a card opens PlayerActivity with the video as extras. type sets the box text and waits
 * 400 ms, enter sends the enter key and waits until loading clears, and shown reads the bitmap an
 * image view holds. The tests also check the order of back presses, the end-of-results and failure
 * toasts, and that replies arriving after teardown do no harm.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.leanback.widget.SearchEditText;

import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.Tools;
import cn.jalvivo.l2etv.views.CardView;
import cn.jalvivo.l2etv.views.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

/** Start, suggestions, search, open and images. */
public class SearchTest extends WithStubServer {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SearchFragment search;

    @Before
    public void start() throws Exception {
        Host.startResourcesService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        search = activity.searchFragment;
        // Waits up to 2 s for the search box to take focus.
        Host.runUntil(() -> search.searchText.isFocused(), 2000);
    }

    void type(String text) throws Exception {
        search.searchText.setText(text);
        // 400 ms of host time lets the suggestion request for the new text go out and come back.
        Host.runUntil(() -> false, 400);
    }

    void enter() throws Exception {
        search.searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits up to 5 s for the search to finish, whether it succeeds or fails.
        Host.runUntil(() -> !search.loading, 5000);
    }

    static Bitmap shown(android.widget.ImageView view) {
        // Null when the view holds no bitmap drawable, as after release.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void suggestSearchPageOpenAndRelease() throws Exception {
        // The first recorded service start must be ResourcesService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ResourcesService.class.getName(), started.getComponent().getClassName());
        assertTrue(search.searchText instanceof SearchEditText);

        type("xing");
        // The pinyin xing matches one key, whose value is the Chinese title.
        assertTrue(Host.runUntil(() -> search.keyListShowing && search.keys.size() == 1, 3000));
        assertEquals("星际旅行", search.keys.get(0).value);
        Host.runUntil(() -> false, 400);
        // A click before the next layout, when the position is unknown, picks nothing.
        search.keyListView.getAdapter().notifyDataSetChanged();
        search.keyListView.getChildAt(0).performClick();
        assertEquals("xing", search.searchText.getText().toString());
        // After 100 ms the layout has run, and the same click fills the box and starts the search.
        Host.runUntil(() -> false, 100);
        search.keyListView.getChildAt(0).performClick();
        assertEquals("星际旅行", search.searchText.getText().toString());
        // A full first page holds twenty results, and searching also hides the suggestion list.
        assertTrue(Host.runUntil(() -> search.getAdapter().size() == 20, 5000));
        assertFalse(search.keyListShowing);

        // Selecting near the end loads the short page 2, which ends the results. Text typed
        // meanwhile but not searched leaves the paging alone.
        type("shen");
        // Row 17 of 20 is near enough the end to ask for page 2. That page brings 6 more, for 26,
        // and because it is short it sets noMore.
        search.setSelectedPosition(17);
        assertTrue(Host.runUntil(() -> search.getAdapter().size() == 26, 5000));
        assertTrue(search.noMore);
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());

        Host.runUntil(() -> false, 500);
        CardView card = Host.find(activity.getWindow().getDecorView(), CardView.class);
        // Selected again while it shrinks, the card keeps its description.
        card.setSelected(true);
        card.setSelected(false);
        card.setSelected(true);
        // After 500 ms of animation the description view must be visible.
        Host.runUntil(() -> false, 500);
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(card, "desView")).getVisibility());
        android.widget.ImageView cover = Host.find(card, ImageView.class).getImageView();
        // The cover loads asynchronously, and the test allows up to 5 s.
        assertTrue(Host.runUntil(() -> shown(cover) != null, 5000));
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        Video video = new Video(intent.getExtras());
        assertEquals(Host.find(card, TextView.class).getText().toString(), video.name);
        // The hash is 32 hex digits then g2, a two-block video.
        assertTrue(video.hash.matches("[0-9a-f]{32}g2"));

        // Destroying the activity releases the cover, leaving the view without a bitmap.
        controller.pause().stop().destroy();
        assertNull(shown(cover));
    }

    @Test
    public void emptyBoxAsksNothingAndBackClosesTheListFirst() throws Exception {
        type("shen");
        assertTrue(Host.runUntil(() -> search.keyListShowing, 3000));
        // Back first closes the suggestion list and leaves the activity running.
        activity.onBackPressed();
        assertFalse(search.keyListShowing);
        assertFalse(activity.isFinishing());
        // Suggestions that come while the list is still closing keep it open.
        search.showKeysList();
        Host.runUntil(() -> false, 500);
        assertEquals(View.VISIBLE, search.keyListView.getVisibility());
        // One back closes the list again, and a second back finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Clearing the box sends no query: a second later there are no keys and the list is gone.
        type("");
        Host.runUntil(() -> false, 1000);
        assertEquals(0, search.keys.size());
        assertEquals(View.GONE, search.keyListView.getVisibility());
    }

    @Test
    public void aShortFirstPageEndsTheResultsAndAFailedOneShowsReadFailed() throws Exception {
        // This query yields 13 results, fewer than a page, so the first page ends the results and
        // page stays 0.
        type("深海");
        enter();
        assertTrue(Host.runUntil(() -> search.getAdapter().size() == 13, 5000));
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        assertEquals(0, search.page);

        // Nothing listens on port 1.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Tools.SERVER_KEY, "http://127.0.0.1:1").commit();
        type("山居");
        // The keyboard's search action, which comes without a key event.
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.runUntil(() -> !search.loading, 5000);
        // A failed search shows the read-failed toast and keeps the 13 earlier results.
        assertEquals("读取失败", ShadowToast.getTextOfLatestToast());
        assertEquals(13, search.getAdapter().size());

        // Replies that come after the screen has gone change nothing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(Tools.SERVER_KEY, server.url()).commit();
        search.searchText.setText("深海");
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        controller.pause().stop().destroy();
        Host.runUntil(() -> false, 1000);
    }
}
