/*
 * Progress callbacks for one named download: start with its total size, report progress, then
 * finish.
 */
package es.garriren.netip.interfaces;

public interface DownloadInterface {
    String progressStart(final String fileToDownload, final int sizeToDownload);
    void progressValue(final String fileToDownload, final int sizeDownloaded);
    void progressFinish(final String fileToDownload);
}
