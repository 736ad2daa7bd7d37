/*
 * Carries one contact as flat string fields covering names, dates, a home and a work address,
 * calendar links, numbered email, IM and phone slots, and a list of group entries. Every field is
 * set and read independently through its own getter and setter, and nothing here derives one field
 * from another, validates a value or fills defaults. Callers fill the fields one by one and can
 * read them back or render them all with toString for logging or display.
 */
package com.tortalia.model.pab.json;

import java.util.List;

public class JsonContact {

	/**
	 * Not built from sn, givenName or middlename; the class never combines name parts, so a caller
	 * that changes them must also set this separately.
	 */
	private String displayName;
	
	
	/**
	 * Nothing here checks this id for null or uniqueness; toString prints it first even though it
	 * is declared after displayName.
	 */
	private String id;
	/**
	 * sn, middlename and givenName are independent strings, and none of them is required by this
	 * class.
	 */
	private String sn;
	private String middlename;
	private String givenName;
	/**
	 * Both dates are kept as raw strings; no format is parsed or checked, so whatever text is set
	 * is returned and printed unchanged.
	 */
	private String anniversary;
	private String dateOfBirth;
	
	/**
	 * Company and job title are free text with no link to the work address fields below.
	 */
	private String company;
	private String jobTitle;
	
	/**
	 * The home group has the same five parts as the work group (country, state, city, postal
	 * address, postal code), so any part added to one usually needs a match in the other.
	 */
	private String homeCountry;
	private String homeState;
	private String homeCity;
	private String homePostalAddress;
	private String homePostalCode;
	
	/**
	 * Work address parts are stored separately from home ones; setting one group never touches the
	 * other.
	 */
	private String workCountry;
	private String workState;
	private String workCity;
	private String workPostalAddress;
	private String workPostalCode;
	
	/**
	 * Both are plain strings; nothing here checks that they hold a usable link or address.
	 */
	private String inetCalendar;
	private String inetFreeBusy;
	
	/**
	 * Three numbered email slots, each value paired with its type field only by name; a type can
	 * be set without its value and slots may be filled out of order, such as 3 without 1.
	 */
	private String piEmail1;
	private String piEmail1Type;
	private String piEmail2;
	private String piEmail2Type;
	private String piEmail3;
	private String piEmail3Type;
	
	/**
	 * Two IM slots, each ID paired with the service it belongs to, again linked only by matching
	 * numbers in the field names.
	 */
	private String piIM1ID;
	private String piIM1Service;
	private String piIM2ID;
	private String piIM2Service;
	
	/**
	 * Five numbered phone slots with a type for each; there is no list form, so a sixth number
	 * would need new fields, accessors and a toString entry.
	 */
	private String piPhone1;
	private String piPhone1Type;
	private String piPhone2;
	private String piPhone2Type;
	private String piPhone3;
	private String piPhone3Type;
	private String piPhone4;
	private String piPhone4Type;
	private String piPhone5;
	private String piPhone5Type;
	
	 /**
	  * No empty list is created by default, so this stays null until setMemberOfPIGroups is
	  * called.
	  */
	 private List<String> memberOfPIGroups;
	 
	 
	public String getId() 	{
		return id;
	}
	
	public void setId(String id) 	{
		this.id = id;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMiddlename() {
		return middlename;
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getAnniversary() {
		return anniversary;
	}

	public void setAnniversary(String anniversary) {
		this.anniversary = anniversary;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getHomeCountry() {
		return homeCountry;
	}

	public void setHomeCountry(String homeCountry) {
		this.homeCountry = homeCountry;
	}

	public String getHomeState() {
		return homeState;
	}

	public void setHomeState(String homeState) {
		this.homeState = homeState;
	}

	public String getHomeCity() {
		return homeCity;
	}

	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public String getHomePostalAddress() {
		return homePostalAddress;
	}

	public void setHomePostalAddress(String homePostalAddress) {
		this.homePostalAddress = homePostalAddress;
	}

	public String getHomePostalCode() {
		return homePostalCode;
	}

	public void setHomePostalCode(String homePostalCode) {
		this.homePostalCode = homePostalCode;
	}

	public String getWorkCountry() {
		return workCountry;
	}

	public void setWorkCountry(String workCountry) {
		this.workCountry = workCountry;
	}

	public String getWorkState() {
		return workState;
	}

	public void setWorkState(String workState) {
		this.workState = workState;
	}

	public String getWorkCity() {
		return workCity;
	}

	public void setWorkCity(String workCity) {
		this.workCity = workCity;
	}

	public String getWorkPostalAddress() {
		return workPostalAddress;
	}

	public void setWorkPostalAddress(String workPostalAddress) {
		this.workPostalAddress = workPostalAddress;
	}

	public String getWorkPostalCode() {
		return workPostalCode;
	}

	public void setWorkPostalCode(String workPostalCode) {
		this.workPostalCode = workPostalCode;
	}

	public String getInetCalendar() {
		return inetCalendar;
	}

	public void setInetCalendar(String inetCalendar) {
		this.inetCalendar = inetCalendar;
	}

	public String getInetFreeBusy() {
		return inetFreeBusy;
	}

	public void setInetFreeBusy(String inetFreeBusy) {
		this.inetFreeBusy = inetFreeBusy;
	}

	/**
	 * Returns slot one only; no method here scans the three slots to find the first one that is
	 * filled.
	 */
	public String getPiEmail1() {
		return piEmail1;
	}

	public void setPiEmail1(String piEmail1) {
		this.piEmail1 = piEmail1;
	}

	public String getPiEmail1Type() {
		return piEmail1Type;
	}

	public void setPiEmail1Type(String piEmail1Type) {
		this.piEmail1Type = piEmail1Type;
	}

	public String getPiEmail2() {
		return piEmail2;
	}

	public void setPiEmail2(String piEmail2) {
		this.piEmail2 = piEmail2;
	}

	public String getPiEmail2Type() {
		return piEmail2Type;
	}

	public void setPiEmail2Type(String piEmail2Type) {
		this.piEmail2Type = piEmail2Type;
	}

	public String getPiEmail3() {
		return piEmail3;
	}

	public void setPiEmail3(String piEmail3) {
		this.piEmail3 = piEmail3;
	}

	public String getPiEmail3Type() {
		return piEmail3Type;
	}

	public void setPiEmail3Type(String piEmail3Type) {
		this.piEmail3Type = piEmail3Type;
	}

	public String getPiIM1ID() {
		return piIM1ID;
	}

	public void setPiIM1ID(String piIM1ID) {
		this.piIM1ID = piIM1ID;
	}

	public String getPiIM1Service() {
		return piIM1Service;
	}

	public void setPiIM1Service(String piIM1Service) {
		this.piIM1Service = piIM1Service;
	}

	public String getPiIM2ID() {
		return piIM2ID;
	}

	public void setPiIM2ID(String piIM2ID) {
		this.piIM2ID = piIM2ID;
	}

	public String getPiIM2Service() {
		return piIM2Service;
	}

	public void setPiIM2Service(String piIM2Service) {
		this.piIM2Service = piIM2Service;
	}

	public String getPiPhone1() {
		return piPhone1;
	}

	public void setPiPhone1(String piPhone1) {
		this.piPhone1 = piPhone1;
	}

	public String getPiPhone1Type() {
		return piPhone1Type;
	}

	public void setPiPhone1Type(String piPhone1Type) {
		this.piPhone1Type = piPhone1Type;
	}

	public String getPiPhone2() {
		return piPhone2;
	}

	public void setPiPhone2(String piPhone2) {
		this.piPhone2 = piPhone2;
	}

	public String getPiPhone2Type() {
		return piPhone2Type;
	}

	public void setPiPhone2Type(String piPhone2Type) {
		this.piPhone2Type = piPhone2Type;
	}

	public String getPiPhone3() {
		return piPhone3;
	}

	public void setPiPhone3(String piPhone3) {
		this.piPhone3 = piPhone3;
	}

	public String getPiPhone3Type() {
		return piPhone3Type;
	}

	public void setPiPhone3Type(String piPhone3Type) {
		this.piPhone3Type = piPhone3Type;
	}

	public String getPiPhone4() {
		return piPhone4;
	}

	public void setPiPhone4(String piPhone4) {
		this.piPhone4 = piPhone4;
	}

	public String getPiPhone4Type() {
		return piPhone4Type;
	}

	public void setPiPhone4Type(String piPhone4Type) {
		this.piPhone4Type = piPhone4Type;
	}

	public String getPiPhone5() {
		return piPhone5;
	}

	public void setPiPhone5(String piPhone5) {
		this.piPhone5 = piPhone5;
	}

	public String getPiPhone5Type() {
		return piPhone5Type;
	}

	public void setPiPhone5Type(String piPhone5Type) {
		this.piPhone5Type = piPhone5Type;
	}

	/**
	 * Returns the stored list reference itself, so changes the caller makes to it show up in this
	 * contact.
	 */
	public List<String> getMemberOfPIGroups() {
		return memberOfPIGroups;
	}

	/**
	 * Keeps the caller's list as is, not a copy, and accepts null.
	 */
	public void setMemberOfPIGroups(List<String> memberOfPIGroups) {
		this.memberOfPIGroups = memberOfPIGroups;
	}

	/**
	 * Prints id before displayName and then every field in declaration order; unset fields appear
	 * as "null", and the group list uses the list's own format, for example [a, b].
	 */
	@Override
	public String toString() {
		return "JsonContact [id=" + id + ", displayName=" + displayName
				+ ", sn=" + sn + ", middlename=" + middlename + ", givenName="
				+ givenName + ", anniversary=" + anniversary + ", dateOfBirth="
				+ dateOfBirth + ", company=" + company + ", jobTitle="
				+ jobTitle + ", homeCountry=" + homeCountry + ", homeState="
				+ homeState + ", homeCity=" + homeCity + ", homePostalAddress="
				+ homePostalAddress + ", homePostalCode=" + homePostalCode
				+ ", workCountry=" + workCountry + ", workState=" + workState
				+ ", workCity=" + workCity + ", workPostalAddress="
				+ workPostalAddress + ", workPostalCode=" + workPostalCode
				+ ", inetCalendar=" + inetCalendar + ", inetFreeBusy="
				+ inetFreeBusy + ", piEmail1=" + piEmail1 + ", piEmail1Type="
				+ piEmail1Type + ", piEmail2=" + piEmail2 + ", piEmail2Type="
				+ piEmail2Type + ", piEmail3=" + piEmail3 + ", piEmail3Type="
				+ piEmail3Type + ", piIM1ID=" + piIM1ID + ", piIM1Service="
				+ piIM1Service + ", piIM2ID=" + piIM2ID + ", piIM2Service="
				+ piIM2Service + ", piPhone1=" + piPhone1 + ", piPhone1Type="
				+ piPhone1Type + ", piPhone2=" + piPhone2 + ", piPhone2Type="
				+ piPhone2Type + ", piPhone3=" + piPhone3 + ", piPhone3Type="
				+ piPhone3Type + ", piPhone4=" + piPhone4 + ", piPhone4Type="
				+ piPhone4Type + ", piPhone5=" + piPhone5 + ", piPhone5Type="
				+ piPhone5Type + ", memberOfPIGroups=" + memberOfPIGroups + "]";
	}
	 
	
}
