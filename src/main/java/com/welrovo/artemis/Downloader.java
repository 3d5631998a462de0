/*
 * Exposes static entry points that each take a NativeActivity and a string and return a string;
 * they fetch a JSON manifest of file metadata, then download one named file into the app's files
 * directory. The download resumes from a ".temp" partial file, checks a CRC32 and only then
 * renames the file into place. All state lives in static fields: the URLs, the file names, the
 * manifest map, the running checksum, and volatile progress and status values. Background threads
 * write these values and callers poll them through the *_get methods. The order is download_init,
 * download_exec_file_info until its status is SUCCESS, then download_exec, which reads the
 * target's expected size from the map.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
    private static final String LOG_TAG = "Downloader";
    private static final boolean DEBUG_FLAG = false;

    private static final String TEMP_FILE_EXT = ".temp";

    /**
     * Timeouts are in seconds; each thread class multiplies by 1000 for its connect and read
     * timeouts, so 30 becomes 30000 ms.
     */
    private static final int TIMEOUT_DOWNLOAD_FILE_INFO = 30;
    private static final int TIMEOUT_DOWNLOAD_FILE = 30;

    private static final String FILE_INFO_KEY_VERSION = "version";
    private static final String FILE_INFO_KEY_SIZE = "size";
    private static final String FILE_INFO_KEY_CRC = "crc";

    /**
     * Status polled through download_status_get: INIT is set just before a thread starts, and the
     * thread ends on SUCCESS or ERROR.
     */
    private static final int DL_STATUS_ERROR = -1;
    private static final int DL_STATUS_INIT = 0;
    private static final int DL_STATUS_SUCCESS = 1;

    /**
     * Coarse error categories from download_error_get; the negative codes from
     * download_error_code_get tell which step failed (-1xx for the manifest thread, -2xx for the
     * file thread).
     */
    private static final int DL_ERROR_NONE = 0;
    private static final int DL_ERROR_FAILED_CONNECT = 1;
    private static final int DL_ERROR_NOT_ENOUGH_SPACE = 2;
    private static final int DL_ERROR_NOT_MATCHED_CRC = 3;
    private static final int DL_ERROR_FAILED_IO = 4;
    private static final int DL_ERROR_FAILED_ACCESS = 5;
    private static final int DL_ERROR_OTHER = 6;

    /**
     * One manifest entry per file name; fields missing from the JSON default to 0, 0 and an empty
     * string.
     */
    private static class FileInfo {
        int version;
        long size;
        /**
         * Compared by exact string equality with the upper-case hex of the computed CRC32, which
         * has no leading zeros, so the manifest must use the same form; e.g. a CRC of 0x0A1B2C3D
         * becomes "A1B2C3D".
         */
        String crc;
        public FileInfo() {
        }
    }

    private static String _fileInfoURL;
    private static String _baseURL;
    private static String _fileName;

    /**
     * Name of the file the last DownloadThread worked on; together with _fileCrc it lets a resumed
     * run reuse the in-memory checksum instead of rereading the temp file.
     */
    private static String _prevFileName;
    /**
     * Volatile because background threads write these while the caller's thread polls them.
     */
    private static volatile int _downloadStatus;
    private static volatile int _downloadError;
    private static volatile int _downloadErrorCode;

    /**
     * Running CRC32 over the bytes of the current temp file; set to null after a finished attempt,
     * after a 416 response, and by init/exit.
     */
    private static CRC32 _fileCrc;

    private static DownloadFileInfoThread _downloadFileInfoThread;
    private static DownloadThread _downloadThread;

    private static void SetFileInfoURL(String value) {
        _fileInfoURL = value;
    }

    private static String GetFileInfoURL() {
        return _fileInfoURL;
    }

    private static void SetBaseURL(String value) {
        _baseURL = value;
    }

    private static String GetBaseURL() {
        return _baseURL;
    }

    private static void SetFileName(String value) {
        _fileName = value;
    }

    private static String GetFileName() {
        return _fileName;
    }

    private static void SetPrevFileName(String value) {
        _prevFileName = value;
    }

    private static String GetPrevFileName() {
        return _prevFileName;
    }

    private static void SetDownloadStatus(int value) {
        _downloadStatus = value;
    }

    private static int GetDownloadStatus() {
        return _downloadStatus;
    }

    // The first error is kept until it is explicitly cleared
    private static void SetDownloadError(int value) {
        // Example: after FAILED_IO is set, a later NOT_MATCHED_CRC is ignored; only passing
        // DL_ERROR_NONE replaces a stored error.
        if (_downloadError == DL_ERROR_NONE || value == DL_ERROR_NONE) {
            _downloadError = value;
        }
    }

    private static int GetDownloadError() {
        return _downloadError;
    }

    private static void SetDownloadErrorCode(int value) {
        _downloadErrorCode = value;
    }

    private static int GetDownloadErrorCode() {
        return _downloadErrorCode;
    }

    private static void SetFileCrc(CRC32 value) {
        _fileCrc = value;
    }

    private static CRC32 GetFileCrc() {
        return _fileCrc;
    }

    /**
     * Created by download_init and set to null by download_exit; every method that reads it needs
     * download_init to have run first.
     */
    private static Map<String, FileInfo> _fileInfoMap;

    /**
     * Counts bytes in the temp file, including bytes kept from an earlier attempt, not just bytes
     * received in this run.
     */
    private static volatile long _byteLoaded;
    private static void SetByteLoaded(long value) {
        _byteLoaded = value;
    }
    private static long GetByteLoaded() {
        return _byteLoaded;
    }
    /**
     * Set by download_exec from the manifest size, so it is the whole file's size even when
     * resuming.
     */
    private static volatile long _byteTotal;
    private static void SetByteTotal(long value) {
        _byteTotal = value;
    }
    private static long GetByteTotal() {
        return _byteTotal;
    }
    /**
     * A fraction between 0.0 and 1.0, not a percentage: 250 of 1000 bytes gives 0.25.
     */
    private static volatile double _downloadPercent;
    private static void SetDownloadPercent(double value) {
        _downloadPercent = value;
    }
    private static double GetDownloadPercent() {
        return _downloadPercent;
    }


    private static void debugLog(String msg) {
        if (DEBUG_FLAG) {
            Log.d(LOG_TAG, msg);
        }
    }


    /**
     * Resets every URL and name to an empty string and the status to INIT, and creates an empty
     * manifest map. References to earlier threads are dropped; the threads themselves are not
     * stopped.
     */
    public static String download_init(NativeActivity activity, String args) {
        debugLog("download_init");
        SetFileInfoURL("");
        SetBaseURL("");
        SetFileName("");
        SetPrevFileName("");

        SetDownloadStatus(DL_STATUS_INIT);
        SetDownloadError(DL_ERROR_NONE);
        SetDownloadErrorCode(0);
        SetDownloadPercent(0.0);

        _downloadFileInfoThread = null;
        _downloadThread = null;
        _fileCrc = null;
        _fileInfoMap = new HashMap<String, FileInfo>();

        return "";
    }

    /**
     * Mirrors download_init but sets the strings and the map to null, so download_init must run
     * again before any method that reads them.
     */
    public static String download_exit(NativeActivity activity, String args) {
        debugLog("download_exit");
        SetFileInfoURL(null);
        SetBaseURL(null);
        SetFileName(null);
        SetPrevFileName(null);

        SetDownloadStatus(DL_STATUS_INIT);
        SetDownloadError(DL_ERROR_NONE);
        SetDownloadErrorCode(0);
        SetDownloadPercent(0.0);

        _downloadFileInfoThread = null;
        _downloadThread = null;
        _fileCrc = null;
        _fileInfoMap = null;

        return "";
    }


    /**
     * Read by DownloadFileInfoThread when it starts, so it must be set before
     * download_exec_file_info.
     */
    public static String info_url_set(NativeActivity activity, String args) {
        debugLog("info_url_set");
        SetFileInfoURL(args);

        return "";
    }

    public static String base_url_set(NativeActivity activity, String args) {
        debugLog("base_url_set");
        SetBaseURL(args);

        return "";
    }

    /**
     * The same name is the manifest key, the URL suffix and the local file name; ".temp" is
     * appended while the file is partial.
     */
    public static String file_name_set(NativeActivity activity, String args) {
        debugLog("file_name_set");
        SetFileName(args);

        return "";
    }


    /**
     * Every file name is resolved relative to the app's internal files directory.
     */
    private static File SavePathGet(NativeActivity activity) {
        return activity.getFilesDir();
    }

    private static File FilePathGet(NativeActivity activity, String args) {
        return new File(SavePathGet(activity), args);
    }

    private static boolean FileExists(NativeActivity activity, String args) {
        return FilePathGet(activity, args).exists();
    }

    /**
     * Returns true when the file is already absent, so callers treat "nothing to delete" as
     * success.
     */
    private static boolean FileDelete(NativeActivity activity, String args) {
        File file = FilePathGet(activity, args);
        if (! file.exists()) {
            return true;
        }
        return file.delete();
    }

    /**
     * Removes the destination first because File.renameTo may not replace an existing file;
     * returns false if either the delete or the rename fails.
     */
    private static boolean FileRename(NativeActivity activity, String srcArgs, String destArgs) {
        if (! FileDelete(activity, destArgs)) {
            return false;
        }
        return FilePathGet(activity, srcArgs).renameTo(FilePathGet(activity, destArgs));
    }

    private static long FileSizeGet(NativeActivity activity, String args) {
        return FilePathGet(activity, args).length();
    }

    /**
     * Free space on the files directory's volume, compared in DownloadThread against the bytes the
     * server says it will send.
     */
    private static long FreeSpaceGet(NativeActivity activity) {
        return SavePathGet(activity).getFreeSpace();
    }


    /**
     * Lets the caller locate downloaded files, which all sit directly under this directory.
     */
    public static String file_save_path_get(NativeActivity activity, String args) {
        debugLog("file_save_path_get");
        return SavePathGet(activity).getPath();
    }


    /**
     * Merges every top-level key of the manifest into the map, expecting {"name": {"version": n,
     * "size": n, "crc": "..."}}. Keys whose value is not an object are skipped, and fields that
     * are missing or unconvertible fall back to defaults. Entries missing from the new manifest
     * stay in the map.
     */
    private static void updateFileInfoMap(JSONObject fileInfoJson) {
        debugLog("updateFileInfoMap");
        Iterator<String> keyIter = fileInfoJson.keys();
        while (keyIter.hasNext()) {
            String fileName = keyIter.next();
            debugLog(" file_name: " + fileName);
            JSONObject valueJson;

            try {
                valueJson = fileInfoJson.getJSONObject(fileName);
            } catch (JSONException e) {
                debugLog(" error: JSONException");
                continue;
            }

            int version;
            try {
                version = valueJson.getInt(FILE_INFO_KEY_VERSION);
            } catch (JSONException e) {
                debugLog(" error: JSONException / " + FILE_INFO_KEY_VERSION);
                version = 0;
            }
            long size;
            try {
                size = valueJson.getLong(FILE_INFO_KEY_SIZE);
            } catch (JSONException e) {
                debugLog(" error: JSONException / " + FILE_INFO_KEY_SIZE);
                size = 0;
            }
            String crc;
            try {
                crc = valueJson.getString(FILE_INFO_KEY_CRC);
            } catch (JSONException e) {
                debugLog(" error: JSONException / " + FILE_INFO_KEY_CRC);
                crc = "";
            }

            FileInfo fileInfo;
            // Existing entries are updated in place, so a FileInfo obtained earlier sees the new
            // values.
            if (! _fileInfoMap.containsKey(fileName)) {
                fileInfo = new FileInfo();
            } else {
                fileInfo = _fileInfoMap.get(fileName);
            }

            fileInfo.version = version;
            fileInfo.size = size;
            fileInfo.crc = crc;

            _fileInfoMap.put(fileName, fileInfo);
        }
    }

    /**
     * Returns null for names not in the manifest; the getters below turn that into "0".
     */
    private static FileInfo getFileInfo(String fileName) {
        if (_fileInfoMap.containsKey(fileName)) {
            return _fileInfoMap.get(fileName);
        }
        return null;
    }

    /**
     * Returns the version as a decimal string, or "0" when the name is not in the manifest.
     */
    public static String file_info_version_get(NativeActivity activity, String args){
        int version = 0;
        FileInfo fileInfo = getFileInfo(args);
        if (fileInfo != null) {
            version = fileInfo.version;
        }
        return String.valueOf(version);
    }

    public static String file_info_size_get(NativeActivity activity, String args){
        long size = 0;
        FileInfo fileInfo = getFileInfo(args);
        if (fileInfo != null) {
            size = fileInfo.size;
        }
        return String.valueOf(size);
    }


    /**
     * File.length returns 0 for a missing file, so "0" covers both an empty file and no file.
     */
    public static String file_size_get(NativeActivity activity, String args) {
        debugLog("file_size_get");
        return String.valueOf(FileSizeGet(activity, args));
    }


    public static String download_status_get(NativeActivity activity, String args) {
        return String.valueOf(GetDownloadStatus());
    }

    public static String download_error_get(NativeActivity activity, String args) {
        return String.valueOf(GetDownloadError());
    }

    public static String download_error_code_get(NativeActivity activity, String args) {
        return String.valueOf(GetDownloadErrorCode());
    }

    /**
     * String.valueOf on the fraction gives text such as "0.25", not "25".
     */
    public static String download_percent_get(NativeActivity activity, String args) {
        return String.valueOf(GetDownloadPercent());
    }


    /**
     * Downloads the whole manifest into memory, parses it as one JSON object and merges it into
     * the map; the status becomes SUCCESS only after the merge.
     */
    static class DownloadFileInfoThread extends Thread {
        private static final int TIMEOUT_MILLI_SEC = 1000 * TIMEOUT_DOWNLOAD_FILE_INFO;

        private HttpURLConnection _urlConnection;
        private BufferedInputStream _inputStream;
        private ByteArrayOutputStream _receivedData;

        public DownloadFileInfoThread() {
            _urlConnection = null;
            _inputStream = null;
            _receivedData = null;
        }

        /**
         * Each helper skips null fields and nulls what it closes, so this can run from finally no
         * matter which step failed.
         */
        private void finishConnect() {
            debugLog("finishConnect");
            releaseData();
            closeInputStream();
            closeConnection();
        }

        private void releaseData() {
            debugLog("releaseData");
            if (_receivedData != null) {
                try {
                    _receivedData.flush();
                    _receivedData.close();
                } catch (Exception e) {
                    debugLog(" exception: " + e);
                    e.printStackTrace();
                } finally {
                    _receivedData = null;
                }
            }
        }

        private void closeInputStream() {
            debugLog("closeInputStream");
            if (_inputStream != null) {
                try {
                    _inputStream.close();
                } catch (Exception e) {
                    debugLog(" exception: " + e);
                    e.printStackTrace();
                } finally {
                    _inputStream = null;
                }
            }
        }

        private void closeConnection() {
            debugLog("closeConnection");
            if (_urlConnection != null) {
                _urlConnection.disconnect();
                _urlConnection = null;
            }
        }

        @Override
        public void run() {
            debugLog("DownloadFileInfoThread run");
            JSONObject fileInfoJson = null;
            try {
                final URL url = new URL(GetFileInfoURL());
                debugLog(" url: " + url);
                _urlConnection = (HttpURLConnection) url.openConnection();
                _urlConnection.setConnectTimeout(DownloadFileInfoThread.TIMEOUT_MILLI_SEC);
                _urlConnection.setReadTimeout(DownloadFileInfoThread.TIMEOUT_MILLI_SEC);

                // getResponseCode sends the request; any status other than 200 is reported as
                // FAILED_ACCESS with code -101.
                int repCode = _urlConnection.getResponseCode();
                debugLog(" status code: " + repCode);
                if (repCode == HttpURLConnection.HTTP_OK) {
                    debugLog(" status success.");
                    // Only logged; the loop below reads until the end of the stream, so a missing
                    // length (-1) does no harm.
                    long totalSize = _urlConnection.getContentLength();
                    debugLog(" size: " + totalSize);

                    _inputStream = new BufferedInputStream(_urlConnection.getInputStream());
                    _receivedData = new ByteArrayOutputStream();

                    byte buf[] = new byte[8192];

                    for (int size = _inputStream.read(buf); size != -1; size = _inputStream.read(buf)) {
                        debugLog(" received bytes: " + size);
                        _receivedData.write(buf, 0, size);
                    }

                    // Decoded with the platform's default charset before parsing.
                    fileInfoJson = new JSONObject(new String(_receivedData.toByteArray()));
                } else {
                    debugLog(" status failed.");
                    SetDownloadStatus(DL_STATUS_ERROR);
                    SetDownloadError(DL_ERROR_FAILED_ACCESS);
                    SetDownloadErrorCode(-101);
                }
            } catch (MalformedURLException e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_OTHER);
                SetDownloadErrorCode(-102);
            } catch (IOException e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_FAILED_IO);
                SetDownloadErrorCode(-103);
            } catch (JSONException e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_OTHER);
                SetDownloadErrorCode(-104);
            } catch (Exception e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_OTHER);
                SetDownloadErrorCode(-105);
            } finally {
                finishConnect();
            }

            // Catches any path that produced no JSON without already reporting an error, marking
            // it -106.
            if (fileInfoJson == null) {
                if (GetDownloadStatus() != DL_STATUS_ERROR) {
                    SetDownloadStatus(DL_STATUS_ERROR);
                    SetDownloadError(DL_ERROR_OTHER);
                    SetDownloadErrorCode(-106);
                }
                return;
            }

            // The merge comes before SUCCESS so a poller that sees SUCCESS can read the new
            // entries at once.
            updateFileInfoMap(fileInfoJson);
            SetDownloadStatus(DL_STATUS_SUCCESS);
            SetDownloadError(DL_ERROR_NONE);
        }
    }

    /**
     * Busy-waits on the calling thread until the previous manifest thread ends, then resets
     * status, error, code and percent before starting a new one.
     */
    public static String download_exec_file_info(NativeActivity activity, String args) {
        debugLog("download_exec_file_info");
        if (_downloadFileInfoThread != null) {
            while (_downloadFileInfoThread.isAlive()) { }
            _downloadFileInfoThread = null;
        }

        SetDownloadStatus(DL_STATUS_INIT);
        SetDownloadError(DL_ERROR_NONE);
        SetDownloadErrorCode(0);
        SetDownloadPercent(0.0);

        _downloadFileInfoThread = new DownloadFileInfoThread();
        _downloadFileInfoThread.start();
        return "";
    }


    /**
     * Guards against division by zero when the manifest size was 0; e.g. 512 of 2048 bytes gives
     * 0.25.
     */
    private static void updateDownloadPercent() {
        SetDownloadPercent((GetByteTotal() != 0) ? (double) GetByteLoaded() / GetByteTotal() : 0.0);
    }


    /**
     * Downloads GetBaseURL()+name into name.temp, resuming with a Range request when the temp file
     * already has bytes. It keeps one CRC32 across the whole file and renames the temp file to the
     * final name only when the checksum string equals the manifest's.
     */
    static class DownloadThread extends Thread {
        private static final int TIMEOUT_MILLI_SEC = 1000 * TIMEOUT_DOWNLOAD_FILE;

        private NativeActivity _activity;

        private HttpURLConnection _urlConnection;
        private BufferedInputStream _inputStream;
        private BufferedOutputStream _outputStream;

        DownloadThread(NativeActivity activity) {
            super();
            _activity = activity;
            _urlConnection = null;
            _inputStream = null;
            _outputStream = null;
        }

        private void finishConnect() {
            debugLog("finishConnect");
            closeOutputStream();
            closeInputStream();
            closeConnection();
        }

        private void closeOutputStream() {
            debugLog("closeOutputStream");
            if (_outputStream != null) {
                try {
                    _outputStream.flush();
                    _outputStream.close();
                } catch (Exception e) {
                    debugLog(" exception: " + e);
                    e.printStackTrace();
                } finally {
                    _outputStream = null;
                }
            }
        }

        private void closeInputStream() {
            debugLog("closeInputStream");
            if (_inputStream != null) {
                try {
                    _inputStream.close();
                } catch (Exception e) {
                    debugLog(" exception: " + e);
                    e.printStackTrace();
                } finally {
                    _inputStream = null;
                }
            }
        }

        private void closeConnection() {
            debugLog("closeConnection");
            if (_urlConnection != null) {
                _urlConnection.disconnect();
                _urlConnection = null;
            }
        }


        /**
         * Rebuilds the checksum of an existing partial file by reading it in 1 MiB blocks,
         * updating the percent so the caller sees progress during the rescan. Read errors are only
         * logged, so the result then covers only the bytes read before the failure.
         */
        private synchronized CRC32 calcFileCrc(File file) {
            debugLog("calcFileCrc");
            byte buf[] = new byte[1024*1024];
            CRC32 crc = new CRC32();
            crc.reset();
            try {
                long totalBytes = GetByteTotal();
                long bytes = 0;
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), buf.length);
                try {
                    int n = inputStream.read(buf);
                    while (n != -1) {
                        crc.update(buf, 0, n);
                        bytes += n;
                        // Example: 3 MiB scanned of a 10 MiB total shows 0.3.
                        SetDownloadPercent((totalBytes != 0) ? (double) bytes / totalBytes : 0.0);
                        n = inputStream.read(buf);
                    }
                } catch (Exception e) {
                    debugLog(" exception: " + e);
                    e.printStackTrace();
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                debugLog(" exception: " + e);
                e.printStackTrace();
            }
            return crc;
        }


        @Override
        public void run() {
            debugLog("DownloadThread run");
            // The name is read once here, so a file_name_set call during the run does not affect
            // it.
            String fileName      = GetFileName();
            String fileNameTemp  = fileName + TEMP_FILE_EXT;

            debugLog(" tempFileName: " + fileNameTemp);

            // Resume from an existing partial file; reuse the running CRC when it belongs to the same file
            File tempFile = FilePathGet(_activity, fileNameTemp);
            // length() is 0 for a missing file, so a fresh download starts at position 0.
            long filePos = tempFile.length();
            CRC32 fileCrc = null;
            if (filePos > 0) {
                // The running CRC kept in memory only covers the temp file if the previous run was
                // for this same file name and left it set; otherwise the existing bytes are read
                // back from disk to rebuild the checksum before appending.
                if (fileName.equals(GetPrevFileName()) && GetFileCrc() != null) {
                    fileCrc = GetFileCrc();
                } else {
                    fileCrc = calcFileCrc(tempFile);
                }
            } else {
                filePos = 0;
            }
            SetByteLoaded(filePos);

            if (fileCrc == null) {
                fileCrc = new CRC32();
                fileCrc.reset();
            }

            // Published before the request so that, if this run stops partway, the next run for
            // the same name can reuse the checksum, which is republished after every block.
            SetFileCrc(fileCrc);
            SetPrevFileName(fileName);

            // Measured before the request and compared with the length the server sends, which on
            // a 206 response counts only the remaining bytes.
            long freeSpace = FreeSpaceGet(_activity);
            debugLog(" free space: " + freeSpace);
            try {
                final URL url = new URL(GetBaseURL() + fileName);
                debugLog(" url: " + url);
                _urlConnection = (HttpURLConnection) url.openConnection();
                _urlConnection.setConnectTimeout(DownloadThread.TIMEOUT_MILLI_SEC);
                _urlConnection.setReadTimeout(DownloadThread.TIMEOUT_MILLI_SEC);

                // Asks for the rest of the file; e.g. with 4096 bytes on disk the header is
                // "bytes=4096-".
                if (filePos > 0) {
                    _urlConnection.setRequestProperty("Range", "bytes=" + filePos + "-");
                }

                int status = _urlConnection.getResponseCode();
                debugLog(" status code: " + status);

                // Only 200 and 206 continue. On 416 the server cannot serve from filePos, so the
                // temp file and checksum are dropped and the next attempt starts over (-205). Any
                // other status gives -206 and keeps the partial file.
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    debugLog(" status error.");
                    // Range not satisfiable: the partial file is discarded
                    if (status == 416) {
                        FileDelete(_activity, fileNameTemp);
                        SetFileCrc(null);
                        SetDownloadErrorCode(-205);
                    } else {
                        SetDownloadErrorCode(-206);
                    }
                    SetDownloadStatus(DL_STATUS_ERROR);
                    SetDownloadError(DL_ERROR_FAILED_ACCESS);
                    return;
                } else {
                    debugLog(" status ok.");
                    long totalSize = _urlConnection.getContentLength();
                    debugLog(" expected bytes: " + totalSize);

                    // If Content-Length is missing or 0, the X-Content-Length header is used
                    // instead; when that is absent too, totalSize is 0 and the space check below
                    // passes.
                    if (totalSize <= 0) {
                        totalSize = _urlConnection.getHeaderFieldInt("X-Content-Length", 0);
                    }

                    // With a Content-Range header the server must resume exactly at filePos:
                    // "bytes 4096-9999/10000" passes when filePos is 4096. A different start or an
                    // unparseable header fails with -201 and keeps the temp file.
                    if (filePos > 0) {
                        String contentRange = _urlConnection.getHeaderField("Content-Range");
                        if (contentRange != null) {
                            Pattern pattern = Pattern.compile("bytes +([0-9]+)-([0-9]+)/([0-9*]+)");
                            Matcher matcher = pattern.matcher(contentRange);
                            if (! matcher.find() || matcher.groupCount() != 3 || Integer.parseInt(matcher.group(1)) != filePos) {
                                SetDownloadStatus(DL_STATUS_ERROR);
                                SetDownloadError(DL_ERROR_FAILED_ACCESS);
                                SetDownloadErrorCode(-201);
                                return;
                            }
                        } else {
                            // Server ignored the range request and sends the whole file
                            filePos = 0;
                            // Position and checksum restart, and the output stream opened below
                            // overwrites the temp file because append is false when filePos is 0.
                            SetByteLoaded(0);
                            fileCrc.reset();
                        }
                    }

                    if (totalSize <= freeSpace) {
                        byte buf[] = new byte[1024*1024];
                        _inputStream = new BufferedInputStream(_urlConnection.getInputStream(), buf.length);
                        // Appends when resuming and overwrites otherwise, so file contents and
                        // checksum start from the same point.
                        _outputStream = new BufferedOutputStream(new FileOutputStream(tempFile, filePos > 0), buf.length);

                        // Each block is written, folded into the checksum, published and counted
                        // in turn, so after an interruption _fileCrc covers the bytes handed to
                        // the output stream, which finishConnect flushes.
                        for (int size = _inputStream.read(buf); size != -1; size = _inputStream.read(buf)) {
                            debugLog(" received bytes: " + size);
                            _outputStream.write(buf, 0, size);
                            fileCrc.update(buf, 0, size);
                            SetFileCrc(fileCrc);
                            filePos += size;
                            SetByteLoaded(filePos);
                            updateDownloadPercent();
                        }

                        // ENGLISH locale keeps the upper-casing independent of the device
                        // language; e.g. a CRC of 0xABC yields "ABC".
                        String fileCrcStr = Long.toHexString(fileCrc.getValue()).toUpperCase(Locale.ENGLISH);
                        FileInfo fileInfo = getFileInfo(fileName);
                        debugLog(" fileCrc: " + fileCrcStr + ", checkCrc: " + fileInfo.crc);
                        if (fileCrcStr.equals(fileInfo.crc)) {
                            // A failed rename (-203) keeps the temp file; a checksum mismatch
                            // (-204) deletes it so the next attempt starts from byte 0.
                            if (! FileRename(_activity, fileNameTemp, fileName)) {
                                SetDownloadStatus(DL_STATUS_ERROR);
                                SetDownloadError(DL_ERROR_FAILED_IO);
                                SetDownloadErrorCode(-203);
                            }
                        } else {
                            FileDelete(_activity, fileNameTemp);
                            SetDownloadStatus(DL_STATUS_ERROR);
                            SetDownloadError(DL_ERROR_NOT_MATCHED_CRC);
                            SetDownloadErrorCode(-204);
                        }
                        // Cleared after either outcome so a later run for this name does not reuse
                        // the checksum of a finished file.
                        SetFileCrc(null);
                    } else {
                        // Not enough space (-202) keeps both the partial file and the published
                        // checksum for a later resume.
                        SetDownloadStatus(DL_STATUS_ERROR);
                        SetDownloadError(DL_ERROR_NOT_ENOUGH_SPACE);
                        SetDownloadErrorCode(-202);
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_OTHER);
                SetDownloadErrorCode(-207);
                return;
            } catch (IOException e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_FAILED_IO);
                SetDownloadErrorCode(-208);
                return;
            } catch (Exception e) {
                debugLog(" exception: " + e);
                SetDownloadStatus(DL_STATUS_ERROR);
                SetDownloadError(DL_ERROR_FAILED_CONNECT);
                SetDownloadErrorCode(-209);
                return;
            } finally {
                // Runs even after the early returns above, so streams and the connection are
                // closed on every path.
                finishConnect();
            }

            // Reached after a rename or CRC failure too, so the status check keeps those errors
            // from being overwritten.
            if (GetDownloadStatus() != DL_STATUS_ERROR) {
                SetDownloadStatus(DL_STATUS_SUCCESS);
                SetDownloadError(DL_ERROR_NONE);
            }
        }
    }

    /**
     * Busy-waits for the previous download thread, resets status, and takes the expected total
     * from the manifest entry for the current file name. download_exec_file_info must therefore
     * have loaded that entry first. Byte counts start at 0 here, and the thread raises them to the
     * resumed position.
     */
    public static String download_exec(NativeActivity activity, String args) {
        debugLog("download_exec");
        if (_downloadThread != null) {
            while (_downloadThread.isAlive()) { }
            _downloadThread = null;
        }

        SetDownloadStatus(DL_STATUS_INIT);
        SetDownloadError(DL_ERROR_NONE);
        SetDownloadErrorCode(0);

        FileInfo fileInfo = getFileInfo(GetFileName());
        SetByteLoaded(0);
        SetByteTotal(fileInfo.size);
        SetDownloadPercent(0.0);

        _downloadThread = new DownloadThread(activity);
        _downloadThread.start();

        return "";
    }
}
