/*
 * Downloads one HTTP file at a time into a local directory on a background thread and reports
 * progress to an Android Handler as messages keyed by the int constants below. startDownload
 * creates a DownloadThread. Its run method takes the file name from the URL path and checks
 * whether that name already exists in the directory; if it does, it asks the server for only the
 * remaining bytes with a Range header. It then copies 1024-byte chunks to disk, sending
 * PROGRESS_SETUP once, PROGRESS_CHANGE per chunk, and finally PROGRESS_DISMISSION and
 * FILE_DOWNLOAD_COMPLETED. stopDownload interrupts a live thread, which notices it at the short
 * sleep taken before each chunk is written.
 */
package com.welvivan.net;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFileDownloader {
    public static final int PROGRESS_DIALOG = 0;
    public static final int PROGRESS_SETUP = 1;
    public static final int PROGRESS_CHANGE = 2;
    public static final int PROGRESS_DISMISSION = 3;
    public static final int FILE_EXIST = 4;
    public static final int FILE_DOWNLOAD_COMPLETED = 5;
    public static final int TRANSPARENT_DIALOG = 6;
    /**
     * Ends with a slash, which the completion message depends on: it reports m_localPath +
     * fileName by plain concatenation, while the file itself is written through new File(dir,
     * fileName).
     */
    private final String DEFAULT_DOWNLOAD_PATH = Environment
            .getExternalStorageDirectory() + "/download/";    // 기본 설치 디렉토리
    private String m_localPath;    // 로컬 저장소 경로
    /**
     * Holds only the most recently started thread, so stopDownload reaches just that one; an
     * earlier download keeps running after startDownload is called again.
     */
    private DownloadThread downloadThread;

    public HttpFileDownloader() {
        m_localPath = DEFAULT_DOWNLOAD_PATH;
    }

    public HttpFileDownloader(String path) {
        m_localPath = path;
    }

    /**
     * True when an entry's trimmed name equals fileName; a missing directory is created with
     * mkdir, which makes only the last level, and false is returned so a fresh download follows.
     */
    private boolean isExistFile(File dir, String fileName) {
        File[] files;
        if (dir.exists()) {
            files = dir.listFiles();
            for (File file : files) {
                if (file.getName().trim().equals(fileName)) {
                    return true;
                }
            }
            return false;
        } else {
            dir.mkdir();
            return false;
        }
    }

    /**
     * 다운로드 시작. 파일이 존재하면 이어서 받기를 한다.
     * @see private class DownloadThread.
     * @param handler 다운로드 핸들러
     * @param url 파일명을 포함한 URL
     */
    public void startDownload(Handler handler, String url) {
        downloadThread = new DownloadThread(handler, url);
        downloadThread.start();
    }

    public void stopDownload() {
        Log.d("test", "stop Download");
        if (downloadThread != null && downloadThread.isAlive()) {
            // Network reads are not cut short; run sees the interrupt at its next Thread.sleep,
            // which throws at once when the interrupt flag is already set.
            downloadThread.interrupt();
            Log.d("test", "interrupt download");
        }
    }

    /**
     * 파일 다운 로드를 위한 쓰레드. 파일이 존재하면 이어받기 존재하지 않는 파일인 경우 처음부터 다운 받도록 구현. 다운로드 완료시 파일 경로를 다운로드
     * 완료 핸들러에 메세지로 전달함.
     */
    private class DownloadThread extends Thread {
        Handler mHandler;
        String mUrl;

        /**
         * Constructor
         *
         * @param handler
         *            핸들러 객체
         * @param url
         *            파일명을 포함한 URL
         */
        public DownloadThread(Handler handler, String url) {
            mHandler = handler;
            mUrl = url;
        }

        public void run() {
            boolean isAppendingFile;

            try {
                URL url = new URL(mUrl);
                String[] path = url.getPath().split("/");
                String encodedFileName = path[path.length - 1];
                // %20 is removed rather than decoded, so a path ending in my%20doc.pdf is saved as
                // mydoc.pdf.
                String fileName = encodedFileName.replace("%20", "");    // 인코딩된 공백 제거
                /* local 저장소 디렉터리, 파일 생성 */
                File dir = new File(m_localPath);
                File outputFile = new File(dir, fileName);
                isAppendingFile = isExistFile(dir, fileName);
                HttpURLConnection httpConnection = (HttpURLConnection) url
                        .openConnection();

                // 파일이 존재한다면 이어 받기 설정
                if (isAppendingFile) {
                    // Requests bytes from the current local length onward: a 4096-byte partial
                    // file yields "bytes=4096-".
                    httpConnection.setRequestProperty("Range", String.format(
                                    "bytes=%s-", Long.toString(outputFile.length())));
                }

                httpConnection.setRequestMethod("GET");
                httpConnection.setDoOutput(false);
                httpConnection.connect();
                // A server that ignores the Range answers 200 with the whole file: write it anew.
                isAppendingFile = isAppendingFile
                        && httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK;
                FileOutputStream output;
                InputStream input;
                long current = 0;
                byte[] buffer = new byte[1024];
                int len;
                int totalSize, urlContentLength;    // 파일 전체 크기

                // For a resumed request this is the length of the remaining part, so the total
                // adds the local length: 6000 remaining plus 4096 on disk gives a PROGRESS_SETUP
                // total of 10096. The int casts cap sizes that progress can report.
                urlContentLength = httpConnection.getContentLength();

                // 이어받기 상태인 경우 현재 파일 크기와 연결 파일 크기를 더해줌.
                totalSize = isAppendingFile
                        ? (int)(urlContentLength + outputFile.length())
                        : urlContentLength;

                if (isAppendingFile) {
                    // With no remaining length the local file is taken as complete: nothing is
                    // written and the handler receives dismissal, completion with the path, then
                    // FILE_EXIST, in that order.
                    if (urlContentLength <= 0) {
                        /*
                         * 이어받을 내용이 없으면 이미 받은 파일로 보고 다운로드를 종료한다.
                         */
                        mHandler.sendMessage(mHandler
                                .obtainMessage(PROGRESS_DISMISSION));
                        mHandler.sendMessage(mHandler.obtainMessage(
                                        FILE_DOWNLOAD_COMPLETED, m_localPath + fileName));
                        mHandler.sendMessage(mHandler
                                .obtainMessage(FILE_EXIST));
                        return;
                    }
                }

                mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_SETUP,
                        totalSize, 0));

                if (isAppendingFile) {
                    output = new FileOutputStream(outputFile, true);
                    input = httpConnection.getInputStream();
                    current = outputFile.length();

                    while ((len = input.read(buffer)) != -1) {
                        try {
                            // The 10 ms pause per chunk is where an interrupt is caught; the
                            // partial file is kept, so a later startDownload resumes from it.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            output.close();
                            input.close();
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(PROGRESS_DISMISSION));
                            return;
                        }
                        current += len;
                        mHandler.sendMessage(mHandler.obtainMessage(
                                        PROGRESS_CHANGE, (int)current, 0));
                        output.write(buffer, 0, len);
                    }
                    output.close();
                    input.close();
                } else {
                    // Without append mode any existing file is truncated, which a 200 reply to a
                    // Range request needs because the whole body follows.
                    output = new FileOutputStream(outputFile);
                    input = httpConnection.getInputStream();

                    while ((len = input.read(buffer)) != -1) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException exception) {
                            Log.d("test", "Thread Interrupted");
                            output.close();
                            input.close();
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(PROGRESS_DISMISSION));
                            return;
                        }
                        current += len;
                        mHandler.sendMessage(mHandler.obtainMessage(
                                        PROGRESS_CHANGE, (int) current, 0));
                        output.write(buffer, 0, len);
                    }

                    output.close();
                    input.close();
                }
                mHandler.sendMessage(mHandler
                        .obtainMessage(PROGRESS_DISMISSION));
                mHandler.sendMessage(mHandler.obtainMessage(
                                FILE_DOWNLOAD_COMPLETED, m_localPath + fileName));
            } catch (Exception e) {
                // Any failure only dismisses progress and never sends FILE_DOWNLOAD_COMPLETED, so
                // a receiver must read dismissal without completion as failure.
                e.printStackTrace();
                Log.d("test", "finish exception thread");
                mHandler.sendMessage(mHandler
                        .obtainMessage(PROGRESS_DISMISSION));
            }
        }
    }
}
