/*
 * Lazily created singleton that posts a hunt JSON object to the web service. It reports the
 * outcome in two ways: a broadcast through the application, and a Handler message relayed to every
 * IDownloadCallback added with registerCallback. The broadcasts are CREATE_HUNT_SUCCEED,
 * CREATE_HUNT_ERROR with ErrorID and ErrorMessage extras, or CREATE_HUNT_CANCEL. On success, a
 * returned NewHuntId is written into the hunt held by NewHuntPreserverManager. createHunt cancels
 * any stored service call before starting a new one.
 */
package com.calnetix.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.CreateHuntRequest;
import com.melletix.webservice.servicecalls.CreateHuntServiceCall;
import com.calnetix.main.MainApplicationClass;

import org.json.JSONObject;

public class CreateHuntManager
{
    public static final String CREATE_HUNT_SUCCEED = "CREATE_HUNT_SUCCEED";
    public static final String CREATE_HUNT_ERROR = "CREATE_HUNT_ERROR";
    public static final String CREATE_HUNT_CANCEL = "CREATE_HUNT_CANCEL";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CreateHuntManager instance = null;
    private CreateHuntServiceCall saveHuntServiceCall;
    /**
     * Set true by createHunt and set back to false at the end of each listener outcome: success,
     * failure or cancel.
     */
    private boolean saveInProgress = false;
    /**
     * Message codes posted to the handler; any other what value goes to the default Handler
     * processing.
     */
    private static final int REPORT_SUCCESS = 0;
    private static final int REPORT_ERROR = 1;
    private static final int REPORT_CANCEL = 2;
    /**
     * Holds the registered callbacks; RemoteCallbackList drops a callback on its own when the
     * process that registered it dies.
     */
    private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>();

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * every callback notification runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if( msg.what == REPORT_SUCCESS || msg.what == REPORT_ERROR || msg.what == REPORT_CANCEL  ) {
                // get all the active callbacks
                final int len = callbacks.beginBroadcast();
                IDownloadCallback mCallback;

                for( int i = 0; i< len ; i++ ) { // go through al the callbacks
                    try {
                        switch( msg.what ) {
                            case REPORT_SUCCESS: {
                                // get a calback item
                                mCallback = callbacks.getBroadcastItem( i );
                                mCallback.onSuccess();
                                break;
                            }

                            case REPORT_ERROR:
                                mCallback = callbacks.getBroadcastItem( i );
                                // The error string is msg.arg1 in decimal; for example, an
                                // ErrorManager code of 5 reaches callbacks as "5".
                                mCallback.onError( String.valueOf( msg.arg1) );
                                break;

                            case REPORT_CANCEL:
                                mCallback = callbacks.getBroadcastItem( i );
                                mCallback.onCancel();
                                break;
                            default:
                                break;
                        }
                    } catch( RemoteException e ) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }

                callbacks.finishBroadcast(); // close the broadcast
            }
            else super.handleMessage( msg );
        }
    };

    /**
     * Private so that instances are only obtained through getInstance.
     */
    private CreateHuntManager()
    {
    	
    }

    public static CreateHuntManager getInstance()
    {
        if(instance == null)
        {
            instance = new CreateHuntManager();
        }
        return instance;
    }

    /**
     * Unregisters every callback; the list stays usable for later registrations. Removing queued
     * messages drops any reports not yet delivered.
     */
    public void onDestroy() {

        // The callbacks are copied into an array and the broadcast is closed before any are
        // unregistered, so the removal loop walks a fixed copy rather than the live list.
        final int count = callbacks.beginBroadcast();
        IDownloadCallback[] registered = new IDownloadCallback[count];
        for( int i = 0; i < count; i++ ) {
            registered[i] = callbacks.getBroadcastItem( i );
        }
        callbacks.finishBroadcast();
        for( IDownloadCallback registeredCallback : registered ) {
            unregisterCallback( registeredCallback );
        }

        handler.removeMessages(REPORT_SUCCESS);
        handler.removeMessages(REPORT_ERROR);
        handler.removeMessages(REPORT_CANCEL);
    }

    public synchronized void registerCallback( IDownloadCallback callback ) {

        // Null callbacks are ignored. Both register and unregister synchronise on this manager.
        if( callback != null ) {
            callbacks.register( callback );
        }
    }

    public synchronized void unregisterCallback( IDownloadCallback callback ) {

        if( callback != null ) {
            callbacks.unregister( callback );
        }
    }

    public void createHunt(JSONObject hunt)
    {
        saveInProgress = true;
        // A service call still stored from an earlier request is cancelled with interruption
        // allowed and then dropped before the new one replaces it.
        cancelCreateHunt();

        // Send the new hunt to the web service
        saveHuntServiceCall = new CreateHuntServiceCall(MainApplicationClass.getAppContext(), saveListener, hunt);
        saveHuntServiceCall.execute(new CreateHuntRequest());
    }

    private void cancelCreateHunt()
    {
        try
        {
            if (saveHuntServiceCall != null)
            {
                saveHuntServiceCall.cancel(true);
                saveHuntServiceCall = null;
            }
        }
        catch (Exception err)
        {
            Logger.log("MapActivity.getAllHuntsServiceCall() error: " + err.getMessage(), 10);
        }
    }


    private IServiceInvokeListener saveListener = new IServiceInvokeListener()
    {
        @Override
        public void onCallStart()
        {

        }

        @Override
        public void onCallSuccess(Object data)
        {
            try
            {
                // A response that is not a JSONObject, or that lacks NewHuntId, is still treated
                // as success: the broadcast and the callbacks both fire.
                if(data instanceof JSONObject)
                {
                    JSONObject result = (JSONObject)data;

                    if (result.has("NewHuntId"))
                    {
                        // The new ID is stored only when the preserver currently holds a hunt;
                        // otherwise it is discarded.
                        if (NewHuntPreserverManager.getInstance().getHunt() != null)
                        {
                            NewHuntPreserverManager.getInstance().getHunt().setHuntId(result.getString("NewHuntId"));
                        }
                    }
                    else
                    {
                        Log.d("HUNT_DEBUG", "It is a JSON response, but doesn't have \"NewHuntId\" field.");
                    }
                }
                else
                {
                    Log.d("HUNT_DEBUG", "Returned value is not a proper JSON response.");
                }

                // If anything above throws, for example getString, neither the broadcast nor the
                // callback message is sent, because control jumps to the catch.
                Intent broadcast = new Intent( CREATE_HUNT_SUCCEED );
                MainApplicationClass.getInstance().sendBroadcast(broadcast);

                // Notify the registered callbacks
                handler.sendEmptyMessage( REPORT_SUCCESS );
            }
            catch (Exception e)
            {
                Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + e.getMessage(), 10);
            }

            // Cleared after the try block, so this also happens when notification failed.
            saveInProgress = false;
        }

        @Override
        public void onCallNotSuccess(long errorID, String errorMessage)
        {
            try
            {
                Intent broadcast = new Intent(CREATE_HUNT_ERROR);
                broadcast.putExtra("ErrorID", errorID);
                broadcast.putExtra("ErrorMessage", errorMessage);
                MainApplicationClass.getInstance().sendBroadcast(broadcast);

                Message msg = new Message();
                // arg1 carries ErrorManager's mapping of errorID narrowed to int, while the raw ID
                // and message travel only in the broadcast extras.
                msg.arg1 = ErrorManager.getInstance(MainApplicationClass.getAppContext()).getError((int)errorID);
                msg.what = REPORT_ERROR;
                handler.sendMessage( msg );

            }
            catch (Exception e)
            {
                Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + e.getMessage(), 10);
            }

            saveInProgress = false;
        }

        @Override
        public void onCallCancel()
        {
            try
            {
                Intent broadcast = new Intent(CREATE_HUNT_CANCEL);
                // The callback message is queued before the broadcast is sent; the cancel
                // broadcast carries no extras.
                handler.sendEmptyMessage( REPORT_CANCEL );
                MainApplicationClass.getInstance().sendBroadcast(broadcast);
            }
            catch (Exception e)
            {
                Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + e.getMessage(), 10);
            }

            saveInProgress = false;
        }
    };
    
}
