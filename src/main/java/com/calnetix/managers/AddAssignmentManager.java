/*
 * Sends a treasure assignment for a package to the web service and turns the result into
 * application-wide broadcasts. Success sends ASSIGNMENT_ADD_SUCCEED; failure sends
 * ASSIGNMENT_ADD_ERROR with ErrorID and ErrorMessage extras. Each addAssignment call builds a new
 * service call bound to the shared listener and replaces the stored reference. Broadcasts go
 * through MainApplicationClass.getAppContext, which is only set once the application's onCreate
 * has completed.
 */
package com.calnetix.managers;

import android.content.Intent;
import android.util.Log;

import com.melletix.entities.TreasureAssignment;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.SetAssignmentRequest;
import com.melletix.webservice.servicecalls.SetAssignmentServiceCall;
import com.calnetix.main.MainApplicationClass;

public class AddAssignmentManager {

    public static final String ASSIGNMENT_ADD_SUCCEED = "ASSIGNMENT_ADD_SUCCEED";
    public static final String ASSIGNMENT_ADD_CANCEL ="ASSIGNMENT_ADD_CANCEL";
    public static final String ASSIGNMENT_ADD_ERROR ="ASSIGNMENT_ADD_ERROR";

    private static final String TAG = "AddAssignmentManager";

    private SetAssignmentServiceCall setAssignmentServiceCall;

    public void addAssignment(TreasureAssignment assignment, int packageId) {
        // The assignment goes into the service call and the packageId goes into the request
        // object; both are fixed for this one call.
        setAssignmentServiceCall = new SetAssignmentServiceCall(MainApplicationClass.getAppContext(), setAssignmentListener, assignment);
        setAssignmentServiceCall.execute(new SetAssignmentRequest(packageId));
    }

    private void cancelSetAssignment() {
        try {
            if (setAssignmentServiceCall != null) {
                setAssignmentServiceCall.cancel(true);
                setAssignmentServiceCall = null;
            }
        }
        catch (Exception err){
            Log.e(TAG, "cancelSetAssignment error: "+err.getMessage());
        }
    }

    /**
     * Shared by every call made through this manager. onCallStart and onCallCancel do nothing, so
     * a cancelled call sends no broadcast.
     */
    private IServiceInvokeListener setAssignmentListener = new IServiceInvokeListener() {
        @Override
        public void onCallStart() {

        }

        @Override
        public void onCallSuccess(Object data) {
            Log.i(TAG, "setAssignmentListener: onCallSuccess ");
            MainApplicationClass.getAppContext().sendBroadcast(new Intent( ASSIGNMENT_ADD_SUCCEED ));
        }

        @Override
        public void onCallNotSuccess(long errorID, String errorMessage) {
            Log.i(TAG, "setAssignmentListener: onCallNotSuccess "+ errorMessage);

            Intent broadcast = new Intent( ASSIGNMENT_ADD_ERROR );
            // ErrorID is put as a long extra, so receivers must read it with getLongExtra.
            broadcast.putExtra( "ErrorID" , errorID );
            broadcast.putExtra("ErrorMessage", errorMessage);
            MainApplicationClass.getAppContext().sendBroadcast(broadcast);
        }

        @Override
        public void onCallCancel() {

        }
    };
}
