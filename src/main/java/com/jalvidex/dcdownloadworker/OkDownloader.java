/*
 * Downloads one URL to a file with resume support, writing into savePath plus ".part" and copying
 * it to savePath when done. Prepare must run before Request: it stores the target and takes the
 * offset to resume at from an existing temp file. Request sends an asynchronous OkHttp call with a
 * Range header from that offset and writes the body at that offset. It reports cancellation,
 * failure or success to the OkDownloadListener under the unique id.
 */
package com.jalvidex.dcdownloadworker;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkDownloader {
    /**
     * Expected size of the finished file. It is 0 until the first successful response with a known
     * length sets it; after that, later responses on this instance change neither it nor the
     * file's size.
     */
    private long mTotalLength;
    private String mUniqueId;
    private long mFileSize;
    private String mDownloadUrl;
    private String mSavePath;
    /**
     * Offset to request from and to write at. It grows as bytes are written, and after each
     * successful response it is set to where writing stopped.
     */
    private long mAlreadyDownloadLength;
    private final String TEMP_FILE_SUFFIX = ".part";

    public OkDownloader() {
        mTotalLength = 0;
    }

    public long GetDownloadedBytes() {
        return mAlreadyDownloadLength;
    }

    public String GetUniqueId() {
        return mUniqueId;
    }

    public long GetFileSize() {
        return mFileSize;
    }

    /**
     * Resuming is tried only when fileSize is at least breakpointResumeFileSize; otherwise the
     * offset keeps its old value, which is 0 on a fresh instance. Example: fileSize 5000 with a
     * 1000-byte temp file gives an offset of 1000.
     */
    public void Prepare(String uniqueIdentifier, String downloadUrl, String savePath, long breakpointResumeFileSize, long fileSize) {
        this.mUniqueId = uniqueIdentifier;
        this.mFileSize = fileSize;
        this.mDownloadUrl = downloadUrl;
        this.mSavePath = savePath;
        // The temp file's length only counts as progress when it is no larger than fileSize, so
        // an oversized file leaves the previous value unchanged.
        if (fileSize >= breakpointResumeFileSize) {
            File dest = new File(savePath + TEMP_FILE_SUFFIX);
            if (dest.exists()) {
                final long length = dest.length();
                if (length <= fileSize) {
                    mAlreadyDownloadLength = length;
                }
            }
        }
    }

    public void Request(OkHttpClient client, OkDownloadListener callback) {
        // With offset 1000 the header is "bytes=1000-", asking for everything from byte 1000 on;
        // the unique id is the request tag.
        Request request = new Request.Builder()
                .url(mDownloadUrl)
                .header("RANGE", "bytes=" + mAlreadyDownloadLength + "-")
                .tag(mUniqueId)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // A call cancelled through OkHttp also arrives here, so it is reported as
                    // cancelled rather than as a failure with code -1.
                    if (call.isCanceled()) {
                        callback.onDownloadCanceled(mUniqueId);
                    } else {
                        callback.onDownloadFailed(mUniqueId, -1, e.toString());
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String errorMessage = "";
                try (ResponseBody responseBody = response.body()) {
                    // Non-2xx replies, such as 416 for a range past the end of the resource, are
                    // reported with their HTTP code and message; try-with-resources closes the
                    // body in every case.
                    if (!response.isSuccessful()) {
                        if (callback != null) {
                            callback.onDownloadFailed(mUniqueId, response.code(), response.message());
                        }
                    } else {
                        final String tempPath = mSavePath + TEMP_FILE_SUFFIX;
                        isExistDir(tempPath);
                        InputStream is = responseBody.byteStream();
                        RandomAccessFile randomAccessFile = new RandomAccessFile(tempPath, "rw");
                        // A server that ignores the Range header sends the whole file (200, not
                        // 206), so it is written from the start.
                        if (response.code() != 206) {
                            mAlreadyDownloadLength = 0;
                        }
                        // The temp file is sized only on the first response of this instance, and
                        // only when the length is known. With a Range request, contentLength is the
                        // length of the remaining part, so the offset is added to it.
                        if (mTotalLength == 0 && responseBody.contentLength() >= 0) {
                            // Example: offset 1000 with a 206 body of 4000 bytes gives 5000. A 200
                            // body of 5000 bytes gives 0 + 5000, since the offset was reset just
                            // above.
                            mTotalLength = mAlreadyDownloadLength + responseBody.contentLength();
                            randomAccessFile.setLength(mTotalLength); //création du fichier complet
                        }
                        if (mAlreadyDownloadLength != 0) {
                            randomAccessFile.seek(mAlreadyDownloadLength);// écriture du fichier à la suite de la partie déjà téléchargé (si y'en a une)
                        }
                        byte[] buffer = new byte[2048];
                        int len;
                        try {
                            // Each chunk of up to 2048 bytes advances the offset, so
                            // GetDownloadedBytes shows progress while the body is read.
                            while ((len = is.read(buffer)) != -1) {
                                randomAccessFile.write(buffer, 0, len);
                                mAlreadyDownloadLength += len;
                            }
                            Path source = Paths.get(tempPath);
                            Path dest = Paths.get(mSavePath);
                            // An older file at savePath is replaced.
                            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
                            // Once the temp file is gone, a later Prepare for the same path finds
                            // nothing to resume.
                            Files.deleteIfExists(source);
                        } catch (Exception e) {
                            errorMessage = e.toString();
                            Log.e(DcUtil.TAG, "onResponseException:" + e.toString());
                        } finally {
                            // The file pointer is the count of bytes actually written, so after a
                            // read or copy error a new Request on this instance resumes from
                            // there; such an error is reported with code -2.
                            mAlreadyDownloadLength = randomAccessFile.getFilePointer();
                            randomAccessFile.close();
                            is.close();
                            if (callback != null) {
                                if (!errorMessage.isEmpty()) {
                                    callback.onDownloadFailed(mUniqueId, -2, errorMessage);
                                } else {
                                    callback.onDownloadSuccess(mUniqueId);
                                }

                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Makes the temp file's missing parent directories. The file itself is created here only when
     * those directories were just made; otherwise RandomAccessFile in "rw" mode creates it.
     */
    private void isExistDir(String saveDir) throws IOException {
        File downloadFile = new File(saveDir);
        if (downloadFile.isDirectory())
            downloadFile.mkdirs();
        else if (downloadFile.getParentFile().mkdirs())
            downloadFile.createNewFile();
    }
}
