package com.fennenex.connect;

/**
 * One server call: url (relative to Config.gameURL or absolute), POST body (may be null), mode
 * (0 keeps receivedData, 1 replaces it, 2 also keeps the last one), the two runnables and the
 * flag bits (2 no level-up, 4 no header animation, 8 no errorManager, 16 no last mission, 32
 * empty body).
 */
public class Connect_Holder {
	private String url;
	private String post;
	private int mode;
	private Runnable runIfError;
	private Runnable runIfOk;
	private int flag;
	
	public Connect_Holder(String url, String post, int mode, Runnable runIfError, Runnable runIfOk) {
		this(url, post, mode, runIfError, runIfOk, 0);
	}
	
	public Connect_Holder(String url, String post, int mode, Runnable runIfError, Runnable runIfOk, int flag) {
		this.url = url;
		this.post = post;
		this.mode = mode;
		this.runIfError = runIfError;
		this.runIfOk = runIfOk;
		this.flag = flag;
	}
	
	public String getURL() {
		return url;
	}
	
	public String getPOST() {
		return post;
	}
	
	public int getMode() {
		return mode;
	}
	
	public Runnable getRunIfError() {
		return runIfError;
	}
	
	public Runnable getRunIfOk() {
		return runIfOk;
	}
	
	public int getFlag() {
		return flag;
	}
}
