/*
 * Wraps order ids; the setter keeps the caller's array itself, without copying.
 */
package ru.zenlaro.android.restapi.data;

public class UserOrdersData {
	private long[] ids;

	public long[] getOrders() {
		return ids;
	}

	public void setOrders(long[] ids) {
		this.ids = ids;
	}
}
