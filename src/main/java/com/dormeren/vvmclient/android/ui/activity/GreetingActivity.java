/*
 * Shows the greetings in a list and lets the user play them or open one for editing. On each
 * resume, refreshList rebuilds mGreetingData from the greetings content provider and then tells
 * the adapter to redraw. The rebuild starts from a placeholder default greeting, which is dropped
 * once an active custom or name greeting turns up. The adapter binds each row through a view
 * holder and wires two toggles: a status toggle that only recolors the label, and a play toggle
 * that drives the shared MediaController. onCreate registers a service callback and onDestroy
 * removes it; that callback reruns refreshList on the UI thread when a standard greeting sync
 * ends.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.ArrayList;

public class GreetingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = VVMApplication.getApplicationTag()+GreetingActivity.class.getSimpleName();
    
    private ListView lvGrettings;
    private GreetinglistAdapter mAdapter;

    /**
     * Backing list owned by the activity and handed to mAdapter as-is: refreshList mutates it in
     * place and onItemClick indexes it by row position, so the rows and the click positions match.
     */
    private ArrayList<Greeting> mGreetingData = new ArrayList<Greeting>();

    /**
     * Set in initTitle; stays null if the layout has no refresh_progressbar, which is why
     * setProgressIconStatus checks it.
     */
    private ProgressBar mProgressIcon = null;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View viewToLoad = LayoutInflater.from(this).inflate(R.layout.greeting_activity, null);
        setContentView(viewToLoad);

        initTitle();

        lvGrettings = (ListView) findViewById(R.id.greetings_list);
        mAdapter = new GreetinglistAdapter(this, R.layout.greeting_item, mGreetingData);
        lvGrettings.setAdapter(mAdapter);
        lvGrettings.setOnItemClickListener(this);

        MediaController.registerForVolumeControl(this);

        VVMApplication.setMenuKey(this);
        
        // A failed registration is only logged: the screen then gets no sync-end refreshes but
        // still refreshes on every resume.
        try {
            VVMApplication.getIService().registerToServiceUpdates(mGreetingActivityCallback);
        } catch (RemoteException e) {
            if (Application.DEBUG) Log.d(TAG, "Service::registerToServiceUpdates - remote exception:\n"+e.getLocalizedMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Reapplies the stored global progress flag, so the icon matches a state that changed
        // while this screen was hidden.
        setProgressIconStatus(VVMApplication.getConfiguration().isShowingGlobalProgressStatus());

        // Rebuilding on every resume picks up edits made in the screen opened from onItemClick.
        refreshList();
        VVMApplication.setSpeakerphone(this, MediaController.getInstance());
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // MediaController is a shared instance, so a greeting that is still playing would keep
        // sounding after this screen leaves unless it is stopped here.
        MediaController controller = MediaController.getInstance();
        if (controller.getState() == MediaController.State.PLAYING) {
            controller.stop();
        }
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        try {
            // Pairs with the registration in onCreate, so the service stops calling a callback
            // that would run refreshList on a destroyed activity.
            VVMApplication.getIService().unregisterFromServiceUpdates(mGreetingActivityCallback);
        } catch (RemoteException e) {
            if (Application.DEBUG) Log.d(TAG, "Service::registerToServiceUpdates - remote exception:\n"+e.getLocalizedMessage());
        }
        super.onDestroy();
        System.gc();
    }

    private void initTitle() {
        mProgressIcon = (ProgressBar) findViewById(R.id.refresh_progressbar);

        TextView title = (TextView) findViewById(R.id.title_text);
        if (title != null) {
            title.setText(R.string.general_greeting_select_title);
        }
    }

    private void refreshList() {
        mGreetingData.clear();

        // The placeholder is added first so the list is never empty. This same reference is
        // removed below once a real active greeting is found.
        final Greeting fakeStandardGreeting = Greeting.getFakeDefault();
        mGreetingData.add(fakeStandardGreeting);

        final ContentResolver cresolver = getContentResolver();
        final Cursor cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Greeting greeting = Greeting.fromCursor(cursor);
                        Log.v(TAG, "greeting, type="+greeting.getType()+", state="+greeting.getState());
                        // Only active custom or name greetings are kept; other rows are skipped.
                        // Example: an inactive custom greeting and then an active name greeting
                        // give the list [name greeting]. If two rows qualify, both are added, and
                        // the second remove finds no placeholder and changes nothing.
                        if ((greeting.getType() == Greeting.Type.CUSTOM_GREETING || greeting.getType() == Greeting.Type.NAME_GREETING)
                                && greeting.getState() == Greeting.State.ACTIVE) {
                            mGreetingData.remove(fakeStandardGreeting);
                            mGreetingData.add(greeting);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Required because the adapter wraps mGreetingData directly and the list was changed
        // without going through the adapter.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }

    /**
     * Binds each greeting to a greeting_item row and wires that row's status and play toggles.
     */
    private class GreetinglistAdapter extends ArrayAdapter<Greeting> {
        private ArrayList<Greeting> items;

        public GreetinglistAdapter(Context context, int textViewResourceId, ArrayList<Greeting> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A position past the list end returns convertView unbound, which may be null.
            if (position < items.size()) {
                Greeting item = items.get(position);
                // Views are inflated once and tagged with a ViewHolder, so recycled rows skip the
                // findViewById lookups.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.greeting_item, null);
                    ViewHolder vh = new ViewHolder();
                    vh.tvLabel = (TextView) v.findViewById(R.id.greeting_label);
                    vh.tvDesc = (TextView) v.findViewById(R.id.greeting_note);
                    vh.tvStatus = (ToggleButton) v.findViewById(R.id.item_left_btn);
                    vh.tvPlay = (ToggleButton) v.findViewById(R.id.item_right_btn);
                    v.setTag(vh);
                }

                ViewHolder holder = (ViewHolder) v.getTag();

                TextView tvLabel = holder.tvLabel;
                // Custom and name greetings show their type's name on one background; any other
                // greeting shows its own name on the other.
                if (item.getType().equals(Greeting.Type.CUSTOM_GREETING) || item.getType().equals(Greeting.Type.NAME_GREETING)) {
                        tvLabel.setText(item.getType().getName());
                    v.setBackgroundResource(R.drawable.list_item_bg2);
                } else {
                    tvLabel.setText(item.getName());
                    v.setBackgroundResource(R.drawable.list_item_bg1);
                }

                TextView tvDesc = holder.tvDesc;
                String des = item.getType().getDescription();
                tvDesc.setText(des);

                ToggleButton tvStatus = holder.tvStatus;
                // Non-focusable, so the row itself still receives the list item clicks that reach
                // onItemClick.
                tvStatus.setFocusable(false);
                // The label is stored as the tag so the listener can find which label to recolor
                // at click time.
                tvStatus.setTag(tvLabel);
                if (item.getState() == Greeting.State.ACTIVE) {
                    tvStatus.setChecked(true);
                    tvLabel.setTextColor(Color.BLACK);
                } else {
                    tvStatus.setChecked(false);
                    tvLabel.setTextColor(tvLabel.getResources().getColor(R.color.gray_text_color));
                }

                // Custom and name greetings hide the status toggle; every other type shows it.
                if (item.getType().equals(Greeting.Type.CUSTOM_GREETING) || item.getType().equals(Greeting.Type.NAME_GREETING)) {
                    tvStatus.setVisibility(View.GONE);
                } else {
                    tvStatus.setVisibility(View.VISIBLE);
                }
                // The toggle only recolors the label: black when checked, gray when not. It does
                // not change the stored greeting state.
                tvStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ToggleButton statusBtn = (ToggleButton) v;
                        TextView lableTV = (TextView) v.getTag();
                        if (statusBtn.isChecked()) {
                            lableTV.setTextColor(Color.BLACK);
                        } else {
                            lableTV.setTextColor(lableTV.getResources().getColor(R.color.gray_text_color));
                        }
                    }
                });

                ToggleButton tvPlay = holder.tvPlay;
                // The listener reads the greeting from this tag at click time rather than from the
                // bound position.
                tvPlay.setTag(item);
                tvPlay.setFocusable(false);
                tvPlay.setVisibility(View.VISIBLE);
                // With no file there is nothing to play, so the button is disabled.
                if (item.getFile() == null) {
                    tvPlay.setEnabled(false);
                } else {
                    tvPlay.setEnabled(true);
                }
                tvPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Greeting item = (Greeting) v.getTag();
                        Uri uri = item.getFile();
                        // Name greetings are played through the URI returned by
                        // GreetingManager.buildPrompt instead of the raw file URI.
                        if (item.getType() == Greeting.Type.NAME_GREETING) {
                            uri = GreetingManager.getInstance().buildPrompt(uri);
                        }
                        MediaFile media = new MediaFile(uri);
                        MediaController controller = MediaController.getInstance();
                        Checkable button = (Checkable) v;
                        // If something is playing it is stopped first, and this greeting starts
                        // only when the toggle is now checked; pressing a checked toggle therefore
                        // just stops playback. When idle, the greeting always starts.
                        if (controller.getState() == MediaController.State.PLAYING) {
                            controller.stop();
                            if (button.isChecked()) {
                                controller.setSource(media);
                                controller.play(button);
                            }
                        } else {
                            controller.setSource(media);
                            controller.play(button);
                        }
                    }
                });
            }

            return v;
        }

        private class ViewHolder {
            public TextView tvLabel;
            public TextView tvDesc;
            public ToggleButton tvStatus;
            public ToggleButton tvPlay;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mGreetingData directly. Only custom and name greetings open
        // StdGreetingActivity, which receives the greeting serialized under the GREETING_OBJ key.
        Greeting greeting = mGreetingData.get(position);
        if (greeting.getType() == Greeting.Type.CUSTOM_GREETING || greeting.getType() == Greeting.Type.NAME_GREETING) {
            Intent intent = new Intent();
            intent.setClass(GreetingActivity.this, StdGreetingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("GREETING_OBJ", greeting);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }

    /**
     * Service callbacks may arrive off the UI thread, so the list rebuild and adapter notify are
     * posted to it.
     */
    MainServiceCallback mGreetingActivityCallback = new MainServiceCallback() {

        @Override
        public void onStdGreetingSyncEnd() throws RemoteException {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    };

    /**
     * Writes the flag to the shared configuration before updating the icon, so onResume restores
     * the same value later.
     */
    private void setProgressIconStatus(boolean value) {
        VVMApplication.getConfiguration().setGlobalProgressStatus(value);
        if (mProgressIcon != null) {
            if (value) {
                mProgressIcon.setVisibility(View.VISIBLE);
            } else {
                mProgressIcon.setVisibility(View.GONE);
            }
        }
    }
}
