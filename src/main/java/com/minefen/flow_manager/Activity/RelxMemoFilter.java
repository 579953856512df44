/*
 * Lets the user pick packages for a filter string. The filter arrives as a space-separated package
 * list in the RELX_FILTER extra. onCreate loads installed packages and running services, and
 * onResume fills two lists of rows: apps with running services, and every installed package. Each
 * row is checked unless its package is in the filter. On back or home, the names in
 * selectedPackages plus this app's own package go back in the RELX_FILTER result before the
 * activity finishes.
 */
package com.minefen.flow_manager.Activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.minefen.flow_manager.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RelxMemoFilter extends SherlockActivity {
	/**
	 * Package names each followed by one space; matched by whole name in buildAppInfoMap and
	 * populateAppList.
	 */
	private String filterPackages = "";
	/**
	 * Maps each package name to itself, so each name is kept once; starts with the names already
	 * in the filter and is read when the result is saved.
	 */
	HashMap selectedPackages = new HashMap();
	
	private PackageManager packageManager;
	/**
	 * Uid to {icon, label, checked flag, package name}; uids already shown as running services are
	 * removed from it.
	 */
	private HashMap appInfoByUid;
	private List installedPackages;
	
	private List runningServices;
	
	private HashMap buildAppInfoMap() {
        // When several packages share a uid, the last one iterated overwrites the earlier entries.
        HashMap infoMap = new HashMap(1);

        Iterator iterator = installedPackages.iterator();
        while (iterator.hasNext()) {
            PackageInfo packageInfo = (PackageInfo)iterator.next();
            String pkName = packageInfo.applicationInfo.packageName.trim();
            // Unchecked when in the filter: with filter "com.a com.b ", pkName "com.b" is found as
            // " com.b ", while "com" is not, since " com " does not occur.
            boolean isClick = true;
            // The filter lists names each followed by a space, so a whole name is matched.
            if ((" " + filterPackages).indexOf(" " + pkName + " ") != -1) {
            	selectedPackages.put(pkName, pkName);
            	isClick = false;
            }
            Object[] appInfo = {packageInfo.applicationInfo.loadIcon(packageManager), 
            		packageInfo.applicationInfo.loadLabel(packageManager), 
            		isClick, 
            		pkName
            };
            infoMap.put(packageInfo.applicationInfo.uid, appInfo);
        }

        return infoMap;
    }
	
	private void populateAppList() {
        appInfoByUid = buildAppInfoMap();
        
		LayoutInflater l = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int lastUid = 0;
        boolean firstService = true;

        // Consecutive services of the same uid are shown only once
        for (int i = 0; i < runningServices.size(); i++) {
            ActivityManager.RunningServiceInfo service = (ActivityManager.RunningServiceInfo) runningServices.get(i);
            int uid = service.uid;
            if (firstService || lastUid != uid) {
                Object[] appInfo = (Object[]) appInfoByUid.get(uid);
                // Services whose uid matches no installed package add no row.
                if (appInfo != null) {
                	RelativeLayout parent = (RelativeLayout) l.inflate(R.layout.relx_memo_filter_adapter, null);
                	parent.setBackgroundResource(R.drawable.actionbar_compat_item);
                	parent.setOnClickListener(itemClickListener);
                	ImageView appIcon = (ImageView)parent.findViewById(R.id.app_icon);
                	TextView appName = (TextView)parent.findViewById(R.id.app_name);
                	TextView appPkName = (TextView)parent.findViewById(R.id.app_pk_name);
                	CheckBox appCheck = (CheckBox)parent.findViewById(R.id.app_check);
                	
                	// Set values
                	appIcon.setBackgroundDrawable((Drawable)appInfo[0]);
                	appName.setText((CharSequence)appInfo[1]);
                	appCheck.setChecked((Boolean)appInfo[2]);
                	appPkName.setText((String)appInfo[3]);
                	
                	((LinearLayout)findViewById(R.id.allServiceView)).addView(parent);
                    
                    // Removing the uid means a later, non-adjacent service of that uid finds no
                    // entry: services with uids 1000, 1000, 10050, 1000 give one row each for 1000
                    // and 10050 when both belong to installed packages.
                    appInfoByUid.remove(uid);
                }
                // Updated even when no row was added, so the next service is compared with this
                // uid.
                firstService = false;
                lastUid = uid;
            }
        }
        
        boolean isClick = true;
        // Every installed package gets a row in the second list, including those already listed
        // under running services.
        Iterator iterator = installedPackages.iterator();
        while (iterator.hasNext()) {
        	PackageInfo packageInfo = (PackageInfo) iterator.next();
            String pkName = packageInfo.applicationInfo.packageName;
            isClick = true;
            if ((" " + filterPackages).indexOf(" " + pkName + " ") != -1) {
            	isClick = false;
            }
            
            RelativeLayout parent = (RelativeLayout) l.inflate(R.layout.relx_memo_filter_adapter, null);
            parent.setBackgroundResource(R.drawable.actionbar_compat_item);
            parent.setOnClickListener(itemClickListener);
            
            ImageView appIcon = (ImageView)parent.findViewById(R.id.app_icon);
        	TextView appName = (TextView)parent.findViewById(R.id.app_name);
        	TextView appPkName = (TextView)parent.findViewById(R.id.app_pk_name);
        	CheckBox appCheck = (CheckBox)parent.findViewById(R.id.app_check);
        	
        	// Set values
        	appIcon.setBackgroundDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
        	appName.setText(packageInfo.applicationInfo.loadLabel(packageManager).toString());
        	appCheck.setChecked(isClick);
        	appPkName.setText(pkName);
        	
        	((LinearLayout)findViewById(R.id.allPacksView)).addView(parent);
        }
        
        // Nulling installedPackages makes later onResume calls skip population, so rows are not
        // added twice.
        packageManager = null;
        installedPackages = null;
	}
	
	/**
	 * Shows the help dialog for the filter settings.
	 */
	private void showFilterHelp() {
		AlertDialog.Builder helpDiag = new AlertDialog.Builder(this);
		helpDiag.setCancelable(false);
		helpDiag.setIcon(R.drawable.ic_help);
		helpDiag.setNegativeButton(getString(R.string.universal_ok), null);
		helpDiag.setTitle(R.string.menu_filter_help);
		helpDiag.setMessage(R.string.set_filter_help_desc);
		helpDiag.show();
	}
	
	/**
	 * Builds the result as each selected name plus a space, in HashMap order, then always appends
	 * this app's own package; e.g. selection {com.a} gives "com.a " followed by the own name and a
	 * space.
	 */
	private void saveFilterAndFinish() {
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("");
		Iterator i = selectedPackages.values().iterator();
		while (i.hasNext()) {
			String pkName = (String) i.next();
			sbBuffer.append(pkName).append(" ");
		}
		sbBuffer.append(getPackageName().trim()).append(" ");
		Intent result = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("RELX_FILTER", sbBuffer.toString());
		result.putExtras(bundle);
		// The result is set before finish so the caller receives it.
		setResult(RESULT_OK, result);
		finish();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Loaded here and possibly replaced in onRestoreInstanceState, which runs before onResume
		// builds the rows.
		filterPackages = intent.getStringExtra("RELX_FILTER");
		
		setContentView(R.layout.active_relx_memo_filter_main);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.set_filter));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		packageManager = getPackageManager();
        installedPackages = packageManager.getInstalledPackages(0);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The installed package count is passed as the most services to return.
        runningServices = activityManager.getRunningServices(installedPackages.size());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getSupportMenuInflater();
		mInflater.inflate(R.menu.menu_filter_relx_memo, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Back saves and finishes; the event still goes on to the superclass.
			saveFilterAndFinish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		
		case android.R.id.home:
			saveFilterAndFinish();
			break;
			
		case R.id.menu_filter_how:
			showFilterHelp();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate and before onResume, so the saved filter rather than the intent's
		// decides the check marks.
		filterPackages = savedInstanceState.getString("RELX_FILTER");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lists are cleared after the first population
		if (installedPackages != null) {
			populateAppList();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Unlike saveFilterAndFinish, this string leaves out the app's own package, and it also
		// replaces filterPackages.
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("");
		Iterator i = selectedPackages.values().iterator();
		while (i.hasNext()) {
			String pkName = (String) i.next();
			sbBuffer.append(pkName).append(" ");
		}
		filterPackages = sbBuffer.toString();
		outState.putString("RELX_FILTER", filterPackages);
	}
	
	/**
	 * Field initializers run at construction, so this one listener exists before onCreate and is
	 * shared by every row.
	 */
	private View.OnClickListener itemClickListener = new RelxMemoClickListener(this);
	
}
