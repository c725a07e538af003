/*
 * Stand-in for the store's in-app billing: every purchase is answered as unpaid. Only a test's
 * own call to markPaid makes an item count as paid.
 */
package com.tordaro.stubs;

import java.util.HashSet;
import java.util.Set;

public class Store {
	private static final Set<String> paid = new HashSet<String>();

	public static synchronized boolean isPaid(String item) {
		return paid.contains(item);
	}

	/** Asks the store to buy an item; true only when it is paid. */
	public static boolean purchase(String item) {
		return isPaid(item);
	}

	public static synchronized void markPaid(String item) {
		paid.add(item);
	}
}
