/*
 * Wraps an address-book contact (id, name, emails, phone numbers) as a UserIdentifier that can be
 * reached by email or phone. method chooses which channel isValid requires, and getPhoneNumber
 * picks a number through PhoneNumber.betterThan. A parcel carries phone numbers only as plain
 * strings and rebuilds each one with the fixed value 2, so other PhoneNumber state is lost.
 * timesContacted and the cached stream icon are not parcelled.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.image.ContactImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ContactUser extends UserIdentifier implements Parcelable {
    public long id;
    public String name;
    public List<String> emails;
    public List<PhoneNumber> phoneNumbers;
    public String method;
    public int timesContacted;
    /**
     * Built on the first call to getStreamIcon and reused afterwards.
     */
    private SmartImage largeStreamIcon;
    
    public ContactUser(long id, String name) {
        this.id = id;
        this.name = name;
        emails = new LinkedList<String>();
        phoneNumbers = new LinkedList<PhoneNumber>();
        // New contacts default to the email channel.
        method = "email";
    }
    
    public String getDisplayName() {
        return name;
    }

    public SmartImage getIcon() {
        return new ContactImage(id);
    }
    
    public SmartImage getStreamIcon() {
        if (largeStreamIcon == null) {
            largeStreamIcon = getIcon();
            largeStreamIcon.addFilter(new Filters.StreamUserIconFilter(57));
        }
        return largeStreamIcon;
    }
    
    public String getMethod() {
        // A null method reads as "email" here. isValid calls method.equals directly, however, so
        // it needs method to be non-null.
        return method == null ? "email" : method;
    }
    
    /*
     * @param method Can be either "phone" or "email"
     */
    public void setMethod(String method) {
        this.method = method;
    }
    
    /**
     * The key is the first email in the list, or null when there is none.
     */
    public String getKey() {
        return getEmail();
    }
    
    public boolean isValid() {
        // A contact needs a name, plus at least one phone number when method is "phone", or an
        // address containing "@" when method is "email". Any other method value needs only the
        // name.
        return name != null && 
               (phoneNumbers.size() > 0 || !method.equals("phone")) && 
               (hasEmail() || !method.equals("email"));
    }
    
    public boolean hasEmail() {
        // Only checks for an "@": "bob" does not count, while "a@b" does.
        for (String e : emails) 
            if (e.contains("@")) return true;
        return false;
    }
    
    public void addPhoneNumber(PhoneNumber phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }
    
    public void addEmail(String email) {
        emails.add(email);
    }
    
    public boolean hasEmail(Set<String> emails) {
        // Copies the argument so that retainAll leaves the caller's set unchanged. The result is
        // true if any address is shared.
        Set<String> s = new HashSet<String>(emails);
        s.retainAll(this.emails);
        return s.size() > 0;
    }
    
    public boolean hasEmail(String email) {
        return emails.contains(email);
    }
    
    public String getName() {
        return name;
    }

    public String getEmail() {
        return emails.size() > 0 ? emails.get(0) : null;
    }
    
    public PhoneNumber getPhoneNumber() {
        return getPhoneNumber(null);
    }
    
    public PhoneNumber getPhoneNumber(PhoneNumber from) {
        // Scans every number and replaces best whenever p.betterThan(best, from) holds, starting
        // from null. An empty list returns null.
        PhoneNumber best = null;
        for (PhoneNumber p : phoneNumbers) {
            if (p.betterThan(best, from)) best = p;
        }
        return best;
    }

    public Long getId() {
        return id;
    }
    
    public String toString() {
        return String.format("%s name:%s, email:%s, phone:%s", super.toString(), String.valueOf(name), String.valueOf(getEmail()), String.valueOf(getPhoneNumber()));
    }

    public List<String> phoneNumbersToStrings() {
        ArrayList<String> phones = new ArrayList<String>();
        for (PhoneNumber n : phoneNumbers) {
            phones.add(n.getPhoneNumber());
        }
        return phones;
    }
    
    public List<PhoneNumber> phoneNumbersFromStrings(ArrayList<String> phoneStrings) {
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        for (String n : phoneStrings) {
            phones.add(new PhoneNumber(n, Integer.valueOf(2)));
        }
        return phones;
    }
    
    // Parcelable methods
    
    public ContactUser(Parcel in) {
        readFromParcel(in);
    }
    
    public static final Parcelable.Creator<ContactUser> CREATOR = new Parcelable.Creator<ContactUser>() {
        public ContactUser createFromParcel(Parcel in) {
            return new ContactUser(in);
        }
        public ContactUser[] newArray(int size) {
            return new ContactUser[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeStringList(emails);
        dest.writeStringList(phoneNumbersToStrings());
        dest.writeString(method);
    }
    
    /**
     * Must read in the same order as writeToParcel. It replaces both lists with new ArrayLists
     * instead of the LinkedLists the constructor creates.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        emails = new ArrayList<String>();
        in.readStringList(emails);
        ArrayList<String> phoneStrings = new ArrayList<String>();
        in.readStringList(phoneStrings);
        phoneNumbers = phoneNumbersFromStrings(phoneStrings);
        method = in.readString();
    }
}
