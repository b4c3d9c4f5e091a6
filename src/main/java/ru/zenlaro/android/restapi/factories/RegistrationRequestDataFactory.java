/*
 * Builds RegistrationRequestData from device facts taken from Build and Config. The caller
 * supplies only the app build number, language, location, city and encrypted device id. IMEI is
 * always passed as null. Since the data constructor validates its arguments, a null device id, OS
 * or API key from Config makes creation throw ObjectFormatException.
 */
package ru.zenlaro.android.restapi.factories;

import android.os.Build;

import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.data.RegistrationRequestData;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;

/**
 * Данный класс применяется в случае, если
 * нет необходимости заполнять все параметры, а
 * требуется применить данные по-умолчанию (класса
 * Config)
 *
 * */
public final class RegistrationRequestDataFactory {
	
	/**
	 * Read once when the class loads and shared by every factory instance.
	 */
	private static final String DEVICE_OS_VER = Build.VERSION.RELEASE;
	/**
	 * Manufacturer and model joined by a single space.
	 */
	private static final String DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;
	
	public static enum Language {
		
		Russian("RU");
		
		private String code;
		
		private Language(String code) {
			this.code = code;
		}

		/**
		 * Protected, yet the enclosing factory can still call it, because a nested type's members
		 * are visible to the class that contains it.
		 */
		protected String getCode() {
			return code;
		}
	}
	
	public RegistrationRequestDataFactory() {
		
	}
	
	/**
	 * A null language throws NullPointerException at getCode, before the data constructor runs.
	 */
	public RegistrationRequestData createRegistrationRequest(int appVer, Language language, LocationInfoResponse location, Integer city, String deviceIdEncrypted) {
		return new RegistrationRequestData(Config.getDeviceId(),
                                            deviceIdEncrypted,
                                            Config.getDeviceOs(),	
										    DEVICE_OS_VER,	
										    DEVICE_NAME,	 				    
										    null, Config.getApiKeyServer(), //apiKey
										    appVer,	//appVer	
										    Config.getApiVersion(),
										    language.getCode(),
										    location,
										    city);
	}

    /**
     * Ignores the running device and Config: apart from language and the encrypted id, every field
     * is a fixed literal, including location and city.
     */
    public RegistrationRequestData createFakeIPhoneRegistrationRequest(Language language,
                                                                       String deviceIdEncrypted) {
        return new RegistrationRequestData("BA78EFDA-9F8C-47BE-9FDA-52D93BA61483",
                deviceIdEncrypted,
                "iPhone OS",
                "6.0.1",
                "iPhone",
                null, "YOUR_API_KEY", //apiKey
                5,	//appVer
                3,
                language.getCode(),
                new LocationInfoResponse(53.849409740093854, 27.50835876499249),
                12);
    }
}
