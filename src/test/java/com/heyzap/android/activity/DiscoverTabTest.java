/*
 * Checks that DiscoverTab shows suggested games from the stub server's popular discovery stream.
 * The tab runs as the only tab of Host, a TabActivity that uses the hub's layout, so it has a tab
 * host parent to run inside.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** A tab host of the hub's layout, with the discover tab as its one tab. */
	public static class Host extends TabActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The checkin_hub layout supplies the TabHost that getTabHost looks up. Adding a tab
			// whose content is an intent starts DiscoverTab as a child activity.
			setContentView(R.layout.checkin_hub);
			getTabHost().addTab(getTabHost().newTabSpec("discover").setIndicator("Discover")
					.setContent(new Intent(this, DiscoverTab.class)));
		}
	}

	@Test
	public void showsTheSuggestedGames() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// The game list arrives asynchronously, so the test polls the whole decor view for the row
		// text before it checks which request was made.
		StandIn.await(() -> Screen.find(host.getWindow().getDecorView(), "Bob plays Block Drop") != null);

		assertEquals("popular", standIn.server.last("/get_games_discovery").params.get("stream_type"));
	}

}
