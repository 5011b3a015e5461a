/*
 * Callbacks for the download length, byte progress, the finished file or an error code.
 */
package com.evrotro.app.modules.firmware.net;

import java.io.File;

public interface DownloadListener {
    void onError(int errCode);
    void onLength(long length);
    void onProgress(long length, long count);
    void onComplete(File file);
}
