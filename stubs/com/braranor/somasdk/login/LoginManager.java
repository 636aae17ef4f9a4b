// Stand-in for the Soma SDK's sign-in: starts Soma's sign-in screen (not rebuilt) for a result,
// and turns that screen's answer into the registered callback's onSuccess, onCancel or onError.
package com.braranor.somasdk.login;

import android.app.Activity;
import android.content.Intent;

import com.braranor.somasdk.CallbackManager;
import com.braranor.somasdk.SomaCallback;
import com.braranor.somasdk.common.SomaException;

public class LoginManager {
    static final int REQUEST_CODE = 0x50a1;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final SomaCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("token");
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && token != null) {
                    callback.onSuccess(new LoginResult(
                            new LoginResult.AccessToken(token, data.getLongExtra("expires", 0)),
                            new LoginResult.UserInfo(data.getStringExtra("open_id"),
                                    data.getStringExtra("name"), data.getStringExtra("avatar"))));
                } else {
                    callback.onError(new SomaException("sign-in failed, result " + resultCode));
                }
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.unregister(REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity) {
        activity.startActivityForResult(new Intent("com.braranor.somasdk.LOGIN"), REQUEST_CODE);
    }
}
