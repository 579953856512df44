/*
 * Hosts the main screen: a four-tab action bar over a ViewPager of fragments, an ad banner, and an
 * options menu that opens other screens or starts services. onCreate starts and binds BackService,
 * builds the tabs, then the pager, then the Settings object, in that order. getBackService waits
 * for the service reference and getSettings exposes the settings to other classes. tabIndex is the
 * shared position used when the pager is rebuilt and when the back key steps through tabs.
 */
package com.minefen.flow_manager.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.minefen.flow_manager.Activity.settings.SettingKey;
import com.minefen.flow_manager.Activity.settings.Settings;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.Service.BackService;
import com.minefen.flow_manager.Service.ReleaseMemo;
import com.minefen.flow_manager.fragment.MainPagerAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;

public class Main extends SherlockFragmentActivity {
	ViewPager viewPager;
	/**
	 * Nothing in this class assigns a service here; it stays null until another class sets it,
	 * which getBackService waits for.
	 */
	BackService backService;
	
	/**
	 * Index of the current tab and pager page; setupViewPager opens this page and the back key
	 * decrements it.
	 */
	int tabIndex = 0;
	private ServiceConnection serviceConnection = new MainConnection(Main.this);
	
	private Settings settings;
	
	private void bindBackService() {
        Intent intent = new Intent(this, BackService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
	
	private void startBackService() {
        Intent intent = new Intent(this, BackService.class);
        startService(intent);
    }
	
	/**
	 * Uses reflection to force ViewConfiguration's permanent-menu-key flag to false, so devices
	 * with a hardware menu key still show the action bar overflow menu; any failure is printed and
	 * ignored.
	 */
	private void disablePermanentMenuKey() {
    	try {
    		ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }
	
	private void setupActionBarTabs() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The tabs read indexes 0 to 3, so the action_list array needs at least four entries.
		final String[] actionList = getResources().getStringArray(R.array.action_list);
		
		// First tab
		ActionBar.Tab tab = actionBar.newTab().setIcon(R.drawable.tab_home).setText(actionList[0]);
		tab.setTabListener(new MainTabListener(Main.this));
		actionBar.addTab(tab);
		
		// Second tab
		tab = actionBar.newTab().setIcon(R.drawable.tab_report).setText(actionList[1]);
		tab.setTabListener(new MainTabListener(Main.this));
		actionBar.addTab(tab);
		
		// Third tab
		tab = actionBar.newTab().setIcon(R.drawable.tab_prop).setText(actionList[2]);
		tab.setTabListener(new MainTabListener(Main.this));
		actionBar.addTab(tab);
		
		// Fourth tab
		tab = actionBar.newTab().setIcon(R.drawable.tab_app).setText(actionList[3]);
		tab.setTabListener(new MainTabListener(Main.this));
		actionBar.addTab(tab);
		
		actionBar.selectTab(actionBar.getTabAt(0));
		
	}

	/** Blocks until the background service is connected. */
	public BackService getBackService() {
		// Polls every 100 ms; an interrupt is printed and the loop keeps waiting, so the call
		// returns only once backService is non-null.
		while(backService == null) {
			try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
		return backService;
	}

	public void setupViewPager() {
		
		// On a refresh the old pager's views are dropped before the same view is found again and
		// given a fresh adapter.
		if (viewPager != null) {
			viewPager.removeAllViews();
			viewPager = null;
		}
		
		viewPager = (ViewPager) findViewById(R.id.mainViewPager);
		
		MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mainPagerAdapter);
		viewPager.setOnPageChangeListener(new MainPagerListener(Main.this));
		// Reopens the page recorded in tabIndex instead of always page 0.
		viewPager.setCurrentItem(tabIndex);
		
		// Fades the pager in from fully transparent to opaque over 500 ms.
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		
		viewPager.startAnimation(animation);
	}

	public Settings getSettings() {
		return settings;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Clears each reference field; onDestroy calls this directly after unbinding.
		serviceConnection = null;
		backService = null;
		viewPager.removeAllViews();
		viewPager = null;
		settings = null;
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        disablePermanentMenuKey();
        
        setContentView(R.layout.active_main);
        
        // The service is started before it is bound, so it keeps running after unbindService in
        // onDestroy.
        startBackService();
        
        bindBackService();
        
        setupActionBarTabs();
        
        setupViewPager();
        
        // Created after setupViewPager, so getSettings returns null until this line.
        settings = new Settings(this);
        
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.adsLayout);
        
        AdView adView = new AdView(this, AdSize.a, "YOUR_AD_UNIT_ID");
        adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
        adView.loadAd(new AdRequest());
        
        adsLayout.addView(adView);
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.menu_main, menu);
        
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made by bindBackService in onCreate.
		unbindService(serviceConnection);
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			ActionBar actionBar = getSupportActionBar();
			// On the first tab, back sends the task to the background rather than finishing; on
			// any other tab it steps one tab left, e.g. tabIndex 2 selects tab 1, and returning
			// true consumes the event.
			if (tabIndex == 0) {
				moveTaskToBack(true);
			} else {
				tabIndex--;
				actionBar.selectTab(actionBar.getTabAt(tabIndex));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case android.R.id.home:
			getSupportActionBar().selectTab(getSupportActionBar().getTabAt(0));
			break;
			
		case R.id.menu_setting:
			// The settings screen replaces this activity, which finishes.
			startActivity(new Intent(this, Set.class));
			finish();
			break;
			
		case R.id.menu_refresh:
			setupViewPager();
			break;
			
		case R.id.menu_memo_relx:
			// Starts ReleaseMemo with the filter string kept in the settings map under
			// RELX_MEMO_FILTER; settings must already exist, which onCreate ensures.
			HashMap settingsMap = settings.getSettings();
			Intent releaseMemoIntent = new Intent(this, ReleaseMemo.class);
			releaseMemoIntent.putExtra("NOTI_KEY", true);
			releaseMemoIntent.putExtra("FILTER_KEY", (String)settingsMap.get(SettingKey.RELX_MEMO_FILTER));
			startService(releaseMemoIntent);
			break;
			
		case R.id.menu_rate:
			Uri goGPUri = Uri.parse(getString(R.string.CONSTANT_APP_URI));
			Intent goGPIntent = new Intent(Intent.ACTION_VIEW, goGPUri);
			startActivity(goGPIntent);
			break;
			
		case R.id.menu_share:
			// The share provider gets its history file and a plain-text intent carrying the share
			// text.
			ShareActionProvider shareAction = (ShareActionProvider) item.getActionProvider();
			shareAction.setShareHistoryFileName("share_history.xml");
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.menu_share_context));
			shareAction.setShareIntent(shareIntent);
			break;
			
		case R.id.menu_new_version_info:
			Intent intent = new Intent(this, NewVerInfo.class);
			// SINGLE_TOP avoids a second copy when the target is already on top of the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
			
		case R.id.menu_about:
			Intent aboutInfoIntent = new Intent(this, AboutInfo.class);
			aboutInfoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(aboutInfoIntent);
			break;
			
		}
		
		// Every case falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This and the other lifecycle overrides below only delegate to the superclass.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	
	@Override
	public void onStop() {
		super.onStop();
	}

}
