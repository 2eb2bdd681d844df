package com.dormeren.vvmclient.android.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.wizard.WizardGroupActivity;
import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * @brief The NUT App
 */
public class NUT extends WizardGroupActivity {
	
	/**
	 * Tag combines the application tag with this class's fully qualified name.
	 */
	private static final String TAG = Application.getApplicationTag() + "-" + NUT.class.getName(); //$NON-NLS-1$

	/**
	 * Names of Shared Preferences access by this class
	 */
	static final String COUNTERS_PREFERENCES = NUT.class.getName() + ".counters"; //$NON-NLS-1$ 

	/**
	 * Records which action to perform once the service finishes binding. Only the most recent
	 * request is kept.
	 */
	private int mServiceRequestType = 0;
	private final int SERVICE_REQUEST_REGISTER = 1;
	private final int SERVICE_REQUEST_UNREGISTER = 2;
	private final int SERVICE_REQUEST_CLOSE = 3;

	private final ErrorHandler mErrorHandler;

	/**
	 * Page specialization
	 * 
	 */
	private static class NUTPage extends WizardPage {

		/**
		 * Some attributes are page's specific
		 */
		private static final String XML_ATTR_SHOW_ON_NEW = "show_on_new"; //$NON-NLS-1$
		private static final String XML_ATTR_SHOW_ON_FIRST_INSTALL = "show_on_first_install"; //$NON-NLS-1$
		private static final String XML_ATTR_SHOW_ON_UPDATE= "show_on_update"; //$NON-NLS-1$
				
		/**
		 * Convenience Constant
		 */
		private static final int NO_LIMIT = -1;

		/**
		 * Shared preferences access to store page's counters
		 */
		private final SharedPreferences mCountersPrefs = VVMApplication.getContext().getSharedPreferences(COUNTERS_PREFERENCES, Context.MODE_PRIVATE);

		/**
		 * Id of the page for counter SharedPreferences key base
		 */
		private final String mId;				

		/**
		 * App's current provisioning status
		 */
		private final SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.get().getCurrentLocalStatus();

		/**
		 * Ctor
		 * 
		 * @param pType
		 *            Page type
		 * @param parser
		 *            Page xml parser
		 */
		NUTPage(WizardPage.PageType pType, XmlResourceParser parser) {
			super(pType, parser);
			mId = "-" + String.valueOf(getId()); //$NON-NLS-1$
			initPageCounters(parser);
		}

		/**
		 * Create page's counter from XML only if is has not been changed. In
		 * some cases we want to be able to prevent changes in XML to be taken
		 * into account
		 * 
		 * @param parser
		 */
		private void initPageCounters(XmlResourceParser parser) {
			final String[] counters = { 
					XML_ATTR_SHOW_ON_NEW, 
					XML_ATTR_SHOW_ON_FIRST_INSTALL, 
					XML_ATTR_SHOW_ON_UPDATE };
			
			for (final String counter : counters) {
				final String name = counter + mId;			
				// Counters are written from XML only when absent. This means validations survive
				// restarts and XML edits are ignored until onWizardComplete clears the store. A
				// missing attribute stores 0.
				if (!mCountersPrefs.contains(name)) {					
					final int value = parser.getAttributeIntValue(null, counter, 0);
					mCountersPrefs
							.edit()
							.putInt(name, value)
							.commit();
				}
			}
		}

		/**
		 * Decrement page's counter
		 * 
		 * @param name
		 *            name of the counter
		 * @return true if the page can be displayed after decrement
		 */
		private boolean decrementCounter(String name) {
			// A positive value is decremented and reports true. NO_LIMIT stays unchanged and
			// reports true. Zero or any other negative value reports false. For example, a counter
			// of 1 becomes 0 after one validation, and the page then stops showing.
			final int value = mCountersPrefs.getInt(name + mId, 0);
			if (value > 0) { 
				mCountersPrefs.edit()
						.putInt(name + mId, value - 1)
						.commit();
			} else {
				return NO_LIMIT == value;
			}
			return true;
		}

		/**
		 * Check page's counter state
		 * 
		 * @param name
		 *            name of the counter
		 * @return true if the page can be displayed
		 * 
		 */
		private boolean checkCounter(String name) {
			final int value = mCountersPrefs.getInt(name + mId, 0);
			// Any nonzero value counts as displayable, including negative values other than
			// NO_LIMIT.
			return 0 != value; // > 0 or NO_LIMIT
		}

		/**
		 * @see com.dormeren.common.android.ui.toolkit.wizard.WizardPage
		 *      #shallDisplay()
		 */
		@Override
		protected boolean shallDisplay() {
			// The page shows if any applicable condition still has a nonzero counter.
			return (SubscribingStatus.ProvisioningStatus.NEW == mStatus && checkCounter(XML_ATTR_SHOW_ON_NEW))
					|| (Application.appFreshInstall() && checkCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL))
					|| (Application.appUpdated() && checkCounter(XML_ATTR_SHOW_ON_UPDATE));
		}

		/**
		 * 	 @see com.dormeren.common.android.ui.toolkit.wizard.WizardPage
		 *      #onValidation()
		 */
		@Override
		protected void onValidation() {
			if (Application.DEBUG)
				Log.d(TAG, "NUT page validated: " + getId()); //$NON-NLS-1$
			// Each applicable condition's counter is decremented independently. A fresh install
			// that is also NEW consumes both counters.
			if (SubscribingStatus.ProvisioningStatus.NEW == mStatus) {
				decrementCounter(XML_ATTR_SHOW_ON_NEW);
			}
			if (Application.appFreshInstall()) {
				decrementCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL);
			}
			if (Application.appUpdated()) {
				decrementCounter(XML_ATTR_SHOW_ON_UPDATE);
			}
		}
	}

	/**
	 * Page factory
	 */
	private static final WizardGroupActivity.PageFactory mFactory = new WizardGroupActivity.PageFactory() {

		/**
		 * 
		 * @see com.dormeren.common.android.ui.toolkit.wizard.WizardGroupActivity.PageFactory
		 *      #buildPage(PageType, XmlResourceParser)
		 */
		@Override
		protected WizardPage buildPage(WizardPage.PageType type, XmlResourceParser parser) {
			return new NUTPage(type, parser);
		}
	};

	/**
	 * @brief Constructor with layout and xml definition
	 */
	public NUT() {
		super(R.xml.nut_setup, R.layout.nut, mFactory);
		mErrorHandler = new ErrorHandler(this);
	}

	/**
	 * @see Activity#onPause()
	 */

	@Override
	protected void onPause() {
		// If the service is not bound yet, unregistration is deferred until the bind message
		// arrives.
		IMainService iService = VVMApplication.getIService();
		if (iService != null)
			mErrorHandler.unregister(iService);
		else {
			mServiceRequestType = SERVICE_REQUEST_UNREGISTER;
			VVMApplication.startService(mHandler);
		}
		super.onPause();
	}

	/**
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Application.updateNutStatus();
		IMainService iService = VVMApplication.getIService();
		if (iService != null)
			mErrorHandler.register(iService);
		else {
			mServiceRequestType = SERVICE_REQUEST_REGISTER;
			VVMApplication.startService(mHandler);
		}
	}

	/**
     * Handles the messages sent after the binding of the service
     */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only SERVICE_STATUS_CONNECTED triggers the deferred request. Any other code is ignored.
			if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
				IMainService iService = VVMApplication.getIService();
				try {
					switch (mServiceRequestType) {
					case SERVICE_REQUEST_REGISTER:
						mErrorHandler.register(iService);
						break;
					case SERVICE_REQUEST_UNREGISTER:
						mErrorHandler.unregister(iService);
						break;
					case SERVICE_REQUEST_CLOSE:
						iService.closeNUT(null);
						break;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	};

	
	/**
     * @see WizardGroupActivity#onWizardComplete()
     */
	@Override
	public void onWizardComplete() {
		if (Application.DEBUG)
			Log.d(TAG, "NUT Complete"); //$NON-NLS-1$
		// Clearing the counters makes the next wizard run re-read them from XML.
		Application.synchronizeStoredVersionCode();
		getSharedPreferences(NUT.COUNTERS_PREFERENCES, Context.MODE_PRIVATE)
				.edit().clear().commit();

        try {
            // The NUT is closed only if the operator resource allows it, or if a PIN code has been
            // set (a last-set date greater than 0).
            boolean showDialog = getResources().getBoolean(R.attr.operator_allow_closenut_when_pincode_not_set);
			if(showDialog || VVMApplication.getConfiguration().getPinCodeLastSetDate()>0L) {
				IMainService iService = VVMApplication.getIService();
				if (iService != null)
					iService.closeNUT(null);
				else {
					mServiceRequestType = SERVICE_REQUEST_CLOSE;
					VVMApplication.startService(mHandler);
				}
			}
		} catch (RemoteException e) {
			if (Application.DEBUG)
				Log.d(TAG, "MainService.closeNUT - RemoteException: "
						+ e.getLocalizedMessage()); //$NON-NLS-1$
		}
	}
}
