package com.heyzap.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Shows one queued dialog at a time. Lower priority numbers are shown first, so PRIORITY_HIGH (0)
 * comes before PRIORITY_LOW (2).
 */
public class DialogQueue {

  public static int PRIORITY_NORMAL = 1;
  public static int PRIORITY_LOW = 2;
  public static int PRIORITY_HIGH = 0;
  protected static DialogQueue _instance;
  private int maxQueueNumber = 0;
  private boolean showingDialogs = false;
  private Dialog showingDialog;
  private Map<Integer, LinkedList<FutureDialog>> dialogQueues = new HashMap<Integer, LinkedList<FutureDialog>>();

  public static abstract class FutureDialog {
    public abstract Dialog build(Context context);

  }

  public static synchronized DialogQueue instance() {
    if (_instance == null) {
      _instance = new DialogQueue();
    }
    return _instance;
  }

  protected DialogQueue() {

  }

  public void add(FutureDialog dialog) {
    add(dialog, PRIORITY_NORMAL);
  }

  public void addUnlessPresent(FutureDialog dialog) {
    addUnlessPresent(dialog, PRIORITY_NORMAL);
  }

  public void addUnlessPresent(FutureDialog futureDialog, int priority) {
    LinkedList<FutureDialog> queue = dialogQueues.get(priority);
    if (queue != null) {
      for (FutureDialog d : queue) {
        // Only the exact class counts as a duplicate; subclasses are added.
        if (d.getClass() == futureDialog.getClass()) {
          return;
        }
      }
      add(futureDialog, priority);
    } else {
      add(futureDialog, priority);
    }
  }

  public void add(FutureDialog dialog, int priority) {
    LinkedList<FutureDialog> queue = dialogQueues.get(priority);
    if (queue == null) {
      queue = new LinkedList<FutureDialog>();
      dialogQueues.put(priority, queue);
      maxQueueNumber = Math.max(maxQueueNumber, priority);
    }
    queue.add(dialog);

  }

  /**
   * Returns false when a dialog is already showing or nothing is queued. Cancelling a dialog shows
   * the next one, while dismissing it only clears the flag.
   */
  public boolean showDialogs(final Activity activity) {
    boolean result = false;
    if (!showingDialogs) {
      Dialog dialog = getNextDialog(activity);
      if (dialog != null) {
        showingDialogs = true;
        showingDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            // A cancelled dialog is dismissed after the next one is shown; that one still shows.
            if (dialog == showingDialog) {
              showingDialogs = false;
            }

          }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingDialogs = false;
            showingDialogs = showDialogs(activity);

          }
        });
        dialog.show();
        result = true;
      }
    }
    return result;
  }

  /**
   * Requires a queued dialog; getNextDialog returns null when every queue is empty.
   */
  public void showNextDialog(Activity activity) {
    getNextDialog(activity).show();
  }

  private Dialog getNextDialog(Activity activity) {

    FutureDialog d;
    // Scanning starts at 0, so dialogs added with a negative priority are never returned.
    for (int x = 0; x <= maxQueueNumber; x++) {
      LinkedList<FutureDialog> queue = dialogQueues.get(x);
      if (queue != null) {
        d = queue.poll();
        if (d != null) {
          Dialog dialog = d.build(activity);
          dialog.setOwnerActivity(activity);
          return dialog;
        }
      }
    }
    return null;
  }
}
