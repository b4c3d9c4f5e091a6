/*
 * Callback contract through which social login results arrive: bind data on success, or a denial.
 */
package ru.zenlaro.android.ui.authorization;

import ru.zenlaro.android.restapi.data.UserBindData;

public interface IUserLoginDelegate {

	public void onReceiveData(UserBindData userBindData);
	public void onAccessDenied();
}
