package ru.zenlaro.android.account;

import com.facebook.AccessToken;
import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Pattern;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.client.PreferencesManager;

/** Account jobs: every test starts signed out of the SDK stand-ins, whose state outlives a test. */
public abstract class AccountTest extends JobTest {

    @Before
    public void signedOutOfTheNetworks() {
        VKSdk.logout();
        AccessToken.setCurrentAccessToken(null);
    }

    /** The drawer's or the loyalty screen's choice dialog, then the network and "Войти". */
    protected void chooseNetworkAndSignIn(String network) {
        device.tap("\"" + network + "\"").tap("\"Войти\"").waitMs(1500);
    }

    protected static String token() {
        return PreferencesManager.restoreUserTokenFromPreferences(RuntimeEnvironment.getApplication());
    }

    /** The last request the backend received that starts with the given pattern, or null. */
    protected static String received(String start) {
        List<String> requests = backend.received();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (Pattern.compile(start).matcher(requests.get(i)).lookingAt()) {
                return requests.get(i);
            }
        }
        return null;
    }
}
