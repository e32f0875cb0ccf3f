/*
 * Error payload with a code, a message and format arguments, shown to the user as an alert dialog.
 * show picks the text: a message starting with <html> is rendered as HTML. Otherwise
 * toString(Context) looks up a string resource named by the code, formats it with the arguments,
 * and falls back to the raw message. The blocking and crashLog flags are transient and ignored by
 * Jackson. They decide whether the dialog adds a No button that kills the process and a report
 * button when shown from Splash.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.core.text.HtmlCompat;

import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ExternalError implements Serializable {

  private String code;

  private String message;

  private Object[] args;

  @JsonIgnore
  transient private boolean blocking;

  @JsonIgnore
  transient private boolean crashLog;

  public Object[] getArgs() {
    return args;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public boolean isBlocking() {
    return blocking;
  }

  public boolean isCrashLog() {
    return crashLog;
  }

  public void setArgs(Object[] args) {
    this.args = args;
  }

  public void setBlocking(boolean blocking) {
    this.blocking = blocking;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setCrashLog(boolean crashLog) {
    this.crashLog = crashLog;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void show(Context context, DialogInterface.OnClickListener listener) {
    CharSequence message = null;

    if (getMessage() != null && getMessage().startsWith("<html>"))
      message = HtmlCompat.fromHtml(toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    else
      message = toString(context);

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getCode() != null && !getCode().startsWith("CALL") ? getCode()
            : context.getString(R.string.connection_failed_title))
        .setMessage(message)
        .setPositiveButton(isBlocking() ? R.string.yes : android.R.string.ok, listener);

    if (isBlocking())
      builder.setNegativeButton(R.string.no, (dialog, which) -> {
        // No ends this app's own process.
        android.os.Process.killProcess(android.os.Process.myPid());
      });

    // The report option appears only when the dialog is hosted by Splash, which provides
    // showReportIssueDialog.
    if (isCrashLog() && context instanceof Splash)
      builder.setNeutralButton(R.string.report_issue, (dialog, which) -> {
        ((Splash) context).showReportIssueDialog();
      });

    builder.show();
  }

  @Override
  public String toString() {
    return getMessage();
  }

  public String toString(Context context) {
    // Without a context there are no resources to look up, so the raw message is used.
    if (context == null)
      return toString();

    String message = null;

    try {
      final Resources res = context.getResources();
      final String resId = getCode();
      // getIdentifier returns 0 when no string has that name, and getString(0) then throws; this
      // and any other failure here land in the catch, which falls back to the raw message.
      final int id = res.getIdentifier(resId, "string", context.getPackageName());
      message = res.getString(id);

      if (getArgs() != null)
        message = String.format(message, getArgs());
    } catch (Exception e) {
      message = toString();
    }

    return message;
  }

}
