/*
 * Logs a user in with a Twitter access token. startTwLoginProcess copies the token's user id,
 * token and screen name into UserData, then doLogin sends a LoginRequest through LoginServiceCall.
 * Results pass through loginListener to the caller's listener. Once cancelRegister has set
 * isCancel, both success and failure are reported as cancel. Failures raised locally carry code 20
 * for token problems and -99999 for errors while starting the request.
 */
package com.calnetix.managers;

import android.os.Handler;

import com.melletix.entities.UserData;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.LoginRequest;
import com.melletix.webservice.servicecalls.LoginServiceCall;
import com.calnetix.main.MainApplicationClass;

import twitter4j.auth.AccessToken;

public class TweeterLoginManager
{

	private Handler handler;
	private IServiceInvokeListener invokeListener;
	private LoginServiceCall loginServiceCall;
	private boolean isCancel;
	private UserData userData;

	public TweeterLoginManager(IServiceInvokeListener invokeListener, UserData userData)
	{
		this.userData = userData;
		handler = new Handler();
		this.invokeListener = invokeListener;
	}

	public void cancelRegister()
	{
		// The flag is set before the call is cancelled, so a result that arrives later is still
		// reported as cancel.
		isCancel = true;
		if (loginServiceCall != null)
		{
			loginServiceCall.cancel(true);
		}
	}

	public void startTwLoginProcess(AccessToken accessToken)
	{
		try
		{
			if (invokeListener != null)
			{
				invokeListener.onCallStart();
			}
			// A null token is reported as error 20, and no login request is sent.
			if (accessToken == null && invokeListener != null)
			{
				invokeListener.onCallNotSuccess(20, "");
			}
			else
			{
				if (userData == null)
				{
					userData = new UserData();
				}
				// A UserData passed to the constructor is changed in place; the screen name is
				// stored as the first name.
				userData.setTwitterId(String.valueOf(accessToken.getUserId()));
				userData.setTwitterToken(accessToken.getToken());
				userData.setFirstName(accessToken.getScreenName());
				doLogin();
			}
		}
		catch (Exception ex)
		{
			if (invokeListener != null)
			{
				invokeListener.onCallNotSuccess(20, ex.getLocalizedMessage());
			}
		}
	}

	public void doLogin()
	{
		try
		{
			// A cancel made before this point reports onCallCancel without starting a network
			// call.
			if (isCancel)
			{
				if (invokeListener != null)
				{
					invokeListener.onCallCancel();
				}
			}
			else
			{
				LoginRequest loginRequest = new LoginRequest(userData);
				loginServiceCall = new LoginServiceCall(MainApplicationClass.getAppContext(), loginListener);
				loginServiceCall.execute(loginRequest);
			}
		}
		catch (Exception ex)
		{
			if (invokeListener != null)
			{
				invokeListener.onCallNotSuccess(-99999, ex.getMessage());
			}
		}
	}

	private IServiceInvokeListener loginListener = new IServiceInvokeListener()
	{
		@Override
		public void onCallSuccess(Object value)
		{
			// The call can finish after cancelRegister, so the flag is checked again here.
			if (isCancel)
			{
				if (invokeListener != null)
				{
					invokeListener.onCallCancel();
				}
			}
			else
			{
				// The result is cast to UserData and passed on unchanged.
				UserData serverUserData = (UserData) value;
				if (invokeListener != null)
				{
					invokeListener.onCallSuccess(serverUserData);
				}
			}
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage)
		{
			if (isCancel)
			{
				if (invokeListener != null)
				{
					invokeListener.onCallCancel();
				}
			}
			else
			{
				if (invokeListener != null)
				{
					invokeListener.onCallNotSuccess(errorID, errorMessage);
				}
			}
		}

		@Override
		public void onCallCancel()
		{
			if (invokeListener != null)
			{
				invokeListener.onCallCancel();
			}
		}

		@Override
		public void onCallStart()
		{
			if (invokeListener != null)
			{
				invokeListener.onCallStart();
			}
		}
	};

}
