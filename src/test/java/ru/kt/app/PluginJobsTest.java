/*
 * Robolectric tests that start MainActivity, take its Cordova PluginManager from the web view and
 * call the ImageSaver, InstallerInfo and VpnDetector plugins through execute, as the JavaScript
 * bridge does. A local HttpServer serves the IMAGE bytes at /poster.png, so downloads need no
 * network. Each call gets its own Answers, whose queue lets the test wait for answers sent from
 * another thread. start builds the activity and server before each test; stop shuts the server and
 * restores SDK_INT, which one test lowers.
 */
package ru.kt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private MainActivity activity;
    /**
     * Taken from the activity's web view in start; tests reach the plugins only through it.
     */
    private PluginManager plugins;
    private HttpServer server;
    /**
     * Built after server.start, so it holds the port the system picked for port 0.
     */
    private String imageUrl;

    /** Records what a plugin answers; ImageSaver answers from Cordova's thread pool. */
    private static class Answers extends CallbackContext {
        /**
         * Unbounded, so sendPluginResult never blocks the sending thread, and results come out in
         * the order sent.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Answers() {
            // The web view is null, but sendPluginResult is overridden, so results are queued here
            // instead of going to JavaScript.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult next() throws InterruptedException {
            // On a ten-second timeout poll gives null and the assert fails the test rather than
            // letting it hang.
            PluginResult result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }

        JSONObject succeeded() throws Exception {
            PluginResult result = next();
            // getStatus is the enum's ordinal, hence OK.ordinal(); the message is the failure
            // text, showing what came back instead.
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            return new JSONObject(result.getMessage());
        }

        String failed() throws InterruptedException {
            PluginResult result = next();
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            // Failures come as plain strings such as permission_denied or http_404, read with
            // getStrMessage.
            return result.getStrMessage();
        }
    }

    @Before
    public void start() throws Exception {
        // setup runs the lifecycle through resume, so Cordova has built its web view and loaded
        // the plugins from config.xml.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a field of CordovaActivity, read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        plugins = appView.getPluginManager();

        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path but /poster.png gets 404, and a length of -1 means no body is sent.
            boolean found = exchange.getRequestURI().getPath().equals("/poster.png");
            // The header carries a charset parameter, while saveWritesThroughMediaStore expects
            // the stored MIME type to be plain image/png.
            exchange.getResponseHeaders().set("Content-Type", "image/png; charset=binary");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? IMAGE.length : -1);
            if (found) exchange.getResponseBody().write(IMAGE);
            exchange.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";
    }

    @After
    public void stop() {
        server.stop(0);
        // SDK_INT is static and outlives a test, so without this every later test would run as API
        // 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    private Answers exec(String service, String action, JSONArray args) throws Exception {
        Answers answers = new Answers();
        // execute returns false for an action the plugin doesn't know, so a misspelled action
        // fails here before any answer is awaited.
        assertTrue(plugins.getPlugin(service).execute(action, args, answers));
        return answers;
    }

    private Answers save(String url, String album) throws Exception {
        JSONArray args = new JSONArray().put(url);
        // With album null the options object is left out, which checks the default folder
        // Pictures.
        if (album != null) args.put(new JSONObject().put("album", album));
        return exec("ImageSaver", "save", args);
    }

    @Test
    public void startLoadsEachPluginFromConfigXml() {
        for (Class<?> plugin : new Class<?>[] {ImageSaver.class, InstallerInfo.class, VpnDetector.class}) {
            // The service name asked for is the class's simple name, so this passes only if
            // config.xml maps each name to that class.
            Object loaded = plugins.getPlugin(plugin.getSimpleName());
            System.out.println("MainActivity started; plugin " + plugin.getSimpleName() + " -> " + loaded);
            assertSame(plugin, loaded.getClass());
        }
    }

    @Test
    public void saveWritesThroughMediaStore() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getApplicationContext().getContentResolver());
        // The test expects the first insert to come back with id 1, so writes to that URI are
        // caught in written.
        Uri first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(first, written);

        JSONObject saved = save(imageUrl, "Posters").succeeded();

        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        String name = inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        // For example kinoteatr_42.png: the prefix, digits, then .png.
        assertTrue(name, name.matches("kinoteatr_\\d+\\.png"));
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Posters", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row must be inserted with IS_PENDING 1, and the first update must set it to 0 after
        // the bytes are written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // ISO-8859-1 maps each byte to one char, so comparing the strings compares the bytes one
        // for one.
        assertEquals(new String(IMAGE, "ISO-8859-1"), written.toString("ISO-8859-1"));
        assertEquals(first.toString(), saved.getString("uri"));
        // path is RELATIVE_PATH joined to the display name, e.g.
        // Pictures/Posters/kinoteatr_42.png.
        assertEquals("Pictures/Posters/" + name, saved.getString("path"));

        save(imageUrl, null).succeeded();
        assertEquals("Pictures", resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void belowApi29SaveWaitsForTheStoragePermission() throws Exception {
        // RELATIVE_PATH exists only from API 29, so at 28 the save must ask for
        // WRITE_EXTERNAL_STORAGE and write a real file.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowActivity shadow = shadowOf(activity);
        // Denied first, then granted; each pass starts a fresh save, since the denial ends the
        // first call.
        for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Answers answers = save(imageUrl, "Posters");
            PluginResult held = answers.next();
            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), held.getStatus());
            // keepCallback holds the callback open, so the later answer can still reach the same
            // Answers.
            assertTrue(held.getKeepCallback());

            // Under Robolectric, requestPermissions shows up as an activity started for result,
            // carrying the permission names.
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
            // The result intent carries the same extras the system's permission dialog returns, so
            // the activity treats it as a permission result.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));

            if (grant == PackageManager.PERMISSION_DENIED) {
                assertEquals("permission_denied", answers.failed());
            } else {
                File file = new File(answers.succeeded().getString("path"));
                // The granted save must write a real file under Pictures/Posters, e.g.
                // .../Pictures/Posters/kinoteatr_42.png.
                assertEquals("Posters", file.getParentFile().getName());
                assertEquals("Pictures", file.getParentFile().getParentFile().getName());
                assertEquals(new String(IMAGE, "ISO-8859-1"), new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
            }
        }
    }

    @Test
    public void saveReportsHttpStatusAndAlbumOutsidePictures() throws Exception {
        // Replacing poster with missing asks for /missing.png, which the server answers with 404.
        assertEquals("http_404", save(imageUrl.replace("poster", "missing"), "Posters").failed());
        // a/../../DCIM climbs out of Pictures into DCIM, so it must be refused.
        assertEquals("invalid_album", save(imageUrl, "a/../../DCIM").failed());
    }

    @Test
    public void getInstallerAnswersTheInstallingPackage() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // Initiating and installing package are the same name here, so this doesn't tell which one
        // the plugin reads.
        shadowOf(pm).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", exec("InstallerInfo", "getInstaller", new JSONArray()).succeeded().getString("installer"));

        shadowOf(pm).setInstallSourceInfo(activity.getPackageName(), null, null);
        // With no installer the call still succeeds and the installer key is still present.
        assertEquals("", exec("InstallerInfo", "getInstaller", new JSONArray()).succeeded().getString("installer"));
    }

    @Test
    public void isVpnActiveFollowsTheActiveNetworksTransport() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI}) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            // Only the active network's capabilities change, so the answer must follow that
            // network's transports: VPN gives true, Wi-Fi false.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            boolean active = exec("VpnDetector", "isVpnActive", new JSONArray()).succeeded().getBoolean("isVpnActive");
            assertEquals(transport == NetworkCapabilities.TRANSPORT_VPN, active);
        }
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        for (String service : new String[] {"ImageSaver", "InstallerInfo", "VpnDetector"}) {
            // execute must return false for an unknown action, so Cordova reports it as an invalid
            // action.
            assertFalse(plugins.getPlugin(service).execute("nope", new JSONArray(), new Answers()));
        }
    }
}
