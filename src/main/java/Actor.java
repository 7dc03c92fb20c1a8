import javax.microedition.lcdui.Graphics;

/**
 * Base class of every sprite object on the court: the hoops (GameCore.hoops), the effect and
 * marker slots (GameCore.itemList), the drill targets (GameCore.contestProps), the players
 * (Creature) and the ball (Hunter). Positions are 8.8 fixed point; frame is an animation of
 * GameCore.sprites[spriteIndex] and frameSub the record inside it.
 */
public class Actor
{
	/** Cell of sheet 2 that SpriteSheet paints on the tracked part of a hoop (sheet 3), -1 = none. */
	static int overlayCell = -1;
	/** Ball cell to show in the hoop for the special ball of mode 8 (written by Hunter), -1 = none. */
	static int hoopBallCell = -1;
	static int focusedId = -1;

	public int x;
	public int y;
	public int z;
	public int dx;
	public int dy;
	public int velocity;
	public int jumpVelocity;
	public int targetX;
	public int targetY;
	public int action;
	public int actionTimer;
	public int frame;
	public int frameSub;
	public int direction;
	public int spriteIndex;
	public int paletteRow;
	public int cellBlock;
	public int id;
	/** Completed passes of the animation started by setAnim (starts at its third argument). */
	public int loopCount;
	public boolean frozen;
	/** Latched true by moveToward on arrival; the owner clears it. */
	public boolean landed;
	/** Horizontal extent {left, right} in pixels around the screen position, or null. */
	public int[] range;
	public int[] bounds;

	/** Animation that follows frame when it ends (it then loops), -1 = hold the last record. */
	private int nextAnim;
	/** Ticks spent on the current record. */
	private int animTime;
	/**
	 * Set once the animation has moved on to nextAnim; passes of nextAnim do not count in
	 * loopCount.
	 */
	private boolean chained;
	/** A one-shot animation (nextAnim -1) has reached its end and holds its last record. */
	private boolean finished;

	public Actor(int spriteIndex, int anim)
	{
		// No sheet is touched here: actors may be built before their sprite sheets are loaded.
		this.spriteIndex = spriteIndex;
		frame = anim;
		nextAnim = anim;
	}

	// =========================================================================
	// Drawing and animation
	// =========================================================================

	public void paint(Graphics g, boolean advance)
	{
		int sx = toScreenX(x);
		// z is taken off y, so height lifts the sprite on screen while x and y stay on the court
		// floor.
		int sy = toScreenY(y - z);
		// range is the horizontal half extent, so actors wholly off the 240-pixel screen are
		// skipped. The animation still runs.
		if(range == null || sx + range[1] >= 0 && sx + range[0] <= 240)
		{
			SpriteSheet sheet = GameCore.sprites[spriteIndex];
			boolean hoop = spriteIndex == 3;
			int cell = hoop ? ballCell() : -1;
			// SpriteSheet consumes overlayCell on the hoop's tracked part, so it is set before each
			// paint and cleared afterwards in case the current record has no such part.
			if(hoop) overlayCell = cell;
			sheet.paintGroupAt(g, frame, frameSub, sx, sy, direction, 0, 0, paletteRow, cellBlock);
			if(inOverlayWindow())
			{
				if(hoop) overlayCell = cell;
				// The zoom buffer gets a second paint, shifted so that the window's top-left
				// corner is its origin.
				sheet.paintGroupAt(GameCore.overlayGraphics, frame, frameSub, sx - GameCore.overlayX, sy - GameCore.overlayY, direction, 0, 0, paletteRow, cellBlock);
			}
			if(hoop) overlayCell = -1;
		}
		advanceAnimation(advance);
	}

	/**
	 * The sheet-2 cell a hoop paints on its tracked part (where the ball sits), or -1 for the
	 * sheet's own ball cell. Only the hoop holding the ball (flags 32 or 8192, on its half of the
	 * court) shows the special mode-8 ball that Hunter announces through hoopBallCell.
	 */
	private int ballCell()
	{
		Hunter ball = GameCore.ball;
		if(GameCore.gameMode != 8 || ball == null || !ball.testFlag(8224)) return -1;
		// 92160 is x 360 in 8.8, the middle between the hoops at x 86 and 633. The ball and the
		// hoop must be on the same side of it.
		if((ball.x > 92160) != (x > 92160)) return -1;
		return hoopBallCell;
	}

	/**
	 * Steps frameSub through the records of the current animation using their durations. At the
	 * end of a pass the animation continues with the one given to setAnim (which then loops), or
	 * holds its last record when that is -1.
	 */
	public void advanceAnimation(boolean advance)
	{
		if(!advance || finished) return;
		SpriteSheet sheet = GameCore.sprites[spriteIndex];
		if(sheet == null) return;
		int size = sheet.getGroupSize(frame);
		// A record is held until animTime reaches its duration, so durations 0 and 1 both last one
		// tick. An empty animation (size 0) skips this check and ends a pass every tick.
		if(frameSub < size && ++animTime < sheet.getFrameDuration(frame, frameSub)) return;
		animTime = 0;
		if(++frameSub < size) return;

		// One pass of the animation is complete.
		if(!chained) loopCount++;
		if(nextAnim < 0)
		{
			// Holds the last record. With an empty animation this is record 0.
			frameSub = size > 0 ? size - 1 : 0;
			finished = true;
			return;
		}
		// Switching to the same animation is a plain loop and leaves chained unset.
		if(frame != nextAnim) chained = true;
		frame = nextAnim;
		frameSub = 0;
	}

	/**
	 * Plays anim, then continues with next (-1 = stop on the last record); loopCount restarts at
	 * loops.
	 */
	public void setAnim(int anim, int next, int loops)
	{
		frame = anim;
		frameSub = 0;
		animTime = 0;
		nextAnim = next;
		loopCount = loops;
		chained = false;
		finished = false;
	}

	/** Sets the direction and loops anim. An animation that is already playing is not restarted. */
	public void turnTo(int anim, int dir)
	{
		direction = dir;
		// A finished one-shot of the same animation is restarted. A running one keeps its record
		// and timer.
		if(frame != anim || finished)
		{
			setAnim(anim, anim, 0);
			return;
		}
		// A one-shot of anim that is still playing becomes a loop.
		nextAnim = anim;
	}

	/** True once a one-shot animation (next -1) has played to its end. */
	public boolean isFinished()
	{
		return finished;
	}

	/** True when the actor is inside the zoom window, so it is also drawn into its buffer. */
	public boolean inOverlayWindow()
	{
		if(!GameCore.zoomWindowOn) return false;
		if(range == null) return true;
		int sx = toScreenX(x);
		// The zoom window is 60 pixels wide, starting at overlayX.
		return sx + range[1] >= GameCore.overlayX && sx + range[0] <= GameCore.overlayX + 60;
	}

	// =========================================================================
	// State and movement
	// =========================================================================

	/** Queues command cmd for this actor's id; GameCore runs handleCommand(id, cmd) after delay ticks. */
	public void queueCommand(int cmd, int delay)
	{
		GameCore.queueCommand(id, cmd, delay);
	}

	public boolean testFlag(int mask)
	{
		return (action & mask) != 0;
	}

	public boolean isAirborne()
	{
		return z > 0;
	}

	/**
	 * Moves (x, y) by speed toward (tx, ty) and stores the step in dx, dy. Returns true, and sets
	 * landed, when the target is reached. The step uses the same metric as approxDistance, so a
	 * flight of distance d at speed v arrives after d / v ticks, rounded up.
	 */
	public boolean moveToward(int tx, int ty, int speed)
	{
		int ddx = tx - x;
		int ddy = ty - y;
		int dist = approxDistance(ddx, ddy);
		// The last step lands exactly on the target instead of overshooting. Catching dist 0 here
		// also keeps the divisions below from dividing by zero.
		if(dist == 0 || dist <= speed)
		{
			dx = ddx;
			dy = ddy;
			x = tx;
			y = ty;
			landed = true;
			return true;
		}
		// With a zero or negative speed the actor stays where it is.
		if(speed <= 0)
		{
			dx = 0;
			dy = 0;
			return false;
		}
		// Example: ddx 25600 and ddy 12800 (100 and 50 pixels) give dist 30400. At speed 1024 that
		// makes dx 862 and dy 431, a step of 1023 by the same metric.
		dx = (int)((long) ddx * speed / dist);
		dy = (int)((long) ddy * speed / dist);
		x += dx;
		y += dy;
		return false;
	}

	/**
	 * Keeps the target on the court: x within the 40-pixel margins the camera keeps while it
	 * follows play (40..680), y between the sidelines 162..344, which lie 91 pixels either side of
	 * the hoops' line at 253 (344 is the limit Hunter uses for a ball leaving play).
	 */
	public void clampTarget()
	{
		if(targetX < 40 << 8) targetX = 40 << 8;
		else if(targetX > 680 << 8) targetX = 680 << 8;
		if(targetY < 41472) targetY = 41472;
		else if(targetY > 88064) targetY = 88064;
	}

	/**
	 * Returns the court player (GameCore.actors index 0-9) nearest to this actor on the given side
	 * (true = the isPlayerSide team), skipping index exclude (-1 = none) and this actor itself.
	 * With activeOnly, actors out of play (action -1) are passed over unless no other is left.
	 */
	public int nearestPlayer(boolean side, int exclude, boolean activeOnly)
	{
		int best = -1;
		int bestDist = 0;
		int any = -1;
		int anyDist = 0;
		for(int i = 0; i < 10; i++)
		{
			Creature c = GameCore.actors[i];
			if(i == exclude || c == null || c == this || c.isPlayerSide != side) continue;
			int d = distance(x, y, c.x, c.y);
			if(any == -1 || d < anyDist)
			{
				any = i;
				anyDist = d;
			}
			if(activeOnly && c.action == -1) continue;
			if(best == -1 || d < bestDist)
			{
				best = i;
				bestDist = d;
			}
		}
		if(best != -1) return best;
		// With no candidate at all on that side, index 0 is returned, not -1.
		return any != -1 ? any : 0;
	}

	// =========================================================================
	// Static helpers
	// =========================================================================

	/** The game's random helper: a value in [min, max), or min when max <= min. */
	public static int randomInt(int min, int max)
	{
		if(max <= min) return min;
		// >>> 1 clears the sign bit, so the remainder is never negative and the result lies in
		// min..max-1.
		return min + (GameCore.random.nextInt() >>> 1) % (max - min);
	}

	/** Fast estimate of the length of (dx, dy): the larger side plus 3/8 of the smaller, within 7%. */
	public static int approxDistance(int dx, int dy)
	{
		if(dx < 0) dx = -dx;
		if(dy < 0) dy = -dy;
		// Example: (100, 40) gives 100 + (120 >> 3) = 115, against a true length of about 107.7.
		return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
	}

	public static int distance(int x1, int y1, int x2, int y2)
	{
		return approxDistance(x2 - x1, y2 - y1);
	}

	/** World x (8.8) to a screen pixel, with the camera and the shake offset of the court map. */
	public static int toScreenX(int worldX)
	{
		// >> 8 drops the fraction first. World x 25600 with cameraX 40 and no shake is pixel 60.
		return (worldX >> 8) - GameCore.cameraX - GameCore.shakeX;
	}

	public static int toScreenY(int worldY)
	{
		return (worldY >> 8) - GameCore.cameraY - GameCore.shakeY;
	}
}
