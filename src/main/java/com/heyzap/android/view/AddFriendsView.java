/*
 * Builds a list of people the user can follow or invite, drawn from three sources: the phone
 * address book, Facebook and Twitter. Each source fills its own three lists (followable,
 * suggested, invitable) of user rows. buildFeed merges the lists of every source whose showing
 * flag is set, placing them under count dividers, and hands the result to the adapter. Contacts
 * arrive through a ContactCache listener whose callback is moved to the UI thread. Facebook and
 * Twitter arrive through REST calls whose JSON is split by processResponse. onCreate must run
 * before clear, load or buildFeed, because it creates the lists, dividers and header that they
 * touch.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.TwitterLogin;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.dialog.AddressBookDialog;
import com.heyzap.android.dialog.HeyzapInfoDialog;
import com.heyzap.android.feedlette.DividerFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.SuggestedUsersLinkFeedlette;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.feedlette.ViralDividerFeedlette;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.ExternalUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class AddFriendsView extends FeedView implements IHeyzapFeed
  {
  /**
   * Supplied by onCreate and used to start Facebook connect when there is no current user or the
   * user has no Facebook link.
   */
  private FacebookLogin facebookLogin;
  /**
   * The nine lists are indexed by source and by category. The contacts callback replaces the
   * contacts lists outright, processResponse appends to the Facebook and Twitter lists, and clear
   * empties all of them.
   */
  private ArrayList<UserFeedlette> followableContacts;
  private ArrayList<UserFeedlette> followableTwitter;
  private ArrayList<UserFeedlette> followableFacebook;
  
  private ArrayList<UserFeedlette> suggestedContacts;
  private ArrayList<UserFeedlette> suggestedTwitter;
  private ArrayList<UserFeedlette> suggestedFacebook;
  
  private ArrayList<UserFeedlette> invitableContacts;
  private ArrayList<UserFeedlette> invitableTwitter;
  private ArrayList<UserFeedlette> invitableFacebook;

  /**
   * These divider rows are reused across rebuilds. buildFeed relabels a divider and adds it only
   * when its section count is positive, and clear hides all of them.
   */
  private DividerFeedlette followableDivider;
  private DividerFeedlette invitableDivider;
  private DividerFeedlette suggestedDivider;
  private SuggestedUsersLinkFeedlette suggestedUsersLink;
  
  /**
   * Each showing flag decides whether buildFeed includes that source's lists. A successful fetch
   * sets it to true, and the row's toggle handler flips it afterwards. clear does not reset these
   * flags.
   */
  private boolean showingContacts;
  private boolean showingFacebook;
  private boolean showingTwitter;

  private int followableCount = 0;
  private int invitableCount = 0;
  private int suggestedCount = 0;
  /**
   * When true, load fetches even for an unregistered user, onCreate hides the search row, and the
   * first Twitter dialog logs an analytics event.
   */
  private boolean interrupt = false;
  /**
   * Set once an invite-all request is sent; after that commitInviteAll returns at once. Nothing in
   * this class resets it.
   */
  private boolean invitedAll = false;

  /**
   * The "to_hide" part of the inflated header. It is hidden for unregistered users and after a
   * failure, and shown again by load.
   */
  private View headerView;
  
  /**
   * Set at the end of load in both branches, and reported by both isLoaded and wasLoadCalled.
   */
  private boolean loaded = false;
  
  /**
   * Full-height empty states: the first for an unregistered user, the second after a failed
   * request. onMeasure resizes both to the view's height.
   */
  private ViewFeedlette emptyLoadedFeedlette = null;
  private ViewFeedlette emptyFailedFeedlette = null;
  
  private static final int SEGMENT_INTERNAL = 1;
  private static final int SEGMENT_EXTERNAL = 2;
  private static final int SEGMENT_SUGGESTED = 3;

  /**
   * Kept in a field so that clear and onDestroy can detach it from the ContactCache singleton.
   */
  private ContactCache.ContactResponseListener contactsListener = null;

  public boolean canShowAddressBookDialog = true;
  /**
   * Created lazily on first use and then reused, so the Twitter login object is built at most once
   * per view.
   */
  private AddressBookDialog addressBookDialog;
  private TwitterLogin twitterLogin;
  
  /**
   * Order matters here: the lists are allocated first because buildFeed reads them. The context
   * must be an Activity for the inflater cast to work.
   */
  public void onCreate(FacebookLogin facebookLogin, boolean interrupt, boolean showContent)
    {
    followableContacts = new ArrayList<UserFeedlette>();
    followableTwitter = new ArrayList<UserFeedlette>();
    followableFacebook = new ArrayList<UserFeedlette>();
    
    suggestedContacts = new ArrayList<UserFeedlette>();
    suggestedTwitter = new ArrayList<UserFeedlette>();
    suggestedFacebook = new ArrayList<UserFeedlette>();
    
    invitableContacts = new ArrayList<UserFeedlette>();
    invitableTwitter = new ArrayList<UserFeedlette>();
    invitableFacebook = new ArrayList<UserFeedlette>();
    
    this.interrupt = interrupt;
    this.facebookLogin = facebookLogin;
    
    LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
    View v = inflater.inflate(R.layout.add_friends_header, null);
    // With showContent false, only the header's "content" part is removed; the rest of the header
    // stays.
    if (!showContent)
      v.findViewById(R.id.content).setVisibility(View.GONE);
    headerView = v.findViewById(R.id.to_hide);
    addHeaderView(v);
    
    setInitialClickListeners();
    
    // This runs before the dividers exist. The lists were just created empty, so every count is
    // zero, no divider is touched, and an empty list is connected.
    buildFeed();
    
    // These format strings are placeholders only; buildFeed replaces each label with singular or
    // plural text, such as "1 person found".
    followableDivider = new DividerFeedlette("%d people found", SEGMENT_INTERNAL);
    invitableDivider = new ViralDividerFeedlette("%d people can be invited", SEGMENT_EXTERNAL);
    suggestedDivider = new DividerFeedlette("%d people similar to you", SEGMENT_SUGGESTED);
    suggestedUsersLink = new SuggestedUsersLinkFeedlette();

    followableDivider.setVisibility(View.GONE);
    suggestedDivider.setVisibility(View.GONE);
    suggestedUsersLink.setVisibility(View.GONE);
    invitableDivider.setVisibility(View.GONE);
    
    // In interrupt mode the search row disappears and the Twitter row becomes the table's last
    // row. 2 * density converts 2dp to pixels, so a density of 1.5 gives 3px of top padding.
    if (interrupt)
      {
      ((TableRow)findViewById(R.id.search_row)).setVisibility(View.GONE);      
      float scale = getResources().getDisplayMetrics().density;
      TableRow twitterRow = (TableRow)findViewById(R.id.twitter_row);
      twitterRow.setBackgroundResource(R.drawable.tbl_row_bottom);
      twitterRow.setPadding(twitterRow.getPaddingLeft(), (int)(2 * scale), twitterRow.getPaddingRight(), twitterRow.getPaddingBottom());
      }
      
    emptyLoadedFeedlette = new ViewFeedlette(this, R.layout.friends_empty_state);
    emptyFailedFeedlette = new ViewFeedlette(this, R.layout.failed_empty_state);
    }


  @Override
  public void redrawFeedlettes()
  {
    // Only tells the adapter to redraw its current items; it does not rebuild the feed from the
    // source lists.
    feedAdapter.notifyDataSetChanged();
  }

    
  @Override
  public void addHeaderView(View v)
    {
    super.addHeaderView(v);
    }

  /**
   * The request parameters are ignored; the fetch methods build their own.
   */
  @Override
  public void setParams(HeyzapRequestParams friendsParams)
  {
  }
  
  
  /**
   * Each row starts out as a fetch trigger. Once a fetch starts, the fetch method replaces the
   * row's listener with that source's toggle handler, so later clicks only show or hide results.
   */
  public void setInitialClickListeners()
    {
    TableRow row = (TableRow)findViewById(R.id.addressbook_row);
    row.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        canShowAddressBookDialog = true;
          fetchContacts();
        }
      });
    row.setClickable(true);
    
    row = (TableRow)findViewById(R.id.facebook_row);
    row.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        fetchFacebook();
        }
      });
    row.setClickable(true);

    row = (TableRow)findViewById(R.id.twitter_row);
    row.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
          fetchTwitter();
        }
      });
    row.setClickable(true);
    }

  public AddFriendsView(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    }

  public AddFriendsView(Context context)
    {
    super(context);
    }
  
  /**
   * Walks backward so that removing an item does not shift the indices still to be visited. It
   * starts at count - 2, so the adapter's last item is never removed, and divider rows are kept.
   * With 5 items it visits indices 3, 2, 1 and 0.
   */
  @Override
  public void removeAllViews()
    {
    ListAdapter adapter = getAdapter();
    int count = adapter.getCount();
    for (int i = count - 2; i >= 0; i--)
      {
      Feedlette f = (Feedlette)adapter.getItem(i);
      if (f instanceof DividerFeedlette)
        continue;
      else
        removeIndex(i);
      }
    }

  @Override
  public void clearAndReload()
  {
    canShowAddressBookDialog = false;
    clear();
    load();
  }

  
  /**
   * Empties all nine lists and reconnects the adapter with only the four hidden placeholder rows.
   * It also drops the contacts listener so ContactCache no longer holds it.
   */
  @Override
  public void clear()
    {    
    List<Feedlette> fs = new ArrayList<Feedlette>();
    followableDivider.setVisibility(View.GONE);
    suggestedDivider.setVisibility(View.GONE);
    suggestedUsersLink.setVisibility(View.GONE);
    invitableDivider.setVisibility(View.GONE);

    followableContacts.clear();
    followableTwitter.clear();
    followableFacebook.clear();

    suggestedContacts.clear();
    suggestedTwitter.clear();
    suggestedFacebook.clear();

    invitableContacts.clear();
    invitableTwitter.clear();
    invitableFacebook.clear();

    fs.add(followableDivider);
    fs.add(suggestedDivider);
    fs.add(suggestedUsersLink);
    fs.add(invitableDivider);
    
    // The chained assignment sets all three counters to zero.
    followableCount = invitableCount = suggestedCount = 0;

    if (contactsListener != null)
      {
      ContactCache.instance().removeListener(contactsListener);
      contactsListener = null;
      }

    connectFastAdapter(fs);
    }

  @Override
  public void load()
  {
    load(null, null);
  }
  
  /**
   * Both parameters are ignored. An unregistered user outside interrupt mode gets only the empty
   * state. Otherwise each source is fetched with initial set to true, so a source that needs a
   * login or a permission prompt is skipped quietly rather than prompting.
   */
  @Override
  public void load(String relativeUrl, HeyzapRequestParams heyzapRequestParams)
    {
    if (!CurrentUser.isRegistered() && !interrupt)
      {
      if (headerView != null)
        headerView.setVisibility(View.GONE);
      List<Feedlette> fs = new ArrayList<Feedlette>();
      fs.add(emptyLoadedFeedlette);
      
      connectFastAdapter(fs);
      }
    else
      {
      headerView.setVisibility(View.VISIBLE);
      fetchContacts(true);
      fetchTwitter(true);
      fetchFacebook(true);
      }
    loaded = true;
    }
  
  /**
   * The dialog's runnable calls fetchContacts again, which is how the fetch resumes once the
   * dialog has recorded the user's choice.
   */
  public void showAddressBookDialog()
  {
    addressBookDialog = new AddressBookDialog(getContext(), new Runnable() {
      @Override
      public void run() {
        fetchContacts();
      }
    });
    
    if (addressBookDialog.isShowing()) {
      return;
    } else {
      addressBookDialog.show();
    }
  }
  
  public void fetchContacts(View v)
    {
    fetchContacts();
    }

  public void fetchContacts()
    {
    fetchContacts(false);
    }

  /**
   * There are three cases, decided by the "address_book_access" preference. If it is absent, the
   * permission dialog appears, but only on a user-initiated call. If it is present and true,
   * contacts are loaded. If it is present and false, nothing happens.
   */
  public void fetchContacts(boolean initial)
    {
    if (Utils.getPreferences().contains("address_book_access"))
      {
      if (Utils.getPreferences().getBoolean("address_book_access", false))
        {
        final TableRow row = (TableRow)findViewById(R.id.addressbook_row);
        // The row is disabled while loading. Its listener now toggles contacts rather than
        // fetching again; the response and failure handlers re-enable it.
        row.setClickable(false);
        row.setOnClickListener(new View.OnClickListener()
          {
          @Override
          public void onClick(View v)
            {
              toggleShowingContacts();
            }
          });
        final ImageView checkmark = (ImageView)findViewById(R.id.add_addressbook_checkmark);
        final ProgressBar spinner = (ProgressBar)findViewById(R.id.add_addressbook_progress);

        checkmark.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        
        // Rebuilds from the current lists and flags before the asynchronous load, so the feed
        // reflects existing state while the spinner shows.
        buildFeed();

        // Address-book contacts become invitable rows. Heyzap users become followable rows only if
        // the current user does not yet follow them and they are not the current user. For
        // example, with 3 users of whom one is already followed and one is the current user, 1
        // followable row results.
        contactsListener = new ContactCache.ContactResponseListener() {
          @Override
          public void onResponse(List<User> heyzapUsers,
              List<ContactUser> contacts, List<User> suggested, int autofollowed) {
            List<UserFeedlette> contactFeedlettes = new ArrayList<UserFeedlette>();
            for (UserIdentifier c : contacts)
              contactFeedlettes.add(new UserFeedlette(c));

            List<UserFeedlette> userFeedlettes = new ArrayList<UserFeedlette>();
            for (User u : heyzapUsers)
              if (!u.isFollowing() && !CurrentUser.matchesUsername(u.getUsername()))
                userFeedlettes.add(new UserFeedlette(u));

            List<UserFeedlette> suggestedFeedlettes = new ArrayList<UserFeedlette>();
            for (User c : suggested)
              suggestedFeedlettes.add(new UserFeedlette(c));
            
            //we might get hit with this callback on a non-ui thread
            ((Activity)getContext()).runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // The callback replaces the contacts lists rather than appending, so a repeat
                // fetch does not duplicate rows. The casts hold because the lists were built as
                // ArrayLists just above.
                showingContacts = true;
                followableContacts = (ArrayList<UserFeedlette>) userFeedlettes;
                invitableContacts = (ArrayList<UserFeedlette>) contactFeedlettes;
                suggestedContacts = (ArrayList<UserFeedlette>) suggestedFeedlettes;
                
                updateHeaderDetailsLabel(R.id.address_book_details, autofollowed, userFeedlettes.size(), contactFeedlettes.size());
                spinner.setVisibility(View.GONE);
                checkmark.setImageResource(R.drawable.checkbox_checked);
                checkmark.setVisibility(View.VISIBLE);
                row.setClickable(true);

                buildFeed();
              }});
          }

          @Override
          public void onFailure() {
                      
            //we might get hit with this callback on a non-ui thread
            post(new Runnable() {
              @Override
              public void run() {  
                checkmark.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                row.setClickable(true);
              }
            });
          }
        };

        // The phone contact read runs off the UI thread. loginFinished is called only after
        // getContactsFromPhone returns.
        HeyzapApplication.postAsync(new Runnable() {
          @Override
          public void run()
          {
            ContactCache.instance().getContactsFromPhone(contactsListener);
            ContactCache.instance().loginFinished();
          }
        });
        }
      }
    else if (!initial)
      {
      // address book access not specified, lets prompt user 
      showAddressBookDialog();
      }
    }
  
  /**
   * Turning contacts off also removes the stored permission. The next click on the row therefore
   * reaches fetchContacts with no preference set, and the address-book dialog appears again.
   * Because the flag is set to false first, the image set below is always the unchecked box.
   */
  public void toggleShowingContacts()
    {
    if (showingContacts)
      {
      ImageView checkmark = (ImageView)findViewById(R.id.add_addressbook_checkmark);
      checkmark.setVisibility(View.VISIBLE);
      showingContacts = false;
      Utils.getPreferences().edit().remove("address_book_access").commit();
      checkmark.setImageResource(showingContacts ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
      buildFeed();
      }
    else fetchContacts();
    }
  
  public void fetchFacebook()
    {
    fetchFacebook(false);
    }
  public void fetchFacebook(View v)
    {
    fetchFacebook();
    }
  /**
   * With no current user, Facebook connect is launched even on an initial load. With a user who
   * lacks a Facebook link, it is launched only when the user clicked. Otherwise the contacts
   * request is sent with autofollow enabled.
   */
  public void fetchFacebook(boolean initial)
    {
    final ImageView checkmark = (ImageView)findViewById(R.id.add_facebook_checkmark);
    final ProgressBar spinner = (ProgressBar)findViewById(R.id.add_facebook_progress);
    checkmark.setVisibility(View.VISIBLE);
    spinner.setVisibility(View.GONE);
    if (CurrentUser.get() == null) {
      checkmark.setVisibility(View.GONE);
      spinner.setVisibility(View.VISIBLE);
      facebookLogin.launchFacebookConnect();
      return;
    }
    if (!CurrentUser.get().isFacebookConnected())
      {
      if (!initial)
        {
        checkmark.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        facebookLogin.launchFacebookConnect();
        }
      return;
      }
    checkmark.setVisibility(View.GONE);
    spinner.setVisibility(View.VISIBLE);
    final TableRow row = (TableRow)findViewById(R.id.facebook_row);
    row.setClickable(false);
    row.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        toggleShowingFacebook();
        }
      });
    HeyzapRequestParams params = new HeyzapRequestParams("action_type", "add-friends");
    params.put("autofollow", "true");    
    params.put("action_type", "add-friends");
    HeyzapRestClient.get(getContext(), "facebook_contacts", params, new HeyzapResponseHandler()
      {
      @Override
      public void onSuccess(JSONObject response)
        {
        showingFacebook = true;
        // The header label is computed from the raw response arrays before processResponse adds
        // their rows to the lists.
        updateHeaderDetailsFromJSON(R.id.facebook_details, response);
        processResponse("facebook", response);
        checkmark.setImageResource(R.drawable.checkbox_checked);
        }
      @Override
      public void onFailure(Throwable e)
        {
        // On failure the shared handler clears the whole feed and shows the failure state, not
        // just this source.
        AddFriendsView.this.onFailure(e);
        row.setClickable(true);
        }
      // Runs after both success and failure, so the spinner is hidden and the row re-enabled
      // whatever the outcome.
      @Override
      public void onFinish()
        {
        spinner.setVisibility(View.GONE);
        checkmark.setVisibility(View.VISIBLE);
        row.setClickable(true);
        }
      });
    }
  
  /**
   * Flips visibility and rebuilds from the cached Facebook lists without sending a new request.
   */
  public void toggleShowingFacebook()
    {
    ImageView checkmark = (ImageView)findViewById(R.id.add_facebook_checkmark);
    checkmark.setVisibility(View.VISIBLE);
    showingFacebook = !showingFacebook;
    checkmark.setImageResource(showingFacebook ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    buildFeed();
    }
  
  public void fetchTwitter()
    {
    fetchTwitter(false);
    }
  public void fetchTwitter(View v)
    {
    fetchTwitter();
    }
  /**
   * If there is no current user or no Twitter link, the login dialog opens only on a
   * user-initiated call; an initial load simply returns.
   */
  public void fetchTwitter(boolean initial)
    {
    if (CurrentUser.get() == null || !CurrentUser.get().isTwitterConnected())
      {
      if (!initial)
        launchTwitterDialog();
      return;
      }
    final TableRow row = (TableRow)findViewById(R.id.twitter_row);
    row.setClickable(false);
    row.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        toggleShowingTwitter();
        }
      });
    final ImageView checkmark = (ImageView)findViewById(R.id.add_twitter_checkmark);
    checkmark.setVisibility(View.GONE);
    final ProgressBar spinner = (ProgressBar)findViewById(R.id.add_twitter_progress);
    spinner.setVisibility(View.VISIBLE);
    HeyzapRequestParams params = new HeyzapRequestParams("action_type", "add-friends");
    params.put("autofollow", "true");    
    params.put("action_type", "add-friends");
    HeyzapRestClient.get(getContext(), "twitter_contacts", params, new HeyzapResponseHandler()
      {
      @Override
      public void onSuccess(JSONObject response)
        {
        // On success the view state is restored here, because this handler has no onFinish
        // override.
        showingTwitter = true;
        updateHeaderDetailsFromJSON(R.id.twitter_details, response);
        processResponse("twitter", response);
        spinner.setVisibility(View.GONE);
        checkmark.setImageResource(R.drawable.checkbox_checked);
        checkmark.setVisibility(View.VISIBLE);
        row.setClickable(true);
        }

      @Override
      public void onFailure(Throwable e)
        {
        AddFriendsView.this.onFailure(e);
        row.setClickable(true);
        }
      });
    }
  
  /**
   * Flips visibility and rebuilds from the cached Twitter lists without sending a new request.
   */
  public void toggleShowingTwitter()
    {
    ImageView checkmark = (ImageView)findViewById(R.id.add_twitter_checkmark);
    checkmark.setVisibility(View.VISIBLE);
    showingTwitter = !showingTwitter;
    checkmark.setImageResource(showingTwitter ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    buildFeed();
    }
  
  
  
  /**
   * An unknown source returns 0 and changes nothing. Rows are appended to the chosen source's
   * lists, and entries that fail to parse are skipped silently. The return value adds the lengths
   * of the "external" and "internal" arrays, including skipped entries, and excludes "suggested".
   * For example, 2 suggested, 3 external and 4 internal entries return 7.
   */
  public int processResponse(String source, JSONObject response)
    {
    ArrayList<UserFeedlette> suggested, invitable, followable;
    int nProcessed = 0;
    if (source.equals("contacts"))
      {
      suggested = suggestedContacts;
      invitable = invitableContacts;
      followable = followableContacts;
      }
    else if (source.equals("facebook"))
      {
      suggested = suggestedFacebook;
      invitable = invitableFacebook;
      followable = followableFacebook;
      }
    else if (source.equals("twitter"))
      {
      suggested = suggestedTwitter;
      invitable = invitableTwitter;
      followable = followableTwitter;
      }
    else
      return 0;
    JSONArray jusers = response.optJSONArray("suggested");
    if (jusers != null)
      for (int i = 0; i < jusers.length(); i++)
        try
          {
          suggested.add(new UserFeedlette(User.createOrUpdate(jusers.getJSONObject(i))));
          }
        catch (JSONException e)
          {
          }
   
    jusers = response.optJSONArray("external");
    if (jusers != null)
      {
      for (int i = 0; i < jusers.length(); i++)
        try
          {
          invitable.add(new UserFeedlette(new ExternalUser(jusers.getJSONObject(i))));
          }
        catch (JSONException e)
          {
          }
      nProcessed += jusers.length();
      }
    
    jusers = response.optJSONArray("internal");
    if (jusers != null)
      {
      for (int i = 0; i < jusers.length(); i++)
        try
          {
          followable.add(new UserFeedlette(User.createOrUpdate(jusers.getJSONObject(i))));
          }
        catch (JSONException e)
          {
          }
      nProcessed += jusers.length();
      }
    
    buildFeed();
    return nProcessed;
    }
  
  /**
   * Sections come in a fixed order: followable, then suggested followed by the suggested-users
   * link, then invitable. Within each section rows run contacts, then Facebook, then Twitter, and
   * only sources whose showing flag is set contribute. These local counters shadow the fields of
   * the same name.
   */
  private void buildFeed()
    {
    ArrayList<Feedlette> feedlettes = new ArrayList<Feedlette>();
    int suggestedCount, invitableCount, followableCount;
    suggestedCount = invitableCount = followableCount = 0;
    
    if (showingContacts)
      {
      suggestedCount += suggestedContacts.size();
      invitableCount += invitableContacts.size();
      followableCount += followableContacts.size();
      }
    if (showingFacebook)
      {
      suggestedCount += suggestedFacebook.size();
      invitableCount += invitableFacebook.size();
      followableCount += followableFacebook.size();
      }
    if (showingTwitter)
      {
      suggestedCount += suggestedTwitter.size();
      invitableCount += invitableTwitter.size();
      followableCount += followableTwitter.size();
      }
    
    // A section and its divider are left out entirely when its count is zero. For example, 2
    // followable contacts plus 1 followable Twitter user give the label "3 people found", while a
    // total of 1 gives "1 person found".
    if (followableCount > 0)
      {
      followableDivider.setLabel(String.format("%d %s found", followableCount, followableCount == 1 ? "person" : "people"));
      followableDivider.setVisibility(View.VISIBLE);
      feedlettes.add(followableDivider);
      if (showingContacts)
        feedlettes.addAll(followableContacts);
      if (showingFacebook)
        feedlettes.addAll(followableFacebook);
      if (showingTwitter)
        feedlettes.addAll(followableTwitter);
      }
    
    if (suggestedCount > 0)
      {
      suggestedDivider.setLabel(String.format("%d %s similar to you", suggestedCount, suggestedCount == 1 ? "person" : "people"));
      suggestedDivider.setVisibility(View.VISIBLE);
      feedlettes.add(suggestedDivider);
      if (showingContacts)
        feedlettes.addAll(suggestedContacts);
      if (showingFacebook)
        feedlettes.addAll(suggestedFacebook);
      if (showingTwitter)
        feedlettes.addAll(suggestedTwitter);
      feedlettes.add(suggestedUsersLink);
      suggestedUsersLink.setVisibility(View.VISIBLE);
      }
    
    if (invitableCount > 0)
      {
      invitableDivider.setLabel(String.format("%d %s can be invited", invitableCount, invitableCount == 1 ? "person" : "people"));
      invitableDivider.setVisibility(View.VISIBLE);
      feedlettes.add(invitableDivider);
      if (showingContacts)
        feedlettes.addAll(invitableContacts);
      if (showingFacebook)
        feedlettes.addAll(invitableFacebook);
      if (showingTwitter)
        feedlettes.addAll(invitableTwitter);
      }
    // Replaces the adapter's contents with the freshly built list.
    connectFastAdapter(feedlettes);
    }

  /**
   * A missing key leaves its count at zero. For example, a response with no "autofollow_count", 2
   * "internal" entries and 5 "external" entries gives the label "2 friends found".
   */
  private void updateHeaderDetailsFromJSON(int viewId, JSONObject response)
    {
    int autofollowed = 0;
    int followable = 0;
    int invitable = 0;
    try
      {
      autofollowed = response.getInt("autofollow_count");
      }
    catch (JSONException e)
      {
      /* no autofollows */
      }
    
    try
      {
      followable = response.getJSONArray("internal").length();
      }
    catch (JSONException e)
      {
      /* every contact is a new user.  weird */
      }
    
    try
      {
      invitable = response.getJSONArray("external").length();
      }
    catch (JSONException e)
      {
      /* every contact is already a user.  weird */
      }
    updateHeaderDetailsLabel(viewId, autofollowed, followable, invitable);  
    }
  
  /**
   * Only one count is shown, chosen in priority order: autofollowed, then followable, then
   * invitable. With all three at zero, the default text remains.
   */
  private void updateHeaderDetailsLabel(int viewId,
      int autofollowed, int followable, int invitable) {

    String text = "No new friends found";

    if (autofollowed > 0)
      text = String.format("%d %s found & followed", autofollowed, autofollowed == 1 ? "friend" : "friends");

    else if (followable > 0)
      text = String.format("%d %s found", followable, followable == 1 ? "friend" : "friends");

    else if (invitable > 0)
      text = String.format("%d %s to invite", invitable, invitable == 1 ? "friend" : "friends");

    // The view is looked up inside headerView, so each details label must sit within the "to_hide"
    // part of the header.
    TextView details = (TextView)headerView.findViewById(viewId);
    details.setText(text);

  }

  public void onInviteAll(View v)
    {
    final HeyzapInfoDialog dialog = new HeyzapInfoDialog(getContext());
    dialog.setTitle("Invite All");
    // The number in the message is getAdapter().getCount(), the adapter's total item count.
    dialog.setMessage(String.format("Are you sure you want to invite your %s friends to Heyzap?", getAdapter().getCount()));

    dialog.addPrimaryButton("Invite", new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        commitInviteAll(v);
        dialog.dismiss();
        }
      });
    dialog.addSecondaryButton("Cancel", new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        dialog.dismiss();
        }
      });
    dialog.show();
    }

  /**
   * The invitedAll guard means at most one request is sent. It is set only when at least one email
   * was found, and before the request goes out, so a failed request does not allow a retry.
   */
  public void commitInviteAll(View v)
    { 
    if (invitedAll)
      return;
    JSONArray emails = new JSONArray();
    ArrayList<ArrayList<UserFeedlette>> invitables;
    
    invitables = new ArrayList<ArrayList<UserFeedlette>>();
    if (showingContacts)
      invitables.add(invitableContacts);
    if (showingFacebook)
      invitables.add(invitableFacebook);
    if (showingTwitter)
      invitables.add(invitableTwitter);
    
    // Only the invitable lists of sources whose showing flag is set are scanned. Only contacts with a
    // non-null email are included, and each one is marked completed before the request is sent.
    for (ArrayList<UserFeedlette> list : invitables)
      for (UserFeedlette uf : list)
        if (uf.getUser() instanceof ContactUser)
          {
          ContactUser user = (ContactUser)uf.getUser();
          if (user.getEmail() != null)
            {
            emails.put(user.getEmail());
            uf.setCompleted();
            }
          }
    // The emails go out as a single JSON array string under "keys", with "method" set to "email".
    // The analytics event is logged before the request.
    if (emails.length() > 0)
      {
      HashMap<String, String> analyticsParams = new HashMap<String, String>();
      analyticsParams.put("method", "email");
      Analytics.event("invite-all", analyticsParams);
      invitedAll = true;
      HeyzapRequestParams params = new HeyzapRequestParams();
      params.put("method", "email");
      params.put("keys", emails.toString());
      HeyzapRestClient.post(getContext(), "invite", params, new HeyzapResponseHandler()
        {
        @Override
        public void onSuccess(JSONObject response)
          {
          }
        @Override
        public void onFailure(Throwable e)
          {
          AddFriendsView.this.onFailure(e);
          }
        });
      }
    }

  /**
   * The analytics event fires only when the login object is first created. A successful login
   * updates CurrentUser when the response is non-null but does not fetch Twitter contacts; the
   * user has to click the row again. The context must be a HeyzapActivity.
   */
  private void launchTwitterDialog()
    {
    if (twitterLogin == null) {
      if (interrupt)
        Analytics.event("twitter-login-request-post-register-add-friends");
      twitterLogin = new TwitterLogin((HeyzapActivity)getContext())
        {
        @Override
        public void onSuccess(JSONObject response) {
          Logger.debug(response);
          if (response != null)
            CurrentUser.setFromJson(response);
          }

        @Override
        public void onError(Throwable e) {
          Logger.log("TWITTER ERROR!");
          }
        @Override
        public void onCancel() {
          Logger.log("TWITTER CANCEL!");
          }
        };
    }

    twitterLogin.show();
    }
  
  /**
   * Shared by every request failure. It empties the feed, hides the header and leaves the failure
   * empty state as the only added row.
   */
  public void onFailure(Throwable e)
    {
    clear();
    headerView.setVisibility(View.GONE);
    add(emptyFailedFeedlette);
    }
  
  @Override
  public void addGameSearch() {}
  
  /**
   * Sizes both empty states to the measured height spec so that either one fills the view.
   * Math.max keeps the height non-negative.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  
    if (getAdapter() != null)
      {
      int newHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec), 0);
      int newHeightWithoutSearch = newHeight;

      if (emptyLoadedFeedlette != null)
        emptyLoadedFeedlette.setHeight(newHeightWithoutSearch);
      if (emptyFailedFeedlette != null)
        emptyFailedFeedlette.setHeight(newHeightWithoutSearch);
      }
    }

  /**
   * Returns the same flag as wasLoadCalled; both become true once load has run.
   */
  @Override
  public boolean isLoaded() { return loaded; }
  
  @Override
  public boolean wasLoadCalled() { return loaded; }

  /**
   * Detaches the contacts listener so ContactCache no longer calls back into a destroyed view.
   */
  @Override
  public void onDestroy() {
    if (contactsListener != null) {
      ContactCache.instance().removeListener(contactsListener);
      contactsListener = null;
    }
  }

  /**
   * Both empty-state setters are ignored; this view always uses its own two fixed layouts.
   */
  @Override
  public void setEmptyLoadedText(String text) { }

  @Override
  public void setEmptyLoadedResource(int emptyState) { }

  /**
   * Resuming, reloading and resetting all clear and reload, so every resume refetches each
   * connected source.
   */
  @Override
  public void onResume() {
    clearAndReload();
  }

  @Override
  public void reload() {
    clearAndReload();    
  }

  @Override
  public void reset() {
    clearAndReload();
  }
  }
