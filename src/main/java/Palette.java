/**
 * Colour tables (0xRRGGBB) of the gameplay background bands and the scene transition. Plain
 * stand-in ramps.
 */
public final class Palette {

	/**
	 * The 4-pixel stripes of the scene transition (GameCore.drawSceneTransition), index 0 next to
	 * the white area, fading to the band colour. Frames 5 and 6 draw all of them in an 80-pixel
	 * margin, hence 20 entries; the other frames draw the first 6.
	 */
	public static final int[] stripeColors = {
		0xE0E8F0, 0xD4DEE9, 0xC8D4E3, 0xBCCBDC, 0xB0C1D6, 0xA5B8CF, 0x99AEC9, 0x8DA4C2,
		0x819BBC, 0x7591B5, 0x6A88AF, 0x5E7EA8, 0x5275A2, 0x466B9B, 0x3A6195, 0x2F588E,
		0x234E88, 0x174581, 0x0B3B7B, 0x003275
	};

	/**
	 * The same stripes: GameCore.stripeBarHeight is entries.length * 4 pixels, the width of all the
	 * stripes (80). The transition's first frame then fills the screen height exactly: 30 black,
	 * an 80 bar, the 100 band, an 80 bar, 30 black.
	 */
	public static final int[] entries = stripeColors;

	/** Background bands when GameCore.bandPalette is 1, indexes 0..14 (blue). */
	public static final int[] bandColors1 = {
		0x102040, 0x132549, 0x162B52, 0x1A315B, 0x1D3664, 0x213C6D, 0x244276, 0x284880,
		0x2B4D89, 0x2E5392, 0x32599B, 0x355EA4, 0x3964AD, 0x3C6AB6, 0x4070C0
	};

	/** Background bands when GameCore.bandPalette is 2, indexes 0..14 (red). */
	public static final int[] bandColors2 = {
		0x401010, 0x491412, 0x521914, 0x5B1D16, 0x642219, 0x6D261B, 0x762B1D, 0x803020,
		0x893422, 0x923924, 0x9B3D26, 0xA44229, 0xAD462B, 0xB64B2D, 0xC05030
	};

	/**
	 * Background bands for any other GameCore.bandPalette (3 after a failed meter), indexes 0..14
	 * (grey).
	 */
	public static final int[] bandColors3 = {
		0x202020, 0x262626, 0x2D2D2D, 0x343434, 0x3B3B3B, 0x424242, 0x494949, 0x505050,
		0x565656, 0x5D5D5D, 0x646464, 0x6B6B6B, 0x727272, 0x797979, 0x808080
	};
}
