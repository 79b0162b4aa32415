/*
 * Keeps one process-wide object that links the Android host to the Unity player. It holds device
 * identifiers, the remembered account, social tokens and sound settings, all stored in the
 * package's SharedPreferences. initialize must run first: it sets the application context, loads
 * stored state through getPlayerInfo, then starts two threads that report device details to the
 * portal server. Messages sent through postMessage reach the handler made in the constructor and
 * are passed to the callback from setHandlerCallback. Purchase data and the remembered account are
 * encrypted with an AES key derived from the stored device UUID.
 */
package com.zentefen.unity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.zentefen.ToolBox.GameRandom;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class GameInstance implements Handler.Callback
{
	private static final String TAG = "GameInstance";
	public static final boolean DEBUG_LOG = false;
	
	static public void Log(int priority, String msg) {
	}
	
	public static final String DEVICE_STRING = "Android";
	
	public static final String UNITY_MAIN_OBJECT_NAME = "UI";
	public static final String UNITY_FACEBOOK_OBJECT_NAME = "UI";
	public static final String UNITY_YAHOO_OBJECT_NAME = "UI";
	public static final String UNITY_BILLING_OBJECT_NAME = "UI";
	
	// 關於FB登入取得Token的常數
	public static final int UNITY_MESSAGE_FACEBOOK_LOGIN							= 0x10000000;
	public static final int UNITY_MESSAGE_FACEBOOK_LOGOUT							= 0x10000001;
	// 關於Purchase的常數
    public static final int UNITY_MESSAGE_PURCHASE_START							= 0x20000000;
	public static final int UNITY_MESSAGE_PURCHASE_2_MEASY							= 0x60000001;
	public static final int UNITY_MESSAGE_PURCHASE_2_WEB							= 0x60000002;
	// 其它MESSAGE
	public static final int UNITY_MESSAGE_LAUNCH_APP								= 0x30000000;  
    public static final int UNITY_MESSAGE_TAPJOY_QUICKPLAY							= 0x50000000;
	public static final int UNITY_MESSAGE_TALKINGDATA_TRACKING						= 0x50000001;
	public static final int UNITY_MESSAGE_WEBVIEW_REFRESH							= 0x01000000;
	public static final int UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY					= 0x01000001;
	public static final int UNITY_MESSAGE_WEBVIEW_SET_MARGINS						= 0x01000002;
	public static final int UNITY_MESSAGE_WEBVIEW_SET_FRAMES						= 0x01000003;
	public static final int UNITY_MESSAGE_ZENTEFEN_GAMECENTER_SHOW					= 0x40000000;
	public static final int UNITY_MESSAGE_PURCHASE_FORTUMO							= 0x70000001;
	public static final int UNITY_MESSAGE_CUSTOM_DEBUG_LOG							= 0x70000002;
	// 關於Yahoo登入的常數
	public static final int UNITY_MESSAGE_YAHOO_LOGIN								= 0x10000010;
	// 關於Twitter登入取得Token的常數
	public static final int UNITY_MESSAGE_TWITTER_LOGIN							= 0x10000020;
	public static final int UNITY_MESSAGE_TWITTER_LOGOUT							= 0x10000021;
	public static final int UNITY_MESSAGE_TWITTER_AUTH								= 0x10000022;
	// 關於通知的常數
	public static final int UNITY_MESSAGE_GAME_SHOW_DIALOG							= 0;
	public static final int UNITY_MESSAGE_GAME_SHOW_RATING_DIALOG					= 1;
	public static final int UNITY_MESSAGE_GAME_SHOW_PHOTOUPLOAD_MENU				= 2;
	public static final int UNITY_MESSAGE_GAME_SHOW_EXITGAME_DIALOG					= 3;
	public static final int UNITY_MESSAGE_GAME_SHOW_DATE_DIALOG						= 4;
	public static final int UNITY_MESSAGE_GAME_SHOW_LOGOUT_DIALOG					= 5;
	public static final int UNITY_MESSAGE_GAME_EXITGAME_CONFIRM						= 259;
	public static final int UNITY_MESSAGE_GAME_SHOW_SERVICE							= 262;
	public static final int UNITY_MESSAGE_GAME_LOGOUT_CONFIRM						= 261;
	public static final int UNITY_MESSAGE_GAME_SHOW_BIGBANNER						= 263;
	public static final int UNITY_MESSAGE_GAME_SETUP_BIGBANNER						= 264;
	public static final int UNITY_MESSAGE_GAME_SHOW_ANNOUNCE						= 265;
	public static final int UNITY_MESSAGE_GAME_SETUP_ANNOUNCE						= 266;
	public static final int UNITY_MESSAGE_GAME_SET_ITEM_ALARM						= 267;
	public static final int UNITY_MESSAGE_GAME_SET_ACTION_ALARM						= 268;
	public static final int UNITY_MESSAGE_GAME_CANCEL_ITEM_ALARM					= 269;	

	public static final int ACTIVITY_PURCHASE_REQUEST_CODE				= 0x40404040;
	public static final int ACTIVITY_FACEBOOK_REQUEST_CODE				= 0x0FACEBC0;
	public static final int ACTIVITY_ALBUM_REQUEST_CODE					= 0x0A1BA1B0;
	public static final int ACTIVITY_CAMERA_REQUEST_CODE				= 0x0CACACA0;
	public static final int ACTIVITY_REGISTER_REQUEST_CODE				= 0x20202020;
	public static final int ACTIVITY_OPTION_REQUEST_CODE				= 0x50505050;
	public static final int ACTIVITY_GAMECENTER_REQUEST_CODE			= 0x01010101;
	public static final int ACTIVITY_ACHIEVEMENT_REQUEST_CODE			= 0x30303030;
	
	/**
	 * Keys into the preferences file named after the package: u and u2 hold the Base64 forms of
	 * the two device UUIDs, p holds the encrypted purchase data, and c holds the encrypted entry
	 * with the remembered account and password.
	 */
	private static final String SP_KEY_UUID = "u";
	private static final String SP_KEY_UUID2 = "u2";
	public static final String SP_KEY_PURCHASE = "p";
	private static final String SP_KEY_CIPHER = "c";
	private static final String SP_KEY_REMEMBER = "r";
	private static final String SP_KEY_HTML = "h";
	private static final String SP_KEY_FACEBOOK_TOKEN = "facebookToken";
	private static final String SP_KEY_FACEBOOK_EXPIRE = "facebookExpire";	
	public static final String SP_KEY_TWITTER_TOKEN = "tatt";
	public static final String SP_KEY_TWITTER_SECRET = "tats";
	public static final String SP_KEY_EFFECT = "effect";
	public static final String SP_KEY_VOICE = "voice";
	public static final String SP_KEY_MUSIC = "music";
	/**
	 * The value stored under this key is loaded into enc by getPlayerInfo and sent as the enc
	 * query parameter of both report URLs.
	 */
	public static final String REFERRAL_URL = "InstallReferral";
	 
	//	Pre-Get URL
	private static String NOW_DOMAIN = "www.portal.example";//先預設為tw
	private static final String DOMAIN_TW = "www.portal.example";
	private static final String DOMAIN_RU = "ru501.portal.example";
	
	/**
	 * Filled with NOW_DOMAIN and then joined to a path template, so the pre-get requests use plain
	 * HTTP to whichever host getNowDomain chose.
	 */
	private static String DOMAIN = "http://%s";
	/**
	 * The nine placeholders are filled in order by PreGetDeviceRunnable; the ram slot receives
	 * total memory in MiB.
	 */
	private static final String PREGET_URL = "/main/pregetdevice.php?uuid=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&androidID=%s&enc=%s&rand=%d&ram=%d&isGooglePlay=%d";
	/**
	 * Here enc comes before androidID, unlike PREGET_URL, and PreGetAdIdRunnable passes its
	 * arguments in this same order.
	 */
	private static final String PREGET_ADID_URL = "/main/preget_adID.php?uuid=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d";
	/**
	 * Built once when the class loads, as manufacturer, model and OS release joined by spaces;
	 * callers URL-encode it, so each space becomes a plus sign.
	 */
	public static final String DEVICE_INFO = String.format("%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
	
	private static final String PHOTO_UPLOAD_URL = "http://www.photos.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";
	
	/**
	 * Receives every message that reaches handleMessage; while it is null, messages are re-posted
	 * rather than dropped.
	 */
	private Handler.Callback mHandlerCallback = null;
	
	private int mScreenSize;
	private boolean mIsTablet;
	
	/**
	 * Application context, null until initialize runs; getSharedPreferences, the memory helpers
	 * and the runnables all dereference it, so calling them earlier throws NullPointerException.
	 */
	private Context mAppContext = null;
	private String mPackageName = null;
	private String mVersionName = null;
	/**
	 * Empty by default; initialize2 sets it to null when the launch extras lack the notify key,
	 * because Bundle.getString returns null for a missing key.
	 */
	private String mNotificationId = "";
	/**
	 * Loaded from the REFERRAL_URL preference; getEnc maps null to an empty string so the report
	 * URLs never contain the text null.
	 */
	private String enc=null;
	
	private String facebookToken;
	private long facebookExpireTime;
	
	private String twitterToken;
	private String twitterSecret;
	
	private Facebook mFacebook = new Facebook("");
	
	/**
	 * Installed package names, each used as both key and value, so the table acts as a set; it is
	 * filled once in setAppContext and never refreshed.
	 */
	private Hashtable<String,String> mAppTable;
	
	/**
	 * Stored Base64 forms of the device UUIDs; deviceUUIDBase64 is also the seed for the
	 * encryption key and the prefix check on the remembered-account entry.
	 */
	private String deviceUUIDBase64;
	private String deviceUUID2Base64;
	private String accountBase64;
	private String passwordBase64;
	private boolean isRememberPassword;
	
	private boolean isEffectEnabled;
	private boolean isVoiceEnabled;
	private boolean isMusicEnabled;
	
	private Handler mHandler;

	/**
	 * The holder class is initialised on the first call, and JVM class initialisation guarantees
	 * that only one instance is ever created, even with concurrent callers.
	 */
	static public GameInstance getSharedInstance()
	{
		return InstanceHolder.SharedInstance;
	}
	
	/**
	 * The code becomes Message.what. Delivery is asynchronous, on the thread of mHandler's Looper,
	 * and passes through handleMessage.
	 */
	static public void postMessage(int code, int arg1, int arg2, Object obj)
	{
		getSharedInstance().mHandler.obtainMessage(code, arg1, arg2, obj).sendToTarget();
	}

	/**
	 * Handler(Callback) binds to the Looper of the current thread, so the first getSharedInstance
	 * call must come from a Looper thread, normally the main thread, or construction throws.
	 */
	private GameInstance()
	{
		mHandler = new Handler(this);
		mAppTable = new Hashtable<String, String>();
	}

	/**
	 * The order matters. setAppContext loads the UUID and enc before the threads start.
	 * PreGetAdIdRunnable captures those values now, while PreGetDeviceRunnable reads them from the
	 * singleton when it runs. The two requests have no ordering between them.
	 */
	public void initialize(final Context context)
	{
		setAppContext(context);
		NOW_DOMAIN = getNowDomain(context);
		new Thread(new PreGetDeviceRunnable()).start();
		new Thread(new PreGetAdIdRunnable(context, getDeviceUUID(), URLEncoder.encode(DEVICE_INFO), getEnc())).start();
    }
	/**
	 * Only one exact package name, compared without regard to case, selects DOMAIN_RU; every other
	 * package uses DOMAIN_TW.
	 */
	private String getNowDomain(Context context){
		return context.getPackageName().equalsIgnoreCase("com.sylelor.tankhit.android") ? DOMAIN_RU : DOMAIN_TW;
	}
	/**
	 * Reads the GCM_NOTIFY_ID extra from the launching intent; a null intent or missing extras
	 * leave the previous value in place.
	 */
	public void initialize2(Intent intent)
	{
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
				mNotificationId = bundle.getString("GCM_NOTIFY_ID");
		}
	}
	
	/**
	 * Once set, any messages already cycling through handleMessage's delayed retry are delivered
	 * on their next attempt.
	 */
	public void setHandlerCallback(Handler.Callback callback)
	{
		mHandlerCallback = callback;
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	public String getVersionName()
	{
		return mVersionName;
	}
	
	public String getFacebookToken()
	{
		return facebookToken;
	}

	public long getFacebookExpireTime()
	{
		return facebookExpireTime;
	}
	
	public String getTwitterToken()
	{
		return twitterToken;
	}
	
	public String getTwitterSecret()
	{
		return twitterSecret;
	}
	
	public final Facebook getFacebook()
	{
		return mFacebook;
	}

	public boolean getIsTablet()
	{
		return mIsTablet;
	}
	
	public int getScreenSize()
	{
		return mScreenSize;
	}
	
	public String getNotificationId()
	{
		return mNotificationId;
	}
	
	public void clearNotificationId()
	{
		mNotificationId = "";
	}

	public String getEnc(){
		return enc == null ? "" : enc;
	}	
	/**
	 * Updates the fields and writes both values synchronously with commit, so the call blocks
	 * until the preferences file is written.
	 */
	public void commitFacebook(String token,long expire)
	{
		facebookToken = token;
		facebookExpireTime = expire;
		getSharedPreferences().edit().putString(SP_KEY_FACEBOOK_TOKEN, facebookToken).putLong(SP_KEY_FACEBOOK_EXPIRE, facebookExpireTime).commit();
	}
	
	public void commitTwitter(String token, String secret)
	{
		twitterToken = token;
		twitterSecret = secret;
		getSharedPreferences().edit().putString(SP_KEY_TWITTER_TOKEN, twitterToken).putString(SP_KEY_TWITTER_SECRET, twitterSecret).commit();
	}
	
	/**
	 * mPackageName must be set before getPlayerInfo runs, because getSharedPreferences names its
	 * file after it.
	 */
	private void setAppContext(final Context context)
	{
		if( context != null )
		{
			//	mAppContext
			mAppContext = context.getApplicationContext();		
			if( mAppContext != null ) {
				mIsTablet = mAppContext.getResources().getBoolean(R.bool.zentefen_constant_is_tablet);
				mScreenSize = mAppContext.getResources().getInteger(R.integer.zentefen_constant_device_screen_size);
				
				//	mPackageName & mVersionName
				mPackageName = mAppContext.getPackageName();
				// If the package lookup fails, mVersionName stays null, and the device report then
				// sends null as client_ver.
				try
				{
					mVersionName = mAppContext.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
				}
				catch( PackageManager.NameNotFoundException e ) { }
				
				// The installed-app list is read once here; getIsAppInstalled answers from this
				// snapshot only.
				List<ApplicationInfo> packageList =
					mAppContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
				for(ApplicationInfo ai : packageList)
				{
					mAppTable.put(ai.packageName, ai.packageName);
				}
			}
			getPlayerInfo();
			
			// When the decoded device UUID equals this fixed value, the stored u entry is cleared.
			// The second getPlayerInfo call then fails validation and regenerates both UUIDs,
			// which also wipes the remembered-account entry.
			if(getDeviceUUID().equalsIgnoreCase("0f607264-fc63-38a9-ab9e-13c65db7cd3c"))
			{
				SharedPreferences sp = getSharedInstance().getSharedPreferences();
				sp.edit().putString(SP_KEY_UUID, "").commit();
				getPlayerInfo();
			}
		}
	}
	
	/**
	 * Returns an empty string if the settings lookup throws.
	 */
	public String getAndroidID() {
		String retString = "";
		try {
			retString =
					Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) { }
		return retString;
	}
	
	/**
	 * Private preferences file named after the package; requires setAppContext to have run.
	 */
	public SharedPreferences getSharedPreferences()
	{
		return mAppContext.getSharedPreferences(mPackageName, Context.MODE_PRIVATE);
	}
	
	public String getGCMRegistrationId()
	{
		return GCMRegistrar.getRegistrationId(mAppContext);
	}
	
	public Handler getHandler() { return mHandler; }
	
	private static class InstanceHolder
	{
		private static final GameInstance SharedInstance = new GameInstance();
	}
	
	/**
	 * Returns an empty string before getPlayerInfo has loaded a value. The map type is switched to
	 * true only for this decode and then restored to false, the same pattern every Base64Coder
	 * call in this class uses.
	 */
	public String getDeviceUUID()
	{
		String uuid = "";
		if(deviceUUIDBase64 != null)
		{
			Base64Coder.setMapType(true);
			uuid = Base64Coder.decodeString(deviceUUIDBase64);
			Base64Coder.setMapType(false);
		}
		return uuid;
	}
	
	public String getDeviceUUID2()
	{
		String uuid = "";
		if(deviceUUID2Base64 != null)
		{
			Base64Coder.setMapType(true);
			uuid = Base64Coder.decodeString(deviceUUID2Base64);
			Base64Coder.setMapType(false);
		}
		return uuid;
	}
	
	/**
	 * Answers only for packages that were present when initialize ran.
	 */
	public boolean getIsAppInstalled(String packageName)
	{
		return mAppTable.containsKey(packageName);
	}
	
	/**
	 * The AES key is derived from the SHA-1 of deviceUUIDBase64, used to seed SHA1PRNG from the
	 * Crypto provider, and that generator initialises the KeyGenerator. decryptString repeats the
	 * same steps, so it can only recover data while the stored UUID is unchanged. Returns null
	 * when no UUID is loaded.
	 */
	private String encryptString(String clearText) throws Exception
	{
		String s;
		if(deviceUUIDBase64!= null && deviceUUIDBase64.length() != 0)
		{			
			byte[] keySeed = deviceUUIDBase64.getBytes();

			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(keySeed);
			keySeed = md.digest();

			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			sr.setSeed(keySeed);
			kg.init(sr);
			SecretKey skey = kg.generateKey();

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skey);

			// The cleartext is Base64-encoded before encryption and the ciphertext Base64-encoded
			// after it. Because savePurchaseData has already encoded the data once, purchase data
			// is encoded twice before it is encrypted.
			byte[] encryptedData = cipher.doFinal(Base64Coder.encodeString(clearText).getBytes());
			s =  new String(Base64Coder.encode(encryptedData));
		}
		else
		{
			s = null;
		}
		return s;
	}

	/**
	 * Reverses encryptString: Base64-decode, AES-decrypt with the key rebuilt from
	 * deviceUUIDBase64, then Base64-decode. A ciphertext written under another UUID makes doFinal
	 * throw, and every caller catches that.
	 */
	private String decryptString(String cipherText) throws Exception
	{
		String s;
		if(deviceUUIDBase64!= null && deviceUUIDBase64.length() != 0)
		{	
			byte[] keySeed = deviceUUIDBase64.getBytes();

			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(keySeed);
			keySeed = md.digest();

			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			sr.setSeed(keySeed);
			kg.init(sr);
			SecretKey skey = kg.generateKey();

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skey);

			byte[] decryptedData = Base64Coder.decode(cipherText);
			decryptedData = cipher.doFinal(decryptedData);		
			s = Base64Coder.decodeString(new String(decryptedData));
		}
		else
		{
			s = null;
		}
		return s;
	}
	
	/**
	 * Undoes savePurchaseData layer by layer. decryptString removes the outer Base64 wrapping, the
	 * cipher and the inner encoding, and the extra decode here removes the encoding
	 * savePurchaseData added first. Any failure, including a missing entry, returns null. The
	 * finally block restores the map type even on error.
	 */
	public String loadPurchaseData()
	{
		final SharedPreferences sp = getSharedPreferences();
		String base64Data = sp.getString(SP_KEY_PURCHASE, null);
		String data;
		
		try
		{
			Base64Coder.setMapType(true);
			data = decryptString(base64Data);
			if(data != null)
			{
				data = Base64Coder.decodeString(data);
			}
		}
		catch(Exception e)
		{
			data = null;
		}
		finally
		{
			Base64Coder.setMapType(false);
		}
		
		Log(Log.DEBUG, String.format("loadPurchaseData : %s", data));
		
		return data;
	}
	
	/**
	 * Null or empty data is stored as an empty string without encryption. Otherwise the data is
	 * Base64-encoded and then encrypted; if encryption throws, null is written under the key.
	 */
	public void savePurchaseData(final String data)
	{
		final SharedPreferences sp = getSharedPreferences();
		String base64Data;
		if(data == null || data.length() == 0)
		{
			base64Data = "";
			sp.edit().putString(SP_KEY_PURCHASE, base64Data).commit();
		}
		else
		{
			Base64Coder.setMapType(true);
			base64Data = Base64Coder.encodeString(data);
			try
			{
				base64Data = encryptString(base64Data);
			}
			catch(Exception e)
			{
				base64Data = null;
			}		
			Base64Coder.setMapType(false);
			sp.edit().putString(SP_KEY_PURCHASE, base64Data).commit();
			
			Log(Log.DEBUG, String.format("savePurchaseData : %s", data));
		}		
	}

	/**
	 * Picks the first usable source in a fixed order. The WifiManager MAC comes first, unless it
	 * is null or equals the fixed address checked below. After that come the wlan0 interface
	 * address, the telephony device ID, and finally a random UUID. The result is always the
	 * name-based UUID of the chosen string, so it is stable only when a hardware source was found.
	 */
	private String getUniqueString() 
    {
		final WifiManager wm = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE); 
		final TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		String u;

		if(wm == null || (u=wm.getConnectionInfo().getMacAddress()) == null || u.equalsIgnoreCase("02:00:00:00:00:00"))
		{
			u = getWifiMacAddress();
			if(u == null)
			{
				if(tm != null)
				{
					u = tm.getDeviceId();
					if(u == null)
					{
						u = UUID.randomUUID().toString();
					}
				}
				else
					u = UUID.randomUUID().toString();
			}
		}
		
		return UUID.nameUUIDFromBytes(u.getBytes()).toString();
    }
	
	/**
	 * Uses the same fallback chain as getUniqueString but returns two UUIDs. If the wlan0 address
	 * was used, for example ab:cd:ef:01:23:45, element 0 hashes that lowercase text and element 1
	 * hashes AB:CD:EF:01:23:45, giving different values. On every other path both elements are the
	 * same.
	 */
	private String[] getUniqueString2()
    {
		final String[] u2 = new String[2];
		boolean flag = false;
		final WifiManager wm = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE); 
		final TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		String u;

		if(wm == null || (u=wm.getConnectionInfo().getMacAddress()) == null || u.equalsIgnoreCase("02:00:00:00:00:00"))
		{
			u = getWifiMacAddress();
			if(u != null)
			{
				//	WifiManager取得的MAC無效時改用getWifiMacAddress的結果
				//	以此旗標標記，第二組UUID改用大寫MAC重新生成
				flag = true;
			}
			else
			{
				if(tm != null)
				{
					u = tm.getDeviceId();
					if(u == null)
					{
						u = UUID.randomUUID().toString();
					}
				}
				else
					u = UUID.randomUUID().toString();
			}
		}
		u2[0] = UUID.nameUUIDFromBytes(u.getBytes()).toString();
		u2[1] = (flag) ? UUID.nameUUIDFromBytes(u.toUpperCase().getBytes()).toString() : u2[0];
		return u2;
    }
	
	/**
	 * Looks for the interface named wlan0, ignoring case, and writes each byte as a colon followed
	 * by two lowercase hex digits, then drops the leading colon. For example, bytes 0x0A and 0xFF
	 * give :0a:ff and then 0a:ff; a negative byte prints as its unsigned value. Returns null if
	 * there is no wlan0, no address, an empty address, or any exception.
	 */
	private String getWifiMacAddress(){
		String addr = null;
		try {
		StringBuilder sb = new StringBuilder();
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		for (NetworkInterface ni : interfaces) {
		if (ni.getName().equalsIgnoreCase("wlan0")) {
		byte[] raw = ni.getHardwareAddress();
		if(raw == null)
		{
			return addr;
		}
		for(int i = 0;i < raw.length; i++){
		sb.append(String.format(":%02x", raw[i]));
		}
		if(sb.length()>0) {
		addr = sb.substring(1);
		return addr;
		}
		}
		}
		} catch (Exception e) { }
		return addr;
		}

	/**
	 * Both stored UUIDs must decode to valid UUID text. If either is missing or malformed, both
	 * are regenerated and the cipher entry is cleared, since its key came from the old UUID.
	 */
	private void getPlayerInfo()
	{
		final SharedPreferences sp = getSharedPreferences();
		
		String u = sp.getString(SP_KEY_UUID, null);
		String u2 = sp.getString(SP_KEY_UUID2, null);
		Base64Coder.setMapType(true);
		try
		{
			if(u == null || u.length() == 0) throw new Exception();
			if(u2 == null || u2.length() == 0) throw new Exception();
			UUID.fromString(Base64Coder.decodeString(u));
			UUID.fromString(Base64Coder.decodeString(u2));
		}
		catch(Exception e)
		{
			String[] uu = getUniqueString2();
			u = Base64Coder.encodeString(uu[0]);
			u2 = Base64Coder.encodeString(uu[1]);
			sp.edit().putString(SP_KEY_UUID, u).commit();
			sp.edit().putString(SP_KEY_UUID2, u2).commit();
			sp.edit().putString(SP_KEY_CIPHER, "").commit();
		}
		deviceUUIDBase64 = u;
		deviceUUID2Base64 = u2;
		
		// Always set to true, whatever is stored under SP_KEY_REMEMBER.
		isRememberPassword = true;
		
		// The decrypted entry must start with deviceUUIDBase64, followed by account, a tab, and
		// password. For example, with UUID text QUJD and decrypted text QUJDbmFt\tcHc=, the
		// account is bmFt and the password is cHc=. A prefix mismatch, a too-short string, or a
		// decrypt failure clears the entry.
		String c = sp.getString(SP_KEY_CIPHER, null);
		if(c != null && c.length() > 0)
		{
			try
			{
				c = decryptString(c);
				String d = c.substring(0, deviceUUIDBase64.length());
				if(d.compareTo(deviceUUIDBase64) == 0)
				{
					String[] ap = c.substring(deviceUUIDBase64.length()).split("\t");
					if(ap != null)
					{
						if(ap.length > 0) accountBase64 = ap[0];
						if(ap.length > 1) passwordBase64 = ap[1];
					}
				}
				else
					throw new Exception();
			}
			catch(Exception e)
			{
				sp.edit().putString(SP_KEY_CIPHER, "").commit();
			}
		}
		
		facebookToken = sp.getString(SP_KEY_FACEBOOK_TOKEN, null);
		facebookExpireTime = sp.getLong(SP_KEY_FACEBOOK_EXPIRE, 0);
		
		twitterToken = sp.getString(SP_KEY_TWITTER_TOKEN, null);
		twitterSecret = sp.getString(SP_KEY_TWITTER_SECRET, null);
		
		enc = sp.getString(REFERRAL_URL, null);
		
		// The three sound switches default to on when no value has been saved.
		isMusicEnabled = sp.getBoolean(SP_KEY_MUSIC, true);
		isEffectEnabled = sp.getBoolean(SP_KEY_EFFECT, true);
		isVoiceEnabled = sp.getBoolean(SP_KEY_VOICE, true);
		
		// Reached on every path, because the exceptions above are caught inside this method.
		Base64Coder.setMapType(false);
	}
	
	/**
	 * Reads the singleton's current UUID, package, version and enc when it runs, sends one GET,
	 * and only checks the status code. All errors are swallowed, and the finally block always
	 * disconnects.
	 */
	@SuppressWarnings("unused")
	private static class PreGetDeviceRunnable implements Runnable{
		@Override
		public void run() {			
			HttpURLConnection conn = null;
			try {
				String deviceUUID = getSharedInstance().getDeviceUUID();
				String bundleId =  getSharedInstance().getPackageName();
				String version = getSharedInstance().getVersionName();
				String deviceDetail = URLEncoder.encode(DEVICE_INFO);
				String referral = getSharedInstance().getEnc();
				String androidID =
						Settings.Secure.getString(getSharedInstance().mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				long ramSize = getAvailableMemorySize();
				long ramSizeTotal = getTotalMemorySize();
				
				int isFromStore = isDownloadFromStore();

				// A null Locale formats the numbers without localisation. The ram slot receives
				// ramSizeTotal, and rand gets a fresh value from GameRandom.
				String finalUrl = String.format((Locale) null,
						String.format(DOMAIN, NOW_DOMAIN)+ PREGET_URL,
						deviceUUID, bundleId, version, deviceDetail, androidID, referral, GameRandom.getIntRandomZeroTo(10000), ramSizeTotal, isFromStore);
				URL url = new URL(finalUrl);

				conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.connect();
				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					Log(Log.DEBUG, "Sending pregetdevice ok");
				}
			} catch (Exception e) { }
			finally {
				if (conn != null) conn.disconnect();
			}
		}		
	}
	/**
	 * Integer division by 1048576 converts bytes to MiB and truncates; for example, 3221225472
	 * bytes becomes 3072.
	 */
	private static long getAvailableMemorySize() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) getSharedInstance().mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);

		return mi.availMem/1048576L;
	}
	
	/**
	 * Same conversion as getAvailableMemorySize, applied to the device's total memory.
	 */
	private static long getTotalMemorySize() {
		ActivityManager actManager = (ActivityManager)getSharedInstance().mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem/1048576L;
	}
	
	/**
	 * Returns 1 only when the installer package is exactly com.android.vending, the Play Store.
	 * Calling equals on the literal means a null installer gives 0 without throwing.
	 */
	private static int isDownloadFromStore()
	{
		int result = 0;
		Context context = getSharedInstance().mAppContext;
		PackageManager pm = context.getPackageManager();
		// 非經由商店安裝時可能為null
		String installerPackageName = pm.getInstallerPackageName(getSharedInstance().getPackageName());
		if ("com.android.vending".equals(installerPackageName))
		{
			result = 1;
		}
		return result;
	}
	
	/**
	 * Captures the context, UUID, enc, version and Android ID on the calling thread when
	 * constructed. run looks up the advertising ID, which must happen off the main thread, and
	 * sends the request only when that ID is non-empty.
	 */
	@SuppressWarnings("unused")	
	private static class PreGetAdIdRunnable implements Runnable{
    	Context mAppContext;
    	String mUUID; 
    	String mAndroidId;
    	String mDeviceDetail;
    	String mEnc;
    	String mPackageName;
    	String mVersionName;
    	
    	public PreGetAdIdRunnable(Context context, String uuid, String device_detail, String enc)
    	{
    		mAppContext = context.getApplicationContext();
    		mUUID = uuid;
    		mDeviceDetail = device_detail;
    		mEnc = enc;
    		mPackageName = mAppContext.getPackageName();
            try {
                mVersionName = mAppContext.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to 1.0, so client_ver is never null in this request.
                mVersionName = "1.0";
            }
            mAndroidId =
    				Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
     	}
		@Override
		public void run() {
        	HttpURLConnection conn = null;
        	try {
        		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppContext);
        		String adID = adInfo.getId();
        		if (adID != null && adID.length() > 0){
        			String url = String.format((Locale) null, String.format(DOMAIN, NOW_DOMAIN)+ PREGET_ADID_URL,
            				mUUID, mPackageName, mVersionName, mDeviceDetail, mEnc, mAndroidId, adID, GameRandom.getIntRandomZeroTo(10000));
                	
        			conn = (HttpURLConnection)new URL(url).openConnection();
                	conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                    	Log(Log.DEBUG, "Sending pregetdevice_adid ok");
                    }
        		}
        	} catch (Exception e)
        	{
        		
        	}
        	finally
        	{
        		if (conn != null) conn.disconnect();
        	}
			
		}
	}
	
	/**
	 * The bytes are copied out before the thread starts, and Unity is told startSetUserImage
	 * straight away. The thread posts one multipart part, then sends setUserImage with an empty
	 * string on HTTP 200 or Error on any other outcome.
	 */
	public void startUploadPhotoImage(final ByteArrayOutputStream baos, final String PSKey, final String receiver)
	{
		final byte[] bitmapByteArray = baos.toByteArray();
		UnityPlayer.UnitySendMessage(receiver, "startSetUserImage", "");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{				
				final String prefix = "--";
				final String lineEnd = "\r\n";
				// Four random values, each zero-padded to at least seven digits; larger values
				// simply take more digits.
				final String boundaryString = String.format(Locale.ENGLISH, "%07d%07d%07d%07d",
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE));
				final String boundary = String.format("---------------------------%s", boundaryString);
				final String contentType = String.format("multipart/form-data; boundary=%s", boundary);
				
				String result = "Error";
				HttpURLConnection h = null;
				try
				{
					URL url = new URL(String.format(PHOTO_UPLOAD_URL, PSKey, GameRandom.getIntRandomZeroTo(1000)));
					h = (HttpURLConnection)url.openConnection();
					h.setDoOutput(true);
					h.setRequestMethod("POST");
					h.setConnectTimeout(10000); 
					h.setUseCaches(false);
				    //set HTTP header
					h.setRequestProperty("Content-Type", contentType);
					//get output stream	            
					OutputStream os = h.getOutputStream();			
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
					// The writer buffers its text, so this part header must be flushed before the
					// raw image bytes go to os. Otherwise the header would reach the stream after
					// the image.
					writer.append(lineEnd + prefix + boundary + lineEnd)
						.append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"" + lineEnd)
						.append(String.format("Content-Length: %d" + lineEnd, bitmapByteArray.length))
						.append("Content-Type: application/octet-stream" + lineEnd + lineEnd).flush();
					os.write(bitmapByteArray);
					os.flush();
					// The closing boundary carries the trailing double hyphen that ends the
					// multipart body.
					writer.append(lineEnd + prefix + boundary + prefix + lineEnd).flush();	
					// Closing the writer also closes os, which completes the request body before
					// getResponseCode is read.
					writer.close();           

					if(h.getResponseCode() == HttpURLConnection.HTTP_OK) result = "";		
				}
				catch(Exception e) { }
				finally { if (h != null) h.disconnect(); }
				UnityPlayer.UnitySendMessage(receiver, "setUserImage", result);
			}		
		}).start();
	}
	
	/**
	 * Sends the progress and result messages to the main UI object.
	 */
	public void startUploadPhotoImage(final ByteArrayOutputStream baos, final String PSKey)
	{
		startUploadPhotoImage(baos, PSKey ,UNITY_MAIN_OBJECT_NAME);
	}	
	
	/**
	 * Parses eventParam as a JSON object and takes each value as a string through optString.
	 * Invalid JSON leaves params null, and an empty object leaves it empty; in both cases the
	 * event is logged without parameters.
	 */
	public void flurryLogEvent(final String eventName, final String eventParam, final boolean isTimeEvent)
	{
		Map<String,String> params = null;
		try {
		JSONObject jo = new JSONObject(eventParam);
		Iterator<?> it = jo.keys();
		  params = new HashMap<String, String>();
		while(it.hasNext()) {
		String key = (String) it.next();
		String value = jo.optString(key);
		params.put(key, value);
		}
		} catch (Exception e) { }
		
		if(params == null || params.isEmpty())
		FlurryAgent.logEvent(eventName, isTimeEvent);
		else
		FlurryAgent.logEvent(eventName, params, isTimeEvent);
	}
	
	public void flurryEndTimedEvent(final String eventName)
	{
		FlurryAgent.endTimedEvent(eventName);
	}

	/**
	 * Until a callback is set, each message is copied and re-posted after 100 ms, indefinitely.
	 * The copy is needed because the Looper recycles msg once this method returns.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		if(mHandlerCallback == null)	
		{
			mHandler.sendMessageDelayed(Message.obtain(msg), 100);
			return false;
		}
		return mHandlerCallback.handleMessage(msg);
	}
}
