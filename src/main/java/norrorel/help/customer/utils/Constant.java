package norrorel.help.customer.utils;

public class Constant {
	/** App-wide entry animation (main screen, home page). */
	public static SwitchAnimationUtil.AnimationType mType = SwitchAnimationUtil.AnimationType.SCALE;
}
