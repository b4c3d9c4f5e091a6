/*
 * Bundles the device, application and locale details of a registration request. The constructor
 * throws ObjectFormatException, an unchecked exception, when the device id, OS name, OS version,
 * device name, API key or language is null. The encrypted id, IMEI, location and city may be null.
 * No setters exist, so each value is fixed at construction and only read back through the getters.
 */
package ru.zenlaro.android.restapi.data;

import ru.zenlaro.android.restapi.exceptions.ObjectFormatException;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;

/**
 * Data of registration request
 * 
 * */
public class RegistrationRequestData {

	/**
	 * Unique device identifier
	 *
	 * */
	private String deviceId;
	
	/**
	 * Encrypted device identifier
	 * 
	 * */
	private String deviceIdEncrypted;
	
	/**
	 * Кодовое имя OS устройства (Android, iPhone OS)
	 * 
	 * */
	private String deviceOs;
	
	/**
	 * OS version number
	 * 
	 * */
	private String deviceOsVer;
	
	/**
	 * Device name
	 * 
	 * */
	private String deviceName;
	
	/**
	 * Device IMEI 
	 * 
	 * */
	private String imei;
	
	/**
	 * API key 
	 * 
	 * */
	private String apikey;
	
	/**
	 * Build number of application
	 * 
	 * */
	private int appVer;
	
	/**
	 * API version
	 * 
	 * */
	private int apiVer;
	
	/**
	 * Language code (RU)
	 * 
	 * */
	private String language;
	
	/**
	 * Location access details 
	 * 
	 * */
	private LocationInfoResponse location;
	
	/**
	 * City identifier 
	 * 
	 * */
	private Integer city;
	
	/**
	 * The checks run in parameter order, so when both deviceId and apikey are null the message
	 * names deviceId. A throw means no instance is ever returned.
	 */
	public RegistrationRequestData(String deviceId, String deviceIdEncrypted, String deviceOs, String deviceOsVer,
            String deviceName, String imei, String apikey, int appVer,
            int apiVer, String language, LocationInfoResponse location, Integer city) {
		
		if ( deviceId == null ) {
			throw new ObjectFormatException("deviceId shouldn't be null " +
					"cause it's not optional"); 
		}
		
		if ( deviceOs == null ) {
			throw new ObjectFormatException("deviceOs shouldn't be null " +
					"cause it's not optional");
		}
		
		if ( deviceOsVer == null ) {
			throw new ObjectFormatException("deviceOsVer shouldn't be null " +
					"cause it's not optional");
		}
		
		if ( deviceName == null ) {
			throw new ObjectFormatException("deviceName shouldn't be null " +
					"cause it's not optional");
		}
		
		if ( apikey == null ) {
			throw new ObjectFormatException("apikey shouldn't be null " +
					"cause it's not optional");
		}
		
		if ( language == null ) {
			throw new ObjectFormatException("language shouldn't be null " +
					"cause it's not optional");
		}
		
		this.deviceId = deviceId;
		this.deviceIdEncrypted = deviceIdEncrypted;
		this.deviceOs = deviceOs;
		this.deviceOsVer = deviceOsVer;
		this.deviceName = deviceName;
		// imei is stored without a check; the factory in this package always passes null.
		this.imei = imei;
		this.apikey = apikey;
		this.appVer = appVer;
		this.apiVer = apiVer;
		this.language = language;
		this.location = location;
		// city is a boxed Integer, so null is kept as null rather than becoming zero.
		this.city = city;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdEncrypted() {
		return deviceIdEncrypted;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public String getDeviceOsVer() {
		return deviceOsVer;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getImei() {
		return imei;
	}

	public String getApikey() {
		return apikey;
	}

	public int getAppVer() {
		return appVer;
	}

	public int getApiVer() {
		return apiVer;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * May return null, since location is not checked.
	 */
	public LocationInfoResponse getLocation() {
		return location;
	}

	/**
	 * May return null; unboxing the result into an int would then throw NullPointerException.
	 */
	public Integer getCity() {
		return city;
	}
	
}
