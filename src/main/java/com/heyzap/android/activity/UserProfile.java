/*
 * Shows one user's profile: a header with cover image, icon, name, bio, counts, badge and friend
 * grids, and action buttons, above a paged stream feed inside the same list. onCreate finds the
 * user from a parcelled "user" extra, a URI path segment or a "username" extra. It tries
 * ModelCache before fetching from the server through loadUser. setUser then runs init, which picks
 * the visible, private or failure layout, and precacheObjects, which warms model caches for the
 * games and people shown. The shared user and username fields are read through getProfileUser, and
 * followButton and feed point into whichever layout was built last. Actions launch other
 * activities, often for a result, and onActivityResult routes their request and result codes back
 * into posting, bio updates, image changes or a full refresh.
 */
package com.heyzap.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.dialog.UserBlockDialog;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.GroupedStreamFeedletteFactory;
import com.heyzap.android.feedlette.SpinnerFeedlette;
import com.heyzap.android.feedlette.ViewPool;
import com.heyzap.android.image.DynamicImage;
import com.heyzap.android.image.FakeImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageTask;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.BadgeMini;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.GameMini;
import com.heyzap.android.model.GroupableStreamItem;
import com.heyzap.android.model.ModelCache;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserMini;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.provider.UserAutocompleteProvider;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ImageUtils;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.RequestCache;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapButton;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.MultiStateProfileButton;
import com.heyzap.android.view.MultiStateProfileButton.ButtonState;
import com.heyzap.android.view.SmartImageGridView;
import com.heyzap.android.view.WebFeedView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Screen displays a stream showing all of the checkins of a particular user.
 * The user can be determined either from an attached parcel from the intent,
 * or an intent extra specifying username. The user object is loaded from the
 * server in the case of the latter.
 * <p/>
 * The layout of the view includes a "sub header" -- the layout which comes
 * before the actual stream in the ListView, but is also part of the ListView so
 * that scrolling feels right.
 * <p/>
 * For the logged in user, this acts as the "you" screen.
 *
 */
public class UserProfile extends HeyzapActivity {

    /**
     * Menu flags are distinct powers of two, so getMenuOptions can OR them into one int and
     * onPrepareOptionsMenu can test each with a bitwise AND. The same values serve as menu item
     * ids, which onOptionsItemSelected switches on, and as the menu order argument.
     */
    public static final int UD_MENU_REFRESH = 1;
    public static final int UD_MENU_REPORT_USER = 2;
    public static final int UD_MENU_REMOVE_FOLLOWER = 4;
    public static final int UD_MENU_UNFOLLOW = 8;
    public static final int UD_MENU_BLOCK_USER = 16;

    /**
     * Request codes given to startActivityForResult; onActivityResult compares requestCode against
     * them to decide which flow just returned.
     */
    protected static final int PROFILE_POST = 61;
    protected static final int BIO_POST = 62;
    protected static final int COVER_GALLERY_VIEW = 63;
    protected static final int PROFILE_GALLERY_VIEW = 64;
    private static final int COVER_WIDTH = 500;
    /**
     * Shown in the bio view when an empty bio is posted, and passed to the text entry form as its
     * placeholder.
     */
    private static final String BIO_PLACEHOLDER = "Describe yourself...";
    /**
     * Maximum bio length handed to the text entry form by onBioClick and by the retry path in
     * doBioPost.
     */
    private static final int MAX_BIO_LENGTH = 100;
    /**
     * Result code the text entry form returns on completion; onActivityResult needs it together
     * with BIO_POST or PROFILE_POST before it reads the "text" extra.
     */
    private static final int TEXT_ENTRY_DONE = 611;
    /**
     * Server "status" value on which the loadUser and onFollow handlers call finish() to close the
     * screen.
     */
    private static final int NOT_VISIBLE_ERROR_CODE = 517;
    /**
     * Image type codes passed to onGetImageFromGallery and received back in onImageChange as
     * imageType; only COVER_IMAGE_CHOSEN_RESULT is tested there, so any other value is handled as
     * a profile image.
     */
    private static final int PROFILE_IMAGE_CHOSEN_RESULT = 711;
    private static final int COVER_IMAGE_CHOSEN_RESULT = 611;
    /**
     * Result code a gallery returns after the owner picks one of their existing images as the new
     * default; the chosen id comes back in the "image_id" extra.
     */
    private static final int DEFAULT_IMAGE_CHANGED = 4040;
    /**
     * Request code for the login started by onFollow; when it returns, onActivityResult clicks
     * followButton again if the viewer is now registered.
     */
    private static int FOLLOW_REQUEST = 21;
    private static int REQUEST_FOLLOW_REQUEST = 21;
    /**
     * Result code a gallery returns when the owner asks to add a new picture; onActivityResult
     * then opens the profile or cover image chooser, based on which gallery request is returning.
     */
    private int ADD_PICTURE_RESULT = 4141;

    /**
     * Profile being shown; getProfileUser fills it lazily from ModelCache using username, so code
     * that needs the user should go through that method.
     */
    protected User user;
    protected String username;
    protected WebFeedView feed;
    /**
     * Stamped each time a user is set with a relayout and each time loadUser parses a response.
     */
    protected Time lastRefresh;
    /**
     * Read once in onCreate, before any layout work, to decide whether the header bar is shown.
     */
    protected Boolean showHeaderBar = true;
    /**
     * setupVisibleLayout loads the stream from feedEndpoint; loadUser fetches the profile JSON
     * from dataEndpoint with a for_username parameter.
     */
    protected String feedEndpoint = "/in_game_api/grouped_stream/grouped_user_v2";
    protected String dataEndpoint = "get_user_data";
    /**
     * Created and added as a list header the first time setupVisibleLayout runs; later runs swap
     * its single child instead of adding another header to the list.
     */
    private LinearLayout headerContainerView = null;
    /**
     * Worked out in init and reported with every analytics event as "is_visible".
     */
    private boolean isVisibleToCurrentUser = true;
    /**
     * Points at the header's profile_button or the private layout's private_profile_button,
     * whichever layout was set up last; onActivityResult clicks it after login and onUnfollow
     * resets its state.
     */
    MultiStateProfileButton followButton = null;

    /**
     * Strong references to precached models, so that they aren't GC'd while this layout is still open.
     */
    private ArrayList<Object> strongRefs = new ArrayList<Object>();


    // -------------------------
    // -- Standard Android Methods
    // -------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first; the content view and every findViewById below depend on
        // the activity being set up.
        super.onCreate(savedInstanceState);

        // Created before any setUser call, because setUser and the loadUser handler stamp it with
        // setToNow.
        this.lastRefresh = new Time();

        // Must come before setUser, since init and the setup methods look up views from this
        // layout.
        setContentView(R.layout.user_profile);

        if (showHeaderBar)
            showHeaderBar();

        Intent intent = getIntent();

        // Search intents are bounced off to GameSearch.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Search intents are handed to GameSearch with the same extras, and this screen
            // finishes without loading any user.
            Intent i = new Intent(this, GameSearch.class);
            i.setAction(Intent.ACTION_SEARCH);
            i.putExtras(intent);

            startActivity(i);
            finish();
        } else {
            // Decide whether we want to load a full user (from previous activity) or to load by username.
            Bundle extras = intent.getExtras();
            // Order of sources: a parcelled "user" extra wins, then the first path segment of the
            // intent URI, then the "username" extra; with none of them, nothing is loaded and the
            // inflated layout stays as it is.
            if (extras != null && extras.containsKey("user")) {
                this.user = extras.getParcelable("user");
            }

            // A parcelled user is laid out at once, with no network request before the first draw.
            if (this.user != null) {
                this.username = user.getUsername();
                setUser(this.user, true);
            } else if (intent.getData() != null || intent.hasExtra("username")) {
                if (intent.getData() != null) {
                    // For a URI whose path is /someone/feed, the first segment gives the username
                    // "someone".
                    this.username = getIntent().getData().getPathSegments().get(0);
                } else {
                    this.username = getIntent().getStringExtra("username");
                }

                // We got a username, let's load the user from ModelCache. If it's not there yet, we'll load it from
                // the server.
                User mcUser = ModelCache.getUser(this.username);

                // On a cache miss loadUser runs in blocking mode, so the handler shows
                // "Loading..." until the response arrives; on a hit the profile is laid out
                // straight from the cache.
                if (mcUser == null) {
                    loadUser(username, true);
                } else {
                    setUser(mcUser, true);
                }

            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // feed stays null until setupVisibleLayout has run, as with the private or failure layouts
        // or a pending load. Redrawing on resume picks up icon changes made while another screen
        // was open.
        if (feed != null) {
            feed.redrawFeedlettes();
        }
    }


    // -------------------------
    // -- Constructor Methods
    // -------------------------

    /**
     * Called after a user is loaded or set manually.
     */
    protected void setUser(User aUser, Boolean refreshLayout) {
        // Registered viewers are sent away from users flagged as not visible. finish() only
        // schedules the close, so the rest of this method still runs.
        if (CurrentUser.isRegistered() && !aUser.isVisible()) {
            finish();
        }

        // Both fields are replaced before init, because init and every setup method read the user
        // back through getProfileUser.
        this.user = aUser;
        username = aUser.getUsername();

        // With refreshLayout false, as in onFollow, only the fields and the title change, and the
        // current layout and feed are left alone.
        if (this.user != null && refreshLayout) {
            init();
            precacheObjects();
            this.lastRefresh.setToNow();
        }
        if (this.user != null)
            this.setTitle(this.user.getDisplayName());
    }

    /**
     * Clearing both fields makes getProfileUser return null, since its cache fallback needs a
     * username.
     */
    protected void clearUser() {
        this.user = null;
        this.username = null;
    }

    /**
     * Fetches profile JSON for the username from dataEndpoint. The handler writes the shared user
     * field and then relays out through setUser(user, true), so a reload rebuilds the header and
     * restarts the feed.
     */
    protected void loadUser(String username, boolean blocking) {
        HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A NOT_VISIBLE_ERROR_CODE status closes the screen before any profile
                    // parsing.
                    if (response.has("status") && response.getInt("status") == NOT_VISIBLE_ERROR_CODE) {
                        finish();
                        return;
                    }

                    JSONObject profile = response.getJSONObject("profile");
                    // A JSONException on this line or the one above leaves the previous user in
                    // place, so a failed parse on refresh keeps showing the old data.
                    user = User.createOrUpdate(profile);
                    lastRefresh.setToNow();
                    // When the fetched profile is the signed-in user's own, the same response also
                    // refreshes CurrentUser.
                    if (CurrentUser.matchesUsername(user.getUsername())) {
                        CurrentUser.setFromJson(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If no user exists after parsing, the failure path runs; otherwise even a user
                // kept from before the failed parse is laid out again.
                if (user != null) {
                    setUser(user, true);
                } else {
                    onFailure(new RuntimeException("user not found"));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A failure only changes the layout when nothing was ever loaded, so a failed
                // refresh keeps the existing profile on screen.
                if (user == null) {
                    setupFailureLayout();
                }
            }
        };

        // In blocking mode, an existing profile with a feed clears and reloads the feed so its own
        // loading state shows; on a first load the handler shows "Loading..." instead.
        // Non-blocking calls show neither.
        if (blocking) {
            if (user != null && feed != null) {
                feed.clearAndReload();
            } else {
                responseHandler.setLoadingText(this, "Loading...");
            }
        }

        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("for_username", username);
        HeyzapRestClient.get(this, dataEndpoint, params, responseHandler);
    }

    @Override
    /** Handles the results of text entry, login and image gallery activities. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees the result first; the branches below are tested in order, and only
        // the first match runs.
        super.onActivityResult(requestCode, resultCode, data);

        // Empty bio text is still posted, because doBioPost handles the empty case by showing the
        // placeholder.
        if (requestCode == BIO_POST && resultCode == TEXT_ENTRY_DONE) {
            String text = data.getExtras().getString("text");
            doBioPost(text);
        } else if (requestCode == PROFILE_POST && resultCode == TEXT_ENTRY_DONE) {
            String text = data.getExtras().getString("text");
            boolean postFacebook = data.getExtras().getBoolean("facebook",
                    false);
            boolean postTwitter = data.getExtras()
                    .getBoolean("twitter", false);
            // Empty wall posts are dropped here without a message.
            if (text.length() > 0)
                doProfilePost(text, postFacebook, postTwitter);

        } else if (requestCode == FOLLOW_REQUEST) {
            if (CurrentUser.isRegistered() && followButton != null)
                followButton.performClick();


        } else if (resultCode == ADD_PICTURE_RESULT) {
            if (requestCode == PROFILE_GALLERY_VIEW) {
                onChooseProfileImage(null);
            } else if (requestCode == COVER_GALLERY_VIEW) {
                onChooseCoverImage(null);
            }

        } else if ((requestCode == PROFILE_GALLERY_VIEW || requestCode == COVER_GALLERY_VIEW) && resultCode == DEFAULT_IMAGE_CHANGED) {
            if (data != null) {
                if (data.hasExtra("image_id")) {
                    SmartImageView imageView = null;
                    DynamicImage dynImage = null;
                    switch (requestCode) {
                        case PROFILE_GALLERY_VIEW:
                            // The header icon switches to FIT_CENTER and loads the large size of
                            // the chosen image.
                            imageView = (SmartImageView) findViewById(R.id.icon);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            SmartImageView statusUpdateIcon = (SmartImageView) findViewById(R.id.user_icon);

                            dynImage = new DynamicImage(data.getStringExtra("image_id"), "large");

                            // The image cache and the request cache are cleared so the feed and
                            // later requests fetch the new icon, not cached copies of the old one.
                            WebImage.clearCache();
                            RequestCache.instance().clear();
                            // The profile user and CurrentUser both get the new id and drop their
                            // stream icons, and the feed is redrawn so its items show the new
                            // icon.
                            User user = getProfileUser();
                            user.setProfileImageId(data.getStringExtra("image_id"));
                            user.clearStreamIcons();

                            feed.redrawFeedlettes();

                            CurrentUser.get().clearStreamIcons();
                            CurrentUser.get().setProfileImageId(data.getStringExtra("image_id"));

                            // The status bar icon, when present, gets the mini size with the
                            // stream icon filter.
                            if (statusUpdateIcon != null) {
                                DynamicImage smDynImage = new DynamicImage(data.getStringExtra("image_id"), "mini");
                                smDynImage.addFilter(new Filters.StreamUserIconFilter(42));
                                statusUpdateIcon.setImage(smDynImage);
                            }

                            userProfileAnalyticsEvent("profile-image-default-changed", null);
                            break;
                        // The cover case updates the banner and CurrentUser's cover id only; the
                        // profile user model is not touched here.
                        case COVER_GALLERY_VIEW:
                            imageView = (SmartImageView) findViewById(R.id.banner);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            dynImage = new DynamicImage(data.getStringExtra("image_id"), "big");

                            CurrentUser.get().setCoverImageId(data.getStringExtra("image_id"));
                            userProfileAnalyticsEvent("cover-image-default-changed", null);
                            break;
                    }

                    // The new image is applied only after one of the two cases has set both the
                    // view and the image.
                    if (imageView != null && dynImage != null) {
                        imageView.setImage(dynImage);
                    }

                } else {
                    this.onRefresh();
                }
            }


        } else if (resultCode != RESULT_CANCELED && requestCode != BIO_POST && requestCode != PROFILE_POST && requestCode != TEXT_ENTRY_DONE && requestCode != PROFILE_IMAGE_CHOSEN_RESULT) {
            this.onRefresh();
        }
    }

    /**
     * Picks one of three layouts: no user gives the failure layout, and a user gives the visible
     * or the private layout depending on the visibility rule.
     */
    public void init() {
        User user = getProfileUser();
        if (user != null) {
            // Handle private user display
            this.isVisibleToCurrentUser = this.isCurrentUserProfile() || !user.isPrivate() || (user.isPrivate() && user.isFollowing());
            if (this.isVisibleToCurrentUser) {
                this.setupVisibleLayout(true);
            } else {
                this.setupPrivateLayout();
            }
        } else {
            this.setupFailureLayout();
        }
    }

    /**
     * Only the empty state stays on screen; the main and private frames are hidden.
     */
    public void setupFailureLayout() {
        findViewById(R.id.empty_state).setVisibility(View.VISIBLE);
        findViewById(R.id.main_frame).setVisibility(View.GONE);
        findViewById(R.id.private_frame).setVisibility(View.GONE);
    }

    // Display a message on the screen showing that this user's information is private.
    // Allow the user to request to follow the private user, if we have not already done so.
    public void setupPrivateLayout() {
        // Logged before the layout switch, so the event carries is_visible=false, which init set
        // just before calling this.
        this.userProfileAnalyticsEvent("private-view", null);

        findViewById(R.id.main_frame).setVisibility(View.GONE);
        findViewById(R.id.private_frame).setVisibility(View.VISIBLE);
        // The private frame shows together with the empty state, while the main frame and its feed
        // stay hidden.
        findViewById(R.id.empty_state).setVisibility(View.VISIBLE);

        // Reads the user field directly; init only calls this after getProfileUser has returned a
        // user.
        SmartImage icon = user.getIcon();

        SmartImageView iconImage = (SmartImageView) findViewById(R.id.private_icon);
        iconImage.setImage(icon, R.drawable.icon_default_people, R.drawable.icon_default_people);

        HeyzapTextView name = (HeyzapTextView) findViewById(R.id.private_user_name);
        name.setText(user.getDisplayName());


        // followButton now points at the private layout's button, so a replayed click after login
        // and onUnfollow act on this one.
        this.followButton = (MultiStateProfileButton) findViewById(R.id.private_profile_button);

        // FOLLOW_REQUESTED is shown only to a registered viewer whose request is already pending;
        // everyone else can send a request.
        if (CurrentUser.isRegistered() && user.isFollowRequested()) {
            this.followButton.setState(ButtonState.FOLLOW_REQUESTED);
        } else {
            this.followButton.setState(ButtonState.FOLLOW_REQUEST);
        }
    }

    // Display the default, visible profile layout.
    public void setupVisibleLayout(Boolean refreshHeader) {
        // Called only from init after a non-null check, so user is present here.
        User user = getProfileUser();
        float density = getBaseContext().getResources().getDisplayMetrics().density;

        findViewById(R.id.main_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.private_frame).setVisibility(View.GONE);
        findViewById(R.id.empty_state).setVisibility(View.GONE);

        SmartImageView banner = (SmartImageView) findViewById(R.id.banner);

        // The banner is set only when a cover id exists, with the default background as
        // placeholder and error image; otherwise the layout's own banner stays.
        if (user.getCoverImageId() != null) {
            DynamicImage bannerImage = new DynamicImage(user.getCoverImageId(), "big");
            banner.setImage(bannerImage, R.drawable.bg_profile_default, R.drawable.bg_profile_default, true);

        }

        // The feed request is keyed by username, so it reloads the same stream whichever source
        // the user came from.
        HeyzapRequestParams params = new HeyzapRequestParams("username", user.getUsername());

        // Populate the webfeed with the user's stream
        this.feed = (WebFeedView) findViewById(R.id.feed_view);
        // Feed setup: grouped stream items read from the "stream" JSON field, 20 items per page
        // with load-more on, cached responses, and a view pool for recycled item views.
        feed.setFeedletteFactory(new GroupedStreamFeedletteFactory());
        feed.setEmptyLoadedText("Nothing has happened.");
        feed.setEmptyFailedFeedlette(R.layout.failed_loading_state_2);
        feed.setStreamObjectName("stream");
        feed.setItemsPerPage(20);
        feed.setDoNotShowLoadMore(false);
        feed.setFocusable(false);
        feed.setCacheColorHint(0);
        feed.setUseCache(true);
        feed.setViewPool(new ViewPool());


        // Add the header
        if (this.headerContainerView == null) {
            this.headerContainerView = new LinearLayout(this);
            feed.addHeaderView(headerContainerView);
        }
        // With refreshHeader true, the old header contents are dropped and rebuilt from the
        // current user.
        if (refreshHeader) {
            headerContainerView.removeAllViews();
            headerContainerView.addView(this.makeHeader());
        }

        // Each call restarts the feed from its first page.
        feed.load(this.feedEndpoint, params);
    }

    /**
     * Inflates the header layout and fills it from the profile user; with no user it returns the
     * inflated layout unfilled.
     */
    public View makeHeader() {
        User user = this.getProfileUser();
        float scale = getBaseContext().getResources().getDisplayMetrics().density;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.user_profile_header, null);

        if (user != null) {
            String name = user.getDisplayName();
            HeyzapTextView nameView = (HeyzapTextView) layout.findViewById(R.id.name);
            // Long names get smaller text: 15 to 24 characters give 14sp, and 26 or more give
            // 13sp. A 20-character name gives 14sp; 14 characters or fewer, and exactly 25, keep
            // the layout's size.
            if (name.length() > 14 && name.length() < 25) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else if (name.length() > 25) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
            nameView.setText(user.getDisplayName());

            // && binds tighter than ||, so the spacer is hidden either when viewing someone else
            // who has no cover id, or when the cover id is an empty string on any profile.
            if (!isCurrentUserProfile() && user.getCoverImageId() == null || "".equals(user.getCoverImageId())) {
                layout.findViewById(R.id.spacer).setVisibility(View.GONE);
            }

            View bioLayout = layout.findViewById(R.id.bio_layout);

            // The bio row is hidden only for other users with no bio; the owner always sees it so
            // they can tap to edit.
            if (user.getBio() == null && !isCurrentUserProfile()) {
                bioLayout.setVisibility(View.GONE);
            } else {
                HeyzapTextView bio = (HeyzapTextView) layout.findViewById(R.id.bio);
                bioLayout.setVisibility(View.VISIBLE);
                if (user.getBio() != null)
                    bio.setText(user.getBio());

                // Only the owner gets the edit handler and the press highlight on the bio row.
                if (isCurrentUserProfile()) {
                    bioLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onBioClick(v);
                        }
                    });
                    bioLayout.setOnTouchListener(new HighlightOnTouchListener());
                }
            }

            // The owner sees both upload icons; the cover icon is wrapped with Utils.clickWrap.
            if (isCurrentUserProfile()) {
                layout.findViewById(R.id.profile_upload_icon).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.cover_upload_icon).setVisibility(View.VISIBLE);
                Utils.clickWrap(
                        layout.findViewById(R.id.cover_upload_icon_click_wrapper),
                        layout.findViewById(R.id.cover_upload_icon_shadow_wrapper),
                        1000
                );
            }

            SmartImage icon;

            // A profile image id is preferred and loaded at the large size; otherwise the user's
            // own icon object is used.
            if (user.getProfileImageId() != null) {
                icon = (SmartImage) new DynamicImage(user.getProfileImageId(), "large");
            } else {
                icon = user.getIcon();
            }

            SmartImageView iconImageView = (SmartImageView) layout.findViewById(R.id.icon);
            iconImageView.setShowOverlayOnClick(true);
            iconImageView.setImage(icon, R.drawable.icon_default_people, R.drawable.icon_default_people);

            // The icon opens the profile gallery only when there is an icon to show.
            if (icon != null) {
                iconImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        onProfileImageClick(arg0);
                    }
                });
            }
            // The "follows you" row shows when the profile user follows the viewer.
            if (user.isFollower()) {
                layout.findViewById(R.id.follows_layout).setVisibility(View.VISIBLE);
            }

            LinearLayout badgeContainer = (LinearLayout) layout.findViewById(R.id.badges);
            // Badge icons are 25dp squares converted to pixels with the screen density; at density
            // 2.0 each is 50 by 50 pixels.
            LinearLayout.LayoutParams badgeParam = new LinearLayout.LayoutParams((int) (25 * scale), (int) (25 * scale));


            badgeContainer.removeAllViews();
            int i = 0;
            // At most three badges are shown: i takes the values 0, 1 and 2 for the added views,
            // and the loop stops once i reaches 3.
            for (final BadgeMini badge : user.getBadges()) {
                if (i > 2) break;
                SmartImageView b = new SmartImageView(this);
                b.setImage(badge.getImage());
                badgeContainer.addView(b, badgeParam);
                i += 1;
            }
            badgeContainer.setOnTouchListener(new HighlightOnTouchListener());

            // setupProfileActionButton points followButton at this header's button; the other
            // calls fill the remaining header sections.
            this.setupProfileActionButton(layout);
            this.setupMessageButton(layout);
            this.setupAddFriendsButton(layout);
            this.setupStatusBar(layout);
            this.setupGrids(layout);

            return layout;

        }


        return layout;
    }

    /**
     * The message button is hidden for signed-out viewers, on the owner's own profile, and when
     * the user does not allow messages.
     */
    public void setupMessageButton(LinearLayout layout) {
        User user = this.getProfileUser();
        HeyzapButton button = (HeyzapButton) layout.findViewById(R.id.message_button);
        if (!CurrentUser.isRegistered() || isCurrentUserProfile() || !user.canMessage()) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        HeyzapButton inboxButton = (HeyzapButton) layout.findViewById(R.id.inbox_button);
        // The inbox button shows only on the owner's own profile; on other profiles it keeps the
        // layout's visibility.
        if (isCurrentUserProfile()) {
            inboxButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The follow button is hidden on the owner's profile. Elsewhere it shows FOLLOWING only for a
     * registered viewer who already follows this user, and FOLLOW otherwise.
     */
    public void setupProfileActionButton(LinearLayout layout) {
        this.followButton = (MultiStateProfileButton) layout.findViewById(R.id.profile_button);
        if (!isCurrentUserProfile()) {
            this.followButton.setVisibility(View.VISIBLE);
            if (CurrentUser.isRegistered() && user.isFollowing()) {
                this.followButton.setState(ButtonState.FOLLOWING);
            } else {
                this.followButton.setState(ButtonState.FOLLOW);
            }
        } else {
            this.followButton.setVisibility(View.GONE);
        }
    }

    /**
     * The add friends button shows only on the owner's own profile.
     */
    public void setupAddFriendsButton(LinearLayout layout) {
        HeyzapButton button = (HeyzapButton) layout.findViewById(R.id.add_friends_button);
        if (!isCurrentUserProfile()) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }

    public void setupStatusBar(LinearLayout layout) {
        User user = this.getProfileUser();
        float density = getBaseContext().getResources().getDisplayMetrics().density;

        View profilePostBox = layout.findViewById(R.id.status_update_bar);
        // The post box shows for registered viewers on their own profile or on the profile of
        // someone who follows them.
        if (CurrentUser.isRegistered() && (isCurrentUserProfile() || user.isFollower())) {
            profilePostBox.setVisibility(View.VISIBLE);
            final String s;
            if (isCurrentUserProfile()) {
                s = "Write something...";
            } else {
                s = "Write something to " + user.getDisplayName() + "...";
            }

            final TextView textView = (TextView) profilePostBox.findViewById(R.id.status_update_text_box);
            textView.setText(s);

            // The viewer's icon is resized to 30 scaled pixels with 3-pixel rounded corners,
            // loaded on the shared image thread pool, and placed left of the prompt text once the
            // bitmap is ready.
            if (CurrentUser.isRegistered()) {
                SmartImage icon = CurrentUser.get().getIcon();
                icon.addFilter(new Filters.Resize(Utils.getScaledSize(30), Utils.getScaledSize(30)));
                icon.addFilter(new Filters.RoundedCorners(Utils.getScaledSize(3)));
                SmartImageTask task = new SmartImageTask(getBaseContext(), icon);
                task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {

                    @Override
                    public void onComplete(Bitmap bitmap, boolean fromCache) {
                        Drawable d = new BitmapDrawable(getBaseContext().getResources(), bitmap);
                        textView.setCompoundDrawablePadding(Utils.getScaledSize(5));
                        textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    }
                });
                SmartImageView.threadPool.execute(task);
            }


            // A tap opens the text entry form with the prompt as placeholder and social sharing
            // off; its result comes back to onActivityResult as PROFILE_POST.
            profilePostBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(UserProfile.this, UserTextEntryForm.class);
                    i.putExtra("placeholder", s);
                    i.putExtra("showSocial", false);

                    startActivityForResult(i, PROFILE_POST);
                    userProfileAnalyticsEvent("profile-post-begin", null);
                }
            });
        } else {
            profilePostBox.setVisibility(View.GONE);
        }
    }


    // -------------------------
    // -- User Action Events --
    // -------------------------

    public void userProfileAnalyticsEvent(String eventName, HashMap<String, String> props) {
        // Event names are prefixed by whose profile it is: "follow" becomes "you-tab-follow" on
        // the owner's profile and "profile-page-follow" elsewhere. A props map the caller passes
        // in is filled in place with the user's counts and flags, or only "user_is_null" when no
        // user is set.
        String s;
        if (isCurrentUserProfile()) {
            s = "you-tab-" + eventName;
        } else {
            s = "profile-page-" + eventName;
        }
        if (props == null) props = new HashMap<String, String>();

        if (this.user != null) {
            props.put("number_of_games", String.valueOf(this.user.getGamesPlayingCount()));
            props.put("number_of_followers", String.valueOf(this.user.getFollowersCount()));
            props.put("number_of_following", String.valueOf(this.user.getFollowingCount()));
            props.put("private", String.valueOf(this.user.isPrivate()));
            props.put("is_follower", String.valueOf(this.user.isFollower()));
            props.put("is_following", String.valueOf(this.user.isFollowing()));
            props.put("is_visible", String.valueOf(this.isVisibleToCurrentUser));
            props.put("number_of_checkins", String.valueOf(this.user.getCheckinsCount()));
        } else {
            props.put("user_is_null", "true");
        }

        Analytics.event(s, props);
    }

    /**
     * Fills the count headers and the four image grids from the user's lists. Each grid cell opens
     * that item's screen and logs a grid click event.
     */
    public void setupGrids(LinearLayout layout) {
        User user = this.getProfileUser();
        HeyzapTextView gamesHeader = (HeyzapTextView) layout.findViewById(R.id.games_header);
        // Singular only for exactly one: 0 gives "0 Plays", 1 gives "1 Play", and 1234 gives
        // "1,234 Plays" with US English grouping, since NumberFormat uses the default locale.
        if (user.getCheckinsCount() > 1 || user.getCheckinsCount() == 0) {
            gamesHeader.setText(String.format("%s Plays", NumberFormat.getInstance().format(user.getCheckinsCount())));
        } else {
            gamesHeader.setText(String.format("%s Play", NumberFormat.getInstance().format(user.getCheckinsCount())));
        }

        HeyzapTextView followersHeader = (HeyzapTextView) layout.findViewById(R.id.followers_header);
        if (user.getFollowersCount() > 1 || user.getFollowersCount() == 0) {
            followersHeader.setText(String.format("%s Followers", NumberFormat.getInstance().format(user.getFollowersCount())));
        } else {
            followersHeader.setText(String.format("%s Follower", NumberFormat.getInstance().format(user.getFollowersCount())));
        }


        HeyzapTextView followingHeader = (HeyzapTextView) layout.findViewById(R.id.following_header);
        // The following header always uses the same wording, whatever the count.
        followingHeader.setText(String.format("%s Following", NumberFormat.getInstance().format(user.getFollowingCount())));

        SmartImageGridView gamesGrid = (SmartImageGridView) layout.findViewById(R.id.games_grid);
        gamesGrid.setPlaceholderResource(R.drawable.icon_default_game);
        // Grid cells are built from the mini objects carried in the user model, so the grid shows
        // what the profile JSON lists, not the full counts.
        for (int i = 0; i < user.getGamesPlaying().size(); i++) {
            final GameMini game = user.getGamesPlaying().get(i);
            WebImage image = new WebImage(game.getImageUrl());
            gamesGrid.add(image, new View.OnClickListener() {
                public void onClick(View arg0) {
                    game.openActivity(UserProfile.this);
                    userProfileAnalyticsEvent("game-grid-click", null);
                }
            });
        }

        SmartImageGridView followingGrid = (SmartImageGridView) layout.findViewById(R.id.following_grid);
        followingGrid.setPlaceholderResource(R.drawable.icon_default_people);
        for (int i = 0; i < user.getFollowing().size(); i++) {
            final UserMini followingUser = user.getFollowing().get(i);
            WebImage image = new WebImage(followingUser.getImageUrl());
            followingGrid.add(image, new View.OnClickListener() {
                public void onClick(View arg0) {
                    followingUser.openActivity(UserProfile.this);
                    userProfileAnalyticsEvent("following-grid-click", null);
                }
            });
        }

        SmartImageGridView followersGrid = (SmartImageGridView) layout.findViewById(R.id.followers_grid);
        followersGrid.setPlaceholderResource(R.drawable.icon_default_people);
        for (int i = 0; i < user.getFollowers().size(); i++) {
            final UserMini followerUser = user.getFollowers().get(i);
            WebImage image = new WebImage(followerUser.getImageUrl());
            followersGrid.add(image, new View.OnClickListener() {
                public void onClick(View arg0) {
                    followerUser.openActivity(UserProfile.this);
                    userProfileAnalyticsEvent("follower-grid-click", null);
                }
            });
        }

        // Badges
        HeyzapTextView badgesHeader = (HeyzapTextView) layout.findViewById(R.id.badges_header);
        // The badge header is singular only when the count is exactly 1.
        badgesHeader.setText(String.format("%s %s", NumberFormat.getInstance().format(user.getBadgesCount()), (user.getBadgesCount() == 1) ? "Badge" : "Badges"));
        SmartImageGridView badgesGrid = (SmartImageGridView) layout.findViewById(R.id.badges_grid);
        badgesGrid.setPlaceholderResource(R.drawable.icon_default_badge);
        for (int i = 0; i < user.getBadges().size(); i++) {
            final BadgeMini badge = user.getBadges().get(i);
            WebImage image = new WebImage(badge.getImageUrl());
            badgesGrid.add(image, new View.OnClickListener() {
                public void onClick(View arg0) {
                    // A badge cell opens BadgeDetails with that badge's type and the whole profile
                    // user.
                    Intent i = new Intent(UserProfile.this, BadgeDetails.class);
                    i.putExtra("badge_type", badge.getBadgeType());
                    i.putExtra("user", getProfileUser());
                    startActivity(i);
                    userProfileAnalyticsEvent("badge-grid-click", null);
                }
            });
        }
    }

    /**
     * Falls back to ModelCache when only a username is known and stores the hit in the field;
     * returns null when neither field is set or the cache misses.
     */
    public User getProfileUser() {
        if (this.user == null && username != null) {
            this.user = ModelCache.getUser(this.username);
        }
        return this.user;
    }

    /**
     * False when there is no profile user; otherwise true only when its username matches the
     * signed-in user's.
     */
    public Boolean isCurrentUserProfile() {
        User user = this.getProfileUser();
        if (user == null) return false;

        return CurrentUser.matchesUsername(user.getUsername());
    }

    // -------------------------
    // -- feed actions
    // --

    public Feedlette addEmptySpinnerToFeed() {
        // A feed showing its empty state is cleared first, so the spinner does not sit next to the
        // empty placeholder. The returned feedlette lets the caller remove it once the request
        // ends.
        if (feed.isEmpty()) {
            feed.clear();
        }

        SpinnerFeedlette feedlette = new SpinnerFeedlette();
        feed.insert(feedlette, 0);
        feed.setEmpty(false);
        feed.refresh();
        return feedlette;
    }

    public void addStreamItemToFeed(JSONObject obj) {
        try {
            // The JSON is turned into a grouped stream item and a feedlette and inserted at the
            // top. On a parse error only the stack trace is printed and the feed is left
            // unchanged.
            GroupableStreamItem streamItem = GroupableStreamItem.createOrUpdate(null, obj);
            Feedlette feedlette = GroupedStreamFeedletteFactory.getFeedletteEasily(streamItem, null);

            if (feed.isEmpty()) {
                feed.clear();
            }
            feed.insert(feedlette, 0);
            feed.setEmpty(false);
            feed.refresh();
        } catch (ActorObject.ActorObjectException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used on both outcomes of a wall post to take out the spinner added by addEmptySpinnerToFeed.
     */
    public void removeFeedletteFromFeed(Feedlette feedlette) {
        feed.remove(feedlette);
        feed.refresh();
    }


    // -------------------------
    // -- User Actions
    // -------------------------
    @Override
    public int getMenuOptions() {
        // Builds the option flags for the current pair of users. Viewing another user whom you
        // follow, who follows you, while your own account is private gives 1|2|4|8|16 = 31; your
        // own profile gives only REFRESH.
        User user = getProfileUser();
        int opts = UD_MENU_REFRESH;
        User currentUser = CurrentUser.get();
        // cannot block/report/unfollow self
        if (currentUser == null || (user != null && !user.getUsername().equals(currentUser.getUsername()))) {
            opts |= UD_MENU_REPORT_USER;

            if (user != null) {
                // remove follower
                if (currentUser != null && currentUser.isPrivate() && user.isFollower()) {
                    opts |= UD_MENU_REMOVE_FOLLOWER;
                }

                // unfollow
                if (user.isFollowing()) {
                    opts |= UD_MENU_UNFOLLOW;
                }
            }
        }
        // Block needs a signed-in user and a different, loaded profile user.
        if (currentUser != null && user != null && !user.getUsername().equals(currentUser.getUsername())) {
            opts |= UD_MENU_BLOCK_USER;
        }
        return opts;
    }

    @Override
    public boolean basePrepareOptionsMenu(Menu menu) {
        // Exposes the superclass's menu preparation, so callers can reach it without running this
        // class's menu building.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it opens, so the options follow the latest
        // follow state. The order argument equals the flag, so Block (16) sorts after Unfollow (8)
        // even though it is added first.
        menu.clear();
        int options = getMenuOptions();

        if ((options & UD_MENU_REFRESH) > 0) {
            menu.add(0, UD_MENU_REFRESH, 1, "Refresh").setIcon(R.drawable.ic_menu_refresh);
        }
        if ((options & UD_MENU_REPORT_USER) > 0) {
            menu.add(0, UD_MENU_REPORT_USER, 2, "Report User").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        if ((options & UD_MENU_REMOVE_FOLLOWER) > 0) {
            menu.add(0, UD_MENU_REMOVE_FOLLOWER, 4, "Remove as Follower").setIcon(android.R.drawable.ic_menu_revert);
        }
        if ((options & UD_MENU_BLOCK_USER) > 0) {
            menu.add(0, UD_MENU_BLOCK_USER, 16, "Block").setIcon(R.drawable.ic_menu_blocked_user);
        }
        if ((options & UD_MENU_UNFOLLOW) > 0) {
            menu.add(0, UD_MENU_UNFOLLOW, 8, "Unfollow").setIcon(R.drawable.unfollow);
        }
        return super.basePrepareOptionsMenu(menu);
    }

    /**
     * Gives callers the superclass's handling directly, skipping the switch below.
     */
    public boolean baseOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids are the menu flags; unknown ids, such as those the superclass adds, go to the
        // superclass.
        switch (item.getItemId()) {
            case UD_MENU_REFRESH:
                onRefresh();
                break;
            case UD_MENU_REPORT_USER:
                onReportUser();
                break;
            case UD_MENU_BLOCK_USER:
                onBlockUser();
                break;
            case UD_MENU_REMOVE_FOLLOWER:
                onRemoveFollower();
                break;
            case UD_MENU_UNFOLLOW:
                onUnfollow(null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Do a request that loads up caches for users and games following / being followed
    public synchronized void precacheObjects() {
        // Sends one request naming every game and person in the header grids so their full models
        // are cached before the user taps them. Does nothing without a profile user.
        User user = this.getProfileUser();
        if (user == null) {
            return;
        }


        // Ids are joined with a trailing comma: games "a" and "b" give "a,b,". Empty lists give
        // empty strings, and a user both in followers and following appears twice.
        String gameIds = "";
        for (GameMini game : user.getGamesPlaying()) {
            gameIds = gameIds + game.getLogicalPackage() + ",";
        }
        String usernames = "";
        for (UserMini miniUser : user.getFollowers()) {
            usernames = usernames + miniUser.getUsername() + ",";
        }
        for (UserMini miniUser : user.getFollowing()) {
            usernames = usernames + miniUser.getUsername() + ",";
        }
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("usernames", usernames);
        params.put("game_ids", gameIds);
        params.put("cached_output", "1");

        // The response's "cache" object holds "users" and "games" maps keyed by id; each entry is
        // parsed with createOrUpdate and kept in strongRefs. A bad entry is skipped on its own,
        // and the rest still load.
        HeyzapRestClient.get(this, "/in_game_api/v1_mobile/get_games_and_users", params, new HeyzapResponseHandler() {
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject objects = response.getJSONObject("cache");

                    if (objects.has("users")) {
                        try {
                            JSONObject jsonUsers = objects.getJSONObject("users");

                            Iterator keys = jsonUsers.keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                try {
                                    User tempUser = User.createOrUpdate(jsonUsers.getJSONObject((String) key));
                                    strongRefs.add(tempUser);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (objects.has("games")) {
                        try {
                            JSONObject jsonGames = objects.getJSONObject("games");

                            Iterator keys = jsonGames.keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                try {
                                    Game tempGame = Game.createOrUpdate(jsonGames.getJSONObject((String) key));
                                    strongRefs.add(tempGame);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Handler for the refresh button -- refetches user data & refreshes.
     */
    public void onRefresh(View v) {
        // View form of onRefresh, for click handlers that pass the tapped view.
        this.onRefresh();
    }


    @Override
    public void onRefresh() {
        // Reloads in blocking mode by the loaded user's username and, separately, by the stored
        // username field when that is set.
        if (this.getProfileUser() != null) {
            this.loadUser(this.getProfileUser().getUsername(), true);
        }

        if (this.username != null) {
            this.loadUser(this.username, true);
        }
    }

    /**
     * Sends the image off to HZ for updating as a profile or cover image.
     */
    @Override
    public void onImageChange(Bitmap image, int imageType) {
        // Shows the chosen bitmap at once, then uploads it serialized. A null image does nothing.
        if (image != null) {
            // Post the image off
            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("image_data", ImageUtils.serialize(image));

            Bitmap smallImage = image;
            SmartImageView imageView;
            // Cover images are shown full size in the banner; every other type is treated as a
            // profile image.
            if (imageType == COVER_IMAGE_CHOSEN_RESULT) {
                params.put("type", "cover");
                this.userProfileAnalyticsEvent("cover-image-upload-attempt", null);
                smallImage = image;
                imageView = (SmartImageView) findViewById(R.id.banner);

            } else {
                params.put("type", "profile");
                this.userProfileAnalyticsEvent("profile-photo-upload-attempt", null);
                // The profile preview is a 109 by 109 thumbnail in the header icon.
                smallImage = ImageUtils.makeThumbnail(image, 109.0, 109.0);
                imageView = (SmartImageView) findViewById(R.id.icon);

                // The viewer is marked as having a profile picture, and both cached icon URLs are
                // evicted so the old icon is not shown from cache.
                if (CurrentUser.isRegistered()) {
                    CurrentUser.get().forceHasProfilePicture();
                    WebImage.removeFromCache(CurrentUser.get().getIconUrl());
                    WebImage.removeFromCache(CurrentUser.get().getLargeIconUrl());
                }


                // The status bar icon, when present, gets a 50 by 50 thumbnail with the stream
                // icon filter.
                SmartImageView statusUpdateIcon = (SmartImageView) findViewById(R.id.user_icon);

                if (statusUpdateIcon != null) {
                    Bitmap superCroppedImage = ImageUtils.makeThumbnail(image, 50.0, 50.0);
                    FakeImage fakeSmartImage = new FakeImage(superCroppedImage);
                    fakeSmartImage.addFilter(new Filters.StreamUserIconFilter(42));
                    statusUpdateIcon.setImage(fakeSmartImage);
                }

            }

            if (imageView != null) {
                imageView.setImageDrawable(new BitmapDrawable(smallImage));
            }

            // On success the server response refreshes CurrentUser, both caches are cleared, and
            // the returned profile model drops its stream icons. On failure the error is only
            // logged and the local preview stays.
            HeyzapRestClient.post(this, "upload_user_image", params, new HeyzapResponseHandler() {
                public void onSuccess(JSONObject response) {
                    CurrentUser.setFromJson(response);

                    WebImage.clearCache();
                    RequestCache.instance().clear();

                    try {
                        if (response.has("profile")) {
                            User user = User.createOrUpdate(response.getJSONObject("profile"));
                            user.clearStreamIcons();
                            // Only profile uploads redraw the feed, since stream items show
                            // profile icons and not covers.
                            if (imageType == COVER_IMAGE_CHOSEN_RESULT) {
                                userProfileAnalyticsEvent("cover-image-upload-success", null);
                            } else {
                                feed.redrawFeedlettes();
                                userProfileAnalyticsEvent("profile-photo-upload-success", null);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                public void onFailure(Throwable e) {
                    Logger.log("Image Post Error");
                    e.printStackTrace();
                }
            });

        }

    }

    /**
     * With no network, a toast shows and the form reopens with the typed text, so the next result
     * comes back through PROFILE_POST. Otherwise a spinner is shown at the top of the feed while
     * the post is sent.
     */
    public void doProfilePost(String text, final boolean postFacebook,
                              final boolean postTwitter) {
        if (!(Utils.isNetworkAvailable())) {
            Toast toast = Toast.makeText(HeyzapApplication.getContext(),
                    "You need to be connected to the internet.", Toast.LENGTH_SHORT);
            toast.show();
            Intent i = new Intent(this, UserTextEntryForm.class);
            i.putExtra("text", text);
            startActivityForResult(i, PROFILE_POST);

        } else {
            // Empty text gets a toast and is not sent.
            if (text.length() == 0) {
                Toast toast = Toast.makeText(this, "You forgot to fill in a message", Toast.LENGTH_LONG);
                toast.show();
            } else {
                final Feedlette feedlette = this.addEmptySpinnerToFeed();

                HeyzapRequestParams params = new HeyzapRequestParams();
                // The share flags are sent only when true; the post targets the profile user's
                // wall by username.
                if (postFacebook) {
                    params.put("share_facebook", "1");
                }
                if (postTwitter) {
                    params.put("share_twitter", "1");
                }
                params.put("for_username", user.getUsername());
                params.put("message", text);
                params.put("stream_v2", "true");

                HeyzapRestClient.post(this, "wall_post", params, new HeyzapResponseHandler() {
                    public void onSuccess(JSONObject response) {
                        headerContainerView.requestFocus();
                        try {

                            // The spinner is removed before parsing, so it goes even when the
                            // response has no stream.
                            removeFeedletteFromFeed(feedlette);

                            JSONArray stream = response.getJSONArray("stream");
                            // Insert the resulting stream item at the top of the feed
                            if (stream != null) {
                                // Only the first element of the returned stream is inserted at the
                                // top of the feed.
                                JSONObject streamItem = stream.getJSONObject(0);
                                addStreamItemToFeed(streamItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap<String, String> props = new HashMap<String, String>();
                        // The analytics source depends on whether this instance is the YouTab
                        // subclass.
                        if (UserProfile.this instanceof YouTab) {
                            props.put("source", "youtab");
                        } else {
                            props.put("source", "profile");
                        }
                        props.put("facebook_share", String.valueOf(postFacebook));
                        props.put("twitter_share", String.valueOf(postTwitter));
                        Analytics.event("profile-post-success", props);
                    }

                    // On failure the spinner is removed and a toast shows; the typed text is not
                    // kept.
                    public void onFailure(Throwable e) {
                        removeFeedletteFromFeed(feedlette);

                        Toast toast = Toast.makeText(UserProfile.this, "Could not add post", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }

    }

    /**
     * Empty text puts the placeholder into the bio view before any network check.
     */
    public void doBioPost(final String text) {
        if (text.equals("")) {
            HeyzapTextView bio = (HeyzapTextView) findViewById(R.id.bio);
            bio.setText(BIO_PLACEHOLDER);
        }

        // With no network, a toast shows and the form reopens with the text, so a new BIO_POST
        // result retries.
        if (!(Utils.isNetworkAvailable())) {
            Toast toast = Toast.makeText(HeyzapApplication.getContext(),
                    "You need to be connected to the internet.", Toast.LENGTH_SHORT);
            toast.show();
            Intent i = new Intent(this, UserTextEntryForm.class);
            i.putExtra("text", text);
            startActivityForResult(i, BIO_POST);
        } else {
            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("bio", text);

            HeyzapRestClient.post(this, "update_bio", params, new HeyzapResponseHandler() {
                public void onSuccess(JSONObject response) {
                    try {
                        // The bio was rejected; reopen the entry form with the same text.
                        if (response.has("status") && response.getInt("status") > 200) {
                            Intent intent = new Intent(UserProfile.this, UserTextEntryForm.class);
                            intent.putExtra("user", getProfileUser());
                            intent.putExtra("maxLength", MAX_BIO_LENGTH);
                            intent.putExtra("allowsEmpty", true);
                            intent.putExtra("placeholder", BIO_PLACEHOLDER);
                            intent.putExtra("text", text);
                            startActivityForResult(intent, BIO_POST);

                            HashMap<String, String> prop = new HashMap<String, String>();
                            prop.put("status_code", String.valueOf(response.getInt("status")));
                            userProfileAnalyticsEvent("bio-set-fail", prop);
                        } else {
                            ((HeyzapTextView) findViewById(R.id.bio)).setText(text);
                            user.setBio(text);
                            userProfileAnalyticsEvent("bio-set-success", null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }


    /**
     * Opens the gallery of the user's profile images. Only the owner gets controls; other viewers'
     * intents carry the profile user. The result returns as PROFILE_GALLERY_VIEW.
     */
    public void onProfileImageClick(View v) {
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("owner", isCurrentUserProfile() ? "true" : "false");
        this.userProfileAnalyticsEvent("profile-photo-click", props);

        Intent galleryIntent = new Intent(this, SimpleGallery.class);
        galleryIntent.putExtra("endpoint", "get_user_images");
        Bundle params = new Bundle();
        params.putString("for_username", user.getUsername());
        params.putString("type", "profile");
        if (!isCurrentUserProfile()) galleryIntent.putExtra("user", this.getProfileUser());
        galleryIntent.putExtra("params", params);
        galleryIntent.putExtra("type", "big");
        galleryIntent.putExtra("analytics_tag", "profile");

        if (isCurrentUserProfile()) galleryIntent.putExtra("showControls", true);

        startActivityForResult(galleryIntent, PROFILE_GALLERY_VIEW);
    }

    /**
     * Opens the cover gallery for other viewers, or for the owner whose cover is set and is not
     * one of the five default ids. An owner with no cover or a default one goes straight to the
     * chooser; for example, the owner with "cover_default_space" gets the chooser.
     */
    public void onCoverImageClick(View v) {
        User user = this.getProfileUser();

        ArrayList<String> defaultCoverImageIds = new ArrayList<String>();
        defaultCoverImageIds.add("cover_default_abstract");
        defaultCoverImageIds.add("cover_default_drops");
        defaultCoverImageIds.add("cover_default_nebula");
        defaultCoverImageIds.add("cover_default_rainbow");
        defaultCoverImageIds.add("cover_default_space");
        if (user.getCoverImageId() != null && !defaultCoverImageIds.contains(user.getCoverImageId()) || !isCurrentUserProfile()) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("owner", isCurrentUserProfile() ? "true" : "false");
            this.userProfileAnalyticsEvent("cover-photo-click", props);

            Intent galleryIntent = new Intent(this, SimpleGallery.class);
            galleryIntent.putExtra("endpoint", "get_user_images");
            Bundle params = new Bundle();
            params.putString("for_username", user.getUsername());
            params.putString("type", "cover");
            galleryIntent.putExtra("params", params);
            galleryIntent.putExtra("type", "big");
            galleryIntent.putExtra("analytics_tag", "cover");
            if (!isCurrentUserProfile()) galleryIntent.putExtra("user", this.getProfileUser());

            if (isCurrentUserProfile()) galleryIntent.putExtra("showControls", true);

            startActivityForResult(galleryIntent, COVER_GALLERY_VIEW);

        } else {
            onChooseCoverImage(v);
        }
    }

    /**
     * Signed-out viewers are sent to login with FOLLOW_REQUEST, and the click is replayed when
     * they return. The autocomplete entry and the analytics event happen at once, before the
     * server replies.
     */
    public void onFollow(View v) {
        if (!isCurrentUserProfile()) {
            if (!CurrentUser.isRegistered()) {
                login(FOLLOW_REQUEST, "Sign in to Follow");
                return;
            }

            HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.has("status") && response.getInt("status") == NOT_VISIBLE_ERROR_CODE) {
                            finish();
                        }
                        // The returned profile replaces the user, and the message button shows if
                        // messaging is now allowed; setUser with false keeps the current layout.
                        JSONObject profile = response.getJSONObject("profile");
                        user = User.createOrUpdate(profile);
                        if (user.canMessage()) {
                            findViewById(R.id.message_button).setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setUser(user, false);
                }
            };

            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("for_username", getProfileUser().getUsername());
            HeyzapRestClient.get(this, "follow_one", params, responseHandler);
            UserAutocompleteProvider.followUser(this.getProfileUser());
            this.userProfileAnalyticsEvent("follow", null);
        }
    }

    /**
     * The button is reset before the request completes: FOLLOW_REQUEST for private users, FOLLOW
     * otherwise. The message button is hidden and the event logged when unfollowing finishes.
     */
    public void onUnfollow(View v) {
        if (!isCurrentUserProfile()) {
            if (this.followButton != null) {
                if (user.isPrivate()) {
                    this.followButton.setState(ButtonState.FOLLOW_REQUEST);
                } else {
                    this.followButton.setState(ButtonState.FOLLOW);
                }
            }
            this.getProfileUser().unfollow(this, new User.UnfollowCompleteHandler() {

                @Override
                public void onUnfollowComplete() {
                    findViewById(R.id.message_button).setVisibility(View.GONE);
                    userProfileAnalyticsEvent("unfollow", null);
                }
            });
        }
    }

    /**
     * Opens a conversation with the profile user, passed as "otherUser".
     */
    public void onMessageClick(View v) {
        Intent intent = new Intent(this, Messages.class);
        intent.putExtra("otherUser", user);
        startActivity(intent);
        this.userProfileAnalyticsEvent("message-click", null);
    }

    /**
     * Opens the notification center on its inbox view.
     */
    public void onInboxClick(View v) {
        Intent intent = new Intent(this, NotificationCenter.class);
        intent.putExtra("destination", "inbox");
        startActivity(intent);
        this.userProfileAnalyticsEvent("inbox-click", null);
    }

    public void onSettingsClick(View v) {
        Intent intent = new Intent(this, UserPreferences.class);
        startActivity(intent);
        this.userProfileAnalyticsEvent("settings-click", null);
    }

    /**
     * Only the owner's name opens settings; taps on other names do nothing.
     */
    public void onNameClick(View v) {
        if (isCurrentUserProfile()) {
            this.onSettingsClick(v);
        }
    }

    /**
     * Opens the text entry form with the bio limits, allowing empty text and prefilled with the
     * current bio if there is one; the result returns as BIO_POST.
     */
    public void onBioClick(View v) {
        this.userProfileAnalyticsEvent("bio-set-begin", null);

        Intent intent = new Intent(this, UserTextEntryForm.class);
        intent.putExtra("user", getProfileUser());
        intent.putExtra("maxLength", MAX_BIO_LENGTH);
        intent.putExtra("placeholder", BIO_PLACEHOLDER);
        intent.putExtra("allowsEmpty", true);
        if (user.getBio() != null) {
            intent.putExtra("text", user.getBio());
        }
        startActivityForResult(intent, BIO_POST);
    }

    /**
     * Opens the full badge list for the profile user.
     */
    public void onBadgesClick(View v) {
        this.userProfileAnalyticsEvent("badge-click", null);
        Intent intent = new Intent(this, Badges.class);
        intent.putExtra("user", this.getProfileUser());
        startActivity(intent);
    }

    /**
     * Opens a user list of followers for this username, with a title and empty text worded for the
     * owner or for another user.
     */
    public void onFollowersClick(View v) {
        this.userProfileAnalyticsEvent("all-followers-click", null);
        String title;
        if (isCurrentUserProfile()) {
            title = "Followers";
        } else {
            title = user.getDisplayName() + "'s Followers";
        }
        Bundle params = new Bundle();
        params.putString("for_username", user.getUsername());
        Intent followersIntent = new Intent(this, UserFeed.class);
        followersIntent.putExtra("sourceUrl", "get_followers");
        followersIntent.putExtra("streamObjectName", "followers");
        followersIntent.putExtra("title", title);
        followersIntent.putExtra("params", params);
        followersIntent.putExtra("emptyStateText", user.getDisplayName() + " has no followers.");
        startActivity(followersIntent);
    }

    /**
     * Same as onFollowersClick, but for the people this user follows.
     */
    public void onFollowingClick(View v) {
        this.userProfileAnalyticsEvent("all-following-click", null);
        String title;
        if (isCurrentUserProfile()) {
            title = "People You Follow";
        } else {
            title = "People " + user.getDisplayName() + " Follows";
        }
        Bundle params = new Bundle();
        params.putString("for_username", user.getUsername());
        Intent followingIntent = new Intent(this, UserFeed.class);
        followingIntent.putExtra("sourceUrl", "get_following");
        followingIntent.putExtra("streamObjectName", "following");
        followingIntent.putExtra("title", title);
        followingIntent.putExtra("params", params);
        followingIntent.putExtra("emptyStateText", user.getDisplayName() + " is not following anyone.");
        startActivity(followingIntent);
    }

    /**
     * Passes the user field directly, which may be null if only a username is known.
     */
    public void onGamesClick(View v) {
        this.userProfileAnalyticsEvent("all-games-click", null);

        Intent intent = new Intent(this, UserGames.class);
        intent.putExtra("user", this.user);

        startActivity(intent);
    }


    /**
     * The image type code returns in onImageChange, which sends the picked image as a cover.
     */
    public void onChooseCoverImage(View v) {
        this.userProfileAnalyticsEvent("cover-image-upload-begin", null);
        this.onGetImageFromGallery(COVER_IMAGE_CHOSEN_RESULT);
    }

    /**
     * The image type code returns in onImageChange, which sends the picked image as a profile
     * picture.
     */
    public void onChooseProfileImage(View v) {
        this.userProfileAnalyticsEvent("profile-photo-upload-begin", null);
        this.onGetImageFromGallery(PROFILE_IMAGE_CHOSEN_RESULT);
    }

    @Override
    public void onReportUser() {
        // Opens the report dialog for the profile user.
        ReportDialog reportDialog = new ReportDialog(this, getProfileUser());
        reportDialog.show();
    }

    @Override
    public void onBlockUser() {
        // Opens the block dialog for the profile user's username.
        UserBlockDialog userBlockDialog = new UserBlockDialog(this, user.getUsername());
        userBlockDialog.show();
    }

    /**
     * Posts the removal with "Removing..." shown. On success a toast names the user, the returned
     * profile replaces the model, and the whole layout is rebuilt.
     */
    @Override
    public void onRemoveFollower() {
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("to_remove_username", this.user.getUsername());

        HeyzapResponseHandler handler = new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(UserProfile.this, getProfileUser().getDisplayName() + " is no longer following you.", Toast.LENGTH_SHORT).show();
                userProfileAnalyticsEvent("remove-follower-success", null);
                try {
                    Logger.log("user loaded");
                    JSONObject profile = response.getJSONObject("profile");
                    user = User.createOrUpdate(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setUser(user, true);
            }

            @Override
            public void onFailure(Throwable e) {

            }
        }.setLoadingText(this, "Removing...");

        HeyzapRestClient.post(this, "remove_follower", params, handler);
    }

    /**
     * Opens the add friends screen.
     */
    public void onAddFriendsClick(View v) {
        this.userProfileAnalyticsEvent("add-friends-click", null);
        Intent intent = new Intent(this, AddFriends.class);
        startActivity(intent);
    }

    /**
     * Opens the screen of games this user and their friends play, passing the user field.
     */
    public void onPlayUser(View arg0) {
        Intent intent = new Intent(this, UsersPlayFriendsGames.class);
        intent.putExtra("user", this.user);
        startActivity(intent);
    }


    /**
     * Tints a view while a finger is down or moving on it and clears the tint on release or
     * cancel; used on the bio row and the badge strip.
     */
    public class HighlightOnTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {

            // Setting color 0 makes the background transparent, which replaces any background the
            // layout gave the view.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundColor(0);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Translucent black highlight while pressed
                v.setBackgroundColor(0x22000000);
            }
            //Returns false so that we don't consume the event.
            return false;
        }
    }

}
