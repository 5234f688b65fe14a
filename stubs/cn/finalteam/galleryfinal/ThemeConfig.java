// Stand-in for GalleryFinal's theme: the system picker has its own look, so only DEFAULT exists.
package cn.finalteam.galleryfinal;

public class ThemeConfig {
	public static final ThemeConfig DEFAULT = new ThemeConfig();

	private ThemeConfig() {
	}
}
