/*
 * Implements the download manager's callbacks for a sync that stages files in a TEMPORAL subfolder
 * of the target directory and tracks a hash for each relative file path. start loads the hashes
 * saved in the target directory and in the staging folder, then creates an empty map for this run
 * and a CurrentSync that collects failed items. For each file, getHashFile supplies the known hash
 * and finishFile registers the result, including files extracted from packages, and posts the
 * outcome to the resourcestatus service. The protected helpers then copy staged files into place,
 * keep entries from earlier extractions, and delete files and posters this run did not register,
 * so start and the finishFile calls must come first.
 */
package es.garriren.netip.service_tasks.current_sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Extract;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;
import es.garriren.netip.utils.download.DownloadItem;
import es.garriren.netip.utils.download.DownloadManager;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class CurrentDownloadInterface implements DownloadManager.DownloadManagerInterface {
	
	/**
	 * Gson needs this token to build a String-to-ResultItem map from current-sync.hashes; a plain
	 * HashMap class would leave the values as generic maps.
	 */
	public static final Type TYPE_MAP_RESULT = new TypeToken<HashMap<String,ResultItem>>(){}.getType();

	protected boolean modeResume = false;
	protected DisplayInterface displayInterface;
	
	protected final String directory;
	/**
	 * Staging folder inside the target directory; removeOldFiles and checkWidowPosters skip a
	 * subfolder named TEMPORAL so staged files are not treated as content.
	 */
	protected final String temporal;
	
	protected CurrentSync currentError;
	
	/**
	 * hmHsh holds entries registered during this run by finishFile, hmAct the hashes loaded from
	 * the target directory, and hmPrv those loaded from the staging folder; all three are null
	 * until start runs.
	 */
	protected HashMap<String,ResultItem> hmHsh, hmAct, hmPrv;
	
	protected UpdateCurrentSyncThread updateCurrentSync;
	
	protected int numFiles;
	
	public CurrentDownloadInterface(String directory) {
		this.directory = directory;
		this.temporal = this.directory + File.separator + "TEMPORAL";
	}
	
	void setModeResume() {
		this.modeResume = true;
	}
	
	CurrentDownloadInterface setUpdateCurrentSync(UpdateCurrentSyncThread updateCurrentSync) {
		this.updateCurrentSync = updateCurrentSync;
		
		return this;
	}
	
	public  CurrentDownloadInterface setDisplayInterface(DisplayInterface displayInterface) {
		
		this.displayInterface = displayInterface;
		
		return this;
	}
	
	public String getTemporal() {
		return this.temporal;
	}
	
	protected void copyNewFiles(ArrayList<File> arl_src, Utilities lib, FileUtils fs, String sub) {
		if(lib == null) lib = new Utilities();
		if(fs == null) fs = new FileUtils();
		if(arl_src == null) arl_src = new ArrayList<>();
		
		// Relative prefix for this level: sub "" gives "" and sub "img" gives "img" plus the
		// separator, so nested names come out as "img/a.png" both in the recursion and in the
		// destination path.
		String directory = sub + (sub.length() > 0 ? File.separator : "");
		
		File dir = new File(this.temporal, sub);
		File files[] = dir.listFiles();
		if(files != null && files.length > 0) {
			for(File file : files) {
				if(file.isDirectory()) {
					copyNewFiles(arl_src, lib, fs, directory + file.getName());
				} else {
					// The destination mirrors the relative path under the target directory; a
					// failed copy is only logged, and the file is neither collected nor given a
					// poster.
					if( ! fs.copyFile(file, new File(this.directory + File.separator + directory + file.getName()), true)) Logger.w(this, "copyNewFiles", "Can not copy file ["+ file.getName() +"]");
					else {
						
						// Copied .apk files are collected by their destination path for the
						// caller; only .mp4, .avi and .mov files get a poster, which is made from
						// the staged copy.
						if(".apk".equals(this.getFileExtension(file))) arl_src.add(new File(this.directory + File.separator + directory + file.getName()));
						else if(file.getName().endsWith(".mp4") || file.getName().endsWith(".avi") || file.getName().endsWith(".mov") ) lib.makePoster(file, this.directory);
					}
				}
			}
		}
	}
	
	private String getFileExtension(File file) {
		String filename = file.getName();
		// Takes everything from the last dot, so "a.tar.apk" gives ".apk" and a name with no dot
		// gives "".
		return (filename.contains(".") ? filename.substring(filename.lastIndexOf(".")) : "");
	}
	
	/**
	 * Checksum of a relative path, looking in the staging folder first and then in the target
	 * directory; returns null when neither file exists or hashing throws.
	 */
	String getHash(Internet.DIGEST_METHODS DIGEST, String path, FileUtils FS) {
		String this_func = "getHash(" + path +")";
		if(FS == null) FS = new FileUtils();
		try {
			File file = new File(this.temporal + File.separator + path);
			if(file.exists()) return FS.getCheckSum(DIGEST, file);

			file = new File(this.directory + File.separator + path);
			if(file.exists()) return FS.getCheckSum(DIGEST, file);
		} catch (Exception e) {
			Logger.e(this, this_func, "ERROR with SHA1", e);
		}
		return null;
	}
	
	void clearTemporal() {
		(new FileUtils()).removeRecursive(new File(temporal));
	}
	
	@Override
	public void start(int numFiles) {
		this.numFiles = numFiles;
		
		String this_func = "start";
		
		Logger.d(this, this_func, "Prepare download ["+ numFiles +"]");
		
		try {
			File file = new File(this.temporal);
			if(!file.exists()) {
				if(!file.mkdirs()) Logger.w(this, this_func, "Can't create temporal directory ["+ this.temporal +"]");
			}
			
			//////////////////////////////////////////////////////////////////////////////////
			// LOAD HASHES
			file = new File(this.directory + File.separator + "current-sync.hashes");
			if(file.exists() && file.length() > 0) {
				try (FileReader reader = new FileReader(file)) {
					// A malformed or unreadable file leaves hmAct unchanged and is only logged;
					// the check below then gives an empty map, so every file counts as unknown.
					hmAct = new Gson().fromJson(reader, TYPE_MAP_RESULT);	
				} catch (Exception e) {
					Logger.w(this, this_func, "File hashes wrong format.", e);
				}
			}
			if(hmAct == null) hmAct = new HashMap<>();
			
			file = new File(this.temporal + File.separator + "current-sync.hashes");
			if(file.exists() && file.length() > 0) {
				try (FileReader reader = new FileReader(file)) {
					hmPrv = new Gson().fromJson(reader, TYPE_MAP_RESULT);
				} catch (Exception e) {
					Logger.w(this, this_func, "Temporary file hashes wrong format.", e);
				}
			}
			if(hmPrv == null) hmPrv = new HashMap<>();
			
			// Init hashes
			hmHsh = new HashMap<>();
			currentError = new CurrentSync();
			
		} catch (Exception e) {
			Logger.e(this, this_func, "Error while preparing for download.", e);
		}
	}
	
	@Override
	public void startFile( DownloadItem item ) {}
	
	@Override
	public  String getHashFile(DownloadItem item) {
		if(item == null) return null;
		
		String filename = item.getName();
		if(filename == null || filename.length() == 0) return null;
		
		// Check Hashes
		
		ResultItem RTprv = hmPrv.get(filename);
		String hashPrv = (RTprv == null ? null : RTprv.hash);
		
		ResultItem RT = hmAct.get(filename);
		String hashAct = (RT == null ? null : RT.hash);
		
		if(hashPrv == null || hashPrv.length() <= 0) {
			if(hashAct != null && hashAct.length() > 0) hashPrv = hashAct;
			else hashPrv = this.getHash(item.getHashType(), filename, null);
		}
		
		return hashPrv;
	}
	
	@Override
	public void finishFile(DownloadItem item) {
		ResultItem RT = new ResultItem(item);
		Extract.ExtractedFile[] extractedFiles = item.getExtractedFiles();
		
		// Register the files extracted from the package
		if(item.getCodeExit() == 0 && item.hasFlag(DownloadItem.DownloadItemFlags.extract) && extractedFiles.length > 0) {
			String folder = item.getFolder();
			if(folder == null) folder = "";
			// Example: folder "media" gives keys like "media/clip.mp4", while a null or empty
			// folder keeps the bare file name.
			if(folder.length() > 0 && !folder.endsWith(File.separator)) folder += File.separator;
			
			for(Extract.ExtractedFile extracted : extractedFiles)
				hmHsh.put(folder + extracted.getFilename(), new ResultItem().setHash(extracted.getHash()).setFromPackage(item.getName()));
			
			if(item.hasFlag(DownloadItem.DownloadItemFlags.remove_source)) RT.setNoChecker();
		}
		
		if(item.getCodeExit() == -1) currentError.addDownloadItem(item);
		else {
			if(item.getName().endsWith(".apk")) RT.setNoChecker();
			hmHsh.put(item.getName(), RT);
			Logger.i(this, "finishFile", "[item:" + item + "][PREV:" + (item.getCodeExit() != 0) + "]");
		}
		
		// Report resource status
		if(item.getCodeExit() != 1) {
			new Internet().getUrlData(
				Internet.download(Constants.MAKE_URL("ws/resourcestatus"))
					.setPost(new GetInfoManager()
						.addExtra("source", item.getIdentifier())
						.addExtra("status", item.getCodeExit() == -1 ? "ERROR" : "OK")
						.addExtra("error", item.getError())
						.addExtra("bytesConsumed", item.getInternet().getTrafficBytes().getDownload())
						.get())
			);
		}
	}
	
	/**
	 * Keeps an old entry that came from a package when that package was registered again this run
	 * but the entry itself was not, so files extracted earlier are not deleted as obsolete. It has
	 * this effect only after finishFile has filled hmHsh.
	 */
	protected void checkUnpackedFiles() {
		for (Map.Entry<String, ResultItem> it : hmAct.entrySet()) {
			if(!hmHsh.containsKey(it.getKey()) && it.getValue().isFromPackage() && hmHsh.containsKey( it.getValue().fromPackage )  ) hmHsh.put(it.getKey(), it.getValue());
		}
	}
	
	/**
	 * Walks the target directory from a relative subpath, where "" is the root. A file is deleted
	 * when no entry in hmHsh has its relative path, or when a staged copy exists in TEMPORAL.
	 * Poster files are left to checkWidowPosters, and the TEMPORAL and html_temp folders are not
	 * entered.
	 */
	protected void removeOldFiles(String directory) {
		// Remove the obsolete files
		String src = directory + (directory.length() > 0 ? File.separator : "");
		
		File dir_src = new File(this.directory, directory);
        File files[] = dir_src.listFiles();
        if(files != null && files.length > 0) {
			for (File file : files) {
				// After a successful delete, or when a file is kept, control falls to the else
				// branch, which acts only on directories.
				if (file.isFile() && !file.getName().contains("_poster") && (!hmHsh.containsKey(src + file.getName()) || (new File(this.temporal, src + file.getName())).exists()) && !file.delete())
					Logger.w(this, "removeOldFiles", "Can not remove file [" + file.getAbsolutePath() + "]");
				else if (file.isDirectory() && !file.getName().equals("TEMPORAL") && !file.getName().equals("html_temp"))
					removeOldFiles(src + file.getName());
			}
		}
        
        File []files_src = dir_src.listFiles();
        // A subfolder left empty by the pass above is removed too; the root ("") is never deleted.
        if(directory.length() > 0 && (files_src == null || files_src.length == 0)) {
        	if(!dir_src.delete()) Logger.w(this, "removeOldFiles", "Can not remove directory ["+ dir_src.getAbsolutePath() +"]");
        }
	}
	
	/**
	 * Deletes poster files (names containing "_poster") that are not registered in hmHsh and have
	 * no non-poster sibling named by the text before "_poster" plus a dot. Example:
	 * "clip_poster.jpg" is kept while "clip.mp4" exists in the same folder. Subfolders are walked,
	 * except TEMPORAL.
	 */
	protected void checkWidowPosters(String directory) {
		FilenameFilterPosterParent poster_parent = new FilenameFilterPosterParent();
		String src = directory + (directory.length() > 0? File.separator : "");
		File dir_src = new File(this.directory, directory);
        FilenameFilter filter = (dir, name) -> {
            File f = new File(dir, name);
            return f.isDirectory() || name.contains("_poster");
        };
        File files[] = dir_src.listFiles(filter);
        if(files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory() && !file.getName().equals("TEMPORAL"))
					checkWidowPosters(src + file.getName());
				else if (!file.isDirectory() && !hmHsh.containsKey(src + file.getName())) {
					File files_parent[] = dir_src.listFiles(poster_parent.setParentName(file.getName().substring(0, file.getName().indexOf("_poster"))));
					if((files_parent == null || files_parent.length == 0) && ! file.delete())
						Logger.w(this, "checkWidowPosters", "Can not remove file [" + file.getAbsolutePath() + "]");
				}
			}
		}
	}
	
	/**
	 * One instance is reused for every poster; setParentName appends a dot when one is missing, so
	 * "clip" matches "clip.mp4" but not "clip2.mp4".
	 */
	private static class FilenameFilterPosterParent implements FilenameFilter {
		
		private String parent_name = "";
		FilenameFilterPosterParent() {}
		private FilenameFilterPosterParent setParentName(String parent_name) {
			this.parent_name = parent_name;
			if( ! this.parent_name.endsWith(".")) this.parent_name += ".";
			
			return this;
		}
		
		@Override
		public boolean accept(File dir, String name) {
			return ! name.contains("_poster") && name.startsWith(this.parent_name);
		}
	}
	
	/**
	 * Orders apk files so that the one whose archive package name equals Constants.PACKAGE_NAME
	 * sorts after the others, and all other pairs compare as equal. Without a context, files are
	 * ordered by name. An archive that can't be parsed gives "unknown" and an exception leaves the
	 * name as ""; neither of these matches.
	 */
	public static class ComparatorFileApps implements Comparator<File> {
		
		private final Context context;
		
		public ComparatorFileApps(Context context) {
			this.context = context;
		}
		
		@Override
		public int compare(File f1, File f2) {

			int result = 0;
			
			if(this.context == null) return (f1.getName().compareTo(f2.getName()));
			
			// get apps info
			String pkg1 = "";
			String pkg2 = "";

			try {
				PackageManager packageManager = this.context.getPackageManager();
				PackageInfo pi = packageManager.getPackageArchiveInfo(f1.getAbsolutePath(), 0);
				pkg1 = (pi != null ? pi.packageName : "unknown");
			} catch (Exception e){ Logger.w(this, "apk_comparator", "can't get package1 for [" + f1.getName() + "]"); }

			try {
				PackageManager packageManager = this.context.getPackageManager();
				PackageInfo pi = packageManager.getPackageArchiveInfo(f2.getAbsolutePath(), 0);
				pkg2 = (pi != null ? pi.packageName : "unknown");
			} catch (Exception e) { Logger.w(this, "apk_comparator", "Can't get package2 for [" + f2.getName() + "]"); }

			if( pkg1.equals(Constants.PACKAGE_NAME) ) result = 1;
			else if( pkg2.equals(Constants.PACKAGE_NAME) ) result = -1;

			return result;
		}
	}
	
	/**
	 * One entry of the hashes maps, and the value type that Gson reads back from
	 * current-sync.hashes.
	 */
	public static class ResultItem {
		
		private String resourceFileId, resourceName;
		private String hash;
		private String fromPackage = null;
		/**
		 * null means unset and reads as true in needChecker; only setNoChecker turns it off.
		 */
		private Boolean needChecker = null;
		
		/**
		 * Used by finishFile for the entries of extracted files, which have no DownloadItem of
		 * their own.
		 */
		private ResultItem() {}
		
		@SuppressWarnings("WeakerAccess")
		ResultItem(DownloadItem item) {
			// The id is kept as text, or as null when the item has none.
			this.resourceFileId = (item.getResourceFileId() == null ? null : String.valueOf(item.getResourceFileId()) );
			this.hash = item.getHash();
			this.resourceName = item.getName();
		}
		
		public ResultItem setHash(String hash) {
			this.hash = hash;
			
			return this;
		}
		
		@SuppressWarnings("WeakerAccess")
		public ResultItem setNoChecker() {
			this.needChecker = false;
			
			return this;
		}
		
		private ResultItem setFromPackage(String pkg) {
			this.fromPackage = pkg;
			
			return this;
		}
		
		public String getResourceName() {
			return  this.resourceName;
		}
		
		public String getResourceFileId() {
			return this.resourceFileId;
		}
		
		public String getHash() {
			return this.hash;
		}
		
		public boolean isFromPackage() { return (this.fromPackage != null); }
		
		public String getFromPackage() { return this.fromPackage; }
		
		public boolean needChecker() { return (this.needChecker == null || this.needChecker); }
	}
}
