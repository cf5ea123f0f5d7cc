/*
 * Holds the result of a cloud operation for one app id: status code, progress, quota usage and
 * limit, file paths, target Uri, MIME type, server name and access token. A new result starts with
 * status SUCCESS, and the setters fill it in as the operation runs. The copy constructor
 * duplicates a result field by field.
 */
package com.melrolia.cloudagent.service;

import android.net.Uri;

public class CloudDataResult {

	/**
	 * Stays "0" until a constructor or setAPPID sets it; the copy constructor copies it as is.
	 */
	private String APPID = "0";
	private String data = null;
	private String strMIMEType = null;
	private String strTargetFilePath = null;
	private String strSourceFilePath = null;
	private Uri mTargetUri = null;
	/**
	 * Holds one of the status constants below. setStatus does not check the value.
	 */
	private int miStatus = 0;
	private int miProgress = 0;
	/**
	 * mUsage and mLimit are plain long values set by their setters; nothing here compares them or
	 * limits their range.
	 */
	private long mUsage = 0;
	private long mLimit = 0;
	/**
	 * Size of the file currently being transferred, as given to setDoingFileSize.
	 */
	private long mDoingFileSize = 0;
	private String mServerName = null; 
	private String mAccessToken = null;
	
	/**
	 * Status codes stored in miStatus. Together with SUCCESS (0) and FILEISNOTSUPPORTTHUMNAIL (4)
	 * below, they use each value from 0 to 14 once. A new code must not reuse any of them.
	 */
	public final static int  FAIL = 1;
	public final static int  FILENOTFOND = 2;
	public final static int  CONNECTFAIL = 3;
	public final static int  THEFILEISNOTPRESENTONSERVER = 5;
	public final static int  CLOUD_DOWNLOADING = 6;
	public final static int  CLOUD_UPLOADING = 7;
	public final static int  CLOUD_DOWNLOAD_CANCEL = 8;
	public final static int  CLOUD_UPLOAD_CANCEL = 9;
	public final static int  NOLOGINININFO = 10;
	public final static int  LOGINFAIL = 11;
	public final static int  WAITLISTFILES = 12;
	public final static int  STORAGEERROR = 13;
	public final static int  USERCANCEL = 14;		// User will cancel uploading or downloading
	
	public final static int SUCCESS = 0;
    public final static int FILEISNOTSUPPORTTHUMNAIL = 4;	
	
	/**
	 * The copy is shallow: Strings and the Uri are shared by reference. Any field added to the
	 * class must also be copied here, or copies will keep its default.
	 */
	public  CloudDataResult(CloudDataResult data)
	{
		this.APPID = data.APPID;
		this.data = data.data;
		this.strMIMEType = data.strMIMEType; 
		this.strTargetFilePath = data.strTargetFilePath; 
		this.strSourceFilePath = data.strSourceFilePath; 
		this.mTargetUri = data.mTargetUri ;
		this.miStatus = data.miStatus; 
		this.miProgress = data.miProgress;
		this.mUsage = data.mUsage;
		this.mLimit = data.mLimit;
		this.mDoingFileSize = data.mDoingFileSize ;
		this.mServerName = data.mServerName;
		this.mAccessToken = data.mAccessToken;

	}
	
	/**
	 * The server name and access token remain null until set.
	 */
	public CloudDataResult(String id) {
		this.APPID = id;
		miStatus = SUCCESS;// status defaults to SUCCESS until set otherwise
	}
	/**
	 * Same as the single-argument constructor, but it also records the server name.
	 */
	public CloudDataResult(String id,String strServerName) {
		this.APPID = id;
		miStatus = SUCCESS;// status defaults to SUCCESS until set otherwise
		this.mServerName = strServerName;
	}
	public String getServerName() {
		return this.mServerName;
	}
	public String getAccessToken() {
		return this.mAccessToken;
	}
	public String getAppID() {
		return this.APPID;
	}
	public String getMIMEType()
	{
		return strMIMEType;
	}
	
	public int getStatus()
	{		
		return miStatus;
	}
	public int getProgress()
	{		
		return miProgress;
	}
	public long getUsage()
	{		
		return mUsage;
	}
	public long getLimit()
	{		
		return mLimit;
	}	
	public String getTargetFilePath()
	{		
		return strTargetFilePath;
	}	
	public String getSourcePath()
	{		
		return strSourceFilePath;
	}		
	
	public String getDataResult()
	{
		return data;
	}
	
	public void setDataResult(String data)
	{
		this.data = data;
	}
	
	public void setTargetUri(Uri uri)
	{
		mTargetUri = uri;
	}
		
	public void setMIMEType(String strType)
	{
		strMIMEType = strType;
	}
	public void setSourceFilePath(String strFilePath)
	{
		strSourceFilePath = strFilePath;
	}
	
	public void setTargetFilePath(String strFilePath)
	{
		strTargetFilePath = strFilePath;
	}
	/**
	 * Accepts any int, so a caller can store a value that matches none of the constants.
	 */
	public void setStatus(int status)
	{
		miStatus = status;
	}
	public void setProgress(int progress)
	{
		 miProgress = progress;
	}
	public void setUsage(long data)
	{
		 mUsage = data;
	}
	public void setLimit(long data)
	{
		mLimit = data;
	}	
	public void setAccessToken(String data)
	{
		mAccessToken = data;
	}
	public void setDoingFileSize(long size)
	{
		mDoingFileSize = size;
	}
	public void setAPPID(String appid) {
		this.APPID = appid;
	}

	public Uri getTargetUri() {
		return this.mTargetUri;
	}

	public long getDoingFileSize() {
		
		return this.mDoingFileSize;
	}

	public void setServerName(String name) {
		this.mServerName = name;
	}
}
