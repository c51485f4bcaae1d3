/*
 * Moves download requests from a legacy action file into a WritableDownloadIndex and then removes
 * the file. upgradeAndDelete reads each request, optionally replaces its id, and passes it to
 * saveUpgradedDownload. That method either merges the request into an existing index entry through
 * upgradeDownload or writes a new entry. All entries from one run share a single timestamp taken
 * before the loop.
 */
package com.calletro.downloader.util.legacy;

import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.WritableDownloadIndex;

import java.io.File;
import java.io.IOException;

import actionfile.LegacyActionFile;

/**
 * Utility class for upgrading legacy action files.
 */
public final class ActionFileUpgradeUtil {

  /** Provides download ids to use when upgrading actions. */
  public interface DownloadIdProvider {

    /** Called to determine the download id for an action being upgraded. */
    String getId(DownloadRequest request);
  }

  /**
   * Upgrades all actions in an action file, deleting it afterwards.
   *
   * @param actionFile The action file to upgrade.
   * @param downloadIdProvider A {@link DownloadIdProvider}. May be null.
   * @param downloadIndex The index in which to store the downloads.
   * @param deleteOnFailure Whether the action file/directory should be deleted if upgrade fails.
   * @param addNewDownloadsAsCompleted Whether to add any new downloads as completed.
   * @throws IOException If an error occurs reading the file or writing to the index. If deleteOnFailure
   * is true then the action file will still be deleted if an IOException is thrown.
   */
  public static void upgradeAndDelete(
      File actionFile,
      DownloadIdProvider downloadIdProvider,
      WritableDownloadIndex downloadIndex,
      boolean deleteOnFailure,
      boolean addNewDownloadsAsCompleted)
      throws IOException {
    LegacyActionFile legacyActionFile = new LegacyActionFile(actionFile);
    // A missing file is a no-op: nothing is read, written or deleted.
    if (!legacyActionFile.exists()) {
      return;
    }
    try {
      long nowMs = System.currentTimeMillis();
      for (DownloadRequest request : legacyActionFile.readRequests()) {
        if (downloadIdProvider != null) {
          // The provider's id is also the index key looked up in saveUpgradedDownload, so requests
          // mapped to the same id merge into one entry.
          request = request.copyWithId(downloadIdProvider.getId(request));
        }
        saveUpgradedDownload(request, downloadIndex, addNewDownloadsAsCompleted, nowMs);
      }
    } catch (Throwable e) {
      if (deleteOnFailure) {
        legacyActionFile.delete();
      }
      throw e;
    }
    legacyActionFile.delete();
  }

  public static void saveUpgradedDownload(
      DownloadRequest request, WritableDownloadIndex index, boolean isCompleted, long nowMs)
      throws IOException {
    Download download = index.getDownload(request.id);
    if (download != null) {
      // An existing entry keeps its own stop reason, which is passed on as legacyStopReason.
      download = upgradeDownload(download, request, download.stopReason, nowMs);
    } else {
      // New download: state 3 when completed, else 0; content length unset (-1), no stop or failure reason.
      download =
          new Download(
              request,
              isCompleted
                  ? 3
                      : 0,
              nowMs,
              nowMs,
              -1L,
              0,
              0);
    }
    index.putDownload(download);
  }

  public static Download upgradeDownload(
      Download download, DownloadRequest request, int legacyStopReason, long nowMs) {
    int oldState = download.state;
    // The previous start time is kept unless the state is 5 or the download has ended.
    long startTimeMs = oldState != 5 && !download.isTerminalState() ? download.startTimeMs : nowMs;
    // States 5 and 7 become 7; otherwise a legacy stop reason gives state 1, else 0.
    int state = oldState != 5 && oldState != 7 ? legacyStopReason != 0 ? 1 : 0 : 7;

    // The stored request is merged with the legacy one, content length is reset to -1 and the
    // failure reason to 0. Example: a non-terminal old state 2 with stop reason 4 keeps its start
    // time and becomes state 1.
    return new Download(
        download.request.copyWithMergedRequest(request),
        state,
        startTimeMs,
        /* updateTimeMs= */ nowMs,
        -1L,
        legacyStopReason,
        0);
  }
}
