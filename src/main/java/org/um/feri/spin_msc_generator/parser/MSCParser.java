package org.um.feri.spin_msc_generator.parser;

/**
 * Keeps the version of Spin that the message sequence chart parser works with.
 */
public class MSCParser {

	/**
	 * Stays "" until setSpinVersion is called. SpinPreferencePageTest reads this field by name.
	 */
	static String spinVersion = "";

	public static void setSpinVersion(String version) {
		spinVersion = version;
	}
}
