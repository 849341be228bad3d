/*
 * Wraps the numeric id that the account service gives for an item.
 */
package com.fg.mp3download.utility;

// A folder or file of a 4shared account.
public class AccountItem {

	private long id;

	public AccountItem(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
