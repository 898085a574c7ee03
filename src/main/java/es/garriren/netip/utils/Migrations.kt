/*
 * Collects settings from shared preferences, old license files and devel.json into one JSON tree.
 * It moves media, screenshots and logs out of legacy directories, deletes those directories and
 * writes the tree as .settings.json. migrate runs every step in a fixed order on the shared
 * jsonSettings. core is inserted by reference first, so later writes through getJsonCore land in
 * the tree. A legacy .settings.json replaces the whole tree gathered so far.
 */
package es.garriren.netip.utils

import android.content.SharedPreferences

import es.garriren.netip.NsignApplication

import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Migrates settings, license and files left by older app versions into the current settings file and directories.
 */
open class Migrations {
    /**
     * Set only by migrate and used to build archive names, so the log-moving helpers rely on
     * migrate having assigned it first.
     */
    private var packageName: String? = null
    /**
     * Per-instance guard: a second migrate call on the same object does nothing, but the flag is
     * not persisted, so a new instance runs everything again.
     */
    private var done = false
    /**
     * Root of the settings tree; migrate adds core, readDevelJson may add watch and queue_manager,
     * and a legacy .settings.json replaces it outright.
     */
    protected var jsonSettings = JSONObject()
    private val jsonSettingsWatch = JSONObject()
    private val jsonSettingsQueue = JSONObject()
    private val fileUtils: FileUtils = fileUtilsInstance()

    private fun fileUtilsInstance(): FileUtils = FileUtils()

    fun migrate(sharedPreferences: SharedPreferences, appCheckedLicense: String) {
        this.packageName = "es.garriren.netip"
        // done is set only after every step returns, so an exception from any step leaves it
        // false.
        if (!this.done) {
            Logger.i(this, "migrate", "Start migration process")
            val jsonSettingsCore = JSONObject()
            // core is stored by reference before it is filled, so the writes that follow to
            // jsonSettingsCore and through getJsonCore appear in jsonSettings.
            fillJson(this.jsonSettings, "core", jsonSettingsCore)
            fillJson(jsonSettingsCore, "license", appCheckedLicense)
            // Must run after the license is stored, since the API key is masked with it, and
            // before the preferences are deleted.
            readSharedPreferences(jsonSettingsCore, sharedPreferences)
            deleteSharedPreferences(sharedPreferences)
            // A license found in an old file overwrites the one passed in.
            this.readLicenseFromOldFiles()
            this.readDevelJson()
            this.deleteOldThemeDirectory()
            this.moveFilesFromNetipDirectory()
            // Runs after the netIP move; media and screenshots are copied only when the
            // destination does not exist yet, so the first source found wins.
            moveFilesFromVersionTwo("/sdcard/Android/data/es.garriren.netip/files")
            moveFilesFromVersionTwo("/sdcard/nsign")
            // Last step, so the file holds whatever jsonSettings contains after any replacement by
            // a legacy .settings.json.
            this.saveSettingsJson()
            Logger.i(this, "migrate", "End of migration process")
            this.done = true
        }
    }

    protected open fun readSharedPreferences(
        jsonSettingsCore: JSONObject,
        sharedPreferences: SharedPreferences
    ) {
        fillJson(
            jsonSettingsCore,
            "playerId",
            sharedPreferences.getString("playerId", "")
        )
        val apiKey = sharedPreferences.getString("apiKey", "")
        // A missing key yields an empty string; the license passed to mask is the one migrate
        // stored just before.
        fillJson(jsonSettingsCore, "apiKey", Utilities().mask(apiKey, jsonSettingsCore.optString("license")))
    }

    protected open fun deleteSharedPreferences(sharedPreferences: SharedPreferences) {
        // apply() writes asynchronously; keys this class never reads are removed as well.
        sharedPreferences.edit()
            .remove("inicializado")
            .remove("licencia")
            .remove("apiKey")
            .remove("playerId")
            .remove("iniciado")
            .remove("timeInit")
            .apply()
    }

    private fun readLicenseFromOldFiles() {
        // Both files are tried in turn, so a valid license in .license_address overwrites one from
        // eth_address.
        this.readLicenseFromOldFiles("eth_address")
        this.readLicenseFromOldFiles(".license_address")
    }

    /**
     * The file is deleted whenever its contents could be read, even if checkLicense returns
     * nothing; an unreadable file stays in place.
     */
    private fun readLicenseFromOldFiles(filename: String) {
        val extStorage = File("/sdcard", filename)
        if (!extStorage.exists()) return
        val data = getDataFromFile(extStorage)
        if (data != null) {
            val license = NsignApplication.checkLicense(data)
            if (!license.isNullOrEmpty()) {
                val core = getJsonCore()
                fillJson(
                    core,
                    "license",
                    license
                )
            }
            this.removeAndPrint(extStorage)
        }
    }

    private fun readDevelJson() {
        val extStorage = File("/sdcard/devel.json")
        if (!extStorage.exists()) return
        val data = getDataFromFile(extStorage)
        if (data != null) {
            val json = createJSONObject(data)
            if (json != null) {
                val coreFields = arrayOf(
                    "url",
                    "connectivity_ignore_SSL",
                    "media_projection",
                    "clone_wars",
                    "mode_debug",
                    "system_app",
                    "rooted"
                )
                for (field in coreFields) {
                    if (json.has(field)) {
                        // connectivity_ignore_SSL is stored in core as ignore_SSL; every other
                        // field keeps its name.
                        val key =
                            if (field.equals("connectivity_ignore_SSL", ignoreCase = true)) {
                                "ignore_SSL"
                            } else {
                                field
                            }
                        fillJson(
                            getJsonCore(),
                            key,
                            json[field]
                        )
                    }
                }
                if (json.has("watch")) {
                    val jsonObjectWatch = json.getJSONObject("watch")
                    val watchFields = arrayOf(
                        "host",
                        "port"
                    )
                    for (field in watchFields) {
                        if (jsonObjectWatch.has(field)) {
                            fillJson(
                                this.jsonSettingsWatch,
                                field,
                                jsonObjectWatch[field]
                            )
                        }
                    }
                }
                if (json.has("rabbit_mq")) {
                    val jsonObjectQueue = json.getJSONObject("rabbit_mq")
                    val queueFields = arrayOf(
                        "user",
                        "pass",
                        "host",
                        "port",
                        "virt"
                    )
                    for (field in queueFields) {
                        if (jsonObjectQueue.has(field)) {
                            fillJson(
                                this.jsonSettingsQueue,
                                field,
                                jsonObjectQueue[field]
                            )
                        }
                    }
                }
                // Re-storing core puts back the same object; watch and queue_manager are attached
                // even when devel.json lacks those sections, leaving them empty.
                fillJson(this.jsonSettings, "core", getJsonCore())
                fillJson(this.jsonSettings, "watch", this.jsonSettingsWatch)
                fillJson(
                    this.jsonSettings,
                    "queue_manager",
                    this.jsonSettingsQueue
                )
                // Removed only after it parsed, so an unparsable devel.json stays on disk.
                this.removeAndPrint(extStorage)
            }
        }
    }

    private fun getJsonCore() = jsonSettings.getJSONObject("core")

    /**
     * Called for two legacy roots in turn; if both hold a .settings.json, the second one read
     * replaces the first.
     */
    private fun moveFilesFromVersionTwo(sdcardDir: String) {
        val baseDirectory = File(sdcardDir)
        val settings = File(baseDirectory, ".settings.json")
        val media = File(baseDirectory, "media")
        val screenshots = File(baseDirectory, "screenshots")
        // A missing root is skipped, but an existing root is deleted at the end even when the
        // copies below were skipped.
        if (!baseDirectory.exists()) return
        if (settings.exists()) {
            val data = getDataFromFile(settings)
            if (data != null) {
                val json = createJSONObject(data)
                if (json != null) {
                    // Discards the whole tree built so far, including the core values from
                    // preferences, license files and devel.json.
                    this.jsonSettings = json
                }
            }
        }
        val externalDirMedia = fileUtils.getFile("media", true)
        if (media.exists() && !externalDirMedia.exists()) {
            fileUtils.copyFile(media, externalDirMedia, true)
        }

        val externalDirScreenshots =
            fileUtils.getFile("screenshots", true)
        if (screenshots.exists() && !externalDirScreenshots.exists()) {
            fileUtils.copyFile(screenshots, externalDirScreenshots, true)
        }

        val baseDirectoryLogs = "$sdcardDir/logs"
        this.moveOldLogFilesInDir(baseDirectoryLogs)

        this.removeAndPrint(baseDirectory)
    }

    private fun deleteOldThemeDirectory() {
        val extStorage = File("/sdcard/theme")
        this.removeAndPrint(extStorage)
    }

    private fun moveFilesFromNetipDirectory() {
        val dirApk = File("/sdcard/netIP")
        if (!dirApk.exists()) return
        val externalDirMedia = fileUtils.getFile("media", true)
        val dirApkMedia = File(dirApk, "player")
        if (dirApkMedia.exists() && !externalDirMedia.exists()) {
            fileUtils.copyFile(dirApkMedia, externalDirMedia, true)
        }
        val externalDirScreenshots =
            fileUtils.getFile("screenshots", true)
        val dirApkScreenshots = File(dirApk, "screenshots")
        if (dirApkScreenshots.exists() && !externalDirScreenshots.exists()) {
            fileUtils.copyFile(dirApkScreenshots, externalDirScreenshots, true)
        }
        // The two loose log files are archived one at a time; once the first archive exists, the
        // second call skips its date and takes an earlier one.
        this.moveOldLogsFiles("/sdcard/netIP/human_log.1.log")
        this.moveOldLogsFiles("/sdcard/netIP/human_log.2.log")
        val logDir = "/sdcard/netIP/logs"
        this.moveOldLogFilesInDir(logDir)
        this.removeAndPrint(dirApk)
    }

    private fun removeAndPrint(directory: File) {
        // The returned files are logged as not removed; a null or empty result logs nothing.
        val notDeletedFiles = fileUtils.removeRecursive(directory)
        if (notDeletedFiles != null && !notDeletedFiles.isEmpty()) {
            val filePaths = StringBuilder()
            for (netFile in notDeletedFiles) {
                filePaths.append(netFile.absolutePath).append(",")
            }
            Logger.w(
                this, "removeAndPrint",
                "Error removing files from old directory. Files: $filePaths"
            )
        }
    }

    /**
     * Returns null on malformed JSON after logging the raw data, so callers skip the content
     * instead of failing.
     */
    private fun createJSONObject(data: String): JSONObject? {
        try {
            return JSONObject(data)
        } catch (ex: JSONException) {
            Logger.e(
                this,
                "createJSONObject",
                "Error creating JSONObject with data $data",
                ex
            )
        }
        return null
    }

    /**
     * Any exception from reading is logged and turned into null, which callers treat as no data.
     */
    private fun getDataFromFile(file: File): String? {
        try {
            return fileUtils.getFileData(file)
        } catch (ex: Exception) {
            Logger.e(
                this,
                "getStringFromFile",
                "Error getting data from file " + file.absolutePath,
                ex
            )
        }
        return null
    }

    /**
     * A JSONException from put is logged and the key is skipped; with org.json a null value
     * removes the key instead of storing it.
     */
    protected open fun fillJson(json: JSONObject, key: String, value: Any?) {
        try {
            json.put(key, value)
        } catch (ex: JSONException) {
            Logger.e(this, "fillJson", "Error filling JSON", ex)
        }
    }

    private fun moveOldLogsFiles(oldLogsPath: String) {
        val oldLogsFromApkDir = File(oldLogsPath)
        val externalDirLogs = fileUtils.getFile(Constants.DIRECTORY_LOGS, true)
        if (oldLogsFromApkDir.exists()) {
            // Go back day by day until a date without an existing archive is found
            var i = 0
            // Pre-decrement makes the first candidate TODAY_FORMATTED(-1), then -2, -3 and so on,
            // until no es.garriren.netip.<date>.gz archive exists.
            var dateFormatted = Constants.TODAY_FORMATTED(--i)
            // Example: with archives present for offsets -1 and -2, the loop stops at -3 and that
            // date names the new archive.
            while (File(
                    externalDirLogs,
                    this.packageName + "." + dateFormatted + ".gz"
                ).exists()
            ) {
                dateFormatted = Constants.TODAY_FORMATTED(--i)
            }
            this.fileUtils.toGZip(
                oldLogsFromApkDir,
                File(
                    externalDirLogs,
                    this.packageName + "." + dateFormatted + ".gz"
                ),
                false
            )
        }
    }

    private fun moveOldLogFilesInDir(baseDirectoryLogs: String) {
        val baseDirectory = File(baseDirectoryLogs)
        val externalDirLogs = fileUtils.getFile(Constants.DIRECTORY_LOGS, true)
        if (baseDirectory.exists()) {
            val files = baseDirectory.list()
            if (files != null && !files.isEmpty()) {
                val fileList = baseDirectory.listFiles()
                // Go back day by day until a date without an existing archive is found
                var i = 0
                // Shares the counter i with the loop, so each call continues below the last offset
                // it returned instead of starting again at -1.
                fun nextFreeDate(): String {
                    var date = Constants.TODAY_FORMATTED(--i)
                    while (File(
                            externalDirLogs,
                            this.packageName + "." + date + ".gz"
                        ).exists()
                    ) {
                        date = Constants.TODAY_FORMATTED(--i)
                    }
                    return date
                }
                // Each matching file takes the next lower offset without an existing archive.
                var dateFormatted = nextFreeDate()
                for (currentFile in fileList!!) {
                    val name = currentFile.name
                    val pattern = this.getLogMatcher(name)
                    // Only names of the form es.garriren.netip.<yyyy-MM-dd>, optionally ending in
                    // .gz, are moved; other files are skipped and go with the directory.
                    if (!pattern.find()) continue
                    // Group 4 is the inner .gz; for a name without it the group is null and the
                    // plain file is gzipped, while an already gzipped file is copied as is.
                    val fileExtension = pattern.group(4)
                    // The date in the source name is not used: the archive takes packageName and
                    // the free offset date, so its prefix differs from the matched es.netip.netip
                    // one.
                    val destFile = File(
                        externalDirLogs,
                        this.packageName + "." + dateFormatted + ".gz"
                    )
                    if (fileExtension == null) {
                        fileUtils.toGZip(currentFile, destFile, false)
                    } else {
                        fileUtils.copyFile(currentFile, destFile)
                    }
                    // Advanced only after a file was moved, so skipped names use up no date.
                    dateFormatted = nextFreeDate()
                }
            }
        }
    }

    private fun saveSettingsJson() {
        val settingsFile = fileUtils.getFile(".settings.json", true)
        // An existing .settings.json is never overwritten; in that case the gathered jsonSettings
        // is only logged about and not written.
        if (!settingsFile.exists()) {
            try {
                fileUtils.writeData(settingsFile, this.jsonSettings.toString())
            } catch (e: Exception) {
                Logger.e(this, "saveSettingsJson", "Error writing file", e)
            }
        } else {
            Logger.w(
                this, "saveSettingsJson",
                "File .settings.json exists, abort to create new with old files"
            )
        }
    }

    private fun getLogMatcher(log: String): Matcher {
        // Compiled on every call; the anchors make find() match whole names only, with group 2 the
        // date and group 3 the optional extension.
        return Pattern.compile("^(es\\.netip\\.netip\\.)(\\d{4}-\\d{2}-\\d{2})((\\.gz)?)$")
            .matcher(log)
    }
}
