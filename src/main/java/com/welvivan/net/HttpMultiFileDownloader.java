/*
 * Downloads a queue of URL and file-name pairs, one after another, into the app's private file
 * storage and reports progress through a FilesDownloadListener. Callers queue entries with
 * setDownloadFileInfo, set the listener, then call startDownload. That runs downloadFiles either
 * on the calling thread or on a new MultiDownloadThread, depending on the ThreadType given to the
 * constructor. A file that already exists locally is resumed with a Range request and opened in
 * append mode. The first failure stops the whole queue with exceptionDownload.
 */
package com.welvivan.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HttpMultiFileDownloader {
    public enum ThreadType {
        NOT_USE_THREAD, USE_THREAD
    }

    /**
     * Called without a null check on every callback, including inside the catch, so
     * setFileDownloadListener must be called before startDownload.
     */
    private FilesDownloadListener filesDownloadListener;
    private Context mContext;
    private ThreadType threadType;
    private ArrayList<FileInfo> mFileInfo;

    public interface FilesDownloadListener {
        void downloadTotalCountSetUp(int count);

        void downloadFileSetUp(int fileSize);

        void downloadedSize(int downloadedSize);

        void completeFileDownload(int statusCode, String url, String fileName);

        void completeAllFilesDownload();

        void exceptionDownload();
    }

    public void setFileDownloadListener(FilesDownloadListener filesDownloadListener) {
        this.filesDownloadListener = filesDownloadListener;
    }

    public HttpMultiFileDownloader(Context context, ThreadType threadType) {
        mContext = context;
        this.threadType = threadType;
        mFileInfo = new ArrayList<FileInfo>();
    }

    /**
     * 다운로드할 파일 정보 추가.
     *
     * @param fileUrl 파일 URL
     * @param fileName 저장할 파일명
     */
    public void setDownloadFileInfo(String fileUrl, String fileName) {
        // Entries are appended in call order and duplicates are kept; downloadFiles walks them in
        // that order.
        mFileInfo.add(new FileInfo(fileUrl, fileName));
    }

    public int getDownloadFileCount() {
        return mFileInfo.size();
    }

    public boolean isAvailableStart() {
        // Entries are never removed, so this stays true after a download has run.
        return mFileInfo.size() > 0 ? true : false;
    }

    /**
     * 다운로드 시작
     */
    public void startDownload() {
        switch (threadType) {
            // Blocks the caller until every file finishes or one fails.
            case NOT_USE_THREAD:
                downloadFiles();
                break;
            case USE_THREAD:
                new MultiDownloadThread().start();
                break;
        }
    }

    /*
     * 파일 다운로드를 별도 쓰레드에서 실행한다.
     */
    private class MultiDownloadThread extends Thread {
        public void run() {
            downloadFiles();
        }
    }

    private void downloadFiles() {
        try {
            /* 다운로드 받을 파일 개수 설정 */
            filesDownloadListener.downloadTotalCountSetUp(mFileInfo.size());

            for (int i = 0; i < mFileInfo.size(); i++) {
                String fileUrl = mFileInfo.get(i).getFileUrl();
                String fileName = mFileInfo.get(i).getFileName();
                URL url = new URL(fileUrl);
                boolean isAppendingFile = existFile(fileName);
                HttpURLConnection httpConnection = (HttpURLConnection) url
                        .openConnection();

                /* 로컬에 파일이 있는 경우 이어 받도록 설정 */
                if (isAppendingFile) {
                    // The Range start is the current private-file size, so 2048 bytes on disk
                    // gives "bytes=2048-"; a 200 reply clears the flag below so MODE_PRIVATE
                    // truncates and rewrites the file.
                    httpConnection.setRequestProperty("Range", String.format(
                                    "bytes=%s-",
                                    Long.toString(mContext.getFileStreamPath(fileName)
                                            .length())));
                }

                httpConnection.setRequestMethod("GET");
                httpConnection.setDoOutput(false);
                httpConnection.connect();
                // A server that ignores the Range answers 200 with the whole file: write it anew.
                isAppendingFile = isAppendingFile
                        && httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

                InputStream input = httpConnection.getInputStream();
                FileOutputStream output = mContext.openFileOutput(fileName,
                        isAppendingFile ? Context.MODE_APPEND : Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int len;
                long current = 0;
                int totalSize, urlContentLength;

                urlContentLength = httpConnection.getContentLength();

                if (isAppendingFile) {
                    // Starting from the on-disk size makes downloadedSize count from the file
                    // start; with 3000 remaining and 2048 on disk, downloadFileSetUp receives
                    // 5048.
                    current = mContext.getFileStreamPath(fileName).length();
                    // 이어받기 상태인 경우 현재 파일 크기와 연결 파일 크기를 더해줌.
                    totalSize = (int) (urlContentLength + current);
                } else {
                    // 처음 받는 경우 연결 파일 크기만 사용함.
                    totalSize = urlContentLength;
                }

                /* 파일 다운로드 설정 */
                filesDownloadListener.downloadFileSetUp(totalSize);

                // 다운로드 시작
                while ((len = input.read(buffer)) != -1) {
                    try {
                        // An interrupt of the running thread surfaces here, closes both streams,
                        // reports exceptionDownload and abandons the remaining files, keeping the
                        // partial file for a later resume.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.d("test", "Thread Interrupted");
                        output.close();
                        input.close();
                        filesDownloadListener.exceptionDownload();
                        return;
                    }
                    current += len;
                    filesDownloadListener.downloadedSize((int) current);
                    output.write(buffer, 0, len);
                }

                output.close();
                input.close();
                // The first argument is the index plus two, so the first file reports 2 and the
                // third reports 4.
                filesDownloadListener.completeFileDownload(
                        i + 2, fileUrl, fileName);
            }
            filesDownloadListener.completeAllFilesDownload();
        } catch (Exception e) {
            // An exception on any file ends the loop; files already completed stay reported and
            // later ones are not attempted.
            e.printStackTrace();
            filesDownloadListener.exceptionDownload();
        }
    }

    /**
     * 해당 파일이 존재하는 지 확인
     *
     * @return 파일 존재 여부
     */
    public boolean existFile(String fileName) {
        // Looks in the same private directory that openFileOutput writes to.
        File file = mContext.getFileStreamPath(fileName);
        return file.exists();
    }

    private class FileInfo {
        private String mFileUrl;
        private String mFileName;

        public FileInfo(String fileUrl, String fileName) {
            mFileUrl = fileUrl;
            mFileName = fileName;
        }

        public String getFileUrl() {
            return mFileUrl;
        }

        public String getFileName() {
            return mFileName;
        }
    }
}
