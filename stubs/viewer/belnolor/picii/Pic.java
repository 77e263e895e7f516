// Stand-in for the PICii viewer, an outside program: it only shows that the launcher started it, and with what.
package belnolor.picii;

import java.util.Arrays;

public class Pic {

	public static void main(String[] args) {
		System.out.println("PICii started with " + Arrays.toString(args));
	}
}
