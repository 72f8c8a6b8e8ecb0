/*
 * Drives the CodeFlash plugin through its execute actions, exactly as a page would, using the
 * instance found in the plugin manager of a fully started MainActivity. Replies records what each
 * call sends back, and a torch callback on the camera service records every lit or dark change
 * with a timestamp. Tests that flash must call initWithCamera first, so that a camera exists and
 * recording starts empty. pulses() then turns the recorded changes into pulse lengths, which the
 * assertions compare against expected counts and timing ratios.
 */
package com.brivelor.cordova.plugins.codeflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.brivelor.helvar2.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Runs CodeFlash's actions as a page does, through the plugin that the running app created. */
@RunWith(RobolectricTestRunner.class)
public class CodeFlashTest {

    /** Keeps every PluginResult that the plugin sends, from any thread. */
    static class Replies extends CallbackContext {
        /**
         * Copy-on-write because the plugin may reply from a worker thread while the test thread
         * reads.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Replies() {
            // The web view passed up is null; that is harmless because sendPluginResult below
            // never calls super, so results are only stored.
            super("CodeFlash0", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /**
         * Polls every 10 ms for up to about 30 s and returns the first result; if nothing arrived,
         * get(0) throws and the test fails.
         */
        PluginResult await() throws InterruptedException {
            for (int waited = 0; results.isEmpty() && waited < 30000; waited += 10) {
                Thread.sleep(10);
            }
            return results.get(0);
        }
    }

    /** One torch change: the camera, lit or dark, and when. */
    static class Torch {
        final String cameraId;
        final boolean lit;
        /**
         * Stamped on construction, which happens inside the torch callback, so it marks when the
         * change was reported.
         */
        final long nanos = System.nanoTime();

        Torch(String cameraId, boolean lit) {
            this.cameraId = cameraId;
            this.lit = lit;
        }
    }

    private MainActivity activity;
    private CameraManager cameraManager;
    private CodeFlash plugin;
    /**
     * Filled by the torch callback, which may run off the test thread.
     */
    private final List<Torch> torch = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cameraManager = (CameraManager) activity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        SystemWebView webView = activity.findViewById(100);
        plugin = (CodeFlash) webView.getCordovaWebView().getPluginManager().getPlugin("CodeFlash");
    }

    private void addCamera(String cameraId) {
        shadowOf(cameraManager).addCamera(cameraId, ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private void initWithCamera() throws Exception {
        addCamera("0");
        assertTrue(plugin.execute("init", new JSONArray(), new Replies()));
        // A null handler is passed, so delivery uses the calling thread's looper.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(new Torch(cameraId, enabled));
            }
        }, null);
        // Drops any change reported during registration, so index 0 is the first change the test
        // itself causes.
        torch.clear();
    }

    private static JSONArray payload(String bits) throws Exception {
        return new JSONArray().put(new JSONObject().put("payload", bits));
    }

    private void awaitTorch(int changes) throws InterruptedException {
        // Waits in 1 ms steps, giving up after about 30000 tries; the callers then assert on
        // whatever was recorded.
        for (int waited = 0; torch.size() < changes && waited < 30000; waited++) {
            Thread.sleep(1);
        }
    }

    /** The lengths in ms of the lit pulses, in order. */
    private List<Long> pulses() {
        List<Long> pulses = new ArrayList<>();
        // Only lit-to-dark pairs count; a dark gap is skipped. For example, lit at 0 ms and dark
        // at 120 ms gives one pulse of 120.
        for (int k = 1; k < torch.size(); k++) {
            if (torch.get(k - 1).lit && !torch.get(k).lit) {
                pulses.add((torch.get(k).nanos - torch.get(k - 1).nanos) / 1000000L);
            }
        }
        return pulses;
    }

    @Test
    public void initAsksForMissingPermissionsAndNeedsACamera() throws Exception {
        // Both permissions are granted but no camera is added, so only the missing camera can make
        // init fail.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT);
        Replies replies = new Replies();
        assertFalse(plugin.execute("init", new JSONArray(), replies));
        assertEquals(PluginResult.Status.ERROR.ordinal(), replies.results.get(0).getStatus());
        assertEquals("Index 0 out of bounds for length 0", replies.results.get(0).getStrMessage());
        Replies flash = new Replies();
        plugin.execute("flash", payload("1"), flash);
        assertEquals(PluginResult.Status.ERROR.ordinal(), flash.await().getStatus());
        // Nothing was asked of the user, because no camera was found.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        addCamera("0");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(plugin.execute("init", new JSONArray(), new Replies()));
        // With a camera present and CAMERA denied, init succeeds and asks for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.FLASHLIGHT);
        plugin.execute("init", new JSONArray(), new Replies());
        assertEquals(Manifest.permission.FLASHLIGHT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void flashSendsSyncAndBitPulsesTenTimes() throws Exception {
        initWithCamera();
        // A stop with nothing under way is dropped; a flash sent meanwhile waits its turn.
        plugin.execute("stop", new JSONArray(), new Replies());
        Replies replies = new Replies(), next = new Replies();
        // Payload "10" gives a sync pulse plus two bit pulses per repetition; ten repetitions make
        // 30 pulses.
        assertTrue(plugin.execute("flash", payload("10"), replies));
        awaitTorch(1);
        plugin.execute("flash", payload("1"), next);
        // No reply has been sent yet, even though pulsing has begun; the reply waits until the
        // sequence ends.
        assertTrue(replies.results.isEmpty());

        assertEquals("all done", replies.await().getStrMessage());
        assertEquals("all done", next.await().getStrMessage());
        assertFalse(torch.get(0).lit);
        List<Long> pulses = pulses();
        // The 30 pulses of "10" are followed by 20 from "1", which is one sync and one bit,
        // repeated ten times.
        assertEquals(30 + 20, pulses.size());
        long shortestOne = Long.MAX_VALUE, shortestZero = Long.MAX_VALUE;
        // Within each group of three, index k is the sync pulse, k+1 is the '1' bit and k+2 is the
        // '0' bit.
        for (int k = 0; k < 30; k += 3) {
            assertTrue(pulses.get(k) >= 100);
            shortestOne = Math.min(shortestOne, pulses.get(k + 1));
            shortestZero = Math.min(shortestZero, pulses.get(k + 2));
        }
        assertTrue(shortestOne >= 40);
        // The '1' pulses must be more than twice as long as the '0' pulses, so the two bit values
        // stay distinguishable.
        assertTrue(shortestOne > 2 * shortestZero);
    }

    @Test
    public void flashRefusesAMissingPayloadOrANonDigit() throws Exception {
        initWithCamera();
        // One payload has no "payload" key and the other contains a non-digit; both must be
        // rejected before the torch changes.
        for (JSONArray args : new JSONArray[] {new JSONArray().put(new JSONObject()), payload("1x")}) {
            Replies replies = new Replies();
            assertFalse(plugin.execute("flash", args, replies));
            assertEquals(PluginResult.Status.ERROR.ordinal(), replies.results.get(0).getStatus());
        }
        assertTrue(torch.isEmpty());
    }

    @Test
    public void stopEndsAfterTheRepetitionUnderWay() throws Exception {
        initWithCamera();
        Replies replies = new Replies();
        // An empty payload keeps the default 30 bits: a sync pulse and 30 bit pulses a repetition.
        plugin.execute("flash", payload(""), replies);
        // Two changes mean a pulse has started, so a repetition is under way when stop is called.
        awaitTorch(2);
        assertTrue(plugin.execute("stop", new JSONArray(), new Replies()));

        assertEquals("all done", replies.await().getStrMessage());
        int pulses = pulses().size();
        // A whole number of 31-pulse repetitions shows the stop took effect only at a repetition
        // boundary, ending before all ten ran.
        assertEquals(0, pulses % 31);
        assertTrue(pulses > 0 && pulses < 10 * 31);
    }

    @Test
    public void pauseReleasesNothing() throws Exception {
        Replies replies = new Replies();
        assertTrue(plugin.execute("pause", new JSONArray(), replies));
        assertTrue(replies.results.isEmpty());
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        Replies replies = new Replies();
        assertFalse(plugin.execute("blink", new JSONArray(), replies));
        assertEquals("flashlight.blink is not a supported function.", replies.results.get(0).getStrMessage());
    }

    @Test
    public void torchGoesOnThenOffOnTheFirstCamera() throws Exception {
        initWithCamera();
        // This second camera is added after init, so the plugin should still drive camera "0".
        addCamera("1");
        plugin.turnOnFlashLight();
        plugin.turnOffFlashLight();
        // Both changes must already be recorded when the calls return.
        assertEquals(2, torch.size());
        assertEquals("0", torch.get(0).cameraId);
        assertTrue(torch.get(0).lit);
        assertEquals("0", torch.get(1).cameraId);
        assertFalse(torch.get(1).lit);
    }
}
