package export;

import java.io.OutputStream;

/**
 * Hears how a CSV export goes. onFailed and onSuccess hand back the stream to close.
 */
public interface ExportCallback {
    void onProgress(int progress, int total);

    void onFailed(OutputStream stream, String errorMessage);

    void onSuccess(OutputStream stream);
}
