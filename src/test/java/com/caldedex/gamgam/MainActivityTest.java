/*
 * Covers the launcher's store item, the grid's span count and the release of the list's adapter.
 * The store tests tap the last list item and read the data of the next started activity; they
 * change the static MarketLinks.store and declare handlers for link schemes on the shadow package
 * manager. resetStore puts GOOGLE_PLAY back after each test because that static field would
 * otherwise carry into the next. With checkActivities on, Robolectric starts only intents some
 * declared activity resolves, which is how the tests make the market and web links fail.
 */
package com.caldedex.gamgam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        MarketLinks.store = MarketLinks.Store.GOOGLE_PLAY;
    }

    /** Taps the launcher's store item and returns the address of the activity it started. */
    private String tapStoreItem() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.list);
        // The store item is taken to be the last child of the list.
        list.getChildAt(list.getChildCount() - 1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Null when no activity was started, as when neither address resolves.
        return started == null ? null : started.getDataString();
    }

    private void handle(String scheme) {
        // Declares that an activity handles ACTION_VIEW for exactly this URI, so with
        // checkActivities on an intent for it can start.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "StoreActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)), info);
    }

    @Test
    public void storeItemOpensTheMarketLink() {
        // By default the market: form is tried first and, with activity checking off, starts with
        // no handler declared.
        assertEquals("market://details?id=com.caldedex.gamgam", tapStoreItem());
    }

    @Test
    public void withNoAppForMarketLinksTheWebAddressOpens() {
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.caldedex.gamgam";
        handle(web);
        // Only the web address resolves, so the item falls back from the market link to it.
        assertEquals(web, tapStoreItem());
    }

    @Test
    public void amazonSettingOpensTheAmazonLink() {
        MarketLinks.store = MarketLinks.Store.AMAZON;
        assertEquals("amzn://apps/android?p=com.caldedex.gamgam", tapStoreItem());
    }

    @Test
    public void whenNeitherAddressOpensAToastShows() {
        shadowOf(app).checkActivities(true);
        // Nothing resolves, so no activity starts and the unable_to_open_market_link toast is left
        // as the result.
        assertNull(tapStoreItem());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonLinksMapEachPlayForm() {
        // A search q becomes s, a developer id under either developer or dev becomes s with
        // showAll=1, and a form it does not map gives an empty string.
        assertEquals("android?s=jazz", MarketLinks.toAmazonLink("search?q=jazz"));
        assertEquals("android?s=Caldedex&showAll=1", MarketLinks.toAmazonLink("developer?id=Caldedex"));
        assertEquals("android?s=Caldedex&showAll=1", MarketLinks.toAmazonLink("dev?id=Caldedex"));
        assertEquals("", MarketLinks.toAmazonLink("collection/featured"));
    }

    /** Lays the launcher out with its list twice the screen's width, the span count then computed. */
    private int spanCountForDoubleWidthList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        View list = controller.get().findViewById(R.id.list);
        // Set after create but before the first layout, so the span count is computed from twice
        // the screen width.
        list.getLayoutParams().width = 2 * DisplayUtils.getScreenWidth(app);
        controller.start().resume().visible();
        // Idling runs the layout passes posted on the main looper, after which the span count has
        // been recomputed.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) ((RecyclerView) list).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void onALargeScreenColumnsKeepTheScreensColumnWidth() {
        // Two columns of half the screen's width fit four times into a list twice its width.
        assertEquals(4, spanCountForDoubleWidthList());
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void onASmallerScreenTheSpanCountStays() {
        // On a normal screen the count stays at 2 even with the list twice the screen's width.
        assertEquals(2, spanCountForDoubleWidthList());
    }

    @Test
    public void adapterIsReleasedWhenTheListLeavesTheWindow() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
