/*
 * Drives the add-friends screen against a phone address book served by an in-memory content
 * provider registered under the contacts authority. Setup signs in and inserts two contacts, each
 * as a contact row plus an email row linked by the contact id. The first test accepts the
 * address-book upload, decodes the uploaded email list and invites the contact the server does not
 * know. The second checks that the people search hands the typed query to the friend-search
 * screen. The provider's rows are the only state the setup and the screen share, reached through
 * the application's ContentResolver.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The phone's contacts (or pictures): each path (contacts, data/emails, data/phones) holds the rows inserted into it. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Rows per URI path, in insertion order; a path never inserted into has no list, and a
		 * query on it gives an empty cursor.
		 */
		private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert appends to its path's list, creating the list on first use, and returns
			// the request URI unchanged rather than a URI for the new row.
			tables.computeIfAbsent(uri.getPath(), path -> new ArrayList<ContentValues>()).add(values);
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor's columns are exactly the requested projection; selection, its arguments
			// and sort order are ignored, so every row of the path comes back in insertion order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : tables.getOrDefault(uri.getPath(), new ArrayList<ContentValues>())) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A column the row never set reads as null, e.g. asking the email rows for a
					// display name gives null in that column.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		standIn.signIn();
		// Registering before the inserts makes them reach this provider instance, which the screen
		// then queries through the same authority.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
		addContact(contacts, 1, "Bob Gamer", "bob@example.com");
		addContact(contacts, 2, "Dana Smith", "dana@example.com");
	}

	/**
	 * Stores one contact as two rows sharing the id: the contact, with its name and a contacted
	 * count of 1, under the contacts path, and its address under the email data path, linked by
	 * CONTACT_ID.
	 */
	private static void addContact(ContentResolver contacts, long id, String name, String email) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts._ID, id);
		contact.put(Contacts.DISPLAY_NAME, name);
		contact.put(Contacts.TIMES_CONTACTED, 1);
		contacts.insert(Contacts.CONTENT_URI, contact);
		ContentValues address = new ContentValues();
		address.put(Email.CONTACT_ID, id);
		address.put(Email.DATA, email);
		contacts.insert(Email.CONTENT_URI, address);
	}

	@Test
	public void uploadsTheAddressBookAndInvitesAContactNotOnTheServer() throws IOException {
		AddFriends screen = Robolectric.buildActivity(AddFriends.class,
				new Intent(RuntimeEnvironment.getApplication(), AddFriends.class)).setup().get();
		// Tapping the address-book row shows a dialog, and the test presses its OK button before
		// waiting for the upload.
		screen.findViewById(R.id.addressbook_row).performClick();
		Screen.click(ShadowDialog.getLatestDialog(), "OK");

		StandIn.await(() -> standIn.server.last("/address_book_contacts") != null);
		// The emails arrive gzipped and Base64-encoded in the single emails_gz64 parameter;
		// decoded, they are a JSON array in the order the contacts were inserted.
		String emails = gunzip(standIn.server.last("/address_book_contacts").params.get("emails_gz64"));
		assertEquals("[\"bob@example.com\",\"dana@example.com\"]", emails);

		ListView list = (ListView) screen.findViewById(R.id.friends_list);
		// Waits until some row shows the second contact, the one the test name says is not on the
		// server, whose row offers the + invite button.
		StandIn.await(() -> Screen.texts(list).contains("Dana Smith"));
		// Searches only the list's child views, the rows currently laid out; if several match, the
		// last one wins.
		View dana = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screen.texts(list.getChildAt(i)).contains("Dana Smith")) {
				dana = list.getChildAt(i);
			}
		}
		// Pressing + on that row invites by email, with the address itself as the key, as the
		// assertions below check.
		Screen.click(dana, "+");
		StandIn.await(() -> standIn.server.last("/invite") != null);
		assertEquals("email", standIn.server.last("/invite").params.get("method"));
		assertEquals("dana@example.com", standIn.server.last("/invite").params.get("key"));
	}

	/**
	 * Uses CheckinHubTest's search shadow so that the search dialog finds a searchable for this
	 * screen.
	 */
	@Test
	@Config(shadows = CheckinHubTest.SystemSearchables.class)
	public void searchForPeopleSearchesOnFriendSearch() {
		AddFriends screen = Robolectric.buildActivity(AddFriends.class,
				new Intent(RuntimeEnvironment.getApplication(), AddFriends.class)).setup().get();
		// This entry opens a dialog holding a SearchView; submitting "bo" there starts friend
		// search with the text under SearchManager.QUERY.
		Screen.click(screen, "Search for people");
		Screen.find(ShadowDialog.getLatestDialog(), SearchView.class).setQuery("bo", true);

		// The submitted search is recorded on the application's shadow, so the next started
		// activity is the search intent.
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("bo", search.getStringExtra(SearchManager.QUERY));
	}

	/**
	 * Reverses the upload's encoding: Base64 with default flags (0), then gzip, read in 1 KB
	 * chunks, and the collected bytes returned as UTF-8 text.
	 */
	private static String gunzip(String gz64) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(gz64, 0)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		// The loop ends when read gives -1 at end of stream; with a 1024-byte buffer a 0 return
		// does not occur, so the > 0 test stops at the same point.
		for (int n; (n = in.read(chunk)) > 0; ) {
			out.write(chunk, 0, n);
		}
		return out.toString("UTF-8");
	}
}
