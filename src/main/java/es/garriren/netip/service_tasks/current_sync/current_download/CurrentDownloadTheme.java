package es.garriren.netip.service_tasks.current_sync.current_download;

import android.content.Context;

import com.google.gson.Gson;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.service_tasks.current_sync.CurrentDownloadInterface;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Current download theme.
 * 
 */
public class CurrentDownloadTheme extends CurrentDownloadInterface {

	//-----------[Constructors]
	
	public CurrentDownloadTheme(String idGroup) {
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
		
		if (displayInterface != null) {
			
			displayInterface.showImageErrorDownloadingTheme(isError);
		}
		
		if (!isError) {
			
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
			
			if (Constants.PLAYER_ID == null || Constants.PLAYER_ID.length() == 0) {
				
				Logger.d(this, "finish", "Player not active, check for copy/remove content.");
				
				File locationDirSend = fileUtils.getFile("media", true);
				File locationDirObtain = fileUtils.getFile(directory);
				if (locationDirObtain != null && locationDirObtain.length() > 0) {
					
					fileUtils.copyFile(locationDirObtain, locationDirSend);
				} else {
					
					if (locationDirSend.exists()) {
						
						fileUtils.removeRecursive(locationDirSend);
					}
				}
			}
		}
	}
}
