/*
 * Holds application-wide static state for the voicemail client: the two configuration objects, the
 * offline, read-only and sync flags, a screen wake lock, and the binding to MainService, which
 * goes through a shared VVMLooper. onCreate fills most of these fields, so the static getters
 * return null or defaults until it has run. The class also sets up the title bar. setMenuKey reads
 * the menu_setup XML into three flags that createSetting later reads, so setMenuKey must run
 * first. checkStorage and checkNetworkStatus turn device state into int codes and may switch on
 * read-only or offline mode as they go.
 */
package com.dormeren.vvmclient.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.status.PhoneStatus;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.ui.AboutDialog;
import com.dormeren.vvmclient.android.ui.activity.Navigation;
import com.dormeren.vvmclient.android.ui.activity.Preferences;
import com.dormeren.vvmclient.android.ui.activity.UserGuide;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class is holding methods and fields that are common
 * to the whole application.
 * It is an Android Application singleton
 *
 */
public class VVMApplication extends Application {

	/**
	 * Package-private and also filled lazily by getConfiguration, so callers get a Configuration
	 * even before onCreate has run.
	 */
	static Configuration mConfiguration = null;
	private static ServiceConfiguration mServiceConfiguration = null;
	/**
	 * One looper instance for the whole process; onCreate asks it to bind with no handler, and
	 * later startService calls only swap the handler.
	 */
	private static VVMLooper mInnerLooper = new VVMLooper();
	/**
	 * Turned on by checkNetworkStatus when there is no operator network but messages are stored;
	 * only setOfflineMode turns it off again.
	 */
	private static boolean mOfflineMode = false;
	/**
	 * Switched on by checkStorage when free space is exactly zero; nothing in this class switches
	 * it back off.
	 */
	private static boolean mReadOnlyMode = false;
	private static String mInternalPath = null;
	private static boolean mRefreshStatus = false;
	public final static String PHONE_NUMBER_USER = "phone_number_user";
	public final static String IMAP_PASSWORD = "imap_password";
	public final static String IMAP_SERVER = "imap_server";
	public final static String IMAP_PORT = "imap_port";
	public final static String IMAP_CONN = "imap_conn";
	public final static String MEDIA_BOX_NUM="imap_user";
	public final static String APN_DEFAULT_ID = "apn_default_id";
	public final static String APN_CUSTOM_ID = "apn_custom_id";
	 /** PowerManager used to acquire WakeLocks to avoid device standby */
    private static PowerManager pm;
    /**
     * Created in onCreate and null before then, which is why acquire and release check it for
     * null.
     */
    private static PowerManager.WakeLock wl;
    private static final String TAG = Application.getApplicationTag()+"-"+MediaController.class.getSimpleName();
	/**
	 * The logical lock state, kept apart from wl.isHeld() and guarded by the class lock. WakeLocks
	 * are reference-counted by default, so this flag keeps acquire and release paired one to one.
	 */
	private static boolean isWakelocked = false;
 	
 	/**
 	 * Codes returned by checkNetworkStatus: zero means usable, and each negative value is a
 	 * distinct reason it is not.
 	 */
 	public static final int NETWORK_OK = 0; 	
 	public static final int NETWORK_UNKNOWN_HAS_MESSAGE = -4;
 	public static final int NETWORK_UNKNOWN_NO_MESSAGE = -5;
 	public static final int	NETWORK_ROAMING_ALLOW_DATA = -2;
 	public static final int NETWORK_ROAMING = -1;
 	public static final int	NETWORK_UNAVAILABLE = -3;
 	
 	/**
 	 * Codes returned by checkStorage, in rising order of severity, with ABSENT as its starting
 	 * value.
 	 */
 	public static final int STORAGE_OK = 0;
 	public static final int STORAGE_ERROR_ALMOST_FULL = 1;
 	public static final int STORAGE_ERROR_FULL = 2;
 	public static final int STORAGE_ERROR_ABSENT = 3;
 	
 	/**
 	 * VVMLooper puts this in msg.what when the service connects; it is far outside the ranges
 	 * above, so handlers can tell it apart.
 	 */
 	public static final int SERVICE_STATUS_CONNECTED = 99;
 	
    /**
     * The last menu dialog and the activity it was built for; the click listeners read these
     * statics, so each createSetting call replaces what earlier listeners act on.
     */
    private static Dialog mDialog = null;
 	private static Activity mCtx = null;
 	/**
 	 * Filled by setMenuKey from the menu_setup XML. The false default hides the matching menu item
 	 * in createSetting.
 	 */
 	private static Boolean mMenuSettingsStatus = false;
	private static Boolean mMenuUserGuideStaus = false;
 	private static Boolean mMenuAboutStatus = false;
 	
 	static DialogSetupLoader mSettings=null;
    public VVMApplication()
	{
		super();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The stale update file is deleted only on the first start after an app update, not on
		// every launch.
		if (appUpdated())
		{
			// unlikely, but we may have left the downloaded update file there, so clean the external storage
			File f = new File(VVMProvider.EXTERNAL_STORAGE_PATH+"/update.apk");
			if (f.exists())
			{
				Log.i(mApplicationTag, "Cleaning existing update file " + f.getAbsolutePath());
				f.delete();
			}
		}
		
		// Both configurations are built before the service bind is requested and before the wake
		// lock exists.
		mConfiguration = new Configuration(mContext);
		mServiceConfiguration = new ServiceConfiguration(mContext);
		mConfiguration.ensureDefaultNotificationSound();
		
		// Start the Service
		mInnerLooper.startService(null);
		// getDir creates this private app directory if it is missing, so getInternalPath returns
		// an existing directory once onCreate has run.
		mInternalPath = mContext.getDir(".sw-vvm", MODE_PRIVATE).getAbsolutePath();
		
		pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT keeps the screen lit while the lock is held. ON_AFTER_RELEASE resets the
        // user-activity timer on release, so the screen stays on a little longer afterwards.
        wl = pm.newWakeLock(
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ON_AFTER_RELEASE
                            , TAG);
        //init customer resource
        mSettings=DialogSetupLoader.getInstance();

	}

	@Override
	protected void setupApplicationTag()
	{
		mApplicationTag = getResources().getString(R.string.log_prefix);
	}
	public static DialogSetupLoader getCustomerSettings(){
		return mSettings;
	}
	public static Configuration getConfiguration()
	{
		// Lazy fallback for calls made before onCreate; the instance is then reused.
		if (mConfiguration == null) mConfiguration = new Configuration(mContext);
		return mConfiguration;
	}
	
    public static ServiceConfiguration getServiceConfiguration()
	{
		// Unlike getConfiguration there is no fallback, so this is null until onCreate has run.
		return mServiceConfiguration;
	}
	
    public static void startService(Handler serviceHandler)
    {
    	// Replaces the looper's handler every time; the service is bound only if it is neither
    	// connected nor already connecting.
    	mInnerLooper.startService(serviceHandler);
    }
 
    public static IMainService getIService()
    {
    	return mInnerLooper.getIService();
    }
    
    public static MainService getService()
    {
    	return mInnerLooper.getService();
    }

    public static void shutDownService()
    {
       // Only posts a shutdown message to the most recent handler, and does nothing if that
       // handler is null.
       mInnerLooper.stopService();
    }
    
    public static boolean offlineMode()
    {
    	return mOfflineMode;
    }
    
    public static void setOfflineMode(boolean b)
    {
    	mOfflineMode = b;
    }
    
    public static boolean readOnlyMode()
    {
    	return mReadOnlyMode;
    }
    
    public static void readOnlyMode(boolean b)
    {
    	mReadOnlyMode = b;
    }
    
    public static String getInternalPath()
    {
    	return mInternalPath;
    }
    
    public static void setSyncStatus(boolean active)
    {
    	mRefreshStatus = active; 
    }
    
    public static boolean getSyncStatus()
    {
    	return mRefreshStatus;
    }
    
    public static synchronized void acquireWakelock()
	{
		// Repeated calls while locked do nothing. If called before onCreate, wl is null and the
		// flag is still set, so the lock is never really taken.
		if (!isWakelocked)
		{
			Log.v(TAG,"acquire wake lock");
			
			if (wl != null && !wl.isHeld())
		    {
		    	wl.acquire();
		    }
			isWakelocked = true;
		}
	}
    
    public static synchronized void releaseWakelock()
	{
		// Mirrors acquireWakelock: only the first release after an acquire acts, and isHeld()
		// guards against releasing a lock the system no longer holds.
		if (isWakelocked)
		{
			Log.v(TAG,"release wake lock");
			if (wl != null && wl.isHeld())
		    {
		    	wl.release();
		    }
			isWakelocked = false;
		}
	}
    
    public synchronized static boolean isWakelocked()
	{
		return isWakelocked;
	}
	
	/**
	 * Builds and shows the soft options menu as a dialog pinned to the top-right corner. ctx must
	 * contain a view with id title_layout.
	 */
	public static void createSetting(final Activity ctx)
	{

		mCtx = ctx;
		
		View menuView = (LayoutInflater.from(ctx)).inflate(R.layout.soft_menu, null);
		mDialog = new Dialog(ctx,R.style.menuDialog);
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.TOP|Gravity.RIGHT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.95f;
        lp.x = 0;
        // The y offset equals the title bar's current height, so the menu opens just below it.
        // Before layout the height is 0 and the menu covers the title bar.
        lp.y = ctx.findViewById(R.id.title_layout).getHeight();
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        mDialog.setContentView(menuView);
        mDialog.setCancelable(true); 
        mDialog.setCanceledOnTouchOutside(true);
          
	    // Each item is hidden unless setMenuKey found it enabled; otherwise its click action is
	    // wired.
	    if (!mMenuAboutStatus)
		{
			menuView.findViewById(R.id.menu_about).setVisibility(View.GONE);
		}else
		{
			menuView.findViewById(R.id.menu_about).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					AboutDialog about = new AboutDialog();
					Dialog aboutDialog = about.build(ctx);
					aboutDialog.show();
					// About shows its own dialog first and then closes the menu, which may already
					// be gone if it was cancelled meanwhile.
					if(mDialog.isShowing())
						mDialog.dismiss();
				}
			});
		}
	    
	    if (!mMenuSettingsStatus)
		{
			menuView.findViewById(R.id.menu_settings).setVisibility(View.GONE);
		}else
		{
			menuView.findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
						
				public void onClick(View arg0) {
					
					mDialog.dismiss();
					
					Intent intent = new Intent();
					// Starts the activity from the parent of ctx, which setMenuKey requires to be
					// a Navigation before it wires this menu.
					intent.setClass(mCtx.getParent(), com.dormeren.vvmclient.android.ui.activity.Preferences.class);
					mCtx.getParent().startActivity(intent);
					
				}
			});
		}
	    
	    if (!mMenuUserGuideStaus)
		{
			menuView.findViewById(R.id.menu_user_guide).setVisibility(View.GONE);
		}else
		{
			menuView.findViewById(R.id.menu_user_guide).setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					
					mDialog.dismiss();
					
					Intent UserGuideIntent = new Intent();
					UserGuideIntent.setClass(mCtx.getParent(), com.dormeren.vvmclient.android.ui.activity.UserGuide.class);
					mCtx.getParent().startActivity(UserGuideIntent);	
				}
			});
		}
        mDialog.show();        	        
    }
	
	/**
	 * Decides whether the title-bar options button is shown. It needs a view with id
	 * vvm_title_menu_button in ctx, and should run before createSetting and setSpeakerphone.
	 */
	public static void setMenuKey(final Activity ctx)
	{		
		boolean hasPermanentMenuKey = false;
		
		// From API 11 on, the framework reports whether a hardware menu key exists; older devices
		// are treated as always having one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        // For API levels >= 11, we need to check the framework directly.
	        if (ViewConfiguration.get(VVMApplication.getContext()).hasPermanentMenuKey()) {
	            hasPermanentMenuKey = true;
	        } else {
	            hasPermanentMenuKey = false;
	        }
		}else{
	        // For API levels < 11, assume a hardware menu key
	    	hasPermanentMenuKey = true;
		}
	

		Button optionsBtn = (Button) ctx.findViewById(R.id.vvm_title_menu_button);
		
		try
		{
			// In each start tag that has a status attribute, the activity value is matched by
			// substring against three class names. The matching flag is true only if status is
			// exactly "true"; for example status="false" or status="TRUE" both give false.
			XmlResourceParser menuSetupParser = ctx.getResources().getXml(R.xml.menu_setup);
			int eventType = menuSetupParser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
									
						// A tag with status but no activity throws a NullPointerException here.
						// The catch below absorbs it, parsing stops, and the flags keep what was
						// read so far.
						if (menuSetupParser.getAttributeValue(null, "status") != null)
						{
							if (menuSetupParser.getAttributeValue(null,"activity").contains(Preferences.class.getName()))
							{
							    if (menuSetupParser.getAttributeValue(null,"status").equals("true"))
							    {   
							    	mMenuSettingsStatus = true;
							    }
							    else 
							    {
									mMenuSettingsStatus = false;
								}
							    
							    if (Application.DEBUG) Log.i("status menu setting = ", "" + mMenuSettingsStatus);
							}
							
							else if (menuSetupParser.getAttributeValue(null,"activity").contains(UserGuide.class.getName()))
							{
							    if (menuSetupParser.getAttributeValue(null,"status").equals("true"))
							    {   
							    	mMenuUserGuideStaus = true;
							    }
							    else 
							    {
									mMenuUserGuideStaus = false;
								}
							    if (Application.DEBUG) Log.i("status menu user guide = ", "" + mMenuUserGuideStaus);
							}
							
							else if (menuSetupParser.getAttributeValue(null,"activity").contains(AboutDialog.class.getName()))
							{
							    mMenuAboutStatus = menuSetupParser.getAttributeValue(null,"status").equals("true");
							}
									
							
						}
						
					// The other event types need nothing; control falls through to advance the
					// parser.
					case XmlPullParser.END_TAG:		
					case XmlPullParser.END_DOCUMENT:

				}
				eventType = menuSetupParser.next();			
			}
			menuSetupParser.close();
		}
		catch(Exception error)
		{
			if (Application.DEBUG) Log.d("parsing menu setup file", error.getMessage()); 
		}
		
		// The button opens the soft menu only on devices without a hardware menu key and inside a
		// Navigation parent; otherwise the hardware key or nothing is used.
		if (!hasPermanentMenuKey && (ctx.getParent() instanceof Navigation))
		{
			optionsBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					createSetting(ctx);
				}
			});
		}
		else
		{
			optionsBtn.setVisibility(View.GONE);
		}
		
		
		// Even when wired, the button is hidden if the XML enabled no menu item.
		if (!mMenuSettingsStatus && !mMenuUserGuideStaus && !mMenuAboutStatus)
		{
			optionsBtn.setVisibility(View.GONE);
		}
	
	}
		
    /**
     * Restores the saved speaker setting into both the toggle and the media controller, then keeps
     * both in step on each click. The options button must exist in ctx because its visibility is
     * read.
     */
    public static void setSpeakerphone(final Activity ctx, final MediaController mediaController)
    {
    	ToggleButton speakerphoneBtn = (ToggleButton) ctx.findViewById(R.id.vvm_title_bar_volume_button);
    	Button optionsBtn = (Button) ctx.findViewById(R.id.vvm_title_menu_button);

    	// When the options button is gone, the toggle moves to the right edge. Calling this after
    	// setMenuKey means the final visibility is seen.
    	if (speakerphoneBtn != null && optionsBtn.getVisibility() == View.GONE)
    	{
    		// With the options button gone, the speaker toggle takes its place at the right edge,
    		// sized to the loudspeaker drawable's height.
    		RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, ctx.getResources().getDrawable(R.drawable.header_loudspeaker_off).getIntrinsicHeight());
    		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		speakerphoneBtn.setLayoutParams(rl);
    	}
	
    	if (speakerphoneBtn != null)
    	{
    		speakerphoneBtn.setVisibility(View.VISIBLE);
    		
    		speakerphoneBtn.setChecked(getConfiguration().isSpeakerPhoneOn());
    		mediaController.useLoudSpeaker(getConfiguration().isSpeakerPhoneOn());
    		speakerphoneBtn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) 
				{
					 boolean isEnabled = ((Checkable) v).isChecked();
			         
			         mediaController.useLoudSpeaker(isEnabled);
			         getConfiguration().setSpeakerPhoneStatus(isEnabled);
				}
        	
            }); 
    	}
    	
    }
    
    /**
     * Same layout and state restore as the other overload, but a click only saves the setting and
     * routes no audio.
     */
    public static void setSpeakerphone(final Activity ctx)
    {
    	ToggleButton speakerphoneBtn = (ToggleButton) ctx.findViewById(R.id.vvm_title_bar_volume_button);
    	Button optionsBtn = (Button) ctx.findViewById(R.id.vvm_title_menu_button);

    	if (speakerphoneBtn != null && optionsBtn.getVisibility() == View.GONE)
    	{
    		RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, ctx.getResources().getDrawable(R.drawable.header_loudspeaker_off).getIntrinsicHeight());
    		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    		speakerphoneBtn.setLayoutParams(rl);
    	}
	
    	if (speakerphoneBtn != null)
    	{
    		speakerphoneBtn.setVisibility(View.VISIBLE);
    		
    		speakerphoneBtn.setChecked(getConfiguration().isSpeakerPhoneOn());
    		
    		speakerphoneBtn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) 
				{
					 boolean isEnabled = ((Checkable) v).isChecked();
			         
			         getConfiguration().setSpeakerPhoneStatus(isEnabled);
				}
        	
            }); 
    	}
    	
    }
    /***
     * Check available storage space. If it is full, switch to read-only mode.
     */
	public static int checkStorage()
	{
		int ret = STORAGE_ERROR_ABSENT;
		if (isExternalStorageAvailable())
		{
			
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			
			long freeBlocks; 
	        long bsize;
	        try
	        {
	        	freeBlocks = statFs.getAvailableBlocks();
		        bsize = statFs.getBlockSize();
		        long free_space = freeBlocks * bsize;	
				if (0 == free_space)
				{
					ret = STORAGE_ERROR_FULL;
					readOnlyMode(true);
				}
				else if (free_space <= Long.parseLong(getServiceConfiguration().getParameter("storage_min_space_left")) * 1024 * 1024)
				{
					ret = STORAGE_ERROR_ALMOST_FULL;
				}
				else ret = STORAGE_OK;
	        }
	        catch (IllegalArgumentException iae)
	        {
	        	Log.e(TAG, "Could not StatFs external storage!\n"+iae.getMessage());
	        }
		}
	
		return ret;
	}
	
	/**
	 * Without an operator network, stored messages decide between offline mode and NO_MESSAGE. On
	 * the network, roaming is checked before connectivity, so a device that is roaming and
	 * disconnected still reports a roaming code.
	 */
	public static int checkNetworkStatus()
	{
		int ret = NETWORK_UNAVAILABLE;
		NetworkStatus ns = NetworkStatus.get();
		boolean cellularPresent = PhoneStatus.get().isOnOperatorNetwork();
		if (!cellularPresent)
		{
			boolean hasMessages = com.dormeren.vvmclient.android.storage.VVMProvider.hasMessages();
			if (hasMessages)
			{
				setOfflineMode(true);
				ret = NETWORK_UNKNOWN_HAS_MESSAGE;
			}
			else ret = NETWORK_UNKNOWN_NO_MESSAGE;
		}
		else
		{
			if (ns.isRoaming())
			{
				if (getConfiguration().isAllowRoamingData()) ret =  NETWORK_ROAMING_ALLOW_DATA;
				else ret = NETWORK_ROAMING;
			}
			else if (!ns.isConnected()) ret =  NETWORK_UNAVAILABLE;
			else ret = NETWORK_OK;
		}
		return ret;
	}
	// for saving a preferred APN
	public static void setCustomApn() {
		// An empty stored id makes setPreferApnIdInDb log and write nothing.
		String ApnId=getSharedPreferences().getString(APN_CUSTOM_ID, "");
		 Log.e(TAG, "set custom APN id "+ApnId);
				 
				 setPreferApnIdInDb(ApnId);
		
		 
	}

	public static void setDefaultApn() {
		String ApnId=getSharedPreferences().getString(APN_DEFAULT_ID, "");
		 Log.e(TAG, "set default APN id "+ApnId);
		 
		 String customeId=getSharedPreferences().getString(APN_CUSTOM_ID, "");
		 Log.e(TAG, "custom APN id "+customeId);
		 
		 // The default id is written back only when a custom id is stored and differs from it. For
		 // example, default "5" and custom "7" writes 5, while custom "" or "5" leaves the
		 // preferred APN as it is.
		 if(!customeId.equals("") && !customeId.equals(ApnId)){
			 setPreferApnIdInDb(ApnId);
		 }
		 else
			 Log.e(TAG, "custome id is null or equals default id");
		 
	}

	private static void setPreferApnIdInDb(String ApnId) 
	 {
		if(ApnId.equals(""))
			Log.e(TAG, "ApnId is null.");
		else
		 {
			 
			 //获取当前网络中有效的APN项的_id信息.
			 Log.e(TAG, "before set:");
			 printPreferApnIdInDb();
			 
			 // Updates the apn_id column of the telephony provider's preferred-APN row, logging
			 // the row's _id before and after.
			 Uri preferapnUri = Uri.parse("content://telephony/carriers/preferapn");
             ContentValues values = new ContentValues();
             values.put("apn_id", ApnId);
             getContext().getContentResolver().update(preferapnUri, values, null,null);
             
             Log.e(TAG, "after set:");
             printPreferApnIdInDb();

		 }
	}

	private static void printPreferApnIdInDb() 
	{
		 Uri preferapnUri = Uri.parse("content://telephony/carriers/preferapn");
		 Cursor preferApnCursor = getContext().getContentResolver().query(
		           preferapnUri, null, null, null, null);
		 if(preferApnCursor == null)
			 Log.e(TAG, "open preferapnUri failed");
		 else 
		     {
			    // Only the first row is logged; the cursor is closed whether or not a row was
			    // found.
			    if (preferApnCursor.moveToFirst()&& preferApnCursor.getCount()>0) 
			    {	 
				 String ApnId=preferApnCursor.getString(preferApnCursor.getColumnIndex("_id"));
				 Log.e(TAG, "prefer apn_id="+ApnId);
			    }
			    preferApnCursor.close();
		     }

	}
	

}
