/*
 * Covers the web-page screens reached from the main activity's tabs. The pre-alerts tab posts the
 * signed-in account to its page, the gold box tab loads its page, and the more tab opens links,
 * the rating page and a support mail. A custom shadow records what a WebView posts, and a shared
 * helper checks that the Back and Forward menu items drive the web view's history. Signed out,
 * pre-alerts start the sign-in and ignore navigation, and on a screen of their own they close it.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.trackingapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the posting shadow for WebViews in this class, so that postUrl calls end up in its
 * static fields.
 */
@Config(shadows = WebPagesTest.PostingWebView.class)
public class WebPagesTest extends AppHost {

	// Keeps what a WebView posts
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * These fields hold only the most recent post, so a test reads them right after the post
		 * it expects.
		 */
		static String url, data;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostingWebView.url = url;
			// The body is decoded with the platform default charset, which is enough for the ASCII
			// form fields asserted below.
			data = new String(postData);
		}
	}

	private MainActivity activity;

	/**
	 * Builds the main activity afresh, selects the tab at the given index (1 pre-alerts, 2 gold
	 * box, 3 more in these tests) and returns the fragment shown. It also stores the activity that
	 * click and backAndForward use.
	 */
	private SherlockFragment tab(int index) {
		activity = main(null);
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		return (SherlockFragment) shown(activity);
	}

	/**
	 * Two pushed history entries give the web view somewhere to go back and forward to. Each menu
	 * item must then call the matching method exactly once.
	 */
	private void backAndForward(SherlockFragment fragment, WebView webView) {
		ShadowWebView web = shadowOf(webView);
		web.pushEntryToHistory("https://www.example.com/a");
		web.pushEntryToHistory("https://www.example.com/b");
		MenuBuilder menu = new MenuBuilder(activity);
		// The fragment fills a fresh menu, whose items are then found by ids equal to their title
		// string resources.
		fragment.onCreateOptionsMenu(menu, null);
		fragment.onOptionsItemSelected(menu.findItem(R.string.goback));
		assertEquals(1, web.getGoBackInvocations());
		fragment.onOptionsItemSelected(menu.findItem(R.string.goforward));
		assertEquals(1, web.getGoForwardInvocations());
	}

	@Test
	public void preAlertsPostTheAccountToTheirPage() throws Exception {
		signIn("GUA", "123456", "secret");
		MyPreAlertsFragment.SubMyPreAlertsFragment preAlerts = (MyPreAlertsFragment.SubMyPreAlertsFragment) tab(1);
		assertEquals(app().getString(R.string.PreAlerts_URL), PostingWebView.url);
		// The post is form-encoded in this order: the password's MD5, the user, the gateway, the
		// target page and language code 1.
		assertEquals("pwd=" + Utilities.md5("secret") + "&usr=123456&gtw=GUA&redirectPage=MyPreAlerts.aspx&userLanguage=1",
				PostingWebView.data);
		backAndForward(preAlerts, preAlerts.webView);
	}

	@Test
	public void preAlertsSignedOutOpenTheSignIn() throws Exception {
		activity = main(null);
		// The intent started while the main activity was built is taken first, so the next one
		// checked comes from selecting the pre-alerts tab.
		nextStarted();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		SherlockFragment preAlerts = (SherlockFragment) shown(activity);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// with no page, Back and Forward do nothing
		MenuBuilder menu = new MenuBuilder(activity);
		preAlerts.onCreateOptionsMenu(menu, null);
		// With no page loaded, both items report that they were not handled.
		assertFalse(preAlerts.onOptionsItemSelected(menu.findItem(R.string.goback)));
		assertFalse(preAlerts.onOptionsItemSelected(menu.findItem(R.string.goforward)));

		// on a screen of their own, that screen closes
		MyPreAlertsFragment screen = Robolectric.buildActivity(MyPreAlertsFragment.class).setup().get();
		screen.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new MyPreAlertsFragment.SubMyPreAlertsFragment()).commit();
		// Pending transactions run now, so the fragment is attached before isFinishing is read.
		screen.getSupportFragmentManager().executePendingTransactions();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void goldBoxShowsItsPage() throws Exception {
		signIn("GUA", "123456", "secret");
		GoldBoxFragment.SubGoldBoxFragment goldBox = (GoldBoxFragment.SubGoldBoxFragment) tab(2);
		// The gold box page is loaded by URL rather than posted, so the last loaded URL is checked
		// instead of the posting shadow.
		assertEquals(app().getString(R.string.Amazon_URL), shadowOf(goldBox.webView).getLastLoadedUrl());
		backAndForward(goldBox, goldBox.webView);
	}

	/**
	 * Clicks a view of the current activity and returns the next started intent. tab must run
	 * first, since it sets activity.
	 */
	private Intent click(int button) {
		activity.findViewById(button).performClick();
		return nextStarted();
	}

	@Test
	public void moreOpensTheLinksAndTheSupportMail() throws Exception {
		signIn("GUA", "123456", "secret");
		tab(3);
		// The address joins gateway and account number with a hyphen, and the same text ends the
		// support mail's subject.
		assertEquals("GUA-123456", ((TextView) activity.findViewById(R.id.address_txt)).getText().toString());
		// Link buttons pass their target in a "url" extra, while the video and rating buttons
		// carry the URI as the intent's data.
		assertEquals("http://facebook.com/example", click(R.id.facebook_bt).getStringExtra("url"));
		assertEquals("http://mobile.twitter.com/example", click(R.id.twitter_bt).getStringExtra("url"));
		assertEquals(app().getString(R.string.MyAeroWeb), click(R.id.solbenix_bt).getStringExtra("url"));
		assertEquals(app().getString(R.string.Amazon_URL), click(R.id.goldbox_bt).getStringExtra("url"));
		assertEquals(Uri.parse(app().getString(R.string.YoutubeWeb)), click(R.id.youtube_bt).getData());
		assertEquals(Uri.parse(app().getString(R.string.GooglePlay)), click(R.id.rate_bt).getData());
		Intent mail = click(R.id.support_bt);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { app().getString(R.string.Mail_Support) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app().getString(R.string.Settings_Subject) + " - GUA-123456", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theMoreScreenShowsItsButtons() throws Exception {
		signIn("GUA", "123456", "secret");
		// Built directly as an activity, the more screen fills the same address field from the
		// signed-in account.
		MoreFragment more = Robolectric.buildActivity(MoreFragment.class).setup().get();
		assertEquals("GUA-123456", ((TextView) more.findViewById(R.id.address_txt)).getText().toString());
	}

	@Test
	public void webPageShowsItsUrl() {
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
				new Intent().putExtra("url", "https://www.example.com/page")).setup().get();
		// The page screen loads exactly the URL given in its "url" extra.
		assertEquals("https://www.example.com/page", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
