package es.garriren.netip.service_tasks.current_sync.current_download;

import android.content.Context;

import com.google.gson.Gson;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.EventsController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.listeners.ScreenSaverListener;
import es.garriren.netip.managers.UploadFileManager;
import es.garriren.netip.service_tasks.current_sync.CurrentDownloadInterface;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;
import es.garriren.netip.utils.download.DownloadItem;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Current download player.
 * 
 */
public class CurrentDownloadPlayer extends CurrentDownloadInterface {

	//-----------[Constructors]
	
	public CurrentDownloadPlayer(String idGroup) {
		super(idGroup);
	}
	
	//-----------[Methods]
	
	@Override
	public void finish(final int numOk, final int numError) {
		int numEndFiles = numOk + numError;
		
		if (numFiles > numEndFiles) {
			
			Logger.w(this, "finish", "Download broken [" + numFiles + ">" + numEndFiles + "]");
			return;
		}
		
		Gson gson;
		
		FileUtils fileUtils = new FileUtils();
		
		File fileHashes = new File(temporal + File.separator + "current-sync.hashes");
		try {
			if (modeResume) {
				
				hmHsh.putAll(hmPrv);
			}
			
			checkUnpackedFiles();
			
			if (hmHsh.size() > 0) {
				
				gson = new Gson();
				FileWriter fileWriterHashes = new FileWriter(fileHashes);
				try {
					gson.toJson(hmHsh, fileWriterHashes);
					fileWriterHashes.flush();
				} finally {
					fileWriterHashes.close();
				}
			} else {
				
				if (fileHashes.exists()) {
					
					if (!fileHashes.delete()) {
						
						Logger.w(this, "finish", "Hash files can't be removed [" + fileHashes.getAbsolutePath() + "]");
					}
				}
			}
			
		} catch (Exception e) {
			
			Logger.e(this, "finish", "Error saving hashes.", e);
		}
		
		boolean isError = false;
		File fileErrors = new File(temporal + File.separator + "current-sync.errors");
		try {
			
			if (currentError.getList().size() > 0) {
				
				isError = true;
				
				gson = new Gson();
				FileWriter fileWriterErrors = new FileWriter(fileErrors);
				try {
					gson.toJson(currentError, fileWriterErrors);
					fileWriterErrors.flush();
				} finally {
					fileWriterErrors.close();
				}
			} else {
				
				if (fileErrors.exists()) {
					
					if (!fileErrors.delete()) {
						
						Logger.w(this, "finish", "Error file can't be removed [" + fileErrors.getAbsolutePath() + "]");
					}
				}
			}
		} catch (Exception e) {
			
			Logger.e(this, "finish", "Error saving error file.", e);
		}
		
		try {
			
			Map<String, Map<String, String>> mainMap = new HashMap<String, Map<String, String>>();
			
			Map<String, String> oneFileResponse;
			
			if (hmHsh.size() > 0) {
				
				for (Map.Entry<String, ResultItem> entry : hmHsh.entrySet()) {
					
					ResultItem resultItem = entry.getValue();
					if (resultItem.isFromPackage()) {
						
						continue;
					}
					
					oneFileResponse = new HashMap<>();
					oneFileResponse.put("status", "OK");
					oneFileResponse.put("hash", resultItem.getHash());
					oneFileResponse.put("resourceName", resultItem.getResourceName());
					if (resultItem.getResourceFileId() != null) {
						
						oneFileResponse.put("resourceFileId", resultItem.getResourceFileId());
						mainMap.put(resultItem.getResourceFileId(), oneFileResponse);
					} else {
						
						mainMap.put(entry.getKey(), oneFileResponse);
					}
				}
			}
			
			if (currentError.getList().size() > 0) {
				
				for (DownloadItem downloadItem : currentError.getList()) {
					
					oneFileResponse = new HashMap<>();
					oneFileResponse.put("status", "ERROR");
					oneFileResponse.put("hash", "");
					oneFileResponse.put("error", downloadItem.getError());
					oneFileResponse.put("resourceName", downloadItem.getName());
					if (downloadItem.getResourceFileId() != null) {
						
						oneFileResponse.put("resourceFileId", String.valueOf(downloadItem.getResourceFileId()));
					}
					
					
					mainMap.put(downloadItem.getIdentifier(), oneFileResponse);
				}
			}
			
			Gson gsonResults = new Gson();
			byte[] byteArray = gsonResults.toJson(mainMap).getBytes(Constants.CHARSET);
			
			FileMemory fileMemory = new FileMemory("current-sync.result");
			fileMemory.write(byteArray, 0, byteArray.length);
			fileMemory.toFile(new File(temporal));
			
			UploadFileManager uploadFileManager = new UploadFileManager();
			uploadFileManager.addFileMemory(fileMemory.getName(), fileMemory).uploadAsync(new UploadFileManager.UploadFileManagerCallback() {
				
				@Override
				public void finish(String $message) {
					
					Logger.d(this, "finish", "End upload process: " + $message );
				}
			});
			
		} catch (Exception e) {
			
			Logger.e(this, "finish", "Error saving result file.", e);
		}
		
		if (displayInterface != null) {
			
			displayInterface.showImageErrorDownloading(isError);
		}
		
		if (!isError) {
			
			//----[to know file events changes]
			File fileEvent = new File(temporal, "events.json");
			boolean isNewFileEvent;
			if (fileEvent.exists()) {
				
				isNewFileEvent = true;
			} else {
				
				fileEvent = new File(directory, "events.json");
				if (fileEvent.exists()) {
					
					if (hmHsh.get("events.json") == null) {
						
						isNewFileEvent = true;
					} else {
						
						isNewFileEvent = false;
					}
				} else {
					
					isNewFileEvent = false;
				}
			}
			boolean isNewFileEvents = isNewFileEvent;
			
			//----[to know file config changes]
			boolean isNewFileConfig;
			File fileConfig = new File(temporal, "config.json");
			if (fileConfig.exists()) {
				
				isNewFileConfig = true;
			} else {
				
				fileConfig = new File(directory, "config.json");
				if (fileConfig.exists()) {
					
					if (hmHsh.get("config.json") == null) {
						
						isNewFileConfig = true;
					} else {
						
						isNewFileConfig = false;
					}
				} else {
					
					isNewFileConfig = false;
				}
			}
			boolean isNewFileConfiguration = isNewFileConfig;
			
			//----[to reset UI]
			if (isNewFileEvents) {
				
				TimerController.STOP();
				PlayerController.CLEAR();
				ScreenSaverListener.getInstance().set(0L, null);
			}
			
			if (updateCurrentSync != null) {
				updateCurrentSync.updateLastTimeConfirmed("finish: [before remove temporal files]");
			}
			//----[move all files]
			removeOldFiles("");
			
			if (updateCurrentSync != null) {
				updateCurrentSync.updateLastTimeConfirmed("finish: [before check posters]");
			}
			checkWidowPosters("");
			
			if (updateCurrentSync != null) {
				updateCurrentSync.updateLastTimeConfirmed("finish: [before copy files]");
			}
			ArrayList<File> fileApps = new ArrayList<File>();
			copyNewFiles(fileApps, null, fileUtils, "");
			
			//----[to remove files]
			if (updateCurrentSync != null) {
				updateCurrentSync.updateLastTimeConfirmed("finish: [before remove temporal directory]");
			}
			fileUtils.removeRecursive(new File(temporal));
				
			//----[to update configs]
			if (isNewFileConfiguration) {
				
				if (updateCurrentSync != null) {
					updateCurrentSync.updateLastTimeConfirmed("finish: [before update config]");
				}
				Config.reload(null);
			}
			
			//----[to update events]
			if (isNewFileEvents) {
				
				if (updateCurrentSync != null) {
					updateCurrentSync.updateLastTimeConfirmed("finish: [before update events]");
				}
				ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.WEB_VIEW_CLEAR_CACHE);
				if (displayInterface != null) {
					displayInterface.executeActionLauncher();
				}
				Events.reload(null);
				
				if (EventsController.getInstance() != null) {
					
					EventsController.getInstance().check();
				}
			}
			
			TimerController.START();
			
			if (fileApps.size() > 0) {
				
				try {
					
					// Without a display attached, the application's context installs.
					Context context = displayInterface != null ? displayInterface.getContext() : AndroidController.getContext();
					Collections.sort(fileApps, new ComparatorFileApps(context));
					SystemCommandActions systemCommandActions = new SystemCommandActions();
					for (File myFileApk : fileApps) {
						
						Logger.d(this, "finish", "Install app [" + myFileApk.getName() + "]");
						systemCommandActions.installApk(context, myFileApk);
					}
				} catch (Exception e) {
					
					Logger.e(this, "finish", "Executing app list.", e);
				}
			}
		}
	}
}
