/*
 * Downloads an image over HTTP and stores it in the shared Pictures area: on API 29+ through a
 * MediaStore row, below that as a plain file followed by a media scan. execute reads the URL and
 * optional album and starts the save on Cordova's thread pool at once when no permission is needed
 * or it is already held. Otherwise it parks the request in the three pending fields, asks for the
 * permission and keeps the JS callback open, and onRequestPermissionResult later clears those
 * fields and either fails or starts the same save. doSave reports each early failure with its own
 * error code, and on an exception it removes any partly written output.
 */
package ru.kt.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads an image and saves it into the public Pictures folder.
 *
 * Action "save", args: [url (String), options ({album})].
 *
 * API 29+: saves through MediaStore, no storage permission needed.
 * Below API 29: requests android.permission.WRITE_EXTERNAL_STORAGE before
 *   writing into public Pictures.
 */
public class ImageSaver extends CordovaPlugin {

    /**
     * Request code passed to requestPermission; onRequestPermissionResult ignores results that
     * carry any other code.
     */
    private static final int REQ_PERMISSION = 8744;
    private static final String PERMISSION_WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Holds the one request waiting on the permission dialog. A new request that needs the dialog
     * while one waits is refused with "permission_pending".
     */
    private CallbackContext pendingCallback;
    private String pendingUrl;
    private String pendingAlbum;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (!"save".equals(action)) {
            return false; // unknown action
        }

        // A missing first argument throws JSONException out of execute; a missing options object
        // or "album" key yields an empty album, meaning the image goes straight into Pictures.
        final String url = args.getString(0);
        JSONObject opts = args.optJSONObject(1);
        final String album = (opts != null) ? opts.optString("album", "") : "";

        // API 29+ (Android 10+) works through MediaStore, no storage perms needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || PermissionHelper.hasPermission(this, PERMISSION_WRITE)) {
            runSave(url, album, callbackContext);
            // The real result arrives later from the pool thread through the same callback.
            return true; // async
        }

        // need WRITE_EXTERNAL_STORAGE → ask once, save will run from callback
        if (pendingCallback != null) {
            callbackContext.error("permission_pending");
            return true;
        }
        pendingCallback = callbackContext;
        pendingUrl = url;
        pendingAlbum = album;
        PermissionHelper.requestPermission(this, REQ_PERMISSION, PERMISSION_WRITE);

        // NO_RESULT with keepCallback leaves the JS callback open, so the success or error sent
        // after the permission dialog can still reach it.
        PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
        pending.setKeepCallback(true);
        callbackContext.sendPluginResult(pending);
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_PERMISSION) return;
        if (pendingCallback == null) return;

        // Only the first grant result is checked; a null or empty array counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String url = pendingUrl;
        String album = pendingAlbum;
        // The request is copied to locals and the fields are cleared before saving, so a new
        // request is no longer refused as "permission_pending" while this one runs.
        CallbackContext cb = pendingCallback;
        pendingCallback = null;
        pendingUrl = null;
        pendingAlbum = null;

        if (!granted) {
            cb.error("permission_denied");
            return;
        }
        runSave(url, album, cb);
    }

    private void runSave(final String url, final String album, final CallbackContext callbackContext) {
        // Network and storage I/O run off the thread that called execute.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                doSave(url, album, callbackContext);
            }
        });
    }

    private void doSave(String url, String album, CallbackContext callbackContext) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        // Declared outside the try so the catch block can find and remove partly written output.
        Uri insertedUri = null;
        ContentResolver resolver = null;
        File outFile = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; KinoTeatrRU)");
            conn.connect();

            int code = conn.getResponseCode();
            // Only 200 is accepted; a 404 is reported as "http_404", and other 2xx codes such as
            // 206 are refused as well.
            if (code != HttpURLConnection.HTTP_OK) {
                callbackContext.error("http_" + code);
                return;
            }

            String mime = conn.getContentType();
            if (mime == null || mime.isEmpty()) {
                mime = "image/jpeg";
            }
            // strip params like ; charset=...
            int semi = mime.indexOf(';');
            // For example "image/png; charset=binary" becomes "image/png"; a ';' at index 0 is not
            // stripped.
            if (semi > 0) mime = mime.substring(0, semi).trim();
            String ext = mimeToExt(mime);

            // The file name is built from the current epoch milliseconds plus the extension
            // derived from the MIME type.
            String filename = "kinoteatr_" + System.currentTimeMillis() + "." + ext;
            in = conn.getInputStream();

            Context ctx = cordova.getActivity().getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+ → MediaStore
                String relPath = Environment.DIRECTORY_PICTURES;
                if (album != null && !album.isEmpty()) {
                    // The root-anchored base exists only for the canonical-path check: album
                    // "../x" resolves to "/x", outside "/Pictures", and is refused.
                    File base = new File(File.separator, relPath);
                    if (!isInside(base, new File(base, album))) {
                        callbackContext.error("invalid_album");
                        return;
                    }
                    // For example album "Trips" gives "Pictures/Trips", which is the value used
                    // for RELATIVE_PATH.
                    relPath += File.separator + album;
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relPath);
                // IS_PENDING 1 keeps the row hidden from other apps until it is cleared once the
                // copy has finished.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                resolver = ctx.getContentResolver();
                insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (insertedUri == null) {
                    callbackContext.error("insert_failed");
                    return;
                }
                out = resolver.openOutputStream(insertedUri);
                if (out == null) {
                    callbackContext.error("open_output_failed");
                    return;
                }
                copyStream(in, out);
                out.flush();
                // The stream is closed before the row is published, and out is nulled so the
                // finally block does not close it again.
                try { out.close(); } catch (Exception ignore) {}
                out = null;

                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished image visible in the gallery.
                resolver.update(insertedUri, done, null, null);

                JSONObject res = new JSONObject();
                res.put("uri", insertedUri.toString());
                // On this branch "path" is relative to shared storage, for example
                // "Pictures/Trips/<name>.png", not an absolute path.
                res.put("path", relPath + File.separator + filename);
                callbackContext.success(res);
                return;
            }

            // below API 29 → File API + MediaScanner
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (album != null && !album.isEmpty()) {
                File albumDir = new File(picturesDir, album);
                if (!isInside(picturesDir, albumDir)) {
                    callbackContext.error("invalid_album");
                    return;
                }
                picturesDir = albumDir;
            }
            // mkdirs is tried only when the folder is absent; a failure stops the save before any
            // file is opened.
            if (!picturesDir.exists() && !picturesDir.mkdirs()) {
                callbackContext.error("mkdir_failed");
                return;
            }
            outFile = new File(picturesDir, filename);
            out = new FileOutputStream(outFile);
            copyStream(in, out);
            out.flush();
            try { out.close(); } catch (Exception ignore) {}
            out = null;

            // The scan runs asynchronously with no callback, so success is sent without waiting
            // for the image to be indexed.
            MediaScannerConnection.scanFile(ctx, new String[]{outFile.getAbsolutePath()}, new String[]{mime}, null);

            JSONObject res = new JSONObject();
            res.put("path", outFile.getAbsolutePath());
            callbackContext.success(res);

        } catch (Exception e) {
            // Removes the pending MediaStore row or the file below API 29 if the copy or update
            // threw, so no empty or truncated image is left behind.
            if (insertedUri != null && resolver != null) {
                // A failing delete is ignored so the error callback below is still sent.
                try { resolver.delete(insertedUri, null, null); } catch (Exception ignore) {}
            }
            if (outFile != null) outFile.delete();
            // An exception without a message is reported as "error: null".
            callbackContext.error("error: " + e.getMessage());
        } finally {
            // The finally block also runs after the early returns, so the connection and streams
            // are released on every path.
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (out != null) out.close(); } catch (Exception ignore) {}
            if (conn != null) conn.disconnect();
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        // The loop stops when read returns -1 at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator suffix stops "/Pictures2"
     * from counting as inside "/Pictures", and an album of "." equals the base and is accepted.
     */
    private boolean isInside(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
    }

    /**
     * Matches by substring in a fixed order, so "image/x-png" gives "png"; null or an unrecognised
     * type such as "image/svg+xml" gives "jpg".
     */
    private String mimeToExt(String mime) {
        if (mime == null) return "jpg";
        mime = mime.toLowerCase();
        if (mime.contains("png")) return "png";
        if (mime.contains("webp")) return "webp";
        if (mime.contains("gif")) return "gif";
        if (mime.contains("bmp")) return "bmp";
        if (mime.contains("heic") || mime.contains("heif")) return "heic";
        return "jpg";
    }
}
