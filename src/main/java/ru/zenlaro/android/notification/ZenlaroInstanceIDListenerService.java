/*
 * Reacts to Firebase token refreshes by sending the new token to the backend through
 * RestClient.register. The subscription only logs failures, and a successful response is
 * discarded.
 */
package ru.zenlaro.android.notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.RegistrationResponse;
import rx.Observer;

public class ZenlaroInstanceIDListenerService extends FirebaseInstanceIdService {
    private static final String TAG = "MyInstanceIDLS";
    private final SimpleLogger mLogger = new SimpleLogger(ZenlaroInstanceIDListenerService.TAG);

    @Override
    public void onTokenRefresh() {
        // getToken returns null when no token is available yet, and that value is still sent on.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        mLogger.d("Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        // Subscribing here starts the request; the two null arguments are passed as they are, and
        // only the token changes between calls.
        RestClient.register(getApplicationContext(), null, null, token).subscribe(new Observer<RegistrationResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Errors are logged only, with no retry in this code.
                mLogger.e("Registration failed: " + e.getMessage());
            }

            @Override
            public void onNext(RegistrationResponse registrationResponse) {
            }
        });
    }
}
