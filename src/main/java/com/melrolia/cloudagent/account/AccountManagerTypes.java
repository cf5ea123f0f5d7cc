/*
 * Constant account type strings; RemoveAccount passes the SugarSync one to AccountManager to find
 * the accounts it removes.
 */
package com.melrolia.cloudagent.account;

public class AccountManagerTypes {

	public static final String TYPE_CLOUD_SHARP = "com.melrolia.account";
	public static final String TYPE_CLOUD_BAIDU = "com.melrolia.cloud.baidu";
	public static final String TYPE_CLOUD_SUGARSYNC = "com.melrolia.cloud.sugarsync";
	
}
