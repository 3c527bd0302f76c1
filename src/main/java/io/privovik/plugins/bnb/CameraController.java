/*
 * Runs one camera session through an h_2 instance and turns each captured frame into a mirrored,
 * rotated bitmap plus a JSON summary. open must come first. Without it, release, captureBioData,
 * getLastImage and the recording calls throw "camera-not-opened", and open itself throws
 * "camera-already-used" while a session exists. captureBioData converts the frame's YUV planes to
 * NV21, then to JPEG, then to a Bitmap, samples brightness around chosen landmarks, and keeps the
 * bitmap in lastFrame for getLastImage. Library events reach the two listeners through an inner
 * callback object that reads the listener fields each time an event arrives.
 */
package io.privovik.plugins.bnb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import com.fenriro.sdk.callbacks.h_2;
import com.fenriro.sdk.callbacks.ResultListener;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraController {
  /**
   * Set by open and cleared by release. Every public method except getHardwareClass and the
   * listener setters checks it.
   */
  private h_2 fenriroCamera = null;
  /**
   * The last rotated bitmap from a fully processed capture. release does not clear it, so after a
   * new open getLastImage can still return an image from the earlier session.
   */
  private Bitmap lastFrame = null;
  private CameraStateListener stateListener = null;
  private RecordingListener recordingListener = null;

  /**
   * Receives the boolean passed to the callback object's onResult.
   */
  interface CameraStateListener {
    void onStateChanged(Boolean opened);
  }

  /**
   * Receives the string passed to onMessage as the filename.
   */
  interface RecordingListener {
    void onFileSaved(String filename);
  }

  /**
   * Compresses the full width x height NV21 buffer to JPEG at quality 90.
   */
  private static byte[] encodeYuvToJpeg(byte[] bytes, int width, int height) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, baos);
    return baos.toByteArray();
  }

  // Copies the cropped planes into one NV21-layout buffer: the first plane as is, the other two interleaved
  private static byte[] yuvPlanesToBytes(com.fenriro.sdk.c.d.d_2.g_2 frame) {
    Rect crop = frame.a;
    int format = frame.b;
    int width = crop.width();
    int height = crop.height();
    com.fenriro.sdk.c.d.d_2.h_2[] planes = frame.c;
    int imageSize = width * height;
    // Output size comes from the format's bits per pixel. At 12 bits and a 640x480 crop this is
    // 12*307200/8 = 460800 bytes: luma in the first 307200 and interleaved chroma after it.
    byte[] data = new byte[ImageFormat.getBitsPerPixel(format) * imageSize / 8];
    // Scratch row sized to the first plane's row stride. Strided rows of the later planes are read
    // into it before every pixelStride-th byte is picked out.
    byte[] rowData = new byte[planes[0].c()];

    int channelOffset = 0;
    int outputStride = 1;

    for (int i = 0; i < planes.length; i++) {
      switch (i) {
        case 0:
          channelOffset = 0;
          outputStride = 1;
          break;
        // Plane 2 takes the even bytes after the luma block and plane 1 the odd ones, so each
        // interleaved pair starts with the plane-2 byte.
        case 1:
          channelOffset = imageSize + 1;
          outputStride = 2;
          break;
        case 2:
          channelOffset = imageSize;
          outputStride = 2;
          break;
        default:
          break;
      }

      ByteBuffer planeBuf = planes[i].a();

      int rowStride = planes[i].c();
      int pixelStride = planes[i].b();

      // Planes after the first are read at half resolution in both directions. A 640x480 crop
      // reads 320x240 from them, starting at half the crop's top and left.
      int shift = (i == 0) ? 0 : 1;
      int w = width >> shift;
      int h = height >> shift;
      ((Buffer) planeBuf).position((crop.top >> shift) * rowStride + (crop.left >> shift) * pixelStride);

      for (int row = 0; row < h; row++) {
        int length;

        // Only the first plane can have outputStride 1, so a whole row is copied at once only for
        // that plane when its pixel stride is 1.
        if (pixelStride == 1 && outputStride == 1) {
          length = w;
          planeBuf.get(data, channelOffset, length);
          channelOffset += length;
        } else {
          // Reads up to the last needed byte rather than a full stride. For example, 320 pixels at
          // stride 2 read 639 bytes, so the final row never needs bytes past its last pixel.
          length = (w - 1) * pixelStride + 1;
          planeBuf.get(rowData, 0, length);

          for (int col = 0; col < w; col++) {
            data[channelOffset] = rowData[col * pixelStride];
            channelOffset += outputStride;
          }
        }

        // Skips the row padding. This is not done after the last row, where the buffer may end
        // before a full stride.
        if (row < h - 1) {
          ((Buffer) planeBuf).position(planeBuf.position() + rowStride - length);
        }
      }
    }

    return data;
  }

  public void release() throws Exception {
    if (fenriroCamera == null) {
      throw new Exception("camera-not-opened");
    }

    fenriroCamera.v();
    fenriroCamera.Y();
    fenriroCamera = null;
    h_2.x();
  }

  /**
   * Returns null when A() yields no frame. Otherwise it returns landmark brightness mean and std
   * together with the frame's geometry fields.
   */
  public JSObject captureBioData() throws Exception {
    if (fenriroCamera == null) {
      throw new Exception("camera-not-opened");
    }

    JSObject data = null;
    // d0(true) is paired with d0(false) in the finally block, so the flag is reset even when
    // processing throws.
    fenriroCamera.d0(true);

    try {
      h_2.e_2 frame = fenriroCamera.A();

      if (frame != null) {
        byte[] bytes = yuvPlanesToBytes(frame.a);
        byte[] jpg = encodeYuvToJpeg(bytes, frame.a.d, frame.a.e);
        Bitmap bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        Matrix mtx = new Matrix();
        // Mirrors horizontally, then rotates 90 degrees, so the result has its width and height
        // swapped relative to bmp.
        mtx.preScale(-1, 1);
        mtx.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);

        ArrayList<Point> actualPoints = new ArrayList<>();
        // These are 1-based indices into frame.c in ascending order. Once one exceeds the list
        // size, every later one would too, so the loop stops there.
        List<Integer> requiredPoints = Arrays.asList(18, 22, 23, 27, 28, 29, 30, 31, 33, 34, 35, 51, 52, 53, 69, 70, 71, 72, 73, 74, 75, 76, 78, 79, 80, 81, 83, 84, 85, 86);

        for (int point : requiredPoints) {
          if (point > frame.c.size())
            break;

          PointF coord = frame.c.get(point - 1);
          // Coordinates are multiplied by the bitmap width and clamped to 0..width and 0..height.
          // A value clamped to exactly width or height lies just outside the bitmap, so getPixel
          // throws there and the sample reads as 0.
          actualPoints.add(new Point(
            Math.max(Math.min(Math.round(coord.x * rotated.getWidth()), rotated.getWidth()), 0),
            Math.max(Math.min(Math.round(coord.y * rotated.getWidth()), rotated.getHeight()), 0)
          ));
        }

        // The 21 offsets form a 5x5 square without its four corners, centred on each landmark.
        ArrayList<Point> differentialPoints = new ArrayList<>(Arrays.asList(
          new Point(-1, -2),
          new Point( 0, -2),
          new Point( 1, -2),
          new Point(-2, -1),
          new Point(-1, -1),
          new Point( 0, -1),
          new Point( 1, -1),
          new Point( 2, -1),
          new Point(-2,  0),
          new Point(-1,  0),
          new Point( 0,  0),
          new Point( 1,  0),
          new Point( 2,  0),
          new Point(-2,  1),
          new Point(-1,  1),
          new Point( 0,  1),
          new Point( 1,  1),
          new Point( 2,  1),
          new Point(-1,  2),
          new Point( 0,  2),
          new Point( 1,  2)
        ));

        ArrayList<Integer> pixels = new ArrayList<>();

        for (Point fix: actualPoints) {
          double sum = 0;

          for (Point diff: differentialPoints) {
            int pixel = 0;

            try {
              pixel = rotated.getPixel(fix.x + diff.x, fix.y + diff.y);
            } catch (Exception e) {
              // pixels outside the bitmap count as black
            }

            // Computes luminance from the packed ARGB value with weights 0.3, 0.59 and 0.11 for
            // red, green and blue. Pure white gives 255 and black gives 0.
            sum += 0.3 * ((pixel & 0xff0000) >> 16) + 0.59 * ((pixel & 0xff00) >> 8) + 0.11 * (pixel & 0xff);
          }

          // Averages over all 21 offsets, counting out-of-bitmap samples as 0, then truncates to
          // int.
          pixels.add((int)(sum / differentialPoints.size()));
        }

        double sum = 0;

        for (int value : pixels) {
          sum += value;
        }

        // Population mean and standard deviation, dividing by n. With no landmarks both come out
        // 0, because the divisor falls back to 1 and the sums stay 0.
        double mean = sum / (pixels.size() > 0 ? pixels.size() : 1);
        sum = 0;

        for (int value : pixels) {
          sum += Math.pow(value - mean, 2);
        }

        double std = Math.sqrt(sum / (pixels.size() > 0 ? pixels.size() : 1));
        // This shift is subtracted from the y of maze, scale and mesh points. For a 480x640
        // rotated bitmap it is (640-480)/(2*480) = 0.1667, so a y of 0.5 becomes 0.3333.
        float offset = (float)(rotated.getHeight() - rotated.getWidth()) / (2 * rotated.getWidth());

        JSONObject response = new JSONObject();
        response.put("mean", (float)mean);
        response.put("std", (float)std);
        response.put("meshRatio", frame.o.floatValue());

        JSONArray originArray = new JSONArray();
        // NaN coordinates are written as 0, since org.json's double put methods throw
        // JSONException for NaN.
        originArray.put(Float.isNaN(frame.l.x) ? 0f : frame.l.x);
        originArray.put(Float.isNaN(frame.l.y) ? 0f : frame.l.y);
        response.put("origin", originArray);

        JSONArray viewArray = new JSONArray();
        viewArray.put(Float.isNaN(frame.m.x) ? 0f : frame.m.x);
        viewArray.put(Float.isNaN(frame.m.y) ? 0f : frame.m.y);
        response.put("view", viewArray);

        JSONObject faceRect = new JSONObject();
        JSONObject faceRectTopLeft = new JSONObject();
        faceRectTopLeft.put("x", Float.isNaN(frame.n.a.x) ? 0f :  frame.n.a.x);
        faceRectTopLeft.put("y", Float.isNaN(frame.n.a.y) ? 0f :  frame.n.a.y);
        faceRect.put("topLeft", faceRectTopLeft);
        JSONObject faceRectBottomRight = new JSONObject();
        faceRectBottomRight.put("x", Float.isNaN(frame.n.b.x) ? 0f : frame.n.b.x);
        faceRectBottomRight.put("y", Float.isNaN(frame.n.b.y) ? 0f : frame.n.b.y);
        faceRect.put("bottomRight", faceRectBottomRight);
        response.put("faceRect", faceRect);

        JSONArray angles = new JSONArray();
        for (Float angle: frame.d) {
          angles.put(angle);
        }
        response.put("angles", angles);
        response.put("distance", frame.f);

        JSONArray maze = new JSONArray();
        for (PointF point: frame.j) {
          JSONArray pointArray = new JSONArray();
          pointArray.put(Float.isNaN(point.x) ? 0f : point.x);
          pointArray.put(Float.isNaN(point.y - offset) ? 0f : point.y - offset);
          maze.put(pointArray);
        }
        response.put("maze", maze);

        JSONArray scale = new JSONArray();
        for (PointF point: frame.k) {
          JSONArray pointArray = new JSONArray();
          pointArray.put(Float.isNaN(point.x) ? 0f : point.x);
          pointArray.put(Float.isNaN(point.y - offset) ? 0f : point.y - offset);
          scale.put(pointArray);
        }
        response.put("scale", scale);

        JSONArray mesh = new JSONArray();
        for (PointF point: frame.g) {
          JSONArray pointArray = new JSONArray();
          pointArray.put(point.x);
          pointArray.put(point.y - offset);
          mesh.put(pointArray);
        }
        response.put("mesh", mesh);

        JSONArray units = new JSONArray();
        for (Float value: frame.e) {
          units.put(value);
        }
        response.put("units", units);

        data = JSObject.fromJSONObject(response);
        // Assigned only after every field has been written, so a capture that throws leaves the
        // previous lastFrame in place.
        lastFrame = rotated;
      }
    } finally {
      fenriroCamera.d0(false);
    }

    return data;
  }

  public String getHardwareClass() {
    // Static call that works whether or not a session is open.
    return h_2.z().toString();
  }

  public JSObject getLastImage() throws Exception {
    if (fenriroCamera == null) {
      throw new Exception("camera-not-opened");
    }

    if (lastFrame == null) {
      throw new Exception("no-image");
    }

    JSObject data = new JSObject();
    // Centre-crops to the shorter side and scales to 400x400. A 480x640 frame gives sideSize 480,
    // scale 0.8333 and offsetVert 80, so rows 80 to 559 are kept.
    int sideSize = Math.min(lastFrame.getWidth(), lastFrame.getHeight());
    int edgeSize = 400;
    float scale = (float)edgeSize / sideSize;
    Matrix mtx = new Matrix();
    mtx.setScale(scale, scale);
    int offsetHoriz = (lastFrame.getWidth() > lastFrame.getHeight()) ? (lastFrame.getWidth() - lastFrame.getHeight()) / 2 : 0;
    int offsetVert = (lastFrame.getHeight() > lastFrame.getWidth()) ? (lastFrame.getHeight() - lastFrame.getWidth()) / 2 : 0;
    Bitmap resized = Bitmap.createBitmap(lastFrame, offsetHoriz, offsetVert, sideSize, sideSize, mtx, true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    resized.compress(Bitmap.CompressFormat.JPEG, 90, baos);

    byte[] image = baos.toByteArray();

    // Encodes the JPEG bytes as single-line Base64 with no line breaks.
    data.put("image", Base64.encodeToString(image, Base64.NO_WRAP));

    return data;
  }

  public void open(Context ctx, Boolean record) throws Exception {
    // A second open without release fails here. release clears the field, so the camera can be
    // opened again afterwards.
    if (fenriroCamera != null) {
      throw new Exception("camera-already-used");
    }

    h_2.G(
      ctx,
      "YOUR_FENRIRO_CLIENT_TOKEN"
    );
    fenriroCamera = new h_2(ctx);
    FenriroCallbacks callbacks = new FenriroCallbacks();
    fenriroCamera.c0(callbacks);
    fenriroCamera.X(record);
  }

  /**
   * Can be set before or after open. The callback object reads this field at each event, so the
   * newest listener receives it.
   */
  public void setStateListener(CameraStateListener listener) {
    stateListener = listener;
  }

  public void setRecordingListener(RecordingListener listener) {
    recordingListener = listener;
  }

  public void startRecording() throws Exception {
    if (fenriroCamera == null) {
      throw new Exception("camera-not-opened");
    }

    fenriroCamera.i0();
  }

  /**
   * Both recording calls only check for a session before delegating. The saved filename arrives
   * later through onMessage.
   */
  public void stopRecording() throws Exception {
    if (fenriroCamera == null) {
      throw new Exception("camera-not-opened");
    }

    fenriroCamera.j0();
  }

  /**
   * onMessage forwards to the recording listener and onResult to the state listener. Either event
   * is dropped while its listener is null, and onError only prints the error.
   */
  private class FenriroCallbacks implements ResultListener {
    @Override
    public void onMessage(String message) {
      if (CameraController.this.recordingListener != null) {
        CameraController.this.recordingListener.onFileSaved(message);
      }
    }

    @Override
    public void onError(Throwable error) {
      error.printStackTrace();
    }

    @Override
    public void onResult(boolean result) {
      if (CameraController.this.stateListener != null) {
        CameraController.this.stateListener.onStateChanged(result);
      }
    }
  }
}
