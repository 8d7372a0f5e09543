/*
 * Drives three alarm outputs: camera torch, vibration and looping sound. Each is switched by a
 * setter that records the flag and then starts or stops the output. Torch and vibration each walk
 * the same character pattern on their own Handler, one character every 100 ms, with '1' meaning on
 * and any other character off. Sound loops a raw resource on the music stream raised to full
 * volume. Handlers are created on first start with the no-argument constructor, so start calls
 * must come from a thread with a Looper, and the loops then run on that thread.
 */
package app.measure;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;

import com.dranotia.fentevio.R;

public class AlarmController {

    private Context context;

    private boolean flashSupported;

    private boolean flashEnabled;
    private boolean soundEnabled;
    private boolean vibrationEnabled;

    private Vibrator vibrator;
    private MediaPlayer player;

    /**
     * Shared by both loops; each keeps its own index, so they step through the pattern
     * independently.
     */
    private String flashPattern;
    private int flashIndex;
    private int vibrationIndex;

    private Handler flashHandler;
    private Handler vibrationHandler;

    /**
     * True while the long vibration is running, so consecutive '1' steps do not restart it.
     */
    private boolean vibrating;

    private Camera camera;
    private Camera.Parameters cameraParameters;
    private SurfaceTexture previewTexture;

    public AlarmController(Context context){
        this.context = context;
        initialize();
    }

    private Runnable flashRunnable = new Runnable(){
        @Override
        public void run() {
            // Once stopFlash has released the camera, a pending step returns here without
            // rescheduling, which ends the loop.
            if(camera == null || cameraParameters == null){
                return;
            }

            try {

                // '1' turns the torch on and starts the preview; any other character turns it off
                // and stops the preview.
                if(flashPattern.charAt(flashIndex) == '1'){
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                    // Preview runs on an offscreen SurfaceTexture, so the torch works without a
                    // visible view.
                    camera.setPreviewTexture(previewTexture);
                    camera.startPreview();
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParameters);
                    camera.stopPreview();
                }

                flashIndex++;

                // The pattern is 30 characters long, so one full cycle lasts 30 × 100 ms = 3 s
                // before the index returns to 0.
                if(flashIndex >= flashPattern.length()){
                    flashIndex = 0;
                }

                // Rescheduling happens only after a step succeeds; after an exception the trace is
                // printed and the loop stops.
                flashHandler.postDelayed(this, 100);

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    private Runnable vibrationRunnable = new Runnable(){
        @Override
        public void run() {
            try {

                if(flashPattern.charAt(vibrationIndex) == '1'){

                    if(!vibrating){
                        // One long request of 99999 ms, which the next non-'1' step ends with
                        // cancel().
                        vibrator.vibrate(99999);
                        vibrating = true;
                    }

                } else {
                    vibrator.cancel();
                    vibrating = false;
                }

                vibrationIndex++;

                if(vibrationIndex >= flashPattern.length()){
                    vibrationIndex = 0;
                }

                // As with the torch, an exception skips this line and ends the loop.
                vibrationHandler.postDelayed(this,100);

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    private void initialize(){
        flashPattern = "101010001110001110001110000000";
        flashIndex = 0;
        vibrationIndex = 0;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Computed once at construction and only reported through getFlashSupported.
        flashSupported = hasFlash();
    }

    private boolean hasFlash(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void startFlash(){
        try {
            // Camera errors are printed and the loop is still scheduled; its first step then
            // returns early if no camera is held.
            if(camera == null) camera = Camera.open();

            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            // SurfaceTexture(0) is created once and reused on later starts.
            if(previewTexture == null) previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();

        } catch(Exception e){
            e.printStackTrace();
        }

        if(flashHandler == null){
            flashHandler = new Handler();
        }

        // The torch is already on, so the pattern's first step comes 100 ms later. A loop already
        // running is replaced, not doubled.
        flashHandler.removeCallbacks(flashRunnable);
        flashHandler.postDelayed(flashRunnable,100);
    }

    private void stopFlash(){
        try {
            // With no camera held, one is opened so the off mode can be applied before release.
            if(camera == null) camera = Camera.open();

            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParameters);
            camera.stopPreview();

        } catch(Exception e){
            e.printStackTrace();
        } finally {
            // Runs whether or not the steps above failed. The camera is released and nulled, which
            // lets the flash loop exit and a later start open it again.
            try {
                if(camera != null){
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        if(flashHandler != null){
            flashHandler.removeCallbacks(flashRunnable);
        }

        // The next start begins again at the pattern's first character.
        flashIndex = 0;
    }

    private void startVibration(){
        if(vibrator != null){
            if(vibrationHandler == null){
                vibrationHandler = new Handler();
            }

            // Without a vibrator nothing is scheduled, and the enabled flag is still set. A loop
            // already running is replaced, not doubled.
            vibrationHandler.removeCallbacks(vibrationRunnable);
            vibrationHandler.postDelayed(vibrationRunnable,100);
        }
    }

    private void stopVibration(){
        try {
            vibrator.cancel();
        } catch(Exception e){
            e.printStackTrace();
        }

        if(vibrationHandler != null){
            vibrationHandler.removeCallbacks(vibrationRunnable);
        }

        // The next start begins again at the pattern's first character.
        vibrationIndex = 0;
    }

    private void playSound(){
        // A player from an earlier enable is stopped and released before it is replaced.
        stopSound();

        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume =
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Flags 0 raise the music stream to full volume without showing the volume UI.
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                maxVolume,
                0);

        // create() returns a player already prepared with the raw resource, ready to start.
        player = MediaPlayer.create(context,R.raw.alarm);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Looping continues until stopSound() stops and releases the player.
        player.setLooping(true);
        player.start();
    }

    private void stopSound(){
        // Once player is null, further calls do nothing; stop() is called only while the player is
        // playing.
        if(player != null){
            if(player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
    }

    public boolean getFlashSupported(){
        return flashSupported;
    }

    public boolean getFlashEnabled(){
        return flashEnabled;
    }

    public boolean getSoundEnabled(){
        return soundEnabled;
    }

    public boolean getVibrationEnabled(){
        return vibrationEnabled;
    }

    /**
     * The flag is stored before the output starts, so getFlashEnabled reports true even if the
     * camera fails.
     */
    public void setFlashEnabled(boolean enabled){
        this.flashEnabled = enabled;
        if(enabled) startFlash();
        else stopFlash();
    }

    public void setSoundEnabled(boolean enabled){
        this.soundEnabled = enabled;
        if(enabled) playSound();
        else stopSound();
    }

    public void setVibrationEnabled(boolean enabled){
        this.vibrationEnabled = enabled;
        if(enabled) startVibration();
        else stopVibration();
    }

    /**
     * Flags are cleared first, then each output is stopped; stopFlash opens and releases the
     * camera even when flash was off.
     */
    public void stopAll(){
        soundEnabled = false;
        flashEnabled = false;
        vibrationEnabled = false;

        stopSound();
        stopFlash();
        stopVibration();
    }
}
