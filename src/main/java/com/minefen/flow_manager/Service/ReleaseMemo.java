/*
 * Started service that frees memory. onStartCommand reads a notify flag and a space-separated
 * package filter, then calls releaseMemory. releaseMemory records the "before" memory figures in a
 * field and kills the background processes of installed packages not in the filter. It then posts
 * a message to a ReleaseHandler, which later calls showResultDialog to compare against current
 * figures. That dialog reads the field releaseMemory filled, so releaseMemory must run first.
 * Available memory comes from ActivityManager and total memory from the first line of
 * /proc/meminfo.
 */
package com.minefen.flow_manager.Service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.minefen.flow_manager.R;
import com.minefen.flow_manager.Activity.settings.Settings;
import com.minefen.flow_manager.Activity.settings.SettingKey;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReleaseMemo extends Service {

	private boolean notify ; // 是否彈出結果對話框
	private String filterPackages ; // 不想被回收的package
	/**
	 * Filled by releaseMemory and read by showResultDialog; it stays null until releaseMemory has
	 * run.
	 */
	private String beforeText ; // 回收前
	
	private void releaseMemory(){
		// Bytes are converted to MB; for example, 512 MB available of 2048 MB total shows as
		// 25.00%.
		double before = getAvailMemory() / 1024f / 1024f ;
		double t = getTotalMemory() / 1024f / 1024f ;
		DecimalFormat df = new DecimalFormat("0.00");
		beforeText = getString(R.string.home_memo_relx_befor)+" "+
				df.format(before/t*100)+"%\n"+"\n"+df.format(before)+"MB"+" / "+
				df.format(t)+"MB"+"\n";
		/* 將安裝的應用程式的uid,packageName存成HashMap */
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		Iterator<PackageInfo> it = packages.iterator() ;
		// Keyed by uid, so when several packages share a uid only the last one iterated is kept,
		// and that name alone is checked and killed.
		Map<Integer,String> pkgMaps = new HashMap<Integer, String>(1);
		while(it.hasNext()){
			PackageInfo pkg = it.next();
			pkgMaps.put(pkg.applicationInfo.uid, pkg.applicationInfo.packageName.trim());
		}
		/* 回收記憶體 */
		ActivityManager actyMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> apps = actyMgr.getRunningAppProcesses();
		/* 不回收filter中的package(預設為自己) */
		for(int i=0;i<apps.size();i++){
			// The filter lists names each followed by a space, so a whole name is matched. A
			// process whose uid has no installed package is left alone.
			String pkg = pkgMaps.get(apps.get(i).uid);
			if(pkg != null && (" " + filterPackages).indexOf(" " + pkg + " ") == -1)
				actyMgr.killBackgroundProcesses(pkg);
		}
		// Posting instead of calling directly defers the dialog until this message is handled,
		// after the handler's 100 ms wait.
		new ReleaseHandler(this).sendEmptyMessage(0);
	} // end mthd releaseMemory();
	
	private long getAvailMemory() { 
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		ActivityManager.MemoryInfo outInfo=new ActivityManager.MemoryInfo(); 
		am.getMemoryInfo(outInfo); 
		return outInfo.availMem; 
	}
	
	/**
	 * Takes the first line of /proc/meminfo, such as "MemTotal: 2048000 kB", splits it on
	 * whitespace and reads field 1 as kB. That example gives 2048000 * 1024 = 2097152000 bytes. An
	 * IOException leaves the result at 0.
	 */
	private long getTotalMemory() { 
		String file = "/proc/meminfo";// 系統記憶體資訊檔案名稱 
		BufferedReader reader ;
		String[] fields; 
		long finalMemTotal = 0; 
		int fileBufSize = 1024*8 ;
		String kbMemTotal ="";
		try { 
			FileReader fr = new FileReader(file); 
			reader = new BufferedReader(fr, fileBufSize); 
			String line = reader.readLine(); // 讀出第一行
			fields = line.split("\\s+");
			kbMemTotal = fields[1];
			// Integer.valueOf needs the kB figure to fit in an int; a NumberFormatException is not
			// caught by the IOException handler.
			finalMemTotal = Integer.valueOf(kbMemTotal) * 1024L;
			reader.close(); 
		} catch (IOException e) { 
		} 
		return finalMemTotal; 
	}
	
	/**
	 * Called by ReleaseHandler. A dialog is built only when the screen is on and notify is true;
	 * stopSelf runs either way.
	 */
	final void showResultDialog(){
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		if(pm.isScreenOn()){
			if(notify){
				double n = getAvailMemory() / 1024f / 1024f ;
				double t = getTotalMemory() / 1024f / 1024f ;			
				DecimalFormat df = new DecimalFormat("0.00");
				String msgAfter = getString(R.string.home_memo_relx_now)+" "+
						df.format(n/t*100)+"%\n"+"\n"+df.format(n)+"MB"+" / "+
						df.format(t)+"MB"+"\n";
				AlertDialog.Builder dgBuilder = new AlertDialog.Builder(this);
				dgBuilder.setNegativeButton(getString(R.string.universal_ok), null);
				dgBuilder.setTitle(R.string.home_releaseMemoFinish);
				AlertDialog dg = dgBuilder.create();
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.relx_memo_dialog, null);
				TextView msg = (TextView)view.findViewById(R.id.relx_befor);
				msg.setText(beforeText);
				msg = (TextView)view.findViewById(R.id.relx_after);
				msg.setText(msgAfter);
				
				// A service has no activity window, so the dialog is given the system alert window
				// type to appear over other apps.
				dg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dg.setView(view);
				dg.show();
			}
		}
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means no dialog, with only this app's package in the filter. An intent
		// without extras makes getExtras() return null, and the NullPointerException switches to
		// the saved RELX_MEMO_FILTER setting.
		try{
			if(intent != null){
				notify = intent.getExtras().getBoolean("NOTI_KEY");
				filterPackages = intent.getExtras().getString("FILTER_KEY");
			}else{
				notify = false ;
				// The trailing space matters because releaseMemory matches a name only with a
				// space on both sides.
				filterPackages = "com.minefen.flow_manager ";
			}
		}catch(NullPointerException e){
			Settings s = new Settings(this);
			filterPackages = (String)s.getSettings().get(SettingKey.RELX_MEMO_FILTER);
			notify = false;
		}
		releaseMemory();
		return super.onStartCommand(intent, flags, startId);
	}

}
