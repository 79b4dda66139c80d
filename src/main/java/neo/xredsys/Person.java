/*
 * Person record whose profile fields (names, phones, address, birth date and so on) are stored as
 * string entries in one JSON attribute map, read and written whole through getAttributes and
 * setAttributes. Login data is kept separately: a user name, a password and an optional set of
 * login realms. generateUserRealms walks a realm registry and keeps only the permitted realms. For
 * each of those it hashes user:realm:password with every Algorithm value to build UserRealm
 * entries. Two persons are equal when their reference IDs match.
 */
package neo.xredsys;

import com.drasatia.auth.Realm;
import com.drasatia.auth.RealmRegistry;
import com.drasatia.common.util.JSONMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Person extends ReferenceEntity {

  private JSONMap mAttributes = new JSONMap();
  private List<EmailAddress> mEmailAddresses = new ArrayList<EmailAddress>();
  private String mUserName;
  private String mPassword;
  private boolean mPrivileged = true;
  /**
   * Null means no restriction, so every registry realm is accepted; an empty set accepts none.
   */
  private Set<com.drasatia.auth.Realm> mLoginRealms = null;


  public Person() {
    super();
  }

  public Person(final int pId){
    super();
    setReferenceID(pId);
  }

  /**
   * Compares only reference IDs; attributes, addresses and login data play no part.
   */
  @Override
  public boolean equals(final Object other){
    if(other instanceof Person){
      return getReferenceID() == ((Person)other).getReferenceID();
    }
    return false;
  }

  /**
   * The generic name is derived from the first name and surname, so the value passed here is not
   * stored.
   */
  @Override
  public void setGenericName(String pGenericName) {
  }

  @Override
  public String getGenericName() {
    return getName();
  }

  /**
   * Joins the trimmed first name and surname with one space and skips blank parts: " Ann " and
   * "Lee" give "Ann Lee", a blank first name gives "Lee", and two blanks give an empty string.
   */
  public String getName() {
    final StringBuilder nameBuffer = new StringBuilder();
    final String firstname = getFirstName();
    boolean firstNameExists = false;
    if(!StringUtils.isBlank(firstname)){
      nameBuffer.append(firstname.trim());
      firstNameExists = true;
    }

    final String surname = getSurName();
    if(!StringUtils.isBlank(surname)){
      if(firstNameExists){
        nameBuffer.append(" ");
      }
      nameBuffer.append(surname.trim());
    }
    return nameBuffer.toString();
  }

  public void addEmailAddress(final String pEmailAddress) {
    addEmailAddress(new EmailAddress(pEmailAddress));
  }

  /**
   * Skips duplicates, judged by EmailAddress equality, so the first address added stays at index
   * 0.
   */
  public void addEmailAddress(final EmailAddress pAddress) {
    if(!mEmailAddresses.contains(pAddress)){
      mEmailAddresses.add(pAddress);
    }
  }

  /**
   * Returns the live list, so a caller's changes alter this person.
   */
  public List<EmailAddress> getEmailAddresses() {
    return mEmailAddresses;
  }

  /**
   * The first address in the list counts as the primary one; returns null when there are none.
   */
  public EmailAddress getEmailAddress() {
    if (!mEmailAddresses.isEmpty()){
      return mEmailAddresses.get(0);
    }
    return null;
  }

  public void setFirstName(final String firstName) {
    setAttribute("first-name", firstName);
  }

  public String getFirstName() {
    return getAttribute("first-name");
  }

  public void setSurName(String pSurName) {
    setAttribute("last-name", pSurName);
  }

  public String getSurName() {
    return getAttribute("last-name");
  }

  public void setOccupation(String pOccupation) {
    setAttribute("occupation", pOccupation);
  }

  public String getOccupation() {
    return getAttribute("occupation");
  }

  public void setPostNumber(String pPostNumber) {
    setAttribute("zip-code", pPostNumber);
  }

  public String getPostNumber() {
    return getAttribute("zip-code");
  }

  public void setPostPlace(String postPlace) {
    setAttribute("city", postPlace);
  }

  public String getPostPlace() {
    return getAttribute("city");
  }

  public void setPhoneHome(String pPhoneHome) {
    setAttribute("phone-home", pPhoneHome);
  }

  public String getPhoneHome() {
    return getAttribute("phone-home");
  }

  public void setPhoneWork(String pPhoneWork) {
    setAttribute("phone-work", pPhoneWork);
  }

  public String getPhoneWork() {
    return getAttribute("phone-work");
  }

  public void setPhoneMobile(final String phoneMobile){
    setAttribute("phone-mobile", phoneMobile);
  }

  public String getPhoneMobile(){
    return getAttribute("phone-mobile");
  }

  public void setAddress(final String pAddress) {
    setAttribute("address", pAddress);
  }

  public String getAddress(){
    return getAttribute("address");
  }

  /**
   * Stores the date as text in the default locale's SHORT style, so the time of day is lost.
   * Reading it back under a different default locale may fail to parse.
   */
  public void setBirthDate(final Date pDate) {
    final String date = DateFormat.getDateInstance(DateFormat.SHORT).format(pDate);
    setAttribute("birthdate", date);
  }

  public Date getBirthDate() {
    final String prop = getAttribute("birthdate");
    if (prop != null){
      try {
        // A stored value that fails to parse surfaces as an unchecked RuntimeException wrapping
        // the ParseException.
        return DateFormat.getDateInstance(DateFormat.SHORT).parse(prop);
      } catch (final ParseException e) {
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  public String getDescription() {
    return getAttribute("description");
  }

  public void setDescription(final String pDesc) {
    setAttribute("description", pDesc);
  }

  public void setUserName(final String pUserName) {
    mUserName = pUserName;
  }

  public String getUserName() {
    return mUserName;
  }

  public String getPassword(){
    return mPassword;
  }

  public void setPassword(final String pPassword){
    mPassword = pPassword;
  }

  private String getAttribute(final String pKey){
    return mAttributes.getAsString(pKey);
  }

  private void setAttribute(final String pName, final String pValue){
    mAttributes.put(pName, pValue);
  }

  public String getAttributes(){
    return mAttributes.toString();
  }

  /**
   * Replaces the whole map, discarding every field set earlier through the individual setters.
   */
  public void setAttributes(final String pAttributes){
    mAttributes = new JSONMap(pAttributes);
  }

  public void setEmailAddresses(final List<EmailAddress> pEmailAddresses){
    mEmailAddresses = pEmailAddresses;
  }

  /**
   * A person is a user only when the user name is non-null; otherwise generateUserRealms returns
   * null.
   */
  public boolean isUser(){
    return mUserName != null;
  }

  /**
   * Repeated realms collapse in the set. Calling with no arguments gives an empty set, which
   * blocks every realm, unlike the initial null.
   */
  public void setLoginRealms(final com.drasatia.auth.Realm ... pRealms){
    mLoginRealms = new HashSet<com.drasatia.auth.Realm>();
    Collections.addAll(mLoginRealms, pRealms);
  }

  /**
   * The array follows HashSet iteration order, not the order the realms were passed in.
   */
  public Realm[] getLoginRealms(){
    return mLoginRealms == null ? null : mLoginRealms.toArray(new Realm[mLoginRealms.size()]);
  }

  /**
   * For each registry realm that the login realms permit, collects that realm's hashed entries.
   * The result carries this person's reference ID.
   */
  public UserRealms generateUserRealms(final RealmRegistry pRealmRegistry){
    if (isUser()){
      final List<UserRealm> realms = new ArrayList<UserRealm>();
      for(final com.drasatia.auth.Realm realm : pRealmRegistry.getRealms()){
        if(mLoginRealms == null || mLoginRealms.contains(realm)){
          final List<UserRealm> userRealms = generateUserRealms(realm);
          if(!userRealms.isEmpty()){
            realms.addAll(userRealms);
          }
        }
      }
      return new UserRealms(getReferenceID(), realms);
    }
    return null;
  }

  /**
   * Without a password the list is empty. Otherwise it holds one entry per Algorithm value, each
   * hashing user:realm:password. For user ann, a realm whose toString is web, and password pw, the
   * hashed string is "ann:web:pw".
   */
  private List<UserRealm> generateUserRealms(final com.drasatia.auth.Realm pRealm){
    final List<UserRealm> realms = new ArrayList<UserRealm>();
    if(mPassword != null){
      for(final com.drasatia.auth.Algorithm a : com.drasatia.auth.Algorithm.values()){
        final String value = getUserName() + ":" + pRealm + ":" + mPassword;
        realms.add(new UserRealm(getReferenceID(), a, a.hash(value), pRealm));
      }
    }
    return realms;
  }
}
