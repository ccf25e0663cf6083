/*
 * Adapts play-friends user rows for the people tab by checking the game before a request or accept
 * reaches the parent handler. The game must be installed and have a game identity. A missing
 * install opens a dialog whose confirm action logs analytics, registers the install click with the
 * server and opens the market page. A missing identity opens the network selector for the game,
 * with this row's username as stream_owner.
 */
package com.heyzap.android.feedlette;

import android.content.Intent;

import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.dialog.PlayFriendsNotInstalledDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PeopleTabPlayFriendsUserFeedlette extends PlayFriendsUserFeedlette {
	public PeopleTabPlayFriendsUserFeedlette(JSONObject user_obj, Game game)
	throws JSONException {
		super(user_obj, game);
	}

	@Override
	public void onRequest(ViewHolder holder) {
		// The checks run in order, so an uninstalled game gets the install dialog even if it also
		// lacks an identity.
		if (!game.isInstalled()) {
			launchInstallGameDialog();
		} else if (game.getGameIdentity() == null) {
			launchPWF();			
		} else {
			super.onRequest(holder);
		}
	}

	@Override
	public void onAccept(ViewHolder holder) {
		if (!game.isInstalled()) {
			launchInstallGameDialog();
		} else if (game.getGameIdentity() == null) {
			launchPWF();
		} else {			
			super.onAccept(holder);
		}
	}

	public void launchInstallGameDialog() {
		Runnable launchMarket = new Runnable() {
			public void run() {
				Analytics.event("play-friends-people-not-installed-dialog-goto-market");
				HeyzapRequestParams params = new HeyzapRequestParams(
						"packageName", game.getPackageName());
				// The package is recorded as a known game package and the click is posted with
				// source pwf-people before the market page opens.
				com.heyzap.android.model.Package.addKnownGamePackage(game.getPackageName());
				params.put("source", "pwf-people");
				HeyzapRestClient.post(getContext(), "register_install_button_clicked",
						params);
				game.launchMarketPage(getContext());
			}
		};
		Runnable onDismiss = new Runnable() {
			public void run() {
				Analytics.event("play-friends-people-not-installed-dialog-cancel");

			}
		};
		// This event fires on every show, while the launch and dismiss events fire only from the
		// dialog's callbacks.
		Analytics.event("play-friends-not-installed-dialog-shown");
		final PlayFriendsNotInstalledDialog dialog = new PlayFriendsNotInstalledDialog(
				getContext(), CurrentUser.get().getLargeStreamIcon(), game,
				launchMarket, onDismiss);
		dialog.show();
	}

	public void launchPWF() {
		Analytics.event("play-friends-launched-no-username");
		Intent i = new Intent(getContext(), PlayFriendsNetworkSelector.class);
		i.putExtra("game", game);
		i.putExtra("stream_owner", username);
		getContext().startActivity(i);
	}
}
