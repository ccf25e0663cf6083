package com.heyzap.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.PhoneNumber;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Process-wide holder for the phone's contacts and the server's answer about them. Listeners wait
 * here until contacts, a response or a failure is delivered.
 */
public class ContactCache {
  private static Pattern blacklist;
  private static String userPhoneNumber, userEmailAddress;
  private static List<ContactUser> mostContactedPhoneNumbers;
  private static ContactCache _instance;
  private List<ContactUser> cachedContacts;
  private List<User> cachedHeyzapUsers;
  protected List<User> cachedSuggestedUsers;
  protected int cachedAutofollowCount;
  private Runnable afterLogin;
  private static Bitmap userContactPicture;
  private static HeyzapRequestParams params = null;
  private HeyzapRequestParams addressBookParams;
  private boolean loginFinished = false;

  private List<ContactResponseListener> crListeners = new LinkedList<ContactCache.ContactResponseListener>();

  /**
   * Created on first call and reused afterwards. Nothing here guards against two threads creating
   * it at once.
   */
  public static ContactCache instance() {
    if (_instance == null) {
      _instance = new ContactCache();
    }
    return _instance;
  }

  static {
    // The patterns are joined into one alternation. Because blacklisted() uses matches(), a name
    // is excluded only when the whole name fits one alternative, e.g. "Pizza", "ME" or "#work".
    String[] words = {"\\bpizza\\b", "\\bcab\\b", "^me$", "^#\\w+$"};
    blacklist = Pattern.compile(TextUtils.join("|", words), Pattern.CASE_INSENSITIVE);
  }

  /**
   * A null name counts as blacklisted, so callers can skip it like any other excluded name.
   */
  private static boolean blacklisted(String name) {
    if (name == null) return true;
    return blacklist.matcher(name).matches();
  }

  /**
   * Load an Android contact's profile pic
   *
   * The app needs explicit permission to read contact data, user needs to authorize the app to have this permission.
   * @param cr
   * @param id
   * @return the decoded photo, or null if the contact has none
   */
  private static Bitmap loadContactPhoto(ContentResolver cr, long id) {
    Uri uri =   ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    InputStream input = Contacts.openContactPhotoInputStream(cr, uri);

    if (input == null)
    {
      return null;
    }
    return BitmapFactory.decodeStream(input);
  }

  /**
   * The first non-null result is kept for the life of the process. A null result is not stored, so
   * every call tries again. If the line number is unavailable, this falls back to a phone row of a
   * contact named exactly 'Me', and only its first row is used.
   */
  public static String getPhoneNumber() {
    if (userPhoneNumber != null) return userPhoneNumber;

    Context applicationContext = HeyzapApplication.getContext();

    try {
      TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

      userPhoneNumber = telephonyManager.getLine1Number();
      if (userPhoneNumber != null) return userPhoneNumber;


      ContentResolver cr = applicationContext.getContentResolver();
      Cursor cursor = null;

      try {
        cursor = cr.query(
                Phone.CONTENT_URI,
                new String [] {Data.DATA1},
                String.format("%s = 'Me'", Data.DISPLAY_NAME),
                null,
                null);
      } catch (Throwable e) {
        // Strange data service crashes sometimes
      }

      if (cursor != null && cursor.moveToFirst()){
        userPhoneNumber = cursor.getString(0);
        cursor.close();
      }
    } catch (RuntimeException e) {
      // this happens sometimes with invalid contexts
    }

    return userPhoneNumber;
  }

  /**
   * Like getPhoneNumber, only a non-null result is stored. If the account list can't be read, this
   * returns null and later calls retry.
   */
  public static String getEmailAddress() {
    if (userEmailAddress != null) return userEmailAddress;

    Context context = HeyzapApplication.getContext();
    Account[] accounts = null;

    try {
    AccountManager mgr = AccountManager.get(context);

      accounts = mgr.getAccounts();
    } catch (Throwable e) {
      // AccountManager.get throws deployment exceptions sometimes
    }

    if (accounts == null) {
      return null;
    }

    String firstAddress = null;
    String googleAddress = null;

    // Every matching account overwrites the candidate, so the last matching account wins. A Google
    // account is still preferred over it. The pattern needs text, "@", text, ".", text, and any
    // name containing "youtube" is skipped.
    for(Account account: accounts){
      String possibleEmail = account.name;
      if(possibleEmail.matches("^.+@.+\\..+$") && !possibleEmail.contains("youtube")) {
        firstAddress = possibleEmail;
        // we have an email address, check the type
        if(account.type.equals("com.google")) {
          googleAddress = firstAddress;
        }
      }
    }

    if(googleAddress != null) {
      // we have a google account, return it
      userEmailAddress = googleAddress;
    }
    else {
      userEmailAddress = firstAddress;
    }

    return userEmailAddress;
  }

  /**
   * Fills the phone, email and contact caches ahead of time. It passes no listener, so nothing is
   * called back.
   */
  public static void preload() {
    instance();
    getPhoneNumber();
    getEmailAddress();
    instance().getContactsFromPhone(null);
  }

  public HeyzapRequestParams getAddressBookParams() {
    return addressBookParams;
  }

  /**
   * Returning true from onContacts drops the listener right after contacts are delivered.
   * Returning false keeps it for onResponse or onFailure. After either of those, every listener is
   * removed.
   */
  public static class ContactResponseListener {
    public boolean onContacts(List<ContactUser> phoneUsers, HeyzapRequestParams params) {
      return onContacts(phoneUsers);
    }

    public boolean onContacts(List<ContactUser> phoneUsers) {
      return false;
    }

    public void onResponse(List<User> heyzapUsers, List<ContactUser> phoneUsers, List<User> suggested, int autofollowed) {
    }

    public void onFailure() {
    }
  }

  public void removeListener(ContactResponseListener crListener) {
    synchronized (crListeners) {
      crListeners.remove(crListener);
    }
  }

  private void sendResponse(List<User> heyzapUsers, List<ContactUser> phoneUsers, List<User> suggested, int autofollowed) {
    synchronized (crListeners) {
      Logger.log("total listeners for response", crListeners);

      for (ContactResponseListener crListener : crListeners) {
        Logger.log("sending response to", crListener);
        if (crListener != null) {
          crListener.onResponse(heyzapUsers, phoneUsers, suggested, autofollowed);

        }
      }
      crListeners.clear();
    }
  }

  /**
   * Listeners that ask to be dropped are collected first and removed after the loop, because
   * removing them while iterating would break the iteration.
   */
  private void sendContacts(List<ContactUser> heyzapUsers, HeyzapRequestParams params) {
    synchronized (crListeners) {
      Logger.log("listeners for meh", crListeners);
      List<ContactResponseListener> toRemove = new LinkedList<ContactResponseListener>();
      for (ContactResponseListener crListener : crListeners) {
        Logger.log("sending to", crListener);
        if (crListener != null) {
          boolean result = crListener.onContacts(heyzapUsers, params);
          if (result) {
            toRemove.add(crListener);
          }
        }
      }
      crListeners.removeAll(toRemove);
    }
  }

  private void sendFailure() {
    synchronized (crListeners) {
      for (ContactResponseListener crListener : crListeners) {

        if (crListener != null) {
          crListener.onFailure();
        }
      }
      Logger.log("failure");
      crListeners.clear();
    }
  }

  public ContactUser getContactUserWithEmail(String email) {
    if (cachedContacts != null) {
      for (ContactUser c : cachedContacts) {
        if (c.emails.contains(email)) {
          return c;
        }
      }
    }
    return null;
  }

  public ContactUser getContactUserWithPhoneNumber(String phoneNumber) {
    if (cachedContacts != null) {
      for (ContactUser c : cachedContacts) {
        if (c.phoneNumbers.contains(new PhoneNumber(phoneNumber, 2))) {
          return c;
        }
      }
    }
    return null;
  }

  public ContactUser getContactUserWithId(long id) {
    if (cachedContacts != null) {
      for (ContactUser c : cachedContacts) {
        if (c.id == id) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Keeps contacts whose primary email and primary number are both absent from the given lists. A
   * contact with neither is always kept.
   */
  public ArrayList<ContactUser> getFilteredContactUsers(List<String> emails, List<PhoneNumber> phoneNumbers) {
    ArrayList<ContactUser> cu = new ArrayList<ContactUser>();
    if (cachedContacts != null) {
      for (ContactUser c : cachedContacts) {
        if ((c.getEmail() == null  || !emails.contains(c.getEmail())) && (c.getPhoneNumber() == null || !phoneNumbers.contains(c.getPhoneNumber()))) {
          cu.add(c);
        }
      }
    }
    return cu;
  }

  /**
   * Register first, so the cached path below can reach this listener.
   */
  public void getContactsFromPhone(ContactResponseListener crListener) {
    // ContactResponseListener listener will return a list of ContactUser objects and a list of registered Users
    synchronized (crListeners) {
      if (crListener != null) {
        crListeners.add(crListener);
      }
    }


    // If the server answer is cached too, everything is delivered and the call ends. sendResponse
    // then empties the listener list.
    if (cachedContacts != null) {
      sendContacts(cachedContacts, params);
      // we have contacts
      if (cachedHeyzapUsers != null) {
        // we've already made a response to internalEmails/suggested
        sendResponse(cachedHeyzapUsers, cachedContacts, cachedSuggestedUsers, cachedAutofollowCount);
        Logger.log("return 1");
        return;
      }
    }

    // no contacts yet, make sure only one thread is proceeding.
    synchronized (crListeners) {
      // A second registered listener means an earlier call is still loading. That call will notify
      // this listener when it finishes. The first caller sees only its own listener, or none, and
      // continues.
      if (crListeners.size() > 1) {
        // someone else is handling...
        Logger.log("other listeners exist, exiting", crListeners.size());
        Logger.log("return 2");
        return;
      }
    }

    final List<ContactUser> contacts = new ArrayList<ContactUser>();
    HashMap<Long, ContactUser> hashContacts = new HashMap<Long, ContactUser>();

    ContentResolver contentResolver = HeyzapApplication.getContext().getContentResolver();
    Cursor cursor;


    final JSONArray phoneNumbers = new JSONArray();
    final JSONArray emailAddresses = new JSONArray();

    // Only contacts in visible groups are read, sorted by name without regard to case. Empty or
    // blacklisted names are skipped below.
    cursor =
        contentResolver
            .query(
                Contacts.CONTENT_URI,
                new String[] {Contacts._ID, Contacts.DISPLAY_NAME,
                    Contacts.TIMES_CONTACTED}, String.format("%s = 1", Contacts.IN_VISIBLE_GROUP), new String[] {},
                String.format("%s COLLATE NOCASE", Data.DISPLAY_NAME));
    String displayName;
    Long id;
    int timesContacted;
    if (cursor != null) {
      while (cursor.moveToNext()) {
        id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        timesContacted = cursor.getInt(cursor.getColumnIndex(Contacts.TIMES_CONTACTED));

        if (displayName == null || displayName.length() <= 0 || blacklisted(displayName)) {
          continue;
        }

        ContactUser contactUser = new ContactUser(id, displayName);
        contactUser.timesContacted = timesContacted;
        contacts.add(contactUser);
        hashContacts.put(id, contactUser);

      }
      cursor.moveToFirst();
    }
    // This cursor stays open until the phone and email queries are done.
    Cursor contactsCursor = cursor;

    cursor =
        contentResolver.query(Phone.CONTENT_URI, new String[] {Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE}, null,
            new String[] {}, null);

    final String myPhoneNumber = getPhoneNumber();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        id = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
        PhoneNumber phoneNumber =
            new PhoneNumber(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)), cursor.getInt(cursor
                .getColumnIndex(Phone.TYPE)));
        // Every number is queued for upload, including numbers of contacts skipped above.
        phoneNumbers.put(phoneNumber.getPhoneNumber());

        ContactUser c = hashContacts.get(id);
        if (c != null) {      
          // The contact's number is reduced to digits before comparing. The device number is
          // compared as returned, so a match needs it to be digits only as well.
          if (!CurrentUser.isRegistered()
              && phoneNumber.getPhoneNumber() != null
              && myPhoneNumber != null
              && !phoneNumber.getPhoneNumber().equals("")
              && phoneNumber.getPhoneNumber().replaceAll("\\D", "").equals(myPhoneNumber)
              && !phoneNumber.equals("")) {
              //not logged in, try to fetch a picture that's associated with the user's phonenumber
              Bitmap photoFound = ContactCache.loadContactPhoto(contentResolver, id);
              if (photoFound != null) {
                CurrentUser.setLocalProfileIcon(ImageUtils.scaleImage(photoFound, ImageUtils.PROFILE_IMAGE_SIZE));
              }
          }
          c.addPhoneNumber(phoneNumber);
        }
      }
      cursor.moveToFirst();
    }
    if (cursor != null) {
      cursor.close();
    }

    String emailAddress;

    cursor =
        contentResolver.query(Email.CONTENT_URI, new String[] {Email.CONTACT_ID, Email.DATA}, null, new String[] {},
            null);

    final String myEmailAddress = getEmailAddress();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        id = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
        emailAddress = cursor.getString(cursor.getColumnIndex(Email.DATA));

        emailAddresses.put(emailAddress);

        // This runs before the contact lookup, so a skipped contact can still supply the icon. The
        // email must match exactly, case included.
        if (!CurrentUser.isRegistered()
              && emailAddress != null
              && myEmailAddress != null
              && emailAddress.equals(myEmailAddress)
              && !emailAddress.equals("")) {
            //not logged in, try to fetch a picture that's associated with the user's email
              Bitmap photoFound = ContactCache.loadContactPhoto(contentResolver, id);
              if (photoFound != null) {
                CurrentUser.setLocalProfileIcon(ImageUtils.scaleImage(photoFound, ImageUtils.PROFILE_IMAGE_SIZE));
              }
          }

        if (hashContacts.containsKey(id)) {
          ContactUser contactUser = hashContacts.get(id);
          contactUser.addEmail(emailAddress);
        }
      }
      cursor.moveToFirst();
    }
    if (cursor != null) {
      cursor.close();
    }

    if (contactsCursor != null) {
      contactsCursor.close();
    }
    // Each load replaces the shared parameters with this read's email and number lists.
    params = new HeyzapRequestParams();
    try {
      params.putCompressable("emails", emailAddresses.toString());
      params.putCompressable("phone_numbers", phoneNumbers.toString());
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    params.put("autofollow", "true");
    // The first local list stays cached until a server answer replaces it with the filtered list.
    if (cachedContacts == null) {
      cachedContacts = contacts;
    }
    // Stored rather than run, because posting must wait until login finishes. A later load
    // replaces a request that is still pending.
    afterLogin = new Runnable() {

      @Override
      public void run() {
          // Nothing is posted unless the user has granted address-book access.
          if (!Utils.getPreferences().getBoolean("address_book_access", false)) {
          // no address book permission, don't request
          Logger.log("Don't have address book permissions.");
          sendFailure();
          return;
          }
          HeyzapRestClient.post(null, "address_book_contacts", params,
              new HeyzapResponseHandler() {

                @Override
                public boolean suppressSpinner() {
                  return true;
                }

                @Override
                public void onSuccess(JSONObject response) {

                  Set<String> emails = Utils.toSet(response.optJSONArray("internal_emails"));
                  Set<String> phones = Utils.toSet(response.optJSONArray("internal_phones"));

                  Logger.log("address success");
                  // special case noisy contacts, place at end of list
                  Set<String> buckets = new HashSet<String>();
                  List<ContactUser> invitableContacts = new ArrayList<ContactUser>();
                  List<ContactUser> spammyContacts = new ArrayList<ContactUser>();
                  boolean invitable;
                  // A contact is invitable only if it has at least one email and none of its
                  // emails or numbers are known to the server. A contact with only phone numbers
                  // is never invitable.
                  for (ContactUser contactUser : contacts) {
                    invitable = contactUser.emails.size() > 0;
                    for (String email : contactUser.emails) {
                      invitable &= !emails.contains(email);
                    }

                    for (PhoneNumber phoneNumber : contactUser.phoneNumbers) {
                      invitable &= !phones.contains(phoneNumber.getPhoneNumber());
                    }

                    if (invitable && contactUser.isValid()) {
                      // handle noisy buckets
                      if (contactUser.getDisplayName().contains("@")
                          || contactUser.getDisplayName().matches(".*\\d.*\\d.*")) {
                        spammyContacts.add(contactUser);
                      }
                      else {
                        invitableContacts.add(contactUser);
                      }
                    }
                  }
                  invitableContacts.addAll(spammyContacts);

                  // From now on, calls that hit the cache get this filtered list, not the raw
                  // read.
                  cachedContacts = invitableContacts;

                  List<User> heyzapUsers = new ArrayList<User>();
                  JSONArray jusers = response.optJSONArray("internal");
                  if (jusers != null) {
                    for (int i = 0; i < jusers.length(); i++) {
                      try {
                        // Malformed entries are dropped one by one, so one bad user doesn't lose
                        // the rest.
                        User u = User.createOrUpdate(jusers.getJSONObject(i));
                        heyzapUsers.add(u);
                      } catch (JSONException e) {
                      }
                    }
                  }

                  List<User> suggestedUsers = new ArrayList<User>();
                  jusers = response.optJSONArray("suggested");
                  if (jusers != null) {
                    for (int i = 0; i < jusers.length(); i++) {
                      try {
                        User u = User.createOrUpdate(jusers.getJSONObject(i));
                        suggestedUsers.add(u);
                      } catch (JSONException e) {
                      }
                    }
                  }

                  cachedAutofollowCount = response.optInt("autofollow_count", 0);
                  cachedSuggestedUsers = suggestedUsers;
                  cachedHeyzapUsers = heyzapUsers;

                  // The server has already followed these users, so the local following count is
                  // raised to match.
                  if (cachedAutofollowCount > 0 && CurrentUser.get() != null) {
                    CurrentUser.get().incrementFollowing(cachedAutofollowCount);
                  }
                  sendResponse(cachedHeyzapUsers, cachedContacts, cachedSuggestedUsers, cachedAutofollowCount);
                }

                @Override
                public void onFailure(Throwable error) {
                  sendFailure();
                }
              });
      }
    };

    // if user's already logged in, run the callback, otherwise we set callback to be run after login has finished
    if (loginFinished) {
      // If login has already finished, the request just built runs immediately.
      loginFinished();
    }
  }

  /**
   * The flag stays set, so later loads post straight away. afterLogin is cleared before running,
   * so each request runs at most once.
   */
  public synchronized void loginFinished() {
    loginFinished = true; 
    if (afterLogin != null) {
      Runnable temp = afterLogin;
      afterLogin = null;
      temp.run();
    }
  }
}
