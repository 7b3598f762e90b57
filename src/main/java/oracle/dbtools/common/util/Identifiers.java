/*
 * rng hands every caller the same shared SecureRandom.
 */
package oracle.dbtools.common.util;

import java.security.SecureRandom;
import java.util.Random;

public class Identifiers {

	private static final Random	RNG	= new SecureRandom();

	public static Random rng() {
		return RNG;
	}

}
