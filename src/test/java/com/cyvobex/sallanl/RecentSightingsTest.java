/*
 * Tests the recent-sightings path. Each test posts sightings to the server as other devices, taps
 * the recent text on MainActivity, and checks the listing's order and likes, the map that opens
 * from a row, the empty-list message, or the error toast when the server is down. openRecent waits
 * for either a started activity or a toast, because the load ends with one or the other.
 */
package com.cyvobex.sallanl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Browse recent sightings, from MainActivity's recent text. */
public class RecentSightingsTest extends AppTestSupport {

	/** Taps the recent text and waits until the load has ended. */
	private MainActivity openRecent() throws Exception {
		final MainActivity main = startRegistered();
		main.findViewById(R.id.button2).performClick();
		// Success starts the listing activity and failure shows a toast. Waiting on both keeps the
		// error test from timing out.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null, 10000);
		return main;
	}

	@Test
	public void listShowsNewestFirstAndMapCentresOnTappedRow() throws Exception {
		final double[][] points = { { 66.83, 28.66 }, { 66.76, 28.15 }, { 66.52, 29.04 } };
		for (int i = 0; i < points.length; i++) {
			// Each device token is registered before it sends a sighting, in the order other0,
			// other1, other2.
			assertEquals(200, post("/alertserver", "devicetoken=other" + i));
			assertEquals(200, post("/sallanlserver/sendobservation",
					"latitude=" + points[i][0] + "&longitude=" + points[i][1] + "&devicetoken=other" + i));
		}
		// One positive review. The expected likes below put it on the second posted sighting,
		// which lists in the middle row.
		assertEquals(200, post("/sallanlserver/reviewobservation", "choice=true&aikey=2&devicetoken=other0"));

		final ObservationListingActivity listing = follow(openRecent(), ObservationListingActivity.class);
		final ListView list = (ListView) listing.findViewById(R.id.observationListView);
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount());
		final String likes = listing.getString(R.string.likes_text);
		final String[] expectedLikes = { "0", "1", "0" };
		for (int row = 0; row < 3; row++) {
			// Rows run newest first: row r shows sighting 2 - r, so row 0 is the last posted and
			// row 2 the first.
			assertEquals(server.sightings.get(2 - row).timestamp,
					((TextView) list.getChildAt(row).findViewById(R.id.listTextViewItemDate)).getText().toString());
			assertEquals(likes + expectedLikes[row],
					((TextView) list.getChildAt(row).findViewById(R.id.listTextViewItemLikes)).getText().toString());
		}

		// Taps the middle row, the sighting posted second at 66.76, 28.15.
		shadowOf(list).performItemClick(1);
		final RecentMapViewActivity mapPage = follow(listing, RecentMapViewActivity.class);
		final GoogleMap map = ((SupportMapFragment) mapPage.getSupportFragmentManager()
				.findFragmentById(R.id.recentmapid)).getMap();
		// The map shows all three sightings, centres on the tapped one at zoom 15, and opens the
		// info window only on the tapped marker.
		assertEquals(3, map.markers.size());
		final LatLng tapped = new LatLng(66.76, 28.15);
		assertEquals(tapped, map.camera.target);
		assertEquals(15f, map.camera.zoom, 0f);
		for (Marker marker : map.markers) {
			assertEquals(marker.getPosition().equals(tapped), marker.isInfoWindowShown());
		}
		// Marker 1 belongs to the liked sighting, so its title ends in 1.
		assertEquals(likes + "1", map.markers.get(1).getTitle());
	}

	@Test
	public void noSightingsShowsEmptyMessage() throws Exception {
		// The server's data is cleared after each test, so here no sightings exist. The listing
		// still opens, but with an empty adapter.
		final ObservationListingActivity listing = follow(openRecent(), ObservationListingActivity.class);
		assertEquals(0, ((ListView) listing.findViewById(R.id.observationListView)).getAdapter().getCount());
		final RelativeLayout layout = (RelativeLayout) listing.findViewById(R.id.observationlistingMainLayout);
		// The empty message is added as the layout's last child.
		final TextView last = (TextView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(listing.getString(R.string.observations_empty), last.getText().toString());
	}

	@Test
	public void serverDownTellsError() throws Exception {
		final MainActivity main = startRegistered();
		// The server goes down after registration, so only the load fails, and no listing activity
		// is started.
		serverUp(false);
		main.findViewById(R.id.button2).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(main.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);
	}
}
