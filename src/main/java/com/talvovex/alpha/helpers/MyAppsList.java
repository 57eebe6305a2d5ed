/*
 * Lists the activities that answer the create-shortcut action and stores the shortcut the user
 * builds with one of them. loadApps queries and sorts those activities, fills index-aligned label,
 * package and icon lists and adds the ResolveInfo items to the adapter. Tapping a row starts that
 * activity for result with request code 1. onActivityResult saves the returned shortcut's name and
 * intent URI under keys prefixed by the EXTRA_TITLE value, then finishes the activity.
 */
package com.talvovex.alpha.helpers;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.alpha.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyAppsList extends ListActivity implements MenuItem.OnMenuItemClickListener {

    public static final String packageName = MyAppsList.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * Overwritten by each createIntent call, so it holds the activity of the row that was tapped
     * last.
     */
    static ActivityInfo activityInfo;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String title;
    int mode = 0;
    int visibility = 0;
    private ArrayList<String> packageNames = null;
    private ArrayList<String> labels = null;
    private ArrayList<Drawable> icons = null;
    String defaultValue = "none";
    ArrayList<String> selected = null;
    List<ComponentName> components = null;
    private PackageManager packageManager;
    private AppsListAdapter adapter;

    /**
     * Targets the exact activity in the ResolveInfo by package and class name, so only that app
     * receives the intent.
     */
    private static Intent createIntent(ResolveInfo info, String action) {
        Intent shortcutIntent = new Intent(action);
        activityInfo = info.activityInfo;
        shortcutIntent.setClassName(activityInfo.packageName, activityInfo.name);
        return shortcutIntent;
    }

    private void loadApps() {

        labels = new ArrayList<String>();
        packageNames = new ArrayList<String>();
        icons = new ArrayList<Drawable>();

        // A new adapter is built and set on every call, so loadApps can refill the screen from
        // scratch.
        adapter = new AppsListAdapter(this, R.layout.app_list_item);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);

        // The query matches activities that declare the create-shortcut action; these are sorted
        // by display label.
        final Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(shortcutIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
        // loadApps runs from onCreate on the UI thread, so this fills the lists at once. The three
        // lists are filled in the same order as the ResolveInfo items, which keeps positions
        // aligned for getView.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (ResolveInfo app : apps) {
                    labels.add(app.loadLabel(packageManager).toString());
                    packageNames.add(app.activityInfo.packageName);
                    icons.add(app.loadIcon(packageManager));
                }
                adapter.clear();
                adapter.addAll(apps);

            }
        });
    }

    /**
     * Reads the "100" flag but returns true in every case.
     */
    public Boolean isPro() {
        prefs.getBoolean("100", false);
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results other than RESULT_OK are dropped, so a cancelled shortcut screen leaves the
        // stored values unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                // Request code 1 is the one used for row taps in the adapter.
                case 1:
                    if (data != null) {

                        // The activity returns the shortcut's launch intent as a parcelable extra;
                        // a missing one shows a toast, and the screen stays open.
                        final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                        if (intent != null) {
                            String uri = intent.toUri(0);
                            if (uri != null) {
                                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                                // Keys take the form title + "ActionShortcut_name" and title +
                                // "ActionShortcut_uri". For example, the title "swipe" gives
                                // "swipeActionShortcut_uri".
                                prefsEditor.putString(title + "ActionShortcut" + "_name", name);
                                prefsEditor.putString(title + "ActionShortcut" + "_uri", uri);
                                // isPro() returns true here, so the "LockActionShortcut" keys are
                                // not written.
                                if (!isPro()) {
                                    prefsEditor.putString(title + "LockActionShortcut" + "_name", name);
                                    prefsEditor.putString(title + "LockActionShortcut" + "_uri", uri);
                                }
                                prefsEditor.commit();
                                // Ends the screen only after the shortcut has been committed.
                                finish();
                            } else {
                                Toast.makeText(this, "Shortcut not found!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "Shortcut could not be added!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exclude_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // The caller's EXTRA_TITLE is the prefix for every preference key written in
        // onActivityResult.
        title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        visibility = View.GONE;
        mode = 0;

        packageManager = getPackageManager();

        loadApps();
    }

    /**
     * Consumes every menu-item click without doing anything.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        return true;

    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final boolean onMenuItemSelected = super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            // The up arrow in the action bar closes the screen without saving anything.
            case android.R.id.home:
                finish();
                return true;
        }
        return onMenuItemSelected;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Items are ResolveInfo objects, but rows are drawn from the parallel label and icon lists at
     * the same position.
     */
    private class AppsListAdapter extends ArrayAdapter<ResolveInfo> {

        private final LayoutInflater inflater;

        Context context;

        public AppsListAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            this.context = context;

        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Captured as final so that the click listener launches the ResolveInfo for this
            // position, even after the row view is recycled.
            final ResolveInfo info = getItem(position);
            if (row == null) {
                row = inflater.inflate(R.layout.app_list_item, parent, false);
            }

            ImageView icon = row.findViewById(R.id.icon);
            TextView title = row.findViewById(R.id.title);
            icon.setImageDrawable(icons.get(position));
            title.setText(labels.get(position).toString());
            row.setTag(packageNames.get(position).toString());

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts the chosen app's shortcut-creation screen; its result comes back to
                    // onActivityResult with request code 1.
                    final Intent shortcutIntent = createIntent(info, Intent.ACTION_CREATE_SHORTCUT);
                    startActivityForResult(shortcutIntent, 1);
                }
            });

            return row;
        }
    }

}
