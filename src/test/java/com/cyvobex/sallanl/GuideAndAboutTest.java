/*
 * Robolectric tests that start a registered app and walk from MainActivity to the guide pages and
 * the about page, comparing the shown text with string resources. The guide test taps each of the
 * five topic rows in turn and follows the activity that each tap starts. The about test opens the
 * menu item and checks the notice text and the two developer links.
 */
package com.cyvobex.sallanl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;

/** Read the guide, from MainActivity's guide text, and the about page, from its menu. */
public class GuideAndAboutTest extends AppTestSupport {

	@Test
	public void eachGuideTopicOpensItsOwnPage() throws Exception {
		final MainActivity main = startRegistered();
		main.findViewById(R.id.button3).performClick();
		final GuideListingActivity guide = follow(main, GuideListingActivity.class);
		final ListView topics = (ListView) guide.findViewById(R.id.guideListView);
		// Makes the ListView build its row views; without this getChildAt has no rows to return.
		shadowOf(topics).populateItems();
		// headers and texts pair up by index, and both must follow the adapter's row order.
		final int[] headers = { R.string.common, R.string.how_to_send, R.string.how_to_view_recent_notifications,
				R.string.how_to_receive, R.string.how_to_disable };
		final int[] texts = { R.string.common_guide_text, R.string.sending_guide_text, R.string.recent_guide_text,
				R.string.receive_guide_text, R.string.disable_guide_text };
		assertEquals(5, topics.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// Each row is a plain TextView, as GuideCustomArrayAdapter returns it.
			assertEquals(guide.getString(headers[i]), ((TextView) topics.getChildAt(i)).getText().toString());
			shadowOf(topics).performItemClick(i);
			// follow takes the guide's next started activity, so each pass sees only the intent
			// its own click started.
			final GuideItemActivity page = follow(guide, GuideItemActivity.class);
			assertEquals(guide.getString(headers[i]),
					((TextView) page.findViewById(R.id.guideHeaderTextView)).getText().toString());
			final LinearLayout layout = (LinearLayout) page.findViewById(R.id.guideItemLayout);
			// The guide text lives in the layout's last child, a ScrollView whose inner
			// LinearLayout holds it as its first TextView.
			final ScrollView scroll = (ScrollView) layout.getChildAt(layout.getChildCount() - 1);
			final TextView first = (TextView) ((LinearLayout) scroll.getChildAt(0)).getChildAt(0);
			assertEquals(guide.getString(texts[i]), first.getText().toString());
		}
	}

	@Test
	public void aboutPageShowsNoticeAndLinks() throws Exception {
		final MainActivity main = startRegistered();
		shadowOf(main).clickMenuItem(R.id.about_item);
		final AboutActivity about = follow(main, AboutActivity.class);
		// The notice must credit the json-simple library.
		assertTrue(((TextView) about.findViewById(R.id.noticeTextView)).getText().toString().contains("json-simple"));
		assertEquals(about.getString(R.string.gp_not_available),
				((TextView) about.findViewById(R.id.aboutTextView)).getText().toString());
		// Both developer links must be tappable through LinkMovementMethod and carry exactly one
		// URLSpan each.
		for (int id : new int[] { R.id.aboutDeveloperNameLinkTextView, R.id.aboutDeveloper2NameLinkTextView }) {
			final TextView link = (TextView) about.findViewById(id);
			assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
			final Spanned text = (Spanned) link.getText();
			assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
		}
	}
}
