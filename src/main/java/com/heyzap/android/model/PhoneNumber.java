package com.heyzap.android.model;

import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Wraps a contact phone number and derives its area code and whether it can receive SMS.
 */
public class PhoneNumber {
  Integer type;
  String number;
  boolean isHashNumber = false;
  boolean hasCountryCode = false;
  boolean badAreaCode = false;
  boolean reachable = false;
  String areaCode;

  /**
   * Used with matches(), so an area code is rejected only when it equals one of these codes
   * exactly.
   */
  static Pattern blacklist = Pattern.compile(TextUtils.join("|", new String[]{"456","500","533", "544", "600", "700", "710", "800", "822", "833", "844", "855", "866",
    "877", "880", "881", "882", "888", "900"}));
  
  public PhoneNumber(String number, Integer type) {
    this.number = number;
    this.type = type;
    // Null or shorter than 5 characters: never reachable, and areaCode stays null.
    if(number != null && number.length() >= 5) {
      // Whitespace is stripped first, so " +44 ..." still counts as having a country code.
      hasCountryCode = number.replaceAll("\\s", "").charAt(0) == '+';
      isHashNumber = number.replaceAll("\\s", "").charAt(0) == '#';
            
      // Digits only, e.g. "(212) 555-0100" becomes "2125550100".
      String normalizedNumber = number.replaceAll("\\D", "");
            
      // Empty string, not null, so two such numbers match in sameAreaCode.
      if (isHashNumber || hasCountryCode || normalizedNumber.length() <= 4){
        areaCode = "";
      } else {
        // "1 212 555 0100" becomes "2125550100", giving area code "212".
        if (normalizedNumber.charAt(0) == '1') {
          normalizedNumber = normalizedNumber.substring(1);
        }
        areaCode = normalizedNumber.substring(0, 3);
        badAreaCode = blacklist.matcher(areaCode).matches();
      }
      reachable = !(isHashNumber || badAreaCode) && number.length() > 5 && PhoneNumberUtils.isWellFormedSmsAddress(number);
    } else {
      reachable = false;
    }
  }

  public String getPhoneNumber(){
    return number;
  }

  public boolean isReachable() {
    return reachable;
  }

  public boolean isMobile() {
    return type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
  }

  /**
   * False when either side has no area code or other is null.
   */
  public boolean sameAreaCode(PhoneNumber other) {
    if (other == null || other.areaCode == null || this.areaCode == null) {
      return false;
    }

    return this.areaCode.equals(other.areaCode);
  }

  /**
   * Return whether this phone number is a better phone number than other for the given userPhoneNumber,
   * possibly null. Qualities from best to worst:
   * - Best: Mobile, Same area code.
   * - Mobile, different area code.
   * - Landline, same area code.
   * - Landline, different area code.
   * - Worst: Not a phone number at all
   * @param other PhoneNumber that we wish to compare with
   * @return present object is better
   */
  public boolean betterThan(PhoneNumber other, PhoneNumber userPhoneNumber) {
    // Any number beats a null or unreachable one, whatever this one is.
    if (other == null || !other.isReachable()) {
      return true;
    }
    
    if (!other.isMobile()) {
      return isMobile() || (!other.sameAreaCode(userPhoneNumber) && sameAreaCode(userPhoneNumber));
    } else {
      // Against a mobile, this wins only as a mobile sharing the user's area code that other
      // lacks; ties return false.
      return isMobile() && !other.sameAreaCode(userPhoneNumber) && sameAreaCode(userPhoneNumber);
    }
  }
}
