package com.calnetix.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.calnetix.R;

/**
 * This class used to get error messages and show them in Dialogs
 * and manage some problems related to errors.
 */
public class ErrorManager {

	/**
	 * Static and overwritten by every getInstance call, so dialogs use the Context passed most
	 * recently.
	 */
	public static Context context;

	private static ErrorManager instance = null;
	
	/**
	 * Shared across all instances; set when a dialog is shown and cleared only by the OK button
	 * listener.
	 */
	public static boolean showingDialog = false;
	
	/**
	 * The Context on which the last dialog was shown.
	 */
	private static Context dialogContext = null;
	
	/**
	 * These are the status codes returned by getError.
	 */
	public static int NO_NETWORK = 0;
	public static int SERVER_PROBLEM = 1;
	public static int SOCKET_TIMEOUT_ERROR = 2;
	
	/**
	 * Constructor
	 */
	public ErrorManager(Context Context) {
		context = Context;
	}
	
	/**
	 * this method returns an instance of the Error Manager
	 * @return the instance 
	 */
	public static ErrorManager getInstance(Context Context) {
		// The context is replaced on every call even though the instance is created only once.
		context=Context;
		if (instance == null) {
			instance = new ErrorManager(Context);
		}
		return instance;
	}
	
	/**
	 * this method returns a specific error by getting its number
	 */
	public int getError(int idNumber){
		
		int status=0;
		
		if(idNumber==-99998) status = NO_NETWORK;
		else if(idNumber==-99999) status = SERVER_PROBLEM;
		else if(idNumber==-99997) status = SOCKET_TIMEOUT_ERROR;
		
		return status;
	}
	
	/**
	 * Shows no second dialog while one is already open.
	 */
	public void handleNoNetworkError(boolean finishActivity){
		if(showingDialog == false || dialogContext != context)
			showNetworkErrorDialog(finishActivity);
	}
	
	/**
	 * Returns null when a dialog is already showing.
	 */
	public AlertDialog handleNoNetworkError(boolean finishActivity, String errorMsg){
		AlertDialog  alert=null;
		if(showingDialog == false || dialogContext != context)
			alert= showNetworkErrorDialog(finishActivity, errorMsg);
		return alert;
	}
	
	public AlertDialog showNetworkErrorDialog(final boolean closeActivity){
		
		//prepare the message
		Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);			
		builder.setMessage(context.getResources().getString(R.string.no_network_dialog_message));
		builder.setTitle(context.getResources().getString(R.string.warning));
		
		//add the buttons
		builder.setPositiveButton(R.string.btnOkText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//User clicked OK button
		           				
				}
			}
		);
				
		//create the dialog object
		AlertDialog dialog = builder.create();
				
		//show the dialog
		dialog.show();
	
		
		//find the button by id
		Button positiveB = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		//set listener
		CustomListener listener = new CustomListener(dialog, context, closeActivity);
		// Replacing the click listener stops the dialog from closing by itself, so CustomListener
		// must dismiss it and reset the flag.
		positiveB.setOnClickListener(listener);
		
		showingDialog=true;
		
		return dialog;
	}
	
	public AlertDialog showNetworkErrorDialog(final boolean closeActivity, String errorMsg){
		
		//prepare the message
		Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);			
		builder.setMessage(errorMsg);
		builder.setTitle(context.getResources().getString(R.string.warning));
		
		//add the buttons
		builder.setPositiveButton(R.string.btnOkText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//User clicked OK button
		           				
				}
			}
		);
				
		//create the dialog object
		AlertDialog dialog = builder.create();
				
		//show the dialog
		dialog.show();
	
		
		//find the button by id
		Button positiveB = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		//set listener
		CustomListener listener = new CustomListener(dialog, context, closeActivity);
		positiveB.setOnClickListener(listener);
		
		showingDialog=true;
		
		return dialog;
	}
	
	/**
	 * Same as showNetworkErrorDialog with a message, but it does not check showingDialog first.
	 */
	public AlertDialog getErrorDialog(final boolean closeActivity, String errorMsg){
		
		//prepare the message
		Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);			
		builder.setMessage(errorMsg);
		builder.setTitle(context.getResources().getString(R.string.warning));
		
		//add the buttons
		builder.setPositiveButton(R.string.btnOkText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//User clicked OK button
		           				
				}
			}
		);
				
		//create the dialog object
		AlertDialog dialog = builder.create();
				
		//show the dialog
		dialog.show();
	
		
		//find the button by id
		Button positiveB = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		//set listener
		CustomListener listener = new CustomListener(dialog, context, closeActivity);
		positiveB.setOnClickListener(listener);
		
		showingDialog=true;
		
		return dialog;
	}
	
	private class CustomListener implements View.OnClickListener {
		private final Dialog dialog;
		private Context context;
		private boolean close;
		public CustomListener(Dialog dialog, Context context, boolean close){
			this.dialog = dialog;
			this.context = context;
			this.close = close;
			dialogContext = context;
		}
		@Override
		public void onClick(View v) {
		
			dialog.dismiss();
			showingDialog=false;
			// Finishing requires the Context to be an Activity; any other Context throws
			// ClassCastException.
			if(close){
				((Activity)context).finish();
			}
			
		}
	}
	
	
}
