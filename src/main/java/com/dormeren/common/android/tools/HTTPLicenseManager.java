/*
 * Registers the client with a server on a background thread. start() runs ValidateLicense on a
 * thread built in the constructor. That sends an HTTP GET carrying the sid, and when the body
 * reads exactly "OK", it clears the configuration's registration-needed flag. Any other reply or
 * any exception only logs and leaves the flag set, so a later attempt can retry. A null or blank
 * server URL counts as no registration required and also clears the flag. A Thread can be started
 * only once, so a second start() on the same instance throws IllegalThreadStateException.
 */
package com.dormeren.common.android.tools;

import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class that tries to validate a license with a server using an URL pass during construction
 */
public class HTTPLicenseManager
{

    /**
     * Contains the tag used to identify this entity in logs
     */
    protected final String TAG = new StringBuilder(String.valueOf(Application.getApplicationTag())).append("-")
            .append(HTTPLicenseManager.class.getSimpleName()).toString();

    /**
     * Contains a thread used to do the validation
     */
    private final Thread mThread;

    /**
     * Contains the sid to be validated
     */
    private String mSid;

    /**
     * Contains the server URL
     */
    private final String mServerUrl;

    /**
     * Interface for a server response callback
     */
    public interface OnServerResponse
    {
        /**
         * This callback is called when the validation url has been called
         */
        public void onResponse();
    }

    /**
     * Only builds the thread here; no request is made until start() is called.
     */
    public HTTPLicenseManager(OnServerResponse listener, String sid, String url)
    {
        mThread = new Thread(new Runnable()
        {
            public void run()
            {
                ValidateLicense();
            }
        });

        mSid = sid;
        mServerUrl = url;
    }

    public void start()
    {
        mThread.start();
    }

    /**
     * Does nothing when the configuration already says registration is not needed.
     */
    protected void ValidateLicense()
    {
        if (VVMApplication.getConfiguration().isNeedRegistration())
        {
            // The URL is trimmed before the length check, so an all-space URL is treated the same
            // as null.
            if ((null != mServerUrl) && (0 != mServerUrl.trim().length()))
            {
                try
                {
                    // The sid is appended as the only query parameter, directly after "?sid=".
                    String url = new StringBuilder(mServerUrl).append("?sid=").append(mSid)
                            .toString();
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(url);
                    // Execute HTTP Get Request
                    HttpResponse ans = httpclient.execute(httpget);
                    HttpEntity res = ans.getEntity();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            res.getContent()), 4096);
                    StringBuilder builder = new StringBuilder();
                    String line;

                    // readLine strips line terminators, so "OK" followed by a newline still
                    // matches below. Lines of a multi-line body are joined with no separator.
                    while ((line = reader.readLine()) != null)
                    {
                        builder.append(line);
                    }
                    reader.close();
                    String result = builder.toString();

                    // Only an exact, case-sensitive "OK" counts as success.
                    if (result.equals("OK"))
                    {
                        VVMApplication.getConfiguration().setRegistrationNeeded(false);
                        Log.i(TAG, "client successfully registered");
                    } else
                    {
                        // The full request URL, including the sid, is logged only when
                        // Application.DEBUG is set.
                        if (Application.DEBUG)
                        {
                            Log.d(TAG, "server : " + url + " registration response |" + result
                                    + "|");
                        }
                        Log.w(TAG, "Cannot register client, will retry later");
                    }
                } catch (Exception e)
                {
                    // Network, I/O and parse failures all end here and leave the registration flag
                    // unchanged.
                    Log.w(TAG, "error during client registration |" + e.getLocalizedMessage()
                            + "|");

                    Log.w(TAG, "Cannot register client, will retry later");
                }
            } else
            {
                VVMApplication.getConfiguration().setRegistrationNeeded(false);
                Log.i(TAG, "no registration needed for client");
            }
        }
    }
}
