package com.brivelor.cordova.plugins.codeflash;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	This class flashes the flash light
 */
public class CodeFlash extends CordovaPlugin {

	// actions
	private static final String ACTION_INIT  = "init";
	private static final String ACTION_START_FLASHING  = "flash";
	private static final String ACTION_STOP_FLASHING  = "stop";
	private static final String ACTION_PAUSE  = "pause";
	private static final String done = "all done";
	
	//codes
	private Camera mCamera = null;
	private CameraManager mCameraManager;
	private CameraDevice mCameraDevice;
	private CaptureRequest.Builder mBuilder;
	private CameraCharacteristics mCameraCharacteristics; 
	private String mCameraId;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private CameraCaptureSession mSession;
	private Thread t;
	/**
	 * Default bit sequence, kept when "flash" gets an empty payload string; each entry is one bit.
	 */
	private int payloadCrc[] = {0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,0,1,0,1,0,1,0,1,0,1};
	private int i = 0, j = 0;
	/**
	 * Set to 1 by "stop" and cleared by the flashing thread as a sequence starts; the thread checks
	 * it only before each repetition, so the current repetition always finishes.
	 */
	private int flashDone = 0;

	private Camera.Parameters origParam = null;


    /**
     * Executes the request.
     *
     * @param action         	The action to execute.
     * @param args           	JSONArry of arguments for the plugin.
     * @param callbackContext   The callback context from which we were invoked.
     */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {		
		Log.d("CodeFlash", "Plugin Called: " + action);

		try{
			
			if (action.equals(ACTION_INIT)) {
				
                if (mCamera == null){
                    System.out.println("opencamera");
					// Check if we have permissions or not and ask the user for any that are missing
					if (!cordova.hasPermission(Manifest.permission.CAMERA)){
						cordova.requestPermission(this,0,Manifest.permission.CAMERA);
					}

					if (!cordova.hasPermission(Manifest.permission.FLASHLIGHT)){
						cordova.requestPermission(this,0,Manifest.permission.FLASHLIGHT);
					}
					
					/***Camera 2***/
					mCameraManager = (CameraManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
					try {
						// The first listed camera is used. An empty or unreadable list throws, and
						// the outer catch reports it as an error.
						mCameraId = mCameraManager.getCameraIdList()[0];
					} catch (CameraAccessException e) {
						e.printStackTrace();
						throw e;
					}
					
					/***End Camera 2***/
				}
				
				callbackContext.success();
                return true;
            }

            else if (action.equals(ACTION_STOP_FLASHING)){
            	// This only raises the flag. The running sequence still ends with the success
            	// callback.
            	flashDone = 1;
				return true;
			}

			else if (action.equals(ACTION_PAUSE)){
				// This only acts on the legacy Camera. Parameters are restored before release,
				// while the camera can still take them.
				if (mCamera != null){
					System.out.println("releasecamera");
                    mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					//restore original parameters
					mCamera.setParameters(origParam);
					mCamera.release();
					mCamera = null;
				}
                return true;
			}

			else if (action.equals(ACTION_START_FLASHING)){
				// args[0] must be an object with a "payload" string. A missing key throws
				// JSONException, which is reported through error.
				JSONObject options = args.getJSONObject(0);
                System.out.println("payload: "+options.getString("payload"));
                payloadCrc = parseBinaryStringToIntArray(options.getString("payload"));
                final int[] bits = payloadCrc;
				// This is the main logic section. Sequences run one after another.
                new Thread(new Runnable() {
                    public void run() { synchronized (CodeFlash.this) {
                        try {

							/***Camera 2 API Implementation***/
							
                            t = Thread.currentThread();
                            t.setPriority(Thread.MAX_PRIORITY);
							// Start dark so the sync flash is a clear rising edge.
							mCameraManager.setTorchMode(mCameraId,false);
							
							// With the default 30 bits (10 ones), one repetition takes about 100 +
							// 30*5 + 10*40 + 20*5 = 750 ms, plus torch call latency.
							int nobits = bits.length;
                            System.out.println("# of bits:"+nobits);
                            flashDone = 0;
                            // Send the payload up to 10 times, unless a stop was requested
                            for(j = 0; j < 10; j++) {
                                if(flashDone != 0){
                                    flashDone = 0;
                                    break;
                                }

								System.gc();

								//send one 100 ms synchronisation flash
								mCameraManager.setTorchMode(mCameraId,true);
								// 100000000 ns is 100 ms.
								sleepNanos(100000000L);
								mCameraManager.setTorchMode(mCameraId,false);

                                for (i = 0; i < nobits; i++) {
                                    // A 1 is 5 ms dark then 40 ms lit. Any other value is 5 ms
                                    // dark then 5 ms lit.
                                    if (bits[i] == 1) {
                                        sleepNanos(5000000L);
                                        // Send the flash that represents the bit
                                        mCameraManager.setTorchMode(mCameraId, true);
                                        sleepNanos(40000000L);
                                    } else {
                                        sleepNanos(5000000L);
                                        // Send the flash that represents the bit
                                        mCameraManager.setTorchMode(mCameraId, true);
                                        sleepNanos(5000000L);
                                    }
                                    mCameraManager.setTorchMode(mCameraId, false);
                                }
                            }

                            callbackContext.success(done);
							return;
						} catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            turnOffFlashLight();
                            callbackContext.error(e.getMessage());
                        }
                    } }
                }).start();
                // The reply comes later, from the thread through callbackContext.
                return true;

            }
     	
			else {

            	callbackContext.error("flashlight." + action + " is not a supported function.");
            	return false;
        	}
        }
        catch( Exception e ) {

            // Pass the error message back to cordova
            callbackContext.error( e.getMessage() );
            return false;
        }
	}

	/**
	 * Each character must be a single decimal digit, or a NumberFormatException is reported by
	 * execute. An empty string keeps the current bits.
	 */
	private int[] parseBinaryStringToIntArray(String str){
		if (str.isEmpty()){
			return payloadCrc;
		}

		int iarr[] = new int[str.length()];
		for (int i=0; i<iarr.length; i++){
			iarr[i] = (int)Long.parseLong(Character.toString(str.charAt(i)));
		}

		return iarr;
	}

	private boolean checkIfFlashModeOff(){
		Camera.Parameters parameters = mCamera.getParameters();
		if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)){
			return true;
		}
		return false;
	}

    public void turnOnFlashLight() {
        try {
            // setTorchMode needs API 23. On older versions these methods do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void turnOffFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * This busy-waits for sub-millisecond accuracy and holds a CPU for the whole time. A zero or
	 * negative duration returns after one check. Interrupts are not checked.
	 */
	public static void sleepNanos (long nanoDuration) throws InterruptedException {
		
		final long end = System.nanoTime() + nanoDuration;

		long timeLeft = nanoDuration;

		do {
			// no high precision sleep so we'll just spin
			timeLeft = end - System.nanoTime();
		} while (timeLeft > 0);

		System.out.println("Duration of "+nanoDuration+"ns took "+(System.nanoTime()-end+nanoDuration)+"ns");
		
	}
}
