/*
 * Static helpers that describe the device and adapt sizes and UI text to it. buildReport assembles
 * an HTML report from build properties and the application instance's server details. When given,
 * it also adds a throwable's stack trace and a call's pretty-printed history; getDeviceInfo is the
 * report without either. Other helpers derive a MAC address with a Bluetooth fallback, map
 * orientations, and read real display metrics. The command-text helpers strip a prefix from string
 * resources while the application reports a connected headset, and the model, brand and headset
 * checks combine in isSupportedDevice.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class DeviceInfo {

  /**
   * Pixel size plus density, with no setters; getSmallerSide gives the short edge whatever the
   * orientation, e.g. 1080 for 1920x1080.
   */
  public static class ScreenSize {
    private int width               = 0;
    private int height              = 0;
    private int densityDpi          = 0;

    public ScreenSize(int width, int height, int densityDpi) {
      this.width        = width;
      this.height       = height;
      this.densityDpi   = densityDpi;
    }

    public int getDensityDpi() {
      return densityDpi;
    }

    public int getHeight() {
      return height;
    }

    public int getSmallerSide() {
      return Math.min(this.width, this.height);
    }

    public int getWidth() {
      return width;
    }
  }

  private static final String BRAND_REALWEAR        = "RealWear";
  private static final String MODEL_EMBT3           = "EMBT3";
  private static final String MODEL_M300            = "m300";
  /**
   * Leading marker on command string resources; extractCommand and getCommandLabel remove it
   * before use.
   */
  public static final String HF_COMMANDS_PREFIX     = "hf_commands:";

  public static String getDeviceInfo() {
    return buildReport(null, null);
  }

  /**
   * Both arguments are optional: a throwable adds a timestamp section and the stack trace, and a
   * call adds its ID and history. The entry labelled unknown always holds the literal text
   * unknown.
   */
  public static String buildReport(Throwable throwable, CallWrapper call) {
    String os             = System.getProperty("os.version");
    String release        = Build.VERSION.RELEASE;
    String device         = Build.DEVICE;
    String model          = Build.MODEL;
    String product        = Build.PRODUCT;
    String brand          = Build.BRAND;
    String display        = Build.DISPLAY;
    String cpu_abi        = Build.CPU_ABI;
    String cpu_abi2       = Build.CPU_ABI2;
    String hardware       = Build.HARDWARE;
    String id             = Build.ID;
    String manufacturer   = Build.MANUFACTURER;
    String serial         = Build.SERIAL;
    String user           = Build.USER;
    String userInfo       = String.format("<b>os</b>: %s" +  "<br><b>release</b>:%s" + "<br><b>device</b>:%s" + "<br><b>model</b>:%s" + "<br><b>product</b>:%s" + "<br><b>brand</b>:%s" + "<br><b>display</b>:%s" + "<br><b>cpu_abi</b>:%s" + "<br><b>cpu_abi2</b>:%s" + "<br><b>unknown</b>:%s" + "<br><b>hardware</b>:%s" + "<br><b>id</b>:%s" + "<br><b>manufacturer</b>:%s" + "<br><b>serial</b>:%s" + "<br><b>host</b>:%s" + "<br><b>user</b>:%s",
      os,
      release,
      device,
      model,
      product,
      brand,
      display,
      cpu_abi,
      cpu_abi2,
      "unknown",
      hardware,
      id,
      manufacturer,
      serial,
      Build.HOST,
      user);

    // The same millisecond value appears twice in the error header, once formatted with the
    // default SimpleDateFormat and once raw in brackets.
    long when     = System.currentTimeMillis();
    String rsInfo = String.format("<b>server url</b>: %s<br><b>tenant</b>: %s<br><b>version</b>: %s<br><b>build</b>: %s<br>", ZaltaRoApplication.getInstance().getServerUrl(), ZaltaRoApplication.getInstance().getToken(), "v2.11.0", SimpleDateFormat.getInstance().format(new Date(1632844856771L)));
    StringBuilder report;

    if (throwable != null) {
      report      = new StringBuilder(String.format("<html><h3>Error Timestamp</h3>%s [%s]<br><br><h3>Device Info</h3>%s<br><h3>App Info</h3>%s<br><h3>Stacktrace</h3>", SimpleDateFormat.getInstance().format(when), when, userInfo, rsInfo));
      StringWriter stringWriter   = new StringWriter();
      PrintWriter printWriter     = new PrintWriter(stringWriter);
      // printStackTrace writes into the StringWriter, so the whole trace, causes included, is
      // appended as plain text without HTML line breaks.
      throwable.printStackTrace(printWriter);
      String stacktrace           = stringWriter.toString();
      report.append(stacktrace);
    } else {
      report = new StringBuilder(String.format("<html><h3>Device Info</h3>%s<br><h3>App Info</h3>%s", userInfo, rsInfo));
    }

    if (call != null) {
      try {
        report.append("<br><h3>Call Info</h3>");
        report.append("Call ID: ");
        report.append(call.getId());
        // If Jackson serialisation throws, the exception is swallowed, so the report keeps the
        // Call Info heading and call ID but gets no Call Activity section.
        String history = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(call.getHistory());
        report.append("<br><h4>Call Activity</h4>");
        report.append(history);
      } catch (IOException ex) {}
    }

    // Closes the html element opened in either branch above.
    report.append("</html>");
    return report.toString();
  }

  /**
   * Packs day, hour, minute and second into one int, e.g. the 5th at 14:03:09 gives 05140309,
   * parsed as 5140309; the largest possible value, 31235959, fits in an int.
   */
  public static int timestampCode() {
    return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date()));
  }

  /**
   * Scales by the display density and truncates: 10 dp at density 2.75 gives 27 px.
   */
  public static int dpToPx(Context context, int dp) {
    return (int) ((double) context.getResources().getDisplayMetrics().density * dp);
  }

  private static String getBluetoothAddress(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
  }

  @NonNull
  public static String getMacAddress(Context context) {
    // getWlanMacAddress returns its fixed fallback, which starts with the prefix tested below,
    // when wlan0 is missing or the lookup fails; a Bluetooth address from secure settings then
    // replaces it if one exists. An empty string from a wlan0 without a hardware address passes
    // through unchanged.
    String address = getWlanMacAddress().toUpperCase();

    if (address.startsWith("02:00:00")) {
      String bt = getBluetoothAddress(context);
      if (bt != null) address = bt.toUpperCase();
    }

    return address;
  }

  public static int getOrientationFromIntent(Context context, Intent intent) {
    // The intent's orientation extra takes priority over the current configuration; only landscape
    // maps to landscape, and any other value gives portrait.
    int orientation = intent.getIntExtra("orientation", context.getResources().getConfiguration().orientation);

    switch (orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      default:
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
  }

  public static ScreenSize getScreenSize(Activity activity) {
    if (activity == null) return null;

    int orientation = activity.getResources().getConfiguration().orientation;
    return getScreenSizeForOrientation(activity, orientation);
  }

  public static ScreenSize getScreenSizeForOrientation(Activity activity, int orientation) {
    return computeScreenSize(activity, orientation, activity.getWindowManager().getDefaultDisplay());
  }

  /**
   * getRealMetrics measures the whole display, system bars included. In portrait, a
   * wider-than-tall reading is swapped, e.g. 2340x1080 becomes 1080x2340. In any other orientation
   * the reading is kept as reported.
   */
  public static ScreenSize computeScreenSize(Activity activity, int orientation, Display display) {
    if (activity == null) return null;

    DisplayMetrics metrics = new DisplayMetrics();

    display.getRealMetrics(metrics);

    int width   = metrics.widthPixels;
    int height  = metrics.heightPixels;

    if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height) {
      // swap reported metrics width & height in portrait mode
      int t = width;
      width = height;
      height = t;
    }

    return new ScreenSize(width, height, metrics.densityDpi);
  }

  public static String getCommandText(Context context, @StringRes int resId) {
    String commands = context.getString(resId);
    String text     = extractCommand(commands);

    return text;
  }

  /**
   * Outside headset mode the string is returned whole. In headset mode the prefix is dropped and
   * only the first comma-separated entry is kept, e.g. hf_commands:Next,Go on gives Next.
   */
  public static String extractCommand(String commands) {
    String text = commands;

    if (isHeadsetMode()) {
      if (text.startsWith(HF_COMMANDS_PREFIX)) text = text.substring(HF_COMMANDS_PREFIX.length());
      text = text.split(",")[0];
    }

    return text;
  }

  /**
   * In headset mode this matches getCommandText; otherwise it drops the prefix and spaces out
   * every comma, e.g. hf_commands:Next,Go on gives Next, Go on.
   */
  public static String getCommandLabel(Context context, @StringRes int resId) {
    if (isHeadsetMode()) {
      return getCommandText(context, resId);
    }
    String text = context.getString(resId);
    if (text.startsWith(HF_COMMANDS_PREFIX)) text = text.substring(HF_COMMANDS_PREFIX.length());

    return text.replaceAll(",", ", ");
  }

  /**
   * Only the interface named wlan0 is used. A missing wlan0 or any exception falls through to the
   * fixed fallback string, while a wlan0 with no hardware address yields an empty string.
   */
  private static String getWlanMacAddress() {
    try {
      for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

        byte[] mac = intf.getHardwareAddress();
        if (mac == null) return "";

        StringBuilder buf = new StringBuilder();
        // %02X on a negative byte prints its unsigned value, so -1 becomes FF; the trailing colon
        // is removed after the loop.
        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

        return buf.toString();
      }
    } catch (Exception ex) {}
    return "02:00:00:00:00:00";
  }

  public static boolean isEmbt3Device() {
    return Build.MODEL.startsWith(MODEL_EMBT3);
  }

  public static boolean isHeadsetMode() {
    return ZaltaRoApplication.getInstance().isHeadsetConnected();
  }

  public static boolean isRealWearBrand() {
    return Build.BRAND.startsWith(BRAND_REALWEAR);
  }

  /**
   * True for any of the three model or brand matches, or whenever a headset is connected.
   */
  public static boolean isSupportedDevice() {
    return (isM300Device() || isEmbt3Device() || isRealWearBrand() || isHeadsetMode());
  }

  public static boolean isM300Device() {
    return Build.MODEL.equalsIgnoreCase(MODEL_M300);
  }

  public static boolean isX86_64Device() {
    boolean isX86_64 = false;
    // Only the first, most preferred 64-bit ABI is checked, and only on Lollipop or newer, where
    // SUPPORTED_64_BIT_ABIS exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
        Build.SUPPORTED_64_BIT_ABIS.length > 0 &&
        Build.SUPPORTED_64_BIT_ABIS[0].equals("x86_64")) {
      isX86_64 = true;
    }

    return isX86_64;
  }
}
