/*
 * Shows the most recent usage snapshot in a TodayApplicationFragment, with the snapshot's date in
 * the toolbar title. After setup, onCreate posts a load message. The handler then starts a worker
 * thread that waits for the fragment to be added, refreshes the ranking store, loads the
 * fragment's summaries and posts a show message back. The show step refreshes the list and fades
 * out the intro view. A banner ad appears in every edition except PRO, and the screen is reported
 * to analytics.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * 어제 사용기록 정보를 표시합니다.
 */
public class YesterdaySummary extends AppCompatActivity {
    /**
     * Edition from MainActivity.getEdition. Only PRO hides the ad holder.
     */
    int adState;
    Toolbar toolbar;
    Tracker tracker;

    /**
     * Message codes telling the handler which step to run.
     */
    final int loadWhat = 0;
    final int showWhat = 1;

    /**
     * Built on the main thread, so messages sent from the worker thread are handled back on the
     * main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == loadWhat) {
                (new Thread() {
                    @Override
                    public void run() {
                        // Polls every 100 ms, with no time limit, until the fragment is added, and
                        // only then loads the summaries.
                        while(true) {
                            // Casts element 0 of the list from getFragments(), so that element must be a
                            // TodayApplicationFragment.
                            final TodayApplicationFragment fragment = (TodayApplicationFragment) getSupportFragmentManager().getFragments().get(0);
                            if (fragment.isAdded()) {
                                RankingStore store = new RankingStore(YesterdaySummary.this);
                                // Runs on the worker thread, off the main thread.
                                store.refresh(true);
                                fragment.loadSummaries();
                                // Hands control back to the main thread for the view updates.
                                handler.sendMessage(handler.obtainMessage(showWhat));
                                break;
                            }
                            else {
                                // Wait...
                                SystemClock.sleep(100);
                            }
                        }
                    }
                }).start();
            }
            else if(msg.what == showWhat) {
                final TodayApplicationFragment fragment = (TodayApplicationFragment) getSupportFragmentManager().getFragments().get(0);
                final View introView = findViewById(R.id.intro);
                // Tells the list to redraw after loadSummaries ran on the worker thread.
                fragment.adapter.notifyDataSetChanged();
                // After 250 ms, the intro view plays hide_ani4 if it is still visible. It is set
                // GONE when the animation ends, so it stops taking space.
                introView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(introView.getVisibility() == View.VISIBLE) {
                            Animation hideAnimation = AnimationUtils.loadAnimation(YesterdaySummary.this, R.anim.hide_ani4);
                            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    introView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            introView.startAnimation(hideAnimation);
                        }
                    }
                }, 250);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.yesterday_summary);

        // getRecentUsage must return at least one snapshot; element 0 supplies the date.
        final RankingStore store = new RankingStore(YesterdaySummary.this);
        adState = MainActivity.getEdition(this);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Appends the snapshot's start date as month and day without the year.
        setTitle(String.format("%s: %s", toolbar.getTitle(), DateUtils.formatDateTime(this,
                store.getRecentUsage().get(0).startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR)));

        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        // The handler later reads element 0 of getFragments() as this fragment type.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new TodayApplicationFragment()).commit();

        if(adState != MainActivity.Edition.PRO) {
            // Banner ad
            final LinearLayout adHolderLayout = (LinearLayout) findViewById(R.id.adHolder);
            // The AdView must be the second child of the holder.
            final AdView adView = (AdView) adHolderLayout.getChildAt(1);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The holder slides in only on the first load; later loads find it visible and
                    // skip the animation.
                    if(adHolderLayout.getVisibility() != View.VISIBLE) {
                        Animation buttonAni = AnimationUtils.loadAnimation(YesterdaySummary.this, R.anim.show_from_bottom);
                        adHolderLayout.setAnimation(buttonAni);
                        adHolderLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else {
            findViewById(R.id.adHolder).setVisibility(View.GONE);
        }

        // Store the tracker
        tracker = ((FavoriteFolderApplication)getApplication()).getTracker();
        tracker.setScreenName("YesterdaySummary- lite");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Starts the load sequence only after the toolbar, fragment and ad are set up.
        handler.sendMessage(handler.obtainMessage(loadWhat));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.summary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens MainActivity and closes this screen instead of leaving it underneath.
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the stop report in onStop, so analytics sees when the screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
