/*
 * Shows a blocking three-button Android alert dialog from a worker thread and returns which button
 * was pressed. The caller stores the texts in fields and posts a Runnable to the UI thread that
 * builds the dialog. It then waits on a semaphore that each button's listener releases after
 * setting the result code. Calls that overlap would overwrite each other's shared fields.
 */
package com.meldelix.core.errorhandling;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

public class ModalWindow {
    
    /**
     * Starts with zero permits, so acquire blocks until a click releases one.
     */
    private final Semaphore   dialogSemaphore = new Semaphore(0, true);
    private String            title;
	private String			  message;
	private AlertDialog       errorDialog;
    private String 			  button0, button1, button2;
    private int               result;
    
    private final Runnable myDialog = new Runnable() {
	    public void run() {
	        errorDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
	        errorDialog.setTitle(title);
	        errorDialog.setMessage(message);

	        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, button0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result = 0;
					dialogSemaphore.release();
				}
	        });
	        errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, button1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result = 1;
					dialogSemaphore.release();
				}
	        });
	        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, button2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result = 2;
					dialogSemaphore.release();
				}
	        });

	        // Back or outside taps could otherwise close the dialog without releasing the
	        // semaphore, leaving the caller blocked.
	        errorDialog.setCancelable(false);
	        errorDialog.show();
	    }
	};
 
    public int UnityModalView( String title, String message, String button0, String button1, String button2) {
        // Stays -1 when the wait is interrupted before any click.
        result                  = -1;
        this.title 				= title;
        this.message 			= message;
        this.button0 			= button0;
        this.button1			= button1;
        this.button2			= button2;

        UnityPlayer.currentActivity.runOnUiThread(myDialog);

        try {
            // Wait for the button to be clicked
            dialogSemaphore.acquire(); 
        } catch (InterruptedException e) {
            // Still null if interrupted before the UI thread built the dialog.
            if (errorDialog != null) {
            	errorDialog.dismiss();
            }
        }
                
        errorDialog = null;

        return result;
    }
}
