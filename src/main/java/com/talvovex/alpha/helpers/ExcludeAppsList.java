/*
 * Shows every launchable app as a checkable row and saves the checked package names under a
 * preference key that the caller supplies. onCreate reads that key from the intent's EXTRA_TITLE
 * and builds the adapter. loadApps then fills three index-aligned lists of labels, package names
 * and icons, hands the package names to the adapter and calls restoreSelection to re-check rows
 * from the stored string. Row clicks and the menu item change the check state and clear the saved
 * flag. onPause writes the selection once as a "|"-separated string and then finishes the
 * activity.
 */
package com.talvovex.alpha.helpers;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.alpha.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludeAppsList extends ListActivity implements MenuItem.OnMenuItemClickListener {

    /**
     * The package of this class, "com.talvovex.alpha.helpers"; proPackageName adds ".pro" to it.
     */
    public static final String packageName = ExcludeAppsList.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * These three lists are kept parallel by index. getView reads labels, icons and package names
     * at the same position, so an insert into one list must be made into all three.
     */
    private ArrayList<ComponentName> components = null;
    private ArrayList<String> packageNames = null;
    private ArrayList<String> labels = null;
    private ArrayList<Drawable> icons = null;
    String title;
    int mode;
    Context adapterContext;
    /**
     * Set to true once the selection has been stored or loaded. Any change to a check clears it,
     * so saveSelection writes only when something has changed.
     */
    private boolean saved;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private PackageManager packageManager;
    private ExcludeAppsAdapter adapter;
    Boolean allChecked = true;

    /**
     * Joins the package names of the checked rows in list order. For example, checked rows "com.a"
     * and "com.c" are saved as "com.a|com.c". If no row is checked, an empty string is saved.
     */
    private void saveSelection() {
        if (!saved) {
            StringBuilder selectedPkg = new StringBuilder("");
            int cnt = this.getListView().getCount();
            for (int i = 0; i < cnt; i++) {
                if (getListView().isItemChecked(i)) {
                    // The adapter's items are package-name strings, so the list item at a position
                    // is the package name for that row.
                    String pkg = (String) getListView().getItemAtPosition(i);
                    if (selectedPkg.length() > 0) {
                        selectedPkg.append("|");
                    }
                    selectedPkg.append(pkg);
                }
            }
            prefsEditor.putString(title, selectedPkg.toString());
            // commit writes synchronously. onPause calls this just before finish(), so the stored
            // value is in place when the activity ends.
            prefsEditor.commit();
            saved = true;
        }
    }

    private void restoreSelection() {
        List<String> selected = new ArrayList<String>();
        // With no stored value, the default "none" splits into a single entry, which checks a row
        // only if a package has exactly that name.
        String selectedPkg = prefs.getString(title, "none");
        // The pipe is escaped because split takes a regex and a bare "|" would match the empty
        // string.
        for (String pkg : selectedPkg.split("\\|")) {
            selected.add(pkg);
            Log.i("restore pkg", pkg);
        }

        int cnt = this.getListAdapter().getCount();
        for (int i = 0; i < cnt; i++) {
            if (selected.contains(this.getListAdapter().getItem(i))) {
                this.getListView().setItemChecked(i, true);
            }
        }
        // The restored state counts as saved, so leaving without changes does not rewrite the
        // preference.
        saved = true;
    }

    /**
     * isPro() returns true, so every row is unchecked. Clearing saved makes the next onPause store
     * the empty selection.
     */
    private void uncheckAll() {
        if (isPro()) {
            int cnt = this.getListView().getCount();
            for (int i = 0; i < cnt; i++) {
                this.getListView().setItemChecked(i, false);
            }
            saved = false;
        }

    }

    /**
     * Checks every row and clears saved so that the full list is stored on pause.
     */
    private void checkAll() {
        if (isPro()) {
            int cnt = this.getListView().getCount();
            for (int i = 0; i < cnt; i++) {
                this.getListView().setItemChecked(i, true);
            }
            saved = false;
        }
    }

    /**
     * Runs from onCreate on the UI thread, so runOnUiThread executes the Runnable at once, before
     * loadApps returns.
     */
    private void loadApps() {

        labels = new ArrayList<String>();
        packageNames = new ArrayList<String>();
        icons = new ArrayList<Drawable>();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        try {
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities in the launcher category are listed. An app with several launcher
            // activities appears once per activity.
            final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
            // Sorts the apps by display label, so rows appear in alphabetical order.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ResolveInfo app : apps) {
                        labels.add(app.loadLabel(packageManager).toString());
                        packageNames.add(app.activityInfo.packageName);
                        icons.add(app.loadIcon(packageManager));
                    }
                    try {
                        String title;

                        // The phone app is inserted at the head of all three lists if it is
                        // installed. A missing package only logs the exception, and the lists stay
                        // aligned.
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.android.phone", PackageManager.GET_META_DATA);
                        title = packageManager.getApplicationLabel(applicationInfo).toString();
                        Drawable icon = packageManager.getApplicationIcon("com.android.phone");
                        icons.add(0, icon);
                        labels.add(0, title);
                        packageNames.add(0, "com.android.phone");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Inserted at index 0 after the phone entry, so "Android"
                    // (com.android.systemui) ends up first and the phone app second.
                    try {
                        Drawable icon = packageManager.getApplicationIcon("com.android.systemui");
                        icons.add(0, icon);
                        labels.add(0, "Android");
                        packageNames.add(0, "com.android.systemui");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Replaces the adapter contents with the package names and then re-checks the
                    // rows. restoreSelection needs the adapter filled first, because it compares
                    // against its items.
                    adapter.clear();
                    adapter.addAll(packageNames);
                    restoreSelection();
                }
            });

        } catch (Exception e) {
            String text = "Android crashed, too many apps installed?";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this.getApplicationContext(), text, duration);
            toast.show();
            e.printStackTrace();
        }
    }

    /**
     * Reads the "100" flag but returns true in every case, so each branch gated on isPro takes the
     * pro path.
     */
    public Boolean isPro() {
        prefs.getBoolean("100", false);
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_select));
        setContentView(R.layout.exclude_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // The caller's EXTRA_TITLE is the preference key under which the selection is read and
        // written.
        title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        mode = 2;

        packageManager = getPackageManager();
        adapter = new ExcludeAppsAdapter(this, R.layout.exclude_list_item);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);
        loadApps();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, 0, 0, getString(R.string.apps_all))
                .setOnMenuItemClickListener(this).setShowAsActionFlags(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Toggles the whole list: with no row checked, everything is checked; otherwise
                // everything is unchecked.
                allChecked = (getListView().getCheckedItemCount() == 0);
                if (allChecked) {
                    checkAll();
                } else {
                    uncheckAll();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final boolean onMenuItemSelected = super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return onMenuItemSelected;
    }

    /**
     * Saves the selection and then finishes, so leaving this screen in any way ends it and the
     * list is rebuilt from preferences next time.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveSelection();
        finish();
    }

    /**
     * Holds package-name strings as items and draws each row from the parallel label and icon
     * lists at the same position.
     */
    private class ExcludeAppsAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;

        public ExcludeAppsAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            adapterContext = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * The position doubles as the stable id; the list only changes as a whole in loadApps.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            if (row == null) {
                row = inflater.inflate(R.layout.exclude_list_item, parent, false);
            }
            ImageView icon = row.findViewById(R.id.icon);
            TextView title = row.findViewById(R.id.title);

            icon.setImageDrawable(icons.get(position));
            title.setText(labels.get(position).toString());
            // The tag holds the row's package name, the same string as the adapter item.
            row.setTag(packageNames.get(position).toString());

            final View finalRow = row;
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A checked row is always unchecked. An unchecked row is checked when isPro()
                    // is true or at most one position is recorded in the checked-positions map.
                    if (((Checkable) finalRow).isChecked()) {
                        getListView().setItemChecked(position, !((Checkable) finalRow).isChecked());
                    } else {
                        if (isPro() || getListView().getCheckedItemPositions().size() <= 1) {
                            getListView().setItemChecked(position, !((Checkable) finalRow).isChecked());
                        }
                    }
                    saved = false;
                }
            });

            // A long press shows the row's package name in a short toast and consumes the event,
            // so no click follows.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(adapterContext, packageNames.get(position).toString(), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            return row;
        }
    }
}
