/*
 * Logs a user in with either an id and password or an id, login provider and provider token. The
 * credentials are stored in the inherited authTokenValue before the inherited execute flow runs.
 * loginUser records the subscription start and end times from the response and turns known error
 * strings into DetailedState codes. execute throws that code when no user id is stored afterwards.
 * getValue returns the subscription times.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserTask extends AuthBaseTask {

    public static class Value extends AuthBaseTask.Value {
        /**
         * return argument: subscription start time
         */
        public final static int SUBSCRIPTION_START_TIME             = 0x100;
        /**
         * return argument: subscription end time
         */
        public final static int SUBSCRIPTION_END_TIME               = 0x101;
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public final static int ERROR_INVALID_USER_ID           		= 522;
        public final static int ERROR_INVALID_USER_PASSWORD     		= 523;
        public final static int ERROR_INVALID_PROVIDER			        = 524;
        public final static int ERROR_INVALID_USER_TOKEN		        = 525;

    }
    public String userId;
    public String userPassword;
    public AuthTokenValue.Provider provider;
    public String userToken;
    public int subscriptionStart;
    public int subscriptionEnd;
    public int errorCode;
    
    public LoginUserTask(Context context, String userId, AuthTokenValue.Provider provider, String userToken) {
        // The password is null here, so only the provider-token branch of execute's match test can
        // skip re-authentication.
        this(context, userId, null, provider, userToken);
    }

    public LoginUserTask(Context context, String userId, String userPassword) {
        super(context);
        provider = AuthTokenValue.Provider.NONE;
        // errorCode and both subscription times stay at 0 until loginUser sets them.
        this.errorCode = 0;
        this.subscriptionStart = 0;
        this.subscriptionEnd = 0;
        this.userId = userId;
        this.userPassword = userPassword;
    }
    
    public LoginUserTask(Context context, String userId, String userPassword, AuthTokenValue.Provider provider, String userToken) {
        super(context);
        this.provider = AuthTokenValue.Provider.NONE;
        this.errorCode = 0;
        this.subscriptionStart = 0;
        this.subscriptionEnd = 0;
        this.userId = userId;
        this.userPassword = userPassword;
        this.provider = provider;
        this.userToken = userToken;
    }
    
	@Override
	public void execute() {
		try {
			// Re-authenticate unless the same user is stored with a matching password or a matching provider token
			if(!userId.equals(authTokenValue.getUserId()) ||
			   !( ( userPassword != null && userPassword.equals(authTokenValue.getUserPassword()) ) ||
			      ( this.provider == authTokenValue.getUserLoginProvider() && userToken != null && userToken.equals(authTokenValue.getUserLoginToken()) ) )
			  )
			{
				// The stored token is dropped before the new credentials are added.
				authTokenValue.token = null;
				// A provider of NONE means password login, which uses the two-argument
				// addUserAuth.
				if(this.provider == AuthTokenValue.Provider.NONE)
					authTokenValue.addUserAuth(userId, userPassword);
				else
					authTokenValue.addUserAuth(userId, userPassword, provider, userToken);
			}

			super.execute();

			// errorCode holds whatever loginUser last set, which is 0 if it never ran or found no
			// known error.
			if(authTokenValue.getUserId() == null) throw new TaskException(errorCode, null);
		} catch (Throwable thrown) {
			// This lets checked exceptions such as TaskException leave execute, which declares
			// none.
			throw sneakyThrow(thrown);
		}
	}
	
    @Override
	public JSONObject loginUser() throws TaskException, IOException, JSONException {

        JSONObject result = null;

    	result = super.loginUser();

    	// Missing subscription fields default to 0.
    	subscriptionStart = result.optInt("subscription_start", 0);
        subscriptionEnd = result.optInt("subscription_end", 0);

    	// errorCode is reset on each call, so an error from an earlier attempt does not carry
    	// over.
    	errorCode = 0;

    	// For example, {"error":"wrong_password"} maps to 523 and throws. An absent or
    	// unrecognized error string leaves 0, and the result is returned.
    	String errorStr = result.optString("error", "");
    	if(errorStr.equals("invalid_user_id"	)) errorCode = DetailedState.ERROR_INVALID_USER_ID	   ;
    	if(errorStr.equals("wrong_password"		)) errorCode = DetailedState.ERROR_INVALID_USER_PASSWORD;
    	if(errorStr.equals("invalid_provider"	)) errorCode = DetailedState.ERROR_INVALID_PROVIDER	   ;
    	if(errorStr.equals("invalid_user_token"	)) errorCode = DetailedState.ERROR_INVALID_USER_TOKEN  ;

    	if(errorCode != 0) throw new TaskException(errorCode);

    	return result;
    }

	@Override
	public String getAnalyticsCategory() {
		return "task_login_user";
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		case Value.SUBSCRIPTION_START_TIME:		return subscriptionStart;
		case Value.SUBSCRIPTION_END_TIME:		return subscriptionEnd;
		default:								return super.getValue(id);
		}
	}
	
	@Override
	public String stateToString(int errorCode) {
		// Names this class's four login error codes and passes all other codes to the superclass.
		switch( errorCode ){
		case DetailedState.ERROR_INVALID_USER_ID:		return "ERROR_INVALID_USER_ID";
		case DetailedState.ERROR_INVALID_USER_PASSWORD:	return "ERROR_INVALID_USER_PASSWORD";
		case DetailedState.ERROR_INVALID_PROVIDER:		return "ERROR_INVALID_PROVIDER";
		case DetailedState.ERROR_INVALID_USER_TOKEN:	return "ERROR_INVALID_USER_TOKEN";
		}
		
		return super.stateToString(errorCode);
	}

	@Override
	public void runApi() {
	}

	// Rethrows any throwable, including checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
