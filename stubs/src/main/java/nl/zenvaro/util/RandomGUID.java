package nl.zenvaro.util;

import java.util.UUID;

/**
 * Stand-in for the utility library's GUID: a random UUID in upper case.
 */
public class RandomGUID {

	private final String iValue = UUID.randomUUID().toString().toUpperCase();

	@Override
	public String toString() {
		return iValue;
	}
}
