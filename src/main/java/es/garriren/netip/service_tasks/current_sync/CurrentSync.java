/*
 * Holds the result of a sync: the download items that failed, a map of named server actions and
 * optional error text. makeActionsAndContinue runs the recognised actions (reset, reboot, core
 * update, playlist, uninstall, extra data for apps, display commands and the watch service) and
 * tells the caller whether a reset, reboot or core update was started. Extra data is handed to
 * other apps on separate threads.
 */
package es.garriren.netip.service_tasks.current_sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.service_tasks.UpdateCore;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;
import es.garriren.netip.utils.SystemCommandActions;
import es.garriren.netip.utils.download.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentSync {
	
	private long timestamp = 0;
	private List<DownloadItem> list = new ArrayList<> ();
	private Map<String,String> actions = null;
	private String ERROR = null;
	private String playlistSmart = null;

	public CurrentSync() {}
	
	void addDownloadItem(DownloadItem item) {
		list.add(item);
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}

	public List<DownloadItem> getList() {
		return this.list;
	}
	
	String getPlaylistSmart() { return this.playlistSmart; }
	
	private boolean hasAction(String action_name) {
		return ( this.actions != null && this.actions.containsKey(action_name) );
	}
	
	private String getAction(String action_name, String defaultValue) {
		return ( this.hasAction(action_name) ? this.actions.get(action_name) : defaultValue );
	}
	
	public boolean hasList() {
		return (this.list != null && this.list.size() > 0);
	}
	
	boolean hasActions() {
		return (this.actions != null && this.actions.size() > 0);
	}
	
	public boolean hasError() {
		return (this.ERROR != null && this.ERROR.length() > 0);
	}

	public String getError() {
		return this.ERROR;
	}
	
	/********
	* IFA return FALSE if someone action has performed
	********/
	boolean makeActionsAndContinue(DisplayInterface displayInterface) {
		
		boolean ifa = true;
		
		Context context = (displayInterface == null? null : displayInterface.getContext());
		
		if(context == null) context = AndroidController.getContext();
		
		///////////////////////////////////////////////////////////////////////////
		
		String action = getAction("reset", "false");
		// matches() must cover the whole value, so this accepts true, yes, 1 or on in any case and
		// restores in mode "S"; REMOVE or PURGE in any case are passed on as written, so "purge"
		// gives mode "purge".
		if(action.matches("^[Tt][Rr][Uu][Ee]|[Yy][Ee][Ss]|1|[Oo][Nn]$") || action.equalsIgnoreCase("REMOVE") || action.equalsIgnoreCase("PURGE")) {
			try {
				HashMap<String,String> extras = new HashMap<>();
				extras.put ("mode", (action.matches("^[Tt][Rr][Uu][Ee]|[Yy][Ee][Ss]|1|[Oo][Nn]$") ? "S" : action));
				
				SystemCommandActions SCR = new SystemCommandActions();
				SCR.playerRESTORE(extras);
				
				// Only reached when playerRESTORE returns without throwing.
				ifa = false;
			} catch (Exception e) {
				Logger.e(this, "makeActionsAndContinue","Calling Restore player",e);
			}
		}
		
		// Unlike reset, this action and update_core fire only on the exact lowercase "true".
		if(getAction("reboot", "false").equals("true")) {
			
			if(context == null) Logger.w(this, "makeActionsAndContinue", "No context available, cancel reboot action");
			else {
				SystemCommandActions SCR = new SystemCommandActions();
				SCR.playerREBOOT(context);
				
				ifa = false;
			}
		}

		if(getAction("update_core", "false").equals("true")) {
			UpdateCore.execute(displayInterface);
			ifa = false;
		}
		
		// playlist
		this.playlistSmart = getAction("playlist", "");
		if(this.playlistSmart.length() > 0)
			Logger.i(this, "makeActionsAndContinue", "action playlist ["+ this.playlistSmart +"]");
		
		if(getAction("uninstall", "").length() > 0) {
			if(context == null) Logger.w(this, "makeActionsAndContinue", "No context available, cancel uninstall action/s");
			else new SystemCommandActions().uninstallPackages(context, getAction("uninstall", "").split(","));
		}
		
		if (getAction("actions_extra", "").length() > 0) {
			if( context == null) Logger.w(this, "makeActionsAndContinue", "No context available, cancel extra action/s");
			else {
				// Entries are "package/data" separated by semicolons and split at the first slash,
				// and one thread is started for each valid entry. An entry with no slash, or one
				// that starts with a slash, is only logged.
				String[] apks = getAction("actions_extra", "").split(";");
				for(String apk : apks) {
					int index_slash = apk.indexOf("/");
					if(index_slash > 0) {
						String pkgName = apk.substring(0, index_slash);
						String data = apk.substring(index_slash + 1);
						Logger.i(this, "makeActionsAndContinue", "Get action extra ["+ data +"] for package ["+ pkgName +"]");
						(new ThreadActionsExtra(context,"makeActionsAndContinue", pkgName, data)).start();
					} else Logger.w(this, "makeActionsAndContinue", "Wrong action extra format: "+ apk);
				}
			}
		}
		
		if(getAction("display", "").length() > 0) {
			int index;
			// Comma-separated entries: "x:y" sends x as data and y as the param extra, split at
			// the first colon, while an entry without a colon is sent whole as data.
			for(String display:getAction("display", "").split(","))
				if ((index = display.indexOf(":")) >= 0)
					new ServerActions().executeAction(
						new DataConnection().initialize()
							.setAction(DataConnection.ACTIONS.ACTION_TV_REMOTE)
							.setData(display.substring(0, index))
							.setExtra("param", display.substring(index + 1))
						, ServerActions.ACTION_FROM.CURRENT_SYNC
					);
				else new ServerActions().executeAction(
					new DataConnection().initialize()
						.setAction(DataConnection.ACTIONS.ACTION_TV_REMOTE)
						.setData(display)
					, ServerActions.ACTION_FROM.CURRENT_SYNC
				);
		}
		
		if(getAction("watch", "").length() > 0) {
			// Lowercased first, so "STOP" also stops the service. A start value is split on
			// colons: "start:abc:8080" passes "abc" and port 8080, while a missing or non-numeric
			// third field leaves the port null.
			String action_watch = getAction("watch", "").toLowerCase();
			if(action_watch.equals("stop"))
				WatchService.force_stop();
			else if(action_watch.startsWith("start")) {
				String[] matches = action_watch.split(":");
				Integer port = null;
				try {
					port = (matches.length > 2 && matches[2].length() > 0 ? Integer.parseInt(matches[2]) : null);
				} catch (Exception e) {
					Logger.w(this, "makeActionsAndContinue", "[Watch:"+action_watch+"], can't convert port data [port:"+matches[2]+"]");
				}
				WatchService.execute((matches.length > 1 ? matches[1] : null), port);
			} else Logger.w(this, "makeActionsAndContinue", "Action ["+action_watch+"] for watch unknown");
		}
		
		return ifa;
	}
	
	/**
	 * Hands data to another package by starting an activity with an intent limited to that package
	 * and carrying the data in the ACTION_EXTRA extra; a failure is logged and reported with the
	 * package and the data.
	 */
	private static class ThreadActionsExtra extends Thread {
		
		private final String func, pkg;
		private final String data;
		private final Context context;
		
		ThreadActionsExtra(Context context, String func, String pkg, String data) {
			super("ACTIONS_EXTRA."+ System.currentTimeMillis());
			this.context = context;
			this.func = func;
			this.pkg = pkg;
			this.data = data;
		}
		
		@Override
		public void run() {
			if( this.context == null ) {
				Logger.w(this.getClass().getSimpleName(), "run", "No context available, cancel thread action data.");
				return;
			}
			try {
				Intent intent = new Intent();
				intent.setPackage(this.pkg);
				intent.putExtra("ACTION_EXTRA", this.data);
				// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
				// context that is not an Activity, and throws without it.
				if(!(this.context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(intent);
				
				Logger.i(this, this.func, "Launch intent");
			} catch (Exception e ) {
				Logger.e(this,this.func,"Error launching extra",e);
				Reports.getInstance().makeReport()
						.setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
						.setEventAction(Reports.REPORT_ACTIONS.ACTIVITY_ACTION_EXTRA)
						.setEventValue(this.data)
						.addExtra("packageFrom",this.pkg)
						.addExtra("status","ERROR")
						.addException(e)
						.send();
			}
		}
	}
}
