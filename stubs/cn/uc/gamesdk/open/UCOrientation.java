// Stand-in for the UC game SDK: the screen orientation that the game asks its screens for.
package cn.uc.gamesdk.open;

public enum UCOrientation {
	PORTRAIT, LANDSCAPE;

	public static UCOrientation valueOf(int value) {
		return value == 1 ? PORTRAIT : LANDSCAPE;
	}
}
