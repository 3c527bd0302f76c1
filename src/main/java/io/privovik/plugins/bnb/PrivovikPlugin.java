/*
 * Exposes one CameraController to JavaScript through Capacitor plugin methods, turning controller
 * exceptions into call rejections that carry the exception message. openCamera checks the camera
 * permission first. When it is missing, openCamera requests it and resumes in cameraPermsCallback,
 * and then startCamera installs a state listener and opens the camera. State changes are pushed to
 * JavaScript as "camera-status" events carrying an opened flag.
 */
package io.privovik.plugins.bnb;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Registers the plugin as "Privovik". The "camera" alias maps to the Android CAMERA permission that
 * openCamera checks and requests.
 */
@CapacitorPlugin(
  name = "Privovik",
  permissions = {
    @Permission(
      alias = "camera",
      strings = { "android.permission.CAMERA" }
    )
  }
)
public class PrivovikPlugin extends Plugin {
  // One controller per plugin instance, shared by every call, so only one camera session exists at
  // a time.
  private CameraController camera = new CameraController();

  // Runs after the permission request made in openCamera. A refusal rejects with "no-permissions",
  // and a failure while opening rejects with its message.
  @PermissionCallback
  private void cameraPermsCallback(PluginCall call) {
    try {
      if (getPermissionState("camera") == PermissionState.GRANTED) {
        startCamera(call);
      } else {
        call.reject("no-permissions");
      }
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }

  private void startCamera(PluginCall call) throws Exception {
    // Defaults to false when the caller omits it.
    Boolean record = call.getBoolean("record", false);
    // Set before open, so status events raised while opening are already forwarded.
    camera.setStateListener(opened -> sendCameraStatus(opened));
    camera.open(getContext(), record);
    call.resolve();
  }

  private void sendCameraStatus(Boolean opened) {
    JSObject data = new JSObject();

    data.put("opened", opened);
    notifyListeners("camera-status", data);
  }

  @PluginMethod
  public void closeCamera(PluginCall call) {
    try {
      // Rejects with "camera-not-opened" when no session exists.
      camera.release();
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }

  @PluginMethod
  public void getBioData(PluginCall call) {
    try {
      // When no frame is available, the null result is passed to resolve unchanged.
      call.resolve(camera.captureBioData());
    } catch (Exception e) {
      e.printStackTrace();
      call.reject(e.getLocalizedMessage());
    }
  }

  @PluginMethod
  public void getHardwareClass(PluginCall call) {
    // Needs no open camera and declares no checked exception, so there is no try block.
    String hardwareClass = camera.getHardwareClass();

    JSObject data = new JSObject();
    data.put("hardwareClass", hardwareClass);

    call.resolve(data);
  }

  @PluginMethod
  public void getLastImage(PluginCall call) {
    try {
      call.resolve(camera.getLastImage());
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }

  @PluginMethod
  public void openCamera(PluginCall call) {
    try {
      if (getPermissionState("camera") != PermissionState.GRANTED) {
        // Passes the same call to the permission flow, which resolves or rejects it later in
        // cameraPermsCallback.
        requestPermissionForAlias("camera", call, "cameraPermsCallback");
      } else {
        startCamera(call);
      }
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }

  @PluginMethod
  public void startRecording(PluginCall call) {
    try {
      camera.startRecording();
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }

  @PluginMethod
  public void stopRecording(PluginCall call) {
    try {
      // The call stays pending until a file-saved callback delivers the filename. Only a failure
      // in camera.stopRecording rejects it immediately. The listener is in place first, as the
      // file may be reported while stopRecording still runs.
      camera.setRecordingListener(filename -> {
        JSObject data = new JSObject();

        data.put("filename", filename);
        call.resolve(data);
      });
      camera.stopRecording();
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }
}
