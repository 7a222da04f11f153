/*
 * Defines the key names and defaults for the app's settings, all kept in one private
 * SharedPreferences file, and the list of selectable sounds. Callers get the preferences from
 * getSharedPreferences, read through the get methods and write through the set methods. The set
 * methods only put values into an Editor the caller passes in, so nothing is saved until that
 * caller commits or applies it. The sound methods index three parallel arrays by the same
 * position, so one saved position picks a display name, a raw resource id and a resource name
 * together.
 */
package com.garmelor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zenrario.garmelor.R;

public class AppConfig {

	/**
	 * Name of the preferences file; every key below lives in this one file, so changing it leaves
	 * values saved under the old name unread.
	 */
	private String APP_CONFIG = "xdnb_appConfigure";
	private String VOICE_FLAG = "voice_flag";
	private String SHAKE_FLAG = "shake_flag";
	private String SELECTSOUND_POSITION = "selectsoundposition";

	private String ACCOUNT = "account_flag";
	private String PASSWORD = "password_flag";

	private String GWACCOUNT = "gwaccount_flag";
	private String GWPASSWORD = "GWpassword_flag";

	private String QQTOKEN = "qqtoken_flag";
	private String QQOPENID = "qqopenid_flag";

	private String SINATOKEN = "sinatoken_flag";
	private String SINAUID = "sinauid_flag";

	private String LOGINTYPE = "logintype_flag";

	/* check gateway version */
	private String CHECKGWVERSION = "ck_gwversion";

	/* is normal exit */
	private String NORMALEXIT = "normal_exit";

	/**
	 * Display names for the 25 sound choices; entry 0 maps to the same arrow resource as entry 1
	 * in both arrays below.
	 */
	private String[] sounds = { "跟随系统", "Arrow", "Bongo", "CarLock", "Clever",
			"Crystal Drop", "Cuckoo", "Dimple", "Doorbell", "Hand Drum",
			"Joyful", "Lavender", "Letter", "Marbles", "Microwave Oven",
			"Minds Think Alike", "Music Box", "Old Bicycle", "Orpheus", "Step",
			"Thinking", "Thinkly", "Waterflow", "Whisper", "whistle" };

	/**
	 * Raw resource ids matched to sounds by index; all three arrays hold 25 entries, and a new
	 * sound must go at the same index in each, since getsoundlength counts only sounds.
	 */
	private int[] resourcesid = { R.raw.arrow, R.raw.arrow, R.raw.bongo,
			R.raw.car_lock, R.raw.clever, R.raw.crystal_drop, R.raw.cuckoo,
			R.raw.dimple, R.raw.doorbell, R.raw.hand_drum, R.raw.joyful,
			R.raw.lavender, R.raw.letter, R.raw.marbles, R.raw.microwave_oven,
			R.raw.minds_think_alike, R.raw.music_box, R.raw.old_bicycle,
			R.raw.orpheus, R.raw.step, R.raw.thinking, R.raw.tinkly,
			R.raw.waterflow, R.raw.whisper, R.raw.whistle };

	/**
	 * Resource names as text, matched by index to resourcesid.
	 */
	private String[] resourcesname = { "R.raw.arrow", "R.raw.arrow",
			"R.raw.bongo", "R.raw.car_lock", "R.raw.clever",
			"R.raw.crystal_drop", "R.raw.cuckoo", "R.raw.dimple",
			"R.raw.doorbell", "R.raw.hand_drum", "R.raw.joyful",
			"R.raw.lavender", "R.raw.letter", "R.raw.marbles",
			"R.raw.microwave_oven", "R.raw.minds_think_alike",
			"R.raw.music_box", "R.raw.old_bicycle", "R.raw.orpheus",
			"R.raw.step", "R.raw.thinking", "R.raw.tinkly", "R.raw.waterflow",
			"R.raw.whisper", "R.raw.whistle" };

	public SharedPreferences getSharedPreferences(Context context) {
		// Context.MODE_PRIVATE: the file is readable only by this app.
		return context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	/**
	 * The key getters return key names so callers can read or write these entries straight through
	 * SharedPreferences instead of the typed get and set methods.
	 */
	public String getaccountkey() {
		return ACCOUNT;
	}

	public String getpasskey() {
		return PASSWORD;
	}

	public String getlogintypekey() {
		return LOGINTYPE;
	}

	public String getpositonkey() {
		return SELECTSOUND_POSITION;
	}

	public String getshakekey() {
		return SHAKE_FLAG;
	}

	public String getvoicekey() {
		return VOICE_FLAG;
	}

	/** 获取用户名 **/
	public String getaccount(SharedPreferences sharedPreferences) {
		// Returns null when no account was ever saved, so callers must test for null before use.
		return sharedPreferences.getString(ACCOUNT, null);
	}

	/** 获取密码 **/
	public String getpassword(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(PASSWORD, null);
	}

	// 获取网关用户名
	public String getgwaccount(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(GWACCOUNT, null);
	}

	// 获取网关密码
	public String getgwpassword(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(GWPASSWORD, null);
	}
	
	
	
	// 获取用户登录来源
	public int getlogintype(SharedPreferences sharedPreferences) {
		// Defaults to 0 when no login type was stored; the meaning of each value comes from the
		// callers that write it.
		return sharedPreferences.getInt(LOGINTYPE, 0);
	}
	
	//获取qq token
	public String getQQTOKEN(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(QQTOKEN, null);
	}
	
	//设置qq token
	public void setQQTOKEN(Editor editor , String s) {
		// Like every setter here, this only stages the value in the editor; it is stored once the
		// caller calls commit or apply.
		editor.putString(QQTOKEN, s);
	}
	
	//获取qq openid
	public String getQQOPENID(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(QQOPENID, null);
	}
	
	//设置qq openid
	public void setQQOPENID(Editor editor , String s) {
		editor.putString(QQOPENID, s);
	}
	
	
	//获取sina token
	public String getsinatoken(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(SINATOKEN, null);
	}
	
	//设置sina token
	public void setsinatoken(Editor editor , String s) {
		editor.putString(SINATOKEN, s);
	}
	
	//获取sina uid
	public String getsinauid(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(SINAUID, null);
	}
	
	//设置sina uid
	public void setsinauid(Editor editor , String s) {
		editor.putString(SINAUID, s);
	}

	/**
	 * Defaults to 0, which as a sound index selects the first entry of sounds and the arrow
	 * resource.
	 */
	public int getselectsoundposition(SharedPreferences sharedPreferences) {
		return sharedPreferences.getInt(SELECTSOUND_POSITION, 0);
	}

	public int getvoiceflag(SharedPreferences sharedPreferences) {
		// Defaults to 1 when unset, unlike the shake flag below, which defaults to 0.
		return sharedPreferences.getInt(VOICE_FLAG, 1);
	}

	public int getshakeflag(SharedPreferences sharedPreferences) {
		return sharedPreferences.getInt(SHAKE_FLAG, 0);
	}

	public void setaccount(Editor editor, String s) {
		editor.putString(ACCOUNT, s);

	}

	public void setpsss(Editor editor, String s) {
		editor.putString(PASSWORD, s);

	}
	
	// 设置网关用户名
	public void setgwaccount(Editor editor, String s) {
		editor.putString(GWACCOUNT, s);

	}

	// 设置网关密码
	public void setgwpsss(Editor editor, String s) {
		editor.putString(GWPASSWORD, s);

	}
	
	// 设置用户登录来源
	public void setlogintype(Editor editor, int i) {
		editor.putInt(LOGINTYPE, i);
	}

	public void setselectsoundposition(Editor editor, int i) {
		editor.putInt(SELECTSOUND_POSITION, i);
	}

	public void setvoiceflag(Editor editor, int i) {
		editor.putInt(VOICE_FLAG, i);
	}

	public void setshakeflag(Editor editor, int i) {
		editor.putInt(SHAKE_FLAG, i);
	}

	public String getsoundname(int position) {
		// Position must lie in 0 to getsoundlength() - 1; any other value throws
		// ArrayIndexOutOfBoundsException, as in the other two lookups below.
		return sounds[position];
	}

	public int getsoundlength() {
		return sounds.length;
	}

	public int getsoundresid(int position) {
		return resourcesid[position];
	}

	public String getsoundresname(int position) {
		return resourcesname[position];
	}

	public boolean getCheckGwVersion(SharedPreferences sp) {
		return sp.getBoolean(CHECKGWVERSION, false);
	}

	public void setCheckGwVersion(Editor editor, boolean b) {
		editor.putBoolean(CHECKGWVERSION, b);
	}

	public boolean getNormalEixt(SharedPreferences sp) {
		// Defaults to true, so a missing key reads as a normal exit; only a stored false reports
		// otherwise.
		return sp.getBoolean(NORMALEXIT, true);
	}

	public void setNormalExit(Editor editor, boolean b) {
		editor.putBoolean(NORMALEXIT, b);
	}
}
