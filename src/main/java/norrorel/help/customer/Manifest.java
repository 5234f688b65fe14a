/*
 * Exposes the app's custom permission name as a constant for code that needs it.
 */
package norrorel.help.customer;

public final class Manifest {
	public static final class permission {
		public static final String customer = "getui.permission.GetuiService.norrorel.help.customer";
	}
}
