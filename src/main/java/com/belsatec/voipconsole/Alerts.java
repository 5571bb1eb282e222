/*
 * Builds and shows Android AlertDialogs for the app's common prompts: plain OK messages, OK/Cancel
 * confirmations, questions with up to three named buttons, and a transparent spinner popup. Every
 * builder except waitCursor wraps construction and showing in a try/catch and returns null on any
 * exception, so callers must null-check the result before using it. The static msgShowing flag is
 * shared only by oneOkOnly and its listeners, and it drops a second oneOkOnly message while one is
 * still open.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class Alerts {

    /**
     * Delegates with a null cancel listener, so closing by back key or outside touch runs neither
     * button callback.
     */
    public static AlertDialog okCancel(String msg, String title, Context c, android.content.DialogInterface.OnClickListener onContinue, android.content.DialogInterface.OnClickListener onCancel) {
        return okCancel(msg, title, c, onContinue, onCancel, null);
    }

    /**
     * onContinue or onCancel may be null; the button is still shown and a click on it just
     * dismisses the dialog.
     */
    public static AlertDialog okCancel(String msg, String title, Context c, android.content.DialogInterface.OnClickListener onContinue, android.content.DialogInterface.OnClickListener onCancel,
                                       android.content.DialogInterface.OnCancelListener onCloseX) {
        try {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c);
            dialog.setTitle(title);
            dialog.setPositiveButton("OK", onContinue);
            dialog.setNegativeButton("Cancel", onCancel);
            // The cancel listener runs only when the dialog is cancelled (back key or outside
            // touch), not when either button is clicked.
            dialog.setOnCancelListener(onCloseX);
            dialog.setMessage(msg);
            // Creating first and then calling show() returns the same instance that is on screen,
            // so the caller can dismiss it later.
            AlertDialog alert = dialog.create();
            alert.show();
            return alert;
        } catch (Exception e) {
            // Any failure while building or showing, such as a context that can no longer host a
            // window, yields null, and the dialog may not be visible.
            return null;
        }
    }

    /**
     * Builder.show() creates and shows in one step; a null listener makes OK simply dismiss.
     */
    public static AlertDialog ok(String msg, String title, Context c) {
        try {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setPositiveButton("OK", null);
            return dialog.show();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as ok, but setCancelable(false) means the back key and outside touches do not close it,
     * so OK is the only way out.
     */
    public static AlertDialog okNoCancel(String msg, String title, Context c) {
        try {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setCancelable(false);
            dialog.setPositiveButton("OK", null);
            return dialog.show();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True while a dialog from oneOkOnly is open; it is reset by the OK click and by any
     * dismissal.
     */
    private static boolean msgShowing = false;

    /**
     * A call made while a message is open is dropped, not queued.
     */
    public static void oneOkOnly(String msg, String title, Context c) {
        if (!msgShowing) {
            final AlertDialog dialog = ok(msg, title, c);
            if (dialog != null) {
                // getButton is non-null only after the dialog has been shown, which ok() has done;
                // if it is null, the flag stays false and later messages are not blocked.
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    msgShowing = true;
                    // Setting the button's own View listener replaces the builder's auto-dismiss,
                    // so this handler must close the dialog itself.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Allow the message to be shown again, then close the dialog.
                            msgShowing = false;
                            dialog.cancel();
                        }
                    });
                    // Covers closing by back key or outside touch; it also fires after the
                    // cancel() above, and clearing the flag twice is harmless.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            msgShowing = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Like the plain ok, but the OK click runs onContinue before the dialog closes.
     */
    public static AlertDialog ok(String msg, String title, Context c, android.content.DialogInterface.OnClickListener onContinue) {
        try {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setPositiveButton("OK", onContinue);
            AlertDialog alert = dialog.create();
            alert.show();
            return alert;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Activity variant without a cancel listener; an Activity is needed to inflate the custom
     * view.
     */
    public static AlertDialog question(String msg, String title, Activity c, int customView, boolean show, String btn1Name,
                                       android.content.DialogInterface.OnClickListener btn1, String btn2Name, android.content.DialogInterface.OnClickListener btn2,
                                       String btn3Name, android.content.DialogInterface.OnClickListener btn3) {
        return question(msg, title, c, customView, show, btn1Name, btn1, btn2Name, btn2, btn3Name, btn3, null);
    }

    /**
     * Each button is added only if its name is non-empty, so passing "" hides it; a null name
     * throws inside the try and yields null. With show false, the dialog is returned unshown so
     * the caller can set it up first.
     */
    public static AlertDialog question(String msg, String title, Activity c, int customView, boolean show, String btn1Name,
                                       android.content.DialogInterface.OnClickListener btn1, String btn2Name, android.content.DialogInterface.OnClickListener btn2,
                                       String btn3Name, android.content.DialogInterface.OnClickListener btn3, android.content.DialogInterface.OnCancelListener onCloseX) {
        try {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c);
            // customView is a layout resource id, and valid ids are positive, so 0 means no custom
            // body.
            if (customView > 0) {
                LayoutInflater adbInflater = c.getLayoutInflater();
                dialog.setView(adbInflater.inflate(customView, null));
            }
            if (btn3Name.length() > 0) {
                dialog.setNeutralButton(btn3Name, btn3);
            }
            if (btn1Name.length() > 0) {
                dialog.setPositiveButton(btn1Name, btn1);
            }
            if (btn2Name.length() > 0) {
                dialog.setNegativeButton(btn2Name, btn2);
            }
            if (onCloseX != null) {
                dialog.setOnCancelListener(onCloseX);
            }
            dialog.setTitle(title);
            // An empty msg leaves out the message area, for example so that only the custom view
            // fills the body.
            if (msg.length() > 0) {
                dialog.setMessage(msg);
            }
            AlertDialog alert = dialog.create();
            if (show) {
                alert.show();
            }
            return alert;
        } catch (Exception e) {
            return null;
        }
    }

    public static AlertDialog question(String msg, String title, Context c, boolean show, String btn1Name,
                                       android.content.DialogInterface.OnClickListener btn1, String btn2Name, android.content.DialogInterface.OnClickListener btn2,
                                       String btn3Name, android.content.DialogInterface.OnClickListener btn3) {
        // 0 means no window type override.
        return question(msg, title, c, show, btn1Name, btn1, btn2Name, btn2, btn3Name, btn3, 0);
    }

    /**
     * Non-cancelable question for any Context; a non-zero customType is passed to Window.setType.
     */
    public static AlertDialog question(String msg, String title, Context c, boolean show, String btn1Name,
                                       android.content.DialogInterface.OnClickListener btn1, String btn2Name, android.content.DialogInterface.OnClickListener btn2,
                                       String btn3Name, android.content.DialogInterface.OnClickListener btn3, int customType) {
        try {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c);
            if (btn3Name.length() > 0) {
                dialog.setNeutralButton(btn3Name, btn3);
            }
            if (btn1Name.length() > 0) {
                dialog.setPositiveButton(btn1Name, btn1);
            }
            if (btn2Name.length() > 0) {
                dialog.setNegativeButton(btn2Name, btn2);
            }
            dialog.setTitle(title);
            if (msg.length() > 0) {
                dialog.setMessage(msg);
            }
            AlertDialog alert = dialog.create();
            // The window type is set before show(), because it must be set before the window is
            // added.
            if (customType != 0) {
                alert.getWindow().setType(customType);
            }
            if (show) {
                alert.show();
            }
            // Applied after show, and to unshown dialogs too; the back key and outside touches
            // then never close it, so only the buttons can.
            alert.setCancelable(false);
            return alert;
        } catch (Exception e) {
            // Only this builder logs the stack trace before returning null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the spinner layout in a transparent-styled popup with an empty title and returns it so
     * the caller can dismiss it; there is no try/catch, so exceptions reach the caller.
     */
    public static AlertDialog waitCursor(Activity c) {
        android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(c, R.style.transparent_popup);
        LayoutInflater adbInflater = c.getLayoutInflater();
        dialog.setView(adbInflater.inflate(R.layout.spinner, null));
        dialog.setTitle("");
        AlertDialog alert = dialog.create();
        alert.show();
        return alert;
    }
}
