/*
 * Runs a two-step first-launch screen: an animated welcome with logo, subtitle and a link that
 * opens EulaDialog, then a permission page where a switch sends the user to the
 * notification-listener settings. onCreate puts every view into its starting pose with
 * near-instant animations and posts startAnimations 500 ms later, whose chained intro ends by
 * enabling the next button. The next button's touch listener moves through the shared firstStep
 * flag: the first release swaps to the permission cards, later releases shake a card when usage
 * access is missing, and once the listener is running it writes preferences and finishes. A
 * polling timer brings this activity back to the front once listener access appears, and onResume
 * then refreshes the switch and button text.
 */
package com.talvovex.alpha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.talvovex.alpha.helpers.PermissionApp;
import com.talvovex.alpha.helpers.EulaDialog;
import com.talvovex.alpha.helpers.NotificationUtils;

public class Tutorial extends Activity  implements SharedPreferences.OnSharedPreferenceChangeListener {
    Context context;
    Button nextButton;
    RelativeLayout welcomeLayout;
    LinearLayout permissionLayout;
    CardView cardOne,cardTwo,cardThree;
    Switch permissionSwitch;
    /**
     * Screen width and height sorted so shortSide holds the smaller one; set in onCreate and used
     * to park the cards just past the short side.
     */
    int shortSide,longSide;
    ImageView logo =null;
    TextView hintView,eulaView=null,titleView=null,subtitleView=null;
    final Handler handler = new Handler();
    SharedPreferences prefs;
    /**
     * Replaced in onCreate by the pixel size of 250dp, so 100 only applies before then. At density
     * 2.0 it becomes 500, so the logo starts 500 px up and the hint 250 px up.
     */
    int offset=100;
    SharedPreferences.Editor prefEditor;
    Boolean enabledFlag=true;
    /**
     * True while the welcome page shows; the first release of the next button clears it, and
     * updateViews picks the button text from it.
     */
    boolean firstStep = true;

    /**
     * Polls every 200 ms for up to one minute (60000 ms, about 300 ticks). As soon as the listener
     * is running it brings this activity back and stops; on timeout it brings it back anyway.
     * onActivityResult cancels it when the settings screen returns with request code 1400.
     */
    CountDownTimer notifTimer = new CountDownTimer(DateUtils.MINUTE_IN_MILLIS, 200) {
        public void onTick(long millisUntilFinished) {
            if(NotificationUtils.isListenerRunning(context)){
                restartTutorial();
                notifTimer.cancel();
            }
        }
        public void onFinish() {
            restartTutorial();
        }
    };

    /**
     * Same one-minute, 200 ms poll as notifTimer; onActivityResult cancels it for request code
     * 1500.
     */
    CountDownTimer permissionTimer = new CountDownTimer(DateUtils.MINUTE_IN_MILLIS, 200) {
        public void onTick(long millisUntilFinished) {
            if(NotificationUtils.isListenerRunning(context)|| NotificationUtils.isListenerRunning(context)){
                restartTutorial();
                permissionTimer.cancel();
            }
        }
        public void onFinish() {
            restartTutorial();
        }
    };

    /**
     * Returns this app's own package info, or null after printing the trace when
     * NameNotFoundException is thrown.
     */
    private PackageInfo getAppInfo(){

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Builds a filled rectangle with every corner rounded by 14dp. setCornerRadii takes an x and a
     * y radius per corner, hence eight equal values; at density 2.0 each is 28 px. A new drawable
     * is made on every call.
     */
    public GradientDrawable createRoundedBackground(int backgroundColor) {
        int radiusInDp = 14;
        Resources r = getResources();
        int radiusInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusInDp, r.getDisplayMetrics());

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[] { radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx, radiusInPx });
        shape.setColor(backgroundColor);
        return shape;
    }

    /**
     * Brings the existing Tutorial back to the front: CLEAR_TOP drops activities stacked above it
     * and SINGLE_TOP reuses the running instance instead of creating a new one, so onResume then
     * refreshes the views.
     */
    public void restartTutorial(){
        Intent intent = new Intent(context, Tutorial.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Request code 1400 is what onActivityResult matches to stop notifTimer. Any exception from
     * starting the settings screen is caught and ignored.
     */
    public void openNotificationSettings(){
        try {
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),1400);
        } catch (Exception e) {
        }
    }

    /**
     * 0 gives the colMain_1 background shown while the finger is down; any other value gives the
     * normal colMain background.
     */
    public void setButtonState(int state){
        if(state==0){
            nextButton.setBackground((createRoundedBackground(getColor(R.color.colMain_1))));
        }
        else{
            nextButton.setBackground((createRoundedBackground(getColor(R.color.colMain))));
        }
    }

    public void showEula(){
        EulaDialog eulaDialog = new EulaDialog(this);
        eulaDialog.showEula();
    }

    /**
     * Each step starts from the previous step's end action: the logo fades in, bounces down by
     * offset/6 (about 83 px at density 2.0) over 2050 ms, then returns to 0 while growing to 1.1;
     * the subtitle slides in from -offset/2, fades in, then scales from 0.75 to 1. The next button
     * is enabled only when the EULA text finishes fading in. Nothing runs if logo or subtitleView
     * is still null.
     */
    public void startAnimations(){
        if(logo!=null && subtitleView!=null) {
                logo.animate().alpha(1f).setDuration(250).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {logo.animate().translationY(offset/6).setDuration(2050).setInterpolator(new BounceInterpolator()).withEndAction(new Runnable() {
                        @Override
                        public void run() {logo.animate().setStartDelay(300).translationY(0).translationY(0).scaleX(1.1f).scaleY(1.1f).setDuration(350).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                            @Override
                            public void run() {subtitleView.animate().setStartDelay(300).alpha(1f).translationX(0).setDuration(650).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                @Override
                                public void run() {subtitleView.animate().setStartDelay(150).scaleX(1).scaleY(1).setDuration(450).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // onCreate hid this view; its alpha is still 0, so the
                                        // fade below is what reveals it.
                                        eulaView.setVisibility(View.VISIBLE);
                                        nextButton.animate().setStartDelay(600).alpha(1f).setDuration(450).setInterpolator(new DecelerateInterpolator());
                                        eulaView.animate().setStartDelay(900).alpha(1f).setDuration(350).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {nextButton.setEnabled(true);}
                                        });
                                    }
                                });
                                }
                            });
                            }
                        });
                        }
                    });
                    }
                });
        }
    }

    /**
     * Button text follows firstStep, and the switch mirrors whether the listener is running.
     * Setting the switch fires its change listener, but that listener only acts when checked while
     * the listener is not running, so this sync does not reopen settings.
     */
    public void updateViews(){
        if(firstStep){
            nextButton.setText(R.string.tut_continue);
        }else {
            nextButton.setText(R.string.pref_tut_done);
        }

        if (!NotificationUtils.isListenerRunning(context)){
            permissionSwitch.setChecked(false);
        } else{
            permissionSwitch.setChecked(true);
        }
    }

    /**
     * Stops the matching poll when the settings screen returns, so it cannot restart this activity
     * later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1400) notifTimer.cancel();
        else if(requestCode==1500) permissionTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.tut_1);

        logo = findViewById(R.id.imageView2);

        prefs = PreferenceManager.getDefaultSharedPreferences(Tutorial.this);
        prefEditor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(Tutorial.this);
        // The timers and listeners read context, so it is set here before any of them can run.
        context=this;

        //get screen size
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        shortSide = size.x;
        longSide = size.y;
        // Makes orientation irrelevant: a 1920x1080 size gives shortSide 1080 and longSide 1920.
        if (size.x > size.y){
            shortSide = size.y;
            longSide = size.x;
        }

        offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
        permissionLayout = findViewById(R.id.permission);
        hintView=findViewById(R.id.hint);
        // Five-millisecond animations here and below act as an immediate jump to the starting pose
        // that later animations run from.
        hintView.animate().translationY(-offset/2).setDuration(5).setInterpolator(new OvershootInterpolator(.80f));
        permissionSwitch=findViewById(R.id.switch1);
        cardOne = findViewById((R.id.card1));
        cardTwo = findViewById((R.id.card2));
        cardThree = findViewById((R.id.card3));

        // Tapping the first card toggles the switch, which runs the change listener below.
        cardOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionSwitch.setChecked(!permissionSwitch.isChecked());
            }
        });

        permissionSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only switching on while access is missing does anything; switching off
                        // is ignored.
                        if (isChecked &&!NotificationUtils.isListenerRunning(context)){
                            openNotificationSettings();
                            notifTimer.start();

                            // 450 ms after the settings screen is launched, PermissionApp is
                            // started with the notif video and a title.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Intent guideIntent = new Intent(context, PermissionApp.class);
                                    guideIntent.putExtra("videoID", R.raw.notif);
                                    guideIntent.putExtra("titleText", getString(R.string.pref_activate_permission));
                                    startActivity(guideIntent);
                                }
                            }, 450);
                        }
                    }
                });

        firstStep =true;
        // Cards are hidden, then parked shortSide+50 px to the right (1130 px on a 1080-wide
        // screen) with alpha back at 1, so they are visible when they slide in on the second step.
        cardOne.setAlpha(0);
        cardTwo.setAlpha(0);
        cardThree.setAlpha(0);
        cardOne.animate().alpha(1f).translationX(shortSide+50).setDuration(1).setInterpolator(new OvershootInterpolator(.80f));
        cardTwo.animate().alpha(1f).translationX(shortSide+50).setDuration(1).setInterpolator(new OvershootInterpolator(.80f));
        cardThree.animate().alpha(1f).translationX(shortSide+50).setDuration(1).setInterpolator(new OvershootInterpolator(.80f));

        welcomeLayout = findViewById(R.id.welcome);
        titleView = findViewById(R.id.textView1);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
        subtitleView = findViewById(R.id.textView2);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 39);
        eulaView = findViewById(R.id.eula);

        eulaView.animate().alpha(0f).setDuration(5);
        eulaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        eulaView.setVisibility(View.INVISIBLE);
        eulaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEula();
            }
        });

        // The hint string marks underlined text with "+u " and " -u"; these become <u> tags for
        // Html.fromHtml, so "read +u terms -u" shows "terms" underlined.
        String hintText = getString(R.string.eula_hint).replace("+u ", "<u>").replace(" -u", "</u>");
        eulaView.setText(Html.fromHtml(hintText, Html.FROM_HTML_MODE_LEGACY));

        PackageInfo appInfo = getAppInfo();
        // Records this version code, for example key log_12 for version code 12; apply writes it
        // in the background.
        prefEditor.putBoolean("log_"+appInfo.versionCode,true);

        prefEditor.apply();

        // Starting pose for the intro: subtitle shrunk and shifted left, logo shrunk and lifted by
        // offset, both transparent.
        subtitleView.animate().alpha(0f).scaleY(.75f).scaleX(.75f).translationX(-offset/2).setDuration(5);
        logo.animate().alpha(0f).scaleY(.7f).scaleX(.7f).translationY(-offset).setDuration(5);

        nextButton = findViewById(R.id.next);
        nextButton.animate().alpha(0f).setDuration(5);
        // Disabled until the intro ends; while disabled the view does not pass touches to its
        // OnTouchListener, so taps during animations are ignored.
        nextButton.setEnabled(false);
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            long touchStart = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on release wherever the finger lifts, and returns true for every event, so
                // the button's own click handling never sees it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(!NotificationUtils.isListenerRunning(context)) {
                        // First release: fade out the EULA link, drop the button by 75dp, slide
                        // the welcome layout left by offset while fading it, bring the hint to 5dp
                        // above rest, then slide cardTwo and cardOne in; cardThree stays parked.
                        // The button is re-enabled only when cardOne arrives.
                        if(firstStep) {
                            nextButton.setEnabled(false);
                            // Cleared before the animations start, so the updateViews call at the
                            // end of this handler already shows the done text.
                            firstStep = false;
                            int buttonDrop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());

                            // Start delays set on a view's animator carry into its later
                            // animations, so the 600 and 900 ms delays from the intro are reset to
                            // 0 here.
                            eulaView.animate().setStartDelay(0).alpha(0f).setDuration(250).setInterpolator(new DecelerateInterpolator());
                            nextButton.animate().setStartDelay(0).translationY(buttonDrop).setDuration(450).setInterpolator(new OvershootInterpolator(.85f)).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    eulaView.setVisibility(View.INVISIBLE);
                                    welcomeLayout.animate().translationX(-offset).alpha(0f).setDuration(350).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            int hintOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                            hintView.animate().setStartDelay(150).translationY(-hintOffset).alpha(1f).setDuration(550).setInterpolator(new OvershootInterpolator(.80f)).withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cardTwo.animate().setStartDelay(0).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(.80f));
                                                    cardOne.animate().setStartDelay(300).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(.80f)).withEndAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                           nextButton.setEnabled(true);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                        else {
                            // Second step without listener access: if usage access is also
                            // missing, cardOne swings toward x = -2dp for two sine cycles and ends
                            // where it started.
                            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
                            if(!NotificationUtils.hasUsageAccess(context)){
                                nextButton.setEnabled(false);
                                cardOne.animate().setStartDelay(0).x(-pad).setInterpolator(new CycleInterpolator(2)).setDuration(300).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }else {
                        // Listener access is granted: the button is disabled against a second tap,
                        // the mode and running flags are set, and commit writes them synchronously
                        // before finish.
                        nextButton.setEnabled(false);

                        if(NotificationUtils.isListenerRunning(context)){
                            prefEditor.putBoolean("prefModeBixby", true);
                        }
                        if(NotificationUtils.isListenerRunning(context)){
                            prefEditor.putBoolean("prefModeVolume", true);
                        }
                        prefEditor.putBoolean("prefRunning", true);
                        prefEditor.putBoolean("tut_5",true);
                        prefEditor.putBoolean("prefCompatTest",true );

                        prefEditor.commit();

                        finish();
                    }
                    // Runs after every release, including the one that finishes, refreshing text
                    // and restoring the normal background.
                    updateViews();
                    setButtonState(1);
                }else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setButtonState(0);
                }
                return true;
            }
        });

        Runnable startAnim = new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        };

        // The intro is posted to start 500 ms after onCreate.
        handler.postDelayed(startAnim, 500);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateViews();
        setButtonState(1);
        context=this;

        // Once the intro has enabled the button and access is granted, the button shakes by 2dp (4
        // px at density 2.0) after one second; xBy makes the shake relative to its current
        // position.
        if(nextButton.isEnabled() && NotificationUtils.isListenerRunning(context)){
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
            nextButton.animate().setStartDelay(1000).xBy(-pad).setInterpolator(new CycleInterpolator(2)).setDuration(300);
        }
    }

}
