import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
	public static final int[] layoutTable;
	public static final int[] positionTable;
	public static Graphics screenGraphics;
	public static int gameState;
	public static long lastFrameTimeMs;
	public static long elapsedTime;
	public static int keysHeld;
	public static int focusIndex2;
	public static int keysActive;
	public static int animTick;
	public static int cursorX2;
	public static int cursorY2;
	public static int keyMask;
	public static int frameCounter;
	public static SpriteSheet[] sprites;
	public static int overlaySlot;
	static int mapWidth;
	static int mapHeight;
	static byte[] mapData;
	static Creature[] creatures;
	static Hunter hunter;
	static int[][] intTables;
	static String[][] textTables;
	static int[][] frameTables;
	static short[] scores;
	public static int unlockedLevel;
	static int gameMode;
	static boolean overlayEnabled;
	public static long bonusTime;
	static int cachedTileLeft;
	static int cachedTileTop;
	static int cachedTileRight;
	static int cachedTileBottom;
	public static short viewTop;
	public static short viewHeight;
	static short viewTileRows;
	public static boolean forceTileRedraw;
	public static Image bufferImage;
	public static Image backBuffer;
	public static int bufferWidth;
	public static int bufferHeight;
	static int bufferWrapHeight;
	static Image backgroundBuffer;
	public static Graphics backgroundGraphics;
	static Image overlayImage;
	public static Graphics overlayGraphics;
	static int overlayX;
	static int overlayY;
	static int focusedCreature;
	static int transitionFrame;
	static final int[] overlayRowY;
	private static final byte[] accentGlyphMap;
	static final int[] fontSprites;
	public static int textWidth;
	public static int textHeight;
	public static boolean pagedText;
	public static int pageStart;
	public static int nextPageStart;
	public static boolean pageEnded;
	public static boolean textVisible;
	static final int[] cheatSequenceLead;
	static final int[] cheatSequenceRival;
	static final int[] cheatSequenceTime;
	static final int[] cheatSequenceSettings;
	static final int[] cheatSequenceReset;
	static final int[] cheatSequenceToggle;
	static boolean cheatToggle;
	static int cheatProgress;
	static int cheatKind;
	public static boolean interrupted;
	public static int savedTrack;
	static byte[] settings;
	static boolean inGameMusic;

	/** Redraws the tiles that scrolled into view and copies the wrapped background buffer to the screen. */
	private static void drawMap(int scrollX, int scrollY) {
		int left = scrollX >> 4;
		int right = left + 15;
		int top = scrollY >> 4;
		int bottom = top + viewTileRows;
		// Incremental redraw only works while the cached tiles still overlap the view. A jump of
		// more than 16 columns, or more than viewHeight/16+1 rows, repaints every visible tile.
		boolean nearCache = !forceTileRedraw
				&& (cachedTileLeft > left ? (cachedTileLeft - left) : (left - cachedTileLeft)) <= 16
				&& (cachedTileTop > top ? (cachedTileTop - top) : (top - cachedTileTop)) <= viewHeight / 16 + 1;
		if (!nearCache) {
			forceTileRedraw = false;
			cachedTileLeft = left;
			cachedTileTop = top;
			cachedTileRight = right;
			cachedTileBottom = bottom;
			drawTiles(left, top, right, bottom);
		}
		if (cachedTileLeft != left) {
			int fromCol;
			int toCol;
			if (cachedTileLeft < left) {
				// Only the columns that entered the view are drawn. The wrap in drawTiles places
				// them over the ones that left.
				fromCol = cachedTileRight + 1;
				toCol = right;
			} else {
				fromCol = left;
				toCol = cachedTileLeft - 1;
			}
			drawTiles(fromCol, top, toCol, bottom);
			cachedTileLeft = left;
			cachedTileRight = right;
		}
		if (cachedTileTop != top) {
			int fromRow;
			int toRow;
			if (cachedTileTop < top) {
				fromRow = cachedTileBottom + 1;
				toRow = bottom;
			} else {
				fromRow = top;
				toRow = cachedTileTop - 1;
			}
			// Rows span the full new column range, so a corner entering diagonally is drawn here.
			drawTiles(left, fromRow, right, toRow);
			cachedTileTop = top;
			cachedTileBottom = bottom;
		}
		// The background buffer wraps at 256 pixels across and bufferWrapHeight down. When an end
		// coordinate wraps below its start, the view is split into up to four blits. Example:
		// scrollX 100 gives startX 100 and endX 84, so 156 columns come from x 100 and 84 from x
		// 0, placed at screen x 156.
		int startX = scrollX % 256;
		int startY = scrollY % bufferWrapHeight;
		int endX = (scrollX + 240) % 256;
		int endY = (scrollY + viewHeight) % bufferWrapHeight;
		if (endX > startX) {
			if (endY > startY)
				blitBackground(startX, startY, 240, viewHeight, 0, viewTop);
			else {
				blitBackground(startX, startY, 240, viewHeight - endY, 0,
						viewTop);
				blitBackground(startX, 0, 240, endY, 0,
						viewTop + viewHeight - endY);
			}
		} else {
			if (endY > startY) {
				blitBackground(startX, startY, 240 - endX, viewHeight, 0, viewTop);
				blitBackground(0, startY, endX, viewHeight, 240 - endX, viewTop);
			} else {
				blitBackground(startX, startY, 240 - endX, viewHeight - endY, 0,
						viewTop);
				blitBackground(startX, 0, 240 - endX, endY, 0,
						viewTop + viewHeight - endY);
				blitBackground(0, startY, endX, viewHeight - endY, 240 - endX, viewTop);
				blitBackground(0, 0, endX, endY, 240 - endX,
						viewTop + viewHeight - endY);
			}
		}
	}

	private static void drawTiles(int fromCol, int fromRow, int toCol, int toRow) {
		int destY = (fromRow << 4) % bufferWrapHeight;
		for (int row = fromRow; row <= toRow; row++) {
			int destX = (fromCol << 4) % 256;
			for (int col = fromCol; col <= toCol; col++) {
				// Each map cell is two bytes. + binds tighter than <<, so the offset is
				// (row*mapWidth+col)*2. Cells outside the map leave the buffer unchanged.
				int offset = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight
						? row * mapWidth + col << 1
						: -1;
				if (offset >= 0) {
					// The tile index is 12 bits: the low nibble of the first byte above the second
					// byte. Bit 0x80 mirrors, 0x40 flips and 0x20 selects backBuffer. bufferImage
					// uses bufferWidth tiles per row and backBuffer uses bufferHeight.
					int tile = mapData[offset + 1] & 0xff
							| (mapData[offset] & 0xf) << 8;
					boolean mirrored = (mapData[offset] & 0x80) != 0;
					boolean flipped = (mapData[offset] & 0x40) != 0;
					boolean primary = (mapData[offset] & 0x20) == 0;
					int srcY = tile / (primary ? bufferWidth : bufferHeight) << 4;
					int srcX = tile % (primary ? bufferWidth : bufferHeight) << 4;
					// Sprite transforms: 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180. Both
					// together give 3, TRANS_ROT180.
					int transform = 0;
					if (mirrored)
						transform = 2;
					if (flipped)
						transform |= 0x1;
					backgroundGraphics.setClip(destX, destY, 16, 16);
					Image image = primary ? bufferImage : backBuffer;
					// Tiles whose row lies past the sheet's height are not drawn.
					if (srcY + 16 <= image.getHeight())
						backgroundGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, destX,
								destY, 20);
				}
				destX += 16;
				if (destX >= 256)
					destX -= 256;
			}
			destY += 16;
			if (destY >= bufferWrapHeight)
				destY -= bufferWrapHeight;
		}
	}

	private static void blitBackground(int srcX, int srcY, int width, int height, int destX, int destY) {
		setClip(screenGraphics, destX, destY, width, height);
		drawImage(backgroundBuffer, destX - srcX, destY - srcY);
		blitOverlay(srcX, srcY, width, height, destX, destY);
	}

	private static void updateOverlayPosition() {
		int screenY;
		int offset;
		// The window follows the hunter while it acts, otherwise the focused creature. It is
		// clamped so the 60x75 area stays on the 240x320 screen.
		if (!hunter.isFinished() && hunter.action != 0) {
			overlayX = Actor.toScreenX(hunter.x) - 30;
			screenY = Actor.toScreenY(hunter.y - hunter.z);
			offset = -38;
		} else {
			overlayX = Actor.toScreenX(creatures[focusedCreature].x) - 30;
			screenY = Actor.toScreenY(creatures[focusedCreature].y - creatures[focusedCreature].z);
			offset = -65;
		}
		overlayY = screenY + offset;
		if (overlayX < 0)
			overlayX = 0;
		else if (overlayX + 60 > 240)
			overlayX = 240 - 60;
		if (overlayY < 0)
			overlayY = 0;
		else if (overlayY + 75 > 320)
			overlayY = 320 - 75;
	}

	private static void blitOverlay(int srcX, int srcY, int width, int height, int destX, int destY) {
		if (overlayEnabled && destX <= overlayX + 60 && destX + width >= overlayX
				&& destY <= overlayY + 75 && destY + height >= overlayY) {
			// overlayGraphics uses coordinates relative to overlayX and overlayY, so the overlay
			// receives the same background pixels as the screen.
			setClip(overlayGraphics, destX - overlayX - 0,
					destY - overlayY - 0, width, height);
			overlayGraphics.drawImage(backgroundBuffer, destX - srcX - overlayX,
					destY - srcY - overlayY, 20);
			setClip(overlayGraphics, 0, 0, 60, 75);
		}
	}

	private static void drawOverlayWindow(int offset) {
		if (overlayEnabled) {
			int left = 100 - offset;
			int top = overlayRowY[overlaySlot];
			setClip(screenGraphics, left, top, 40, 49);
			// Frames 0-4 play animation 0 of sprite 16 over black and frames 5-19 play animation
			// 1. After that, -1 switches to the steady view. Only whether flashMask is nonzero is
			// used: sprite 17 is drawn from frame 6 on.
			if (transitionFrame >= 0) {
				if (transitionFrame < 50) {
					if (transitionFrame < 5) {
						screenGraphics.setColor(0);
						drawBar(left, top, 40, 49);
						drawSpriteFrame(16, 0, transitionFrame, left, top, 0, 0);
						transitionFrame++;
					} else if (transitionFrame < 20) {
						drawSpriteFrame(16, 1, transitionFrame - 5, left, top, 0, 0);
						int flashMask = 0;
						if (transitionFrame == 6)
							flashMask = 63;
						else if (transitionFrame == 7)
							flashMask = 127;
						else if (transitionFrame == 8)
							flashMask = 255;
						else if (transitionFrame >= 9)
							flashMask = 511;
						if (flashMask != 0)
							sprites[17].drawFrame(screenGraphics, 0, left, top, 0, 0, 0, 0, -1);
						transitionFrame++;
					} else
						transitionFrame = -1;
				}
			} else {
				// Column pass: destination columns 2col and 2col+1 take source columns 3col and
				// 3col+1, and the row pass below does the same vertically. The 60x75 capture is
				// shrunk to 40x50 by keeping two of every three pixels.
				for (int col = 0; col < 20; col++) {
					setClip(overlayGraphics, col * 2 - 0, 0, 2, 75);
					overlayGraphics.drawImage(overlayImage, -col, 0, 20);
				}
				for (int row = 0; row < 25; row++) {
					setClip(overlayGraphics, 0, row * 2 - 0, 40, 2);
					overlayGraphics.drawImage(overlayImage, 0, -row, 20);
				}
				setClip(overlayGraphics, 0, 0, 40, 49);
				drawImage(overlayImage, left, top);
			}
			setClip(screenGraphics, 0, 0, 240, 320);
		}
	}

	private static void drawBox(int fillColor, int borderColor, int x, int y, int width, int height) {
		setClip(screenGraphics, 0, 0, 240, 320);
		if (fillColor != -1) {
			screenGraphics.setColor(fillColor);
			screenGraphics.fillRect(x + 0, y + 0, width, height);
		}
		// -1 skips the fill or the border, and a border equal to the fill is skipped. drawRect
		// with width-1 and height-1 keeps the outline inside the box.
		if (borderColor != -1 && borderColor != fillColor) {
			screenGraphics.setColor(borderColor);
			screenGraphics.drawRect(x + 0, y + 0, width - 1,
					height - 1);
		}
	}

	private static void clearArea(int x, int y, int width, int height) {
		setClip(screenGraphics, x, y, width, height);
		drawBox(0, -1, x, y, width, height);
		setClip(screenGraphics, 0, 0, 240, 320);
	}

	private static void setClip(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x + 0, y + 0, width, height);
	}

	private static void drawLine(int x1, int y1, int x2, int y2) {
		screenGraphics.drawLine(x1 + 0, y1 + 0, x2 + 0,
				y2 + 0);
	}

	private static void drawImage(Image image, int x, int y) {
		screenGraphics.drawImage(image, x + 0, y + 0, 20);
	}

	private static void drawBar(int x, int y, int width, int height) {
		screenGraphics.fillRect(x + 0, y + 0, width, height);
	}

	private static void drawScrollingText(String string, int y, int flags) {
		textVisible = false;
		wrapText(string, 0, 0, flags);
		textVisible = true;
		// A measuring pass with textVisible off sets textWidth, and copies then repeat every
		// textWidth+40 pixels. The first x lies in (-(textWidth+40), 0] and moves 2 pixels per
		// elapsedTime unit. Example: textWidth 160 and elapsedTime 30 give x -60, then 140.
		int x = ((int) (-elapsedTime
				% ((textWidth + 40) / 2))) * 2;
		while (x < 240) {
			wrapText(string, x, y, flags);
			x += textWidth + 40;
		}
	}

	private static int wrapText(String string, int x, int y, int flags) {
		return wrapText(string, x, y, flags, 1000);
	}

	/**
	 * Breaks the text into lines no wider than maxWidth and draws them when textVisible is set.
	 * '^' ends a line, '|' followed by a digit switches the color. Returns the number of lines.
	 */
	private static int wrapText(String string, int x, int y, int flags, int maxWidth) {
		if (string == null)
			return 0;
		int length = string.length();
		int lineStart = 0;
		int pos = 0;
		int maxLineWidth = 0;
		// flags: bits 0-3 are the start color, bits 4-7 the alignment (16 centres on x, 32 ends at
		// x), bits 12-15 an index into fontSprites, and bits 16-23 the line height.
		int fontFlags = flags & 0xf000;
		int color = flags & 0xf;
		int lineHeight = ((flags & 0xff0000) >> 16) - 0;
		textHeight = 0;
		// In paged mode, drawing resumes at pageStart and stops after four lines, leaving the next
		// start in nextPageStart. pageEnded is set once the text is used up.
		if (pagedText) {
			lineStart = pos = pageStart;
			pageEnded = false;
		}
		int align = flags & 0xf0;
		int font = fontSprites[fontFlags >> 12];
		int lines = 0;
		while (lineStart < length) {
			int lineWidth = 0;
			int breakPos = pos + 1;
			int breakWidth = 0;
			while (pos < length) {
				char c = string.charAt(pos);
				if (c == '^') {
					pos++;
					break;
				}
				if (c == '|') {
					pos += 2;
					continue;
				}
				int charWidth;
				// This width mapping must match the glyph mapping in the drawing loop, or lines
				// are measured and drawn at different widths. Other characters take 5 pixels, or
				// none at the start of a line.
				if (c >= '!' && c <= 'z')
					charWidth = sprites[font].getFrameWidth(c - 33);
				else if (c == '\u00a9')
					charWidth = sprites[font].getFrameWidth(92);
				else if (c == '\u00ba' || c == '\u00b0')
					charWidth = sprites[font].getFrameWidth(93);
				else if (c == '\u00a1')
					charWidth = sprites[font].getFrameWidth(119);
				else if (c >= '\u00bf' && c <= '\u00ff')
					charWidth = sprites[font].getFrameWidth(accentGlyphMap[c - 191]);
				else if (c == '{')
					charWidth = sprites[font].getFrameWidth(97);
				else if (lineWidth == 0)
					charWidth = 0;
				else
					charWidth = 5;
				lineWidth += charWidth;
				if (lineWidth <= maxWidth) {
					// A space before '!' or ':' is not a break point, so that mark stays on the
					// line with the word before it. breakWidth drops the 5-pixel space that would
					// end the line.
					if (c == ' ') {
						char next = '\0';
						if (pos + 1 < length)
							next = string.charAt(pos + 1);
						if (next != '!' && next != ':') {
							breakPos = pos;
							breakWidth = lineWidth - 5;
						}
					} else if (c == '.' || c == '!' || c == ':') {
						breakPos = pos;
						breakWidth = lineWidth;
					}
					pos++;
					continue;
				}
				if (pos > 0)
					pos++;
				// With no earlier break point, the line ends after the character that overflowed.
				if (breakWidth > 0) {
					lineWidth = breakWidth;
					pos = breakPos + 1;
				}
				break;
			}
			if (maxLineWidth < lineWidth)
				maxLineWidth = lineWidth;
			if (textVisible) {
				int drawX = align == 32 ? x - lineWidth : align == 16 ? x - lineWidth / 2 : x;
				int glyph;
				for (int i = lineStart;
						i < pos
								&& (glyph = string.charAt(i)) != '^';
						i++) {
					if (glyph == '|') {
						// The character after '|' is read as a digit, so "|3" gives color 3.
						color = string.charAt(i + 1) - 48;
						i++;
						continue;
					}
					if (glyph < 128) {
						if (glyph >= 33 && glyph <= 122)
							glyph -= 33;
						else if (glyph == 123)
							glyph = 97;
						else {
							drawX += i != lineStart ? 5 : 0;
							continue;
						}
					} else if (glyph == 169)
						glyph = 92;
					else if (glyph == 161)
						glyph = 119;
					else if (glyph == 186 || glyph == 176)
						glyph = 93;
					else if (glyph >= 191 && glyph <= 255)
						glyph = accentGlyphMap[glyph - 191];
					else {
						drawX += i != lineStart ? 5 : 0;
						continue;
					}
					// Glyphs more than one line height above or below the 320-pixel screen are
					// skipped.
					if (y < -lineHeight || y > 320 + lineHeight)
						continue;
					if (drawX >= 0)
						sprites[font].drawFrame(screenGraphics, glyph, drawX, y, 0, 0, 0, color, -1);
					drawX += sprites[font].getFrameWidth(glyph);
				}
			}
			lineStart = pos;
			y += lineHeight;
			// Font 25 lines are 5 pixels further apart, but textHeight does not include this.
			if (fontSprites[fontFlags >> 12] == 25)
				y += 5;
			textHeight += lineHeight;
			lines++;
			if (pagedText) {
				if (lineStart >= length)
					pageEnded = true;
				if (lines >= 4) {
					nextPageStart = lineStart;
					break;
				}
			}
		}
		textWidth = maxLineWidth;
		return lines;
	}

	public static boolean isKeyHeld(int mask) {
		if ((keysHeld & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		if ((focusIndex2 & mask) != 0)
			return true;
		return false;
	}

	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			case -7:
				return 1048576;
			case -6:
				return 2097152;
			case -5:
				return 16;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// Digit keys 0 to 9 map to bits 8 to 17, and '*' and '#' to bits 18 and 19.
				// Unlisted codes give 0.
				return 256 << keyCode - 48;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		keyMask = keyCodeToMask(keyCode);
		cursorX2 |= keyMask;
		frameCounter = 0;
		checkCheatInput();
	}

	/** Follows the key sequences of the cheat codes and applies a code once five keys match. */
	private static void checkCheatInput() {
		// cursorX2 holds every key pressed since the last frame, so a step matches only when
		// exactly that key was pressed alone. The first matching key fixes cheatKind, later keys
		// must follow that same sequence, and any miss starts over. Only gameState 3 and 5 advance
		// a sequence, and only its first five entries are read.
		if (cheatProgress < 5) {
			if (gameState != 5 && gameState != 3) {
				cheatProgress = 0;
				cheatKind = -1;
			} else if (cheatKind == -1) {
				if (gameState == 3) {
					if (cursorX2 == cheatSequenceToggle[cheatProgress]) {
						cheatProgress++;
						cheatKind = 5;
					} else if (cursorX2 == cheatSequenceSettings[cheatProgress]) {
						cheatProgress++;
						cheatKind = 3;
					} else {
						cheatProgress = 0;
						cheatKind = -1;
					}
				} else if (cursorX2 == cheatSequenceLead[cheatProgress]) {
					cheatProgress++;
					cheatKind = 0;
				} else if (cursorX2 == cheatSequenceRival[cheatProgress]) {
					cheatProgress++;
					cheatKind = 1;
				} else if (cursorX2 == cheatSequenceTime[cheatProgress]) {
					cheatProgress++;
					cheatKind = 2;
				} else if (cursorX2 == cheatSequenceReset[cheatProgress]) {
					cheatProgress++;
					cheatKind = 4;
				} else {
					cheatProgress = 0;
					cheatKind = -1;
				}
			} else if (cursorX2 == cheatSequenceLead[cheatProgress] && cheatKind == 0)
				cheatProgress++;
			else if (cursorX2 == cheatSequenceRival[cheatProgress] && cheatKind == 1)
				cheatProgress++;
			else if (cursorX2 == cheatSequenceTime[cheatProgress] && cheatKind == 2)
				cheatProgress++;
			else if (cursorX2 == cheatSequenceSettings[cheatProgress] && cheatKind == 3)
				cheatProgress++;
			else if (cursorX2 == cheatSequenceReset[cheatProgress] && cheatKind == 4)
				cheatProgress++;
			else if (cursorX2 == cheatSequenceToggle[cheatProgress] && cheatKind == 5)
				cheatProgress++;
			else {
				cheatProgress = 0;
				cheatKind = -1;
			}
		}
		if (cheatProgress == 5) {
			if (cheatKind == 0) {
				if (gameMode <= 4) {
					if (scores[0] <= scores[19])
						scores[0] = (short) (scores[19] + 1);
					if (unlockedLevel < 3)
						unlockedLevel = 3;
					bonusTime = 1000L;
				} else if (gameMode == 8) {
					bonusTime = 1000L;
					scores[0] = 99;
				} else if (gameMode == 16) {
					creatures[5].setState(-1);
					creatures[0].setState(33);
					creatures[0].energy = 112;
					Creature.levels[0] = 99;
				}
			} else if (cheatKind == 1 && gameMode <= 4) {
				if (scores[19] <= scores[0])
					scores[19] = (short) (scores[0] + 1);
				if (unlockedLevel < 3)
					unlockedLevel = 3;
				bonusTime = 1000L;
			} else if (cheatKind == 2)
				bonusTime = 1000L;
			else if (cheatKind == 4 && gameMode <= 4) {
				bonusTime = 1000L;
				scores[0] = 0;
				scores[19] = 0;
			} else if (cheatKind == 5)
				cheatToggle = !cheatToggle;
			else {
				settings[14] = 5;
				settings[15] = 8;
				settings[18] = 50;
				settings[19] = 1;
				settings[20] = 1;
				settings[21] = 8;
				applySettings(true);
			}
			// Resets so the next code starts from its first key.
			cheatProgress = 0;
			cheatKind = -1;
		}
	}

	protected final void keyReleased(int keyCode) {
		cursorY2 |= keyCodeToMask(keyCode);
		frameCounter = 0;
		keyMask = 0;
	}

	public static void resetKeys() {
		cursorY2 = cursorX2 = keysHeld = keyMask
				= focusIndex2 = animTick = keysActive = 0;
	}

	public static void clearSelectKeys() {
		// 0x2000 and 0x100 are the '5' and '0' bits, and 0x10 is key -5. These keys read as not
		// held until pressed again.
		keysHeld &= ~0x2010;
		keysHeld &= ~0x100;
	}

	private static void updateKeys() {
		// Presses and releases gathered by the key callbacks since the last frame are latched
		// here. Setting before clearing means a key pressed and released within one frame reads as
		// pressed for that frame but not held.
		focusIndex2 = cursorX2;
		animTick = cursorY2;
		keysHeld |= focusIndex2;
		keysHeld &= ~animTick;
		cursorX2 = 0;
		cursorY2 = 0;
		// 4100 is '4' or key -3, and 16392 is '6' or key -4. frameCounter counts frames these are
		// held, and every key event resets it to 0.
		if ((gameState == 13 || gameState == 17
				|| gameState == 6)
				&& (isKeyHeld(4100) || isKeyHeld(16392)))
			frameCounter++;
		// keysActive also includes this frame's presses, so a tap shorter than a frame still
		// counts.
		keysActive = 0;
		keysActive |= keysHeld;
		keysActive |= focusIndex2;
	}

	public final void hideNotify() {
		// A second hideNotify does nothing while interrupted is set.
		if (interrupted) return;
		savedTrack = -1;
		interrupted = true;
		// When in-game music plays in state 5, savedTrack stays -1 and showNotify restarts that
		// music instead. The sleep and repeated flushes give the sound player time to stop.
		if (gameState != 5 || !inGameMusic) savedTrack = SoundPlayer.GameCanvas;
		SoundPlayer.stopAll();
		SoundPlayer.flush();
		Thread.yield();
		try {
			Thread.sleep(600L);
		} catch (Exception e) {
		}
		for (int i = 0; i < 30; i++) {
			SoundPlayer.flush();
			Thread.yield();
		}
		Thread.yield();
	}

	public final void showNotify() {
		// Keys held during the interruption are cleared, and frame timing restarts from now.
		focusIndex2 = animTick = keysHeld = cursorX2
				= cursorY2 = 0;
		lastFrameTimeMs = System.currentTimeMillis();
		if (gameState == 5 && inGameMusic)
			playMusic(gameMode >= 8 && gameMode <= 64 ? 27 : 26, 0);
		interrupted = true;
		try {
			Thread.sleep(600L);
		} catch (Exception exception) {
		}
	}
}
