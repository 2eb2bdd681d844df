/*
 * Checks an HTTP server for a newer build by fetching an XML descriptor, comparing its numbers
 * with the installed version, and downloading the package it names. checkForUpdates runs on the
 * background thread the base class starts. It parses the response into a DOM and reads values
 * through the two getDocument helpers, which fall back to defaults on absent or unparsable tags.
 * The listener is told only after the package has been fully written to external storage. Every
 * failure is caught and only logged when DEBUG is on.
 */
package com.dormeren.common.android.tools.update;

import android.net.Uri;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.UserAgent;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HTTPUpdateManager extends UpdateManager {

	protected static final String TAG = Application.getApplicationTag() + "-"
			+ HTTPUpdateManager.class.getSimpleName();

	private static final String		XML_TAG_VERSION		= "version";
	private static final String		XML_TAG_TEXT		= "text_popup";
	private static final String		XML_TAG_URL			= "url_update";
	private static final String		XML_TAG_MAJOR		= "app_major_ver";
	private static final String		XML_TAG_MINOR		= "app_minor_ver";

	private final String			mServerUrl;

	public HTTPUpdateManager(final String serverUrl, final UpdateManager.OnUpdateAvailableListener listener) {
		super(listener);
		mServerUrl = serverUrl;
	}

	/**
	 * Reads the text of the first element named tag as an int, taken from its first child node.
	 * For example, <version>12</version> gives 12. A missing tag, an empty element, a null
	 * document, or text such as "12a" or " 12" (parseInt rejects whitespace) gives defaultValue.
	 */
	protected static int getDocumentInt(final Document doc, final String tag,
			final int defaultValue) {
		int returnValue = defaultValue;
		if (null != doc && null != tag) {
			final NodeList nList = doc.getElementsByTagName(tag);
			if (null != nList && 0 != nList.getLength() && nList.item(0).hasChildNodes()) {
				try {
					returnValue = Integer.parseInt(nList.item(0).getFirstChild().getNodeValue());
				}
				catch (final NumberFormatException nfe) {
					// Leave the default value
				}
			}
		}
		return returnValue;
	}

	/**
	 * Same lookup as getDocumentInt, but returns the raw untrimmed text. If the first child is an
	 * element rather than text, getNodeValue gives null.
	 */
	protected static String getDocumentString(final Document doc, final String tag,
			final String defaultValue) {
		String returnValue = defaultValue;
		if (null != doc && null != tag) {
			final NodeList nList = doc.getElementsByTagName(tag);
			if (null != nList && 0 != nList.getLength() && nList.item(0).hasChildNodes()) {
				returnValue = nList.item(0).getFirstChild().getNodeValue();
			}
		}
		return returnValue;
	}

	/**
	 * The package URL and popup text come from the same parsed document, and onUpdateAvailable is
	 * reached only at the end of the download branch.
	 */
	@Override
	protected void checkForUpdates() {
		try {
			final String userAgent = UserAgent.getUAString();
			if (Application.DEBUG)
				Log.d(TAG, "Checking update server : " + mServerUrl);

			final HttpGet get = new HttpGet(mServerUrl);
			get.setHeader("User-Agent", userAgent);

			final HttpClient client = new DefaultHttpClient();
			final HttpResponse response = client.execute(get);
			final HttpEntity entity = response.getEntity();
			final InputStream is = entity.getContent();

			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so no external entity gets resolved
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (final ParserConfigurationException pce) {
				// If the parser lacks that feature, entity references are left unexpanded instead.
				// A ParserConfigurationException from newDocumentBuilder below still goes to the
				// outer catch.
				factory.setExpandEntityReferences(false);
			}
			final Document doc = factory.newDocumentBuilder().parse(is);

			/*
			 * Check if application version code is inferior to the version code element of the
			 * xml... If yes, applications needs to be updated...
			 */
			final int versionServer = getDocumentInt(doc, XML_TAG_VERSION, -1);
			if (Application.DEBUG) {
				Log.d(TAG, "Got uptodate version code: " + versionServer);
				Log.d(TAG, "Installed application version code:" + Application.getVersionCode());
			}

			final UpdateManager.UpdateInfos infos = new UpdateManager.UpdateInfos();
			// A missing or non-numeric version tag stores -1, which is below any non-negative
			// installed version code, so the check below does not fire.
			infos.mUpdateVersionCode = versionServer;

			// Example: installed version code 41 and server version 42 set mUpdate without setting
			// the major or minor flag.
			if (Application.getVersionCode() < versionServer) {
				infos.mUpdate = true;
			}

			/*
			 * Check it there was a major and/or minor update...
			 */
			if (Application.getVersionMajor() < getDocumentInt(doc, XML_TAG_MAJOR, -1)) {
				// Example: installed 2.x against server app_major_ver 3 marks a major update. A
				// missing major tag reads -1, so this never fires for a non-negative local major.
				infos.mUpdate = true;
				infos.mMajorUpdate = true;
			}

			// Installed 2.1 against server 2.4 sets the minor flag. Installed 2.3 against server
			// 3.1 sets only the major flag, because 3 is not below 1.
			if (Application.getVersionMajor() <= getDocumentInt(doc, XML_TAG_MAJOR, -1)
					&& Application.getVersionMinor() < getDocumentInt(doc, XML_TAG_MINOR, -1)) {
				infos.mUpdate = true;
				infos.mMinorUpdate = true;
			}

			/*
			 * Download update package if it seems good...
			 */
			if (infos.mUpdate) {

				// Without a url_update element the update is detected, but the listener is never
				// called.
				final String packageUrl = getDocumentString(doc, XML_TAG_URL, null);
				if (null == packageUrl) {
					if (Application.DEBUG)
						Log.d(TAG, "No update package url found");
				}
				else {

					// Find a safe location to store the update
					final File destination = new File(VVMProvider.EXTERNAL_STORAGE_PATH
							+ "/update.apk");
					// A package left by an earlier check is removed so that createNewFile can
					// succeed. If createNewFile still returns false, the download is skipped.
					if (destination.exists())
						destination.delete();
					if (!(destination.createNewFile() && destination.canWrite())) {
						if (Application.DEBUG)
							Log.d(TAG, "Could not create update destination file");
					}
					else {

						// Download the update file
						final FileOutputStream fileOutputStream = new FileOutputStream(destination, false);
						// An HTTP error status on the package URL makes getInputStream throw, for
						// a missing file a FileNotFoundException, which lands in its own catch
						// below.
						final URL url = new URL(packageUrl);
						final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestProperty("User-Agent", userAgent);
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoInput(true);
						urlConnection.connect();

						final InputStream inputStream = urlConnection.getInputStream();
						final byte[] buffer = new byte[4096];

						int size = 0;
						while (0 < (size = inputStream.read(buffer))) {
							fileOutputStream.write(buffer, 0, size);
						}
						fileOutputStream.close();

						// The file was successfully downloaded. Then create Uri...
						infos.mUpdatePackage = Uri.fromFile(destination);
						// Falls back to the operator_update_text resource when the XML has no
						// text_popup element.
						infos.mUpdateText = getDocumentString(
								doc,
								XML_TAG_TEXT,
								VVMApplication.getContext().getString(
										R.string.operator_update_text));
						// Runs on the checking thread, so listeners must switch to the UI thread
						// before touching views.
						onUpdateAvailable(infos);
					}
				}
			}

		}
		catch (ClientProtocolException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Error during HTTP communication w/ update server\n" + e.getMessage());
		}
		catch (IllegalStateException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Error while retrieving data from update server\n" + e.getMessage());
		}
		catch (FileNotFoundException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Could not find update apk on server\n" + e.getMessage());
		}
		catch (MalformedURLException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Corrupted update server URL\n" + e.getMessage());
		}
		catch (ProtocolException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Error during communication with update server\n" + e.getMessage());
		}
		catch (IOException e) {
			// Catches any IOException not matched above, including failures creating or writing
			// the local file. The more specific IOException subclasses must stay above this catch,
			// or Java rejects the order.
			if (Application.DEBUG)
				Log.d(TAG, "Error while downloading apk\n" + e.getMessage());
		}
		catch (SAXException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Error while parsing server xml\n" + e.getMessage());
		}
		catch (ParserConfigurationException e) {
			if (Application.DEBUG)
				Log.d(TAG, "Error in xml parser setup\n" + e.getMessage());
		}
	}
}
