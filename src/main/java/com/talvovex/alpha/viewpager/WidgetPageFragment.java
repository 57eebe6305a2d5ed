/*
 * Hosts the lock-screen widget list as a page. It sets up a vertical RecyclerView around the
 * app-wide LockscreenWidgetAdapter, refreshes that adapter's widgets before attaching it, and
 * hands the list to the hosting LockerActivity.
 */
package com.talvovex.alpha.viewpager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvovex.alpha.LockerActivity;
import com.talvovex.alpha.MyApp;
import com.talvovex.alpha.R;
import com.talvovex.alpha.helpers.CustomLinearLayoutManager;

public class WidgetPageFragment extends Fragment {

    Context context;
    RecyclerView recyclerView;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    AppWidgetManager widgetManager;

    /**
     * Attaches an empty argument bundle, since the page takes no parameters.
     */
    public static WidgetPageFragment createInstance() {
        WidgetPageFragment fragment = new WidgetPageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_widget, container, false);
        recyclerView = layout.findViewById(R.id.recyclerViewWidget);

        // Prefetches and caches up to 20 rows so that widget views are kept rather than rebuilt
        // while scrolling.
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setItemPrefetchEnabled(true);
        linearLayoutManager.setInitialPrefetchItemCount(20);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is shared through MyApp, so refreshWidgets reloads the widgets for every
        // list that uses it, and only then is the list attached.
        LockscreenWidgetAdapter adapter = MyApp.getWidgetAdapter();
        adapter.refreshWidgets();
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);
        // Change animations are turned off and take zero time, so rebinding a card does not
        // cross-fade it.
        recyclerView.setItemAnimator(new NotificationItemAnimator(getActivity()));
        recyclerView.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        ((LockerActivity) getActivity()).setSecondaryList(recyclerView);
        return layout;
    }

    /**
     * Fills the context and preference fields once the activity exists; onCreateView does not read
     * them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        widgetManager = MyApp.getWidgetManager();
    }

}
