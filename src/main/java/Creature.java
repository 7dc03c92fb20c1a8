import javax.microedition.lcdui.Graphics;

/**
 * A basketball player: the ten on the court (GameCore.actors, ids 0-9, 0-4 being the player's
 * team) and the twenty roster entries (GameCore.roster). action is the player's state (see
 * update()), subState its step; role is the possession role, packed in two 16-bit halves
 * (low half = the team with the ball, high half = the defence; 2 / 0x20000 mark the player the
 * user controls). Positions are 8.8 fixed point. A team attacks the basket at x 633 when
 * attacksRight is set, else the one at x 86; both hoops stand at y 253.
 */
public class Creature extends Actor {

	// Animations of the player sheet (GameCore.sprites[0]).
	private static final int A_IDLE = 0;
	private static final int A_HOLD = 1;
	private static final int A_RUN = 2;
	private static final int A_DRIBBLE = 3;
	private static final int A_JUMP = 4;
	private static final int A_SHOOT = 5;
	private static final int A_PASS = 6;
	private static final int A_FALL = 8;
	private static final int A_STEAL = 9;
	private static final int A_HOOK = 88;
	private static final int A_DUNK = 102;
	private static final int A_DUNK_BIG = 112;
	private static final int A_STANCE = 155;
	/**
	 * Cells of the ball sheet (GameCore.sprites[2]) painted in the hand: the ball, and the special
	 * ball of mode 8 (the cell Hunter announces for the hoop through Actor.hoopBallCell).
	 */
	private static final int BALL_CELL = 0;
	private static final int SPECIAL_BALL_CELL = 4;

	/**
	 * Per tick. A jump at 12 << 8 rises for 6 ticks to z 10752 (42 pixels) and lands after 13. A
	 * jump at 16 << 8 peaks after 8 ticks at 72 pixels.
	 */
	private static final int GRAVITY = 2 << 8;
	private static final int HOOP_Y = 253 << 8;
	/** Distance from the hoop, in pixels with y doubled for the court's perspective, of the 3-point line. */
	private static final int THREE_POINT = 156;

	/** Stamina of a rested player. */
	public static final int maxStamina = 100;
	/** Set by GameCore at the start of every gameplay frame; the first player updated takes it. */
	public static boolean frameTickPending;
	/**
	 * Free throws: -1 none (open play); 2 and 1 are dead-ball throws with more to come, 0 the last
	 * (live) one. GameCore's command 10 steps it -1, 2, 1, 0 (in mode 64 back to 2).
	 */
	public static int freeThrowStep = -1;
	/** Card ids of the dunk contest players (mode 16): 0-9 the list, 5-14 the unlock notices. */
	public static final int[] dunkContestCards = {
		4, 13, 22, 37, 41, 58, 64, 75, 89, 96, 103, 117, 128, 134, 142
	};
	/** Card ids of the three-point contest players (mode 8), laid out like dunkContestCards. */
	public static final int[] threePointCards = {
		2, 10, 26, 31, 47, 52, 69, 73, 85, 98, 101, 115, 126, 137, 145
	};
	/**
	 * Mode 16 scores: 0 and 1 the totals, 2-6 the player's rounds, 7-11 the opponent's, 12-15
	 * the parts of the current dunk (run-up, take-off, finish, style).
	 */
	public static int[] dunkScores = new int[16];
	/**
	 * Hunter's chance to throw a long pass cleanly, by difficulty: passRating * bonus against
	 * 0..9999.
	 */
	public static final int[] longPassBonus = { 200, 180, 160 };
	/** Mode 8: points to reach, by level. */
	public static final int[] threePointTargets = { 8, 10, 12, 14, 16, 18, 20, 22 };
	/** Initial freeThrowStep by quarter length. */
	public static final int[] initialFreeThrowStep = { -1, -1, -1, -1 };
	/** Percentage applied to the opponents' ratings, by difficulty. */
	public static final int[] opponentRatingPercent = { 85, 100, 115 };
	/** Mode 16: score of the current dunk, 0-10. */
	public static int roundScore;
	/** Mode 8: number of the ball being shot (1-25, every fifth is the special ball); mode 16: the round (0-5). */
	public static int roundCounter;
	/** Mode 16: round shown by the marker (0-4). */
	public static int roundIndex;
	/** Mode 16: height of the panel reveal band. */
	public static int revealHeight;
	public static boolean scoreFinished;
	/** Mode 16: run-up power of the current dunk. */
	public static int runUpPower;
	/** Frame counter 0-19; timing window and overhead animation of the tutorial's lob lesson. */
	public static int frameCycle;
	/** Tutorial permissions: 1 pass, 2 shoot, 8 steal attempts, 32 steals that succeed. */
	public static int abilityMask;
	/** Forced pass target, -1 none. */
	public static int lockedTarget = -1;
	public static int activeTarget = -1;
	public static int lastTarget = -1;
	/** Frames since the last pass or change of possession; steals wait for it. */
	public static int framesSincePass;
	/** Open play: the shot being released goes in. */
	public static boolean shotGoesIn;
	/** Frames until the next steal attempt. */
	public static int stealCooldown;
	public static boolean cutsceneFlag;
	/** Overhead hints over the controlled player, drawn and cleared by GameCore. */
	public static boolean freeThrowHint;
	public static boolean guardUp;
	/** Modes 8/16: balls or rounds to play, played so far, all played. */
	public static int drillTarget;
	public static int drillHits;
	public static boolean drillDone;
	/** Mode 8: rack being shot from. */
	public static int rackIndex;
	public static int pathProgress;
	public static byte[] pathLog;
	/** Ball cell for SpriteSheet to paint in the hand of the player being drawn, -1 none. */
	public static int heldBallCell = -1;
	/** Frames the ball handler has held the ball. */
	public static int holdTimer;
	/** Frames the user has had the ball. */
	public static int userHoldTimer;
	public static int stunCounter;
	public static boolean ticketFlagA;
	public static boolean ticketFlagB;
	/** Set by command 7: a defender goes up against the dunk. */
	public static boolean dunkContested;
	/** A lob (Hunter's pass mode 2) flies to the receiver instead of the rim. */
	public static boolean lobToReceiver;
	public static boolean wasDefending;

	/** Free throws awarded by the last foul. */
	private static int ftPending;
	private static int ftShooter = -1;
	private static int ftX;
	private static int ftY;
	private static boolean ftActive;
	private static boolean tipDone;
	private static boolean contestReady;
	private static int startTimer;
	private static int deadBallTimer;
	private static int contestX;
	private static int contestY;

	public boolean isPlayerSide;
	/** The team attacks the basket at x 633 (else the one at x 86). */
	public boolean attacksRight;
	public int facingDir;
	/** Holds the ball (set and cleared by GameCore's commands). */
	public boolean hasBall;
	/** Reached (targetX, targetY). */
	public boolean arrived = true;
	public int role;
	public int subState;
	/** Court zone 0-32, written by GameCore every frame. */
	public int courtZone;
	public int passTarget = -1;
	public int slotIndex = -1;
	public int followIndex = -1;
	public int anchorIndex = -1;
	/** Nearest opponent within 40 pixels of the ball handler, -1 none. */
	public int nearestDefender = -1;
	public int backupIndex = -1;
	public int markedTarget = -1;
	/** Playing position 0-4. */
	public int playingPosition;
	/** Roster index 0-9 on the team. */
	public int rosterIndex;
	/** Passing rating. */
	public int passRating;
	/** Move of the pass being made: 134 is the lob to the rim. */
	public int passMove;
	/** Stamina, 0..maxStamina. */
	public int stamina = maxStamina;
	/** Frames before the player reacts to a change of play, -1 none. */
	public int reactionDelay = -1;
	/** Celebration (167-171) or dejection (172-176) to play, 0 or -1 none. */
	public int queuedAnim = -1;
	/** Frames to secure a ball picked up loose. */
	public int secureTimer;
	/** Milliseconds a defender may still stand in the lane. */
	public long laneTimer = 3500L;
	public int skinRow;
	public int headIndex;
	public int scaleFactor = 100;
	public int altSpeed;
	public int moveSpeed;
	public int carryState;
	public boolean controlled;
	/** The free-throw meter is shown over this player. */
	public boolean gaugeActive;

	private int shootRating;
	private int threeRating;
	private int speedRating;
	private int dunkRating;
	private int defenseRating;
	private int stealRating;
	private int blockRating;
	private int mood;
	private int stunTimer;
	private int thinkTimer;
	private int decideAt;
	private int hangZ;
	private int celebrateTimer;
	private boolean catchSent;
	private boolean contactDone;
	private boolean gaugeSet;
	private boolean tookOff;
	private boolean shootPrev;
	private boolean replayBall;

	public Creature(int spriteIndex, int anim) {
		// Nothing but fields: the loader builds one before any sheet or court exists.
		super(spriteIndex, anim);
	}

	// =========================================================================
	// Frame update
	// =========================================================================

	/**
	 * One frame of the player. Actions: -1 out of play, 0 play (7: play after a hand-over, back
	 * to 0 on arrival), 3 free-throw shooter, 4 jump shot, 5 free-throw lane, 10 inbounder, 11
	 * pass receiver, 12 chasing a loose ball, 15 lob receiver, 19 walking to a spot, 25 dunk,
	 * 27 jump to block, 28 jump ball, 32 three-point contest, 33 dunk contest, 35 and 36 walking
	 * on court at the start of a game or period.
	 */
	public void update() {
		// During a replay the recorded pose replaces all logic, and frameTickPending stays set.
		if (GameCore.replaying) {
			restoreFrame();
			return;
		}
		// This is taken before the frozen check, so the once-a-frame work still runs when the
		// first player is frozen.
		if (frameTickPending) {
			frameTickPending = false;
			frameTick();
		}
		if (frozen) return;
		boolean human = isHuman();
		boolean fire = human && GameCore.isKeyPressed(8208);
		boolean held = GameCore.isHeld(256);
		// Edge-triggered: true only on the frame the key goes down. shootPrev follows the key for
		// every player.
		boolean shoot = human && held && !shootPrev;
		shootPrev = held;
		// Physics runs before the stun return, so a stunned player in the air still falls.
		physics();
		if (laneTimer < 0L) {
			// GameCore calls the lane foul (event 0) on a player whose laneTimer is below 0; it is
			// worth one free throw. The count starts again.
			ftPending = 1;
			laneTimer = 3500L;
		}
		if (passMove != 0 && !hasBall) passMove = 0;
		if (stunTimer > 0) {
			stunTimer--;
			return;
		}
		// The celebration takes 26 frames: one to start it and 25 counted down. The player does
		// nothing else meanwhile.
		if (queuedAnim > 0 && !hasBall && z == 0 && (action == 0 || action == 7 || action == 19 || action == 36 || action == -1)) {
			if (celebrateTimer == 0) {
				turnTo(queuedAnim, direction);
				celebrateTimer = 25;
			} else if (--celebrateTimer == 0) {
				queuedAnim = 0;
			}
			return;
		}
		switch (action) {
			case 0:
			case 7:
				play(human, fire, shoot);
				return;
			case 3:
				freeThrow(human, fire, held);
				return;
			case 4:
				jumpShot(human, held);
				return;
			case 5:
				laneWait();
				return;
			case 10:
				inbound(human, fire);
				return;
			case 11:
				receive();
				return;
			case 12:
				chase(human);
				return;
			case 15:
				lob();
				return;
			case 19:
				stepToTarget(runSpeed());
				movePose(hasBall, attacksRight ? 0 : 1);
				return;
			case 25:
				dunk();
				return;
			case 27:
				blockJump();
				return;
			case 28:
				jumpBall(human, fire);
				return;
			case 32:
				threePointContest(fire, shoot, held);
				return;
			case 33:
				dunkContest(fire, shoot, held);
				return;
			case 35:
			case 36:
				walkOn();
				return;
			default:
				return;
		}
	}

	/** Work done once a frame, by whichever player is updated first. */
	private static void frameTick() {
		frameCycle = (frameCycle + 1) % 20;
		framesSincePass++;
		if (stealCooldown > 0) stealCooldown--;
		// The first frame after the free throws end (freeThrowStep back to -1) drops the pending
		// count and the shooter.
		if (freeThrowStep != -1) {
			ftActive = true;
		} else if (ftActive) {
			ftActive = false;
			ftPending = 0;
			ftShooter = -1;
		}
		int mode = GameCore.gameMode;
		if (mode == 1 || mode == 2 || mode == 4) {
			startOfPlay();
			// A ball left loose after time has run out (a missed last free throw) ends the period:
			// GameCore ends periods only while its clock runs, and sends nobody after the ball.
			Hunter h = GameCore.ball;
			if (GameCore.timeLeftMillis > 0L || !h.isLoose() || GameCore.actors[0].action == -1) {
				deadBallTimer = 0;
			} else if (++deadBallTimer == 50) {
				GameCore.endPeriod();
			}
		} else if (mode == 16) {
			// Grows 13 per frame to 130, so the band is full after 10 frames. It resets while
			// actor 0 waits off court (113).
			revealHeight = GameCore.actors[0].subState != 113 ? Math.min(130, revealHeight + 13) : 0;
		}
	}

	/**
	 * Start of a game (subState 301, after the walk-on of action 35 or 36) or of an extra period
	 * (302): once everyone stands on his spot the two centres, actors 0 and 5, jump for the ball.
	 */
	private static void startOfPlay() {
		Creature[] a = GameCore.actors;
		boolean intro = false;
		boolean all = true;
		for (int i = 0; i < 10; i++) {
			Creature c = a[i];
			if (c.action == 35) {
				intro = true;
			} else if (c.action != 36 || c.subState != 301 && c.subState != 302) {
				startTimer = 0;
				return;
			}
			if (!c.arrived) all = false;
		}
		// After 300 frames play starts even if someone has not reached his spot.
		if (!all && ++startTimer < 300) return;
		startTimer = 0;
		if (intro) {
			// From the presentation lines to the jump-ball circle.
			for (int i = 0; i < 10; i++) {
				// Playing away swaps the teams' slots: actor i takes slot i + 5 and the other way
				// round. jumpBallPositions holds x, y pairs.
				int slot = GameCore.playerAtHome ? i : i < 5 ? i + 5 : i - 5;
				a[i].setAction(36);
				a[i].subState = 301;
				a[i].targetX = GameCore.jumpBallPositions[slot << 1];
				a[i].targetY = GameCore.jumpBallPositions[(slot << 1) + 1];
			}
			return;
		}
		for (int i = 0; i < 10; i++) a[i].subState = 0;
		a[0].setAction(28);
		a[5].setAction(28);
		Hunter h = GameCore.ball;
		h.setState(0);
		h.setState(16384);
		// The sum is taken before the shift, so this is the midpoint of the two centres.
		h.x = h.targetX = a[0].x + a[5].x >> 1;
		h.y = h.targetY = a[0].y + a[5].y >> 1;
		h.z = 0;
		h.velocity = 0;
		h.jumpVelocity = 0;
		h.actionTimer = 0;
		h.holderIndex = h.receiverIndex = -1;
	}

	// =========================================================================
	// Open play
	// =========================================================================

	private void play(boolean human, boolean fire, boolean shoot) {
		Hunter h = GameCore.ball;
		if (freeThrowStep != -1 && !h.testFlag(4)) {
			// During free throws the lane holds still until the shot is up.
			if (id == ftShooter && reclaimFreeThrow()) return;
			turnTo(A_IDLE, direction);
			return;
		}
		if (hasBall && holdsBall()) {
			handleBall(human, fire, shoot);
			return;
		}
		// The low half of role is non-zero for the team with the ball.
		if ((role & 0xFFFF) != 0) {
			offBall(human);
			if (action == 7 && arrived) setAction(0);
		} else {
			defend(human, fire);
		}
	}

	private void handleBall(boolean human, boolean fire, boolean shoot) {
		// The first decision comes 15 to 39 frames into the hold.
		if (holdTimer == 0) decideAt = randomInt(15, 40);
		holdTimer++;
		nearestDefender = nearestOpponent(40);
		if (secureTimer > 0 || GameCore.violation != -1) {
			// Securing a loose ball; or a foul or violation has just been called this frame, and
			// the ball must not leave the hands before GameCore stops play.
			if (secureTimer > 0) secureTimer--;
			turnTo(A_HOLD, direction);
			return;
		}
		if (human) {
			userHoldTimer++;
			steer(true);
			if (shoot && allowed(2)) {
				startShot();
			} else if (fire && userHoldTimer > 2 && allowed(1)) {
				pass(false);
			}
			return;
		}
		int hx = attackHoopX();
		if (GameCore.gameMode == 32) {
			// The tutorial's opponent only brings the ball up.
			targetX = hx + (attacksRight ? -(150 << 8) : 150 << 8);
			targetY = HOOP_Y;
			clampTarget();
			arrived = false;
			stepToTarget(walkSpeed());
			movePose(true, dirTo(hx));
			return;
		}
		if (--thinkTimer <= 0) {
			thinkTimer = randomInt(20, 40);
			// A spot 30 to 169 pixels back from the hoop and up to 50 off its line, then clamped
			// to the court.
			int back = randomInt(30, 170) << 8;
			targetX = hx + (attacksRight ? -back : back);
			targetY = HOOP_Y + (randomInt(-50, 50) << 8);
			clampTarget();
			arrived = false;
		}
		stepToTarget(runSpeed());
		movePose(true, dirTo(hx));
		// No decision before decideAt, unless the shot clock is down to 4.
		if (holdTimer < decideAt && GameCore.shotClock > 4) return;
		decideAt = holdTimer + randomInt(10, 30);
		int d = hoopDistance();
		// The shot needed falls as the shot clock runs down.
		if (d < 70 && randomInt(0, 100) < dunkRating + 20) {
			startDunk();
		} else if (d < 200 && getScore() + randomInt(-10, 10) >= 10 + GameCore.shotClock || GameCore.shotClock <= 4 || !pass(false)) {
			startJumpShot();
		}
	}

	/** Players of the team with the ball, without it. */
	private void offBall(boolean human) {
		if (human) {
			steer(false);
			return;
		}
		if (reactionDelay > 0) {
			reactionDelay--;
			turnTo(A_IDLE, direction);
			return;
		}
		if (--thinkTimer <= 0) {
			thinkTimer = randomInt(30, 70);
			// A new spot is only taken once the old one is reached.
			if (arrived) GameCore.updatePosition(id, -10, 10, -5, 5);
		}
		stepToTarget(runSpeed());
		movePose(false, dirTo(GameCore.ball.x));
	}

	private void defend(boolean human, boolean fire) {
		Hunter h = GameCore.ball;
		Creature b = null;
		if (h.isInHand() && h.holderIndex >= 0 && h.holderIndex < 10) {
			b = GameCore.actors[h.holderIndex];
			if (b.isPlayerSide == isPlayerSide) b = null;
		}
		// 9999 stands for no opposing handler, which fails every distance test below.
		int dist = b == null ? 9999 : distancePx(b);
		if (human) {
			boolean moved = steer(false);
			if (fire && z == 0 && stealCooldown == 0) {
				// The button jumps against a shot or dunk within 56 pixels, or a ball in flight
				// (flag 4) within 56. Otherwise it tries a steal where the tutorial allows.
				if (b != null && (b.action == 4 || b.action == 25) && dist < 56 || h.testFlag(4) && distancePx(h) < 56) {
					jump();
				} else if (allowed(8 | 32)) {
					steal(b, dist);
				}
			} else if (!moved && b != null && dist < 48 && stealCooldown < 8) {
				turnTo(A_STANCE, dirTo(b.x));
				guardUp = true;
			}
		} else if (reactionDelay > 0) {
			reactionDelay--;
			turnTo(A_IDLE, direction);
		} else if (b != null && closestTo(b)) {
			// On the ball: between the handler and the basket.
			markedTarget = b.id;
			// 22 pixels to the basket side of the handler.
			targetX = b.x + (defendHoopX() > b.x ? 22 << 8 : -(22 << 8));
			targetY = b.y;
			clampTarget();
			arrived = false;
			stepToTarget(runSpeed());
			if (dist < 48) turnTo(A_STANCE, dirTo(b.x));
			else movePose(false, dirTo(b.x));
			if (GameCore.gameMode != 32 && z == 0) {
				// A block jump has a blockRating / 8 percent chance each frame. A steal has 3
				// percent each frame, only within 30 pixels and 20 frames after a pass.
				if ((b.action == 4 || b.action == 25) && dist < 48 && randomInt(0, 100) < blockRating / 8) {
					jump();
				} else if (dist < 30 && framesSincePass > 20 && stealCooldown == 0 && randomInt(0, 100) < 3) {
					steal(b, dist);
				}
			}
		} else {
			if (--thinkTimer <= 0) {
				thinkTimer = randomInt(8, 20);
				GameCore.updatePosition(id, -10, 10, -5, 5);
				markedTarget = nearestOpponent(9999);
			}
			stepToTarget(runSpeed());
			movePose(false, dirTo(h.x));
		}
		// Defensive three seconds: the count runs while the player stands in his lane with no
		// opponent close; GameCore calls the foul once laneTimer is below zero.
		boolean lane = attacksRight ? courtZone == 1 || courtZone == 4 : courtZone == 17 || courtZone == 20;
		if (!lane || nearestOpponent(50) != -1) {
			laneTimer = 3500L;
		} else {
			// 3500 ms in the lane. From 1500 left, the computer steps out 120 pixels from the
			// defended hoop; 92160 is the court's middle x.
			laneTimer -= GameCore.elapsedTime;
			if (!human && laneTimer < 1500L) {
				targetX = defendHoopX() + (defendHoopX() < 92160 ? 120 << 8 : -(120 << 8));
				targetY = y;
				clampTarget();
				arrived = false;
			}
		}
	}

	private void steal(Creature b, int dist) {
		// The cooldown starts even when the attempt is out of reach.
		stealCooldown = 16;
		turnTo(A_STEAL, b != null ? dirTo(b.x) : direction);
		// Only a handler within 36 pixels and on the ground can lose the ball.
		if (b == null || dist > 36 || b.z > 0) return;
		int mode = GameCore.gameMode;
		// Chance 3 + stealRating / 6 - passRating / 10 percent. Example: 60 against 50 gives 8.
		if (mode == 32 ? (abilityMask & 32) != 0 : randomInt(0, 100) < 3 + stealRating / 6 - b.passRating / 10) {
			GameCore.ball.playStealFx();
			queueCommand(1, 1);
		} else if (mode <= 4 && randomInt(0, 100) < 10) {
			// A failed steal in modes up to 4 is a two-shot foul one time in ten.
			foul(5, b.id, 2);
		}
	}

	/**
	 * Calls a foul by this player on victim: GameCore's command 30 shows it, counts it and gives
	 * the ball back or, from the team's fifth foul (event 4 always), free throws to
	 * GameCore.freeThrowShooter.
	 * Events: 4 on a shooter, 5 on the ball handler.
	 */
	private void foul(int event, int victim, int shots) {
		// One call at a time: a second foul in the same frame is dropped, and none are called in
		// contests or the tutorial.
		if (GameCore.gameMode > 4 || GameCore.violation != -1) return;
		GameCore.violation = event;
		GameCore.offenderIndex = id;
		GameCore.freeThrowShooter = victim;
		ftPending = shots;
		queueCommand(30, 1);
	}

	private boolean pass(boolean lob) {
		int t = GameCore.findTarget(id, true);
		if (t < 0 || t > 9 || t == id) return false;
		passTarget = t;
		// 134 marks the lob to the rim. Any other pass clears an earlier lob.
		passMove = lob ? 134 : 0;
		turnTo(A_PASS, dirTo(GameCore.actors[t].x));
		queueCommand(2, 1);
		queueCommand(5, 1);
		return true;
	}

	private void startShot() {
		if (hoopDistance() < 60) startDunk();
		else startJumpShot();
	}

	private void startJumpShot() {
		setAction(4);
		jumpVelocity = 12 << 8;
		turnTo(hoopDistance() < 80 ? A_HOOK : A_SHOOT, dirTo(attackHoopX()));
	}

	/** Action 4: up with the ball; the user lets go of the shot key, the computer shoots at the top. */
	private void jumpShot(boolean human, boolean held) {
		actionTimer++;
		if (subState == 0) {
			if (!hasBall || !holdsBall()) {
				subState = 1;
			} else if (GameCore.violation == -1
					&& (human ? !held || z == 0 && actionTimer > 2 : GameCore.gameMode != 32 && jumpVelocity <= 0)) {
				// (No release in a frame where a foul or violation has just been called.)
				shoot(human);
				subState = 1;
			}
		}
		// The landing is read only after 2 frames, so the take-off frame does not end the shot.
		if (z == 0 && jumpVelocity == 0 && actionTimer > 2) {
			if (subState == 0) {
				// The tutorial's shooter waits in the air to be blocked.
				jumpVelocity = 12 << 8;
				actionTimer = 0;
			} else {
				setAction(0);
			}
		}
	}

	/**
	 * Releases the ball with command 4 (counted as an attempt, stat 1); it goes in when shotGoesIn
	 * is set.
	 */
	private void shoot(boolean human) {
		int q = getScore();
		GameCore.addStat(id, 1, 1);
		// The user loses 1 point of chance per 64 of vertical speed. Releasing 8 pixels a frame
		// from the top (2048) costs 32.
		if (human) q -= (jumpVelocity < 0 ? -jumpVelocity : jumpVelocity) >> 6;
		shotGoesIn = GameCore.gameMode == 32 || randomInt(0, 100) < q;
		// In mode 8 every fifth ball is worth 2.
		GameCore.ball.shotPoints = GameCore.gameMode == 8 ? (roundCounter % 5 == 0 ? 2 : 1) : hoopDistance() > THREE_POINT ? 3 : 2;
		queueCommand(4, 1);
	}

	private void startDunk() {
		setAction(25);
		dunkContested = false;
		queueCommand(7, 1);
		int hx = attackHoopX();
		// The run ends 12 pixels in front of the hoop, on its line.
		targetX = hx + (attacksRight ? -(12 << 8) : 12 << 8);
		targetY = HOOP_Y;
		arrived = false;
		turnTo(A_DRIBBLE, dirTo(hx));
	}

	/** Action 25: drive, take off, and finish at the rim (Hunter.finishDunk). */
	private void dunk() {
		actionTimer++;
		if (subState == 0 || subState == 1) {
			if (!hasBall || !holdsBall()) {
				subState = 3;
				return;
			}
			stepToTarget(runSpeed());
			if (subState == 0) {
				if (z == 0 && (arrived || distancePx(targetX, targetY) < 40)) {
					jumpVelocity = 16 << 8;
					subState = 1;
					turnTo(dunkRating > 70 ? A_DUNK_BIG : A_DUNK, dirTo(attackHoopX()));
				} else {
					movePose(true, dirTo(attackHoopX()));
				}
			} else if (jumpVelocity <= 0) {
				// Example: dunkRating 80 gives 95 percent, or 65 when an opponent in the air is
				// touching.
				int chance = 55 + dunkRating / 2 - (contested() ? 30 : 0);
				boolean made = GameCore.gameMode == 32 || randomInt(0, 100) < chance;
				finishAtRim(made);
				subState = made ? 2 : 3;
			}
			return;
		}
		if (subState == 2) {
			// Hangs on the rim for a moment.
			z = hangZ;
			jumpVelocity = 0;
			if (actionTimer > 6) subState = 3;
			return;
		}
		if (z == 0) setAction(0);
	}

	private void finishAtRim(boolean made) {
		Hunter h = GameCore.ball;
		// The ball leaves the hands, but holder and receiver still name the dunker when finishDunk
		// runs.
		hasBall = false;
		h.holderIndex = id;
		h.receiverIndex = id;
		h.finishDunk(id, made);
		hangZ = z;
		actionTimer = 0;
	}

	/** Action 27: in the air against a shot or a dunk; touching the shooter blocks or fouls him. */
	private void blockJump() {
		actionTimer++;
		// The landing is only checked after the first frame of the jump.
		if (z == 0 && jumpVelocity == 0 && actionTimer > 1) {
			setAction(0);
			return;
		}
		Hunter h = GameCore.ball;
		if (hasBall || contactDone || !h.isInHand() || h.holderIndex < 0 || h.holderIndex > 9) return;
		Creature s = GameCore.actors[h.holderIndex];
		// Only an opposing shooter still holding his jump shot (4, step 0), or a dunker before the
		// rim (25, steps 0 and 1), can be contested.
		if (s.isPlayerSide == isPlayerSide || (s.action != 4 || s.subState != 0) && (s.action != 25 || s.subState > 1)) return;
		// Drifts toward the shooter while in the air.
		targetX = s.x;
		targetY = s.y;
		arrived = false;
		stepToTarget(3 << 8);
		if (!touches(s)) return;
		contactDone = true;
		// One contact per jump (contactDone is cleared by setAction). Rolls below blockRating / 3
		// block, rolls of 80 or more foul, and the rest do nothing.
		int r = randomInt(0, 100);
		if (GameCore.gameMode == 32 || r < blockRating / 3) {
			queueCommand(1, 1);
		} else if (r >= 80) {
			foul(4, s.id, s.hoopDistance() > THREE_POINT ? 3 : 2);
		}
	}

	private void jump() {
		setAction(27);
		jumpVelocity = 14 << 8;
		turnTo(A_JUMP, dirTo(GameCore.ball.x));
	}

	/** Action 11: waits for the pass (actionTimer = flight ticks) and catches it with command 1. */
	private void receive() {
		Hunter h = GameCore.ball;
		if (hasBall) {
			setAction(0);
			turnTo(A_HOLD, direction);
			return;
		}
		stepToTarget(runSpeed());
		movePose(false, dirTo(h.x));
		if (actionTimer > 0) actionTimer--;
		if (catchSent) return;
		if (!h.isInPass() || h.receiverIndex != id) {
			setAction(0);
			return;
		}
		// The catch is sent once, when the flight time is up or the ball is within 24 by 16
		// pixels.
		if (actionTimer <= 0 || Math.abs(h.x - x) < 24 << 8 && Math.abs(h.y - y) < 16 << 8) {
			catchSent = true;
			queueCommand(1, 1);
		}
	}

	/**
	 * Action 12: runs to the loose ball (Hunter offers it through canTakeLooseBall and
	 * takeLooseBall).
	 */
	private void chase(boolean human) {
		Hunter h = GameCore.ball;
		if (!h.isLoose()) {
			setAction(0);
			return;
		}
		if (human && steer(false)) return;
		targetX = h.x;
		targetY = h.y;
		clampTarget();
		arrived = false;
		stepToTarget(runSpeed());
		movePose(false, dirTo(h.x));
		// Jumps for a falling ball more than 60 pixels up and within 30 by 20.
		if (z == 0 && jumpVelocity == 0 && h.jumpVelocity < 0 && h.z > 60 << 8
				&& Math.abs(h.x - x) < 30 << 8 && Math.abs(h.y - y) < 20 << 8) {
			jumpVelocity = 12 << 8;
		}
	}

	/**
	 * Action 15: the lob's receiver. Command 2 sets subState 60; 62 runs under the rim and goes
	 * up to dunk the ball in the air; 61 hangs on the rim.
	 */
	private void lob() {
		Hunter h = GameCore.ball;
		actionTimer++;
		int hx = attackHoopX();
		if (subState == 60) {
			targetX = hx + (attacksRight ? -(24 << 8) : 24 << 8);
			targetY = HOOP_Y;
			clampTarget();
			arrived = false;
			subState = 62;
		}
		if (subState == 62) {
			if (!h.isInPass()) {
				if (z == 0) setAction(0);
				return;
			}
			stepToTarget(runSpeed());
			if (z == 0 && jumpVelocity == 0) {
				int v = h.velocity >> 8;
				// Jumps when the ball is 8 frames or fewer away at its current speed. A 16 << 8
				// jump also takes 8 frames to peak. A speed under one pixel counts as 1, so there
				// is no division by zero.
				if ((Math.abs(h.x - x) >> 8) / (v < 1 ? 1 : v) <= 8) {
					jumpVelocity = 16 << 8;
					turnTo(A_JUMP, dirTo(hx));
				} else {
					movePose(false, dirTo(hx));
				}
			} else if (z > 0 && Math.abs(h.x - x) < 40 << 8 && Math.abs(h.y - y) < 24 << 8
					&& h.z - z > 20 << 8 && h.z - z < 120 << 8) {
				turnTo(A_DUNK, dirTo(hx));
				finishAtRim(true);
				subState = 61;
			}
			return;
		}
		// finishAtRim restarted actionTimer.
		if (actionTimer < 6) {
			z = hangZ;
			jumpVelocity = 0;
		} else if (z == 0) {
			setAction(0);
		}
	}

	/** Action 10: throws the ball in (command 14) after cmd 13 placed this player out of bounds. */
	private void inbound(boolean human, boolean fire) {
		if (!hasBall) {
			// An inbounder without the ball goes back to play after 2 frames.
			if (actionTimer > 1) setAction(0);
			actionTimer++;
			return;
		}
		actionTimer++;
		// The user throws with the button after 4 frames, or automatically after 150. The computer
		// throws after 24. With no valid target the throw is tried again next frame.
		if (human ? fire && actionTimer > 4 || actionTimer > 150 : actionTimer > 24) {
			int t = GameCore.findTarget(id, true);
			if (t >= 0 && t < 10 && t != id) {
				passTarget = t;
				queueCommand(14, 1);
			}
		}
	}

	/** Actions 35 and 36: walking on court; 303 = the period's inbounder, who then starts play. */
	private void walkOn() {
		stepToTarget(runSpeed());
		movePose(hasBall, attacksRight ? 0 : 1);
		if (action == 36 && subState == 303 && hasBall && arrived) {
			subState = 0;
			queueCommand(13, 1);
		}
	}

	/** Action 28: jumps for the ball tossed by Hunter (flag 16384) and taps it to a teammate. */
	private void jumpBall(boolean human, boolean fire) {
		Hunter h = GameCore.ball;
		if (!h.testFlag(16384)) {
			if (z == 0 && jumpVelocity == 0) setAction(0);
			return;
		}
		// tipDone is shared by both centres. It is cleared early in each toss, so there is one tap
		// per toss.
		if (h.actionTimer <= 10) tipDone = false;
		turnTo(z > 0 ? A_JUMP : A_IDLE, dirTo(h.x));
		if (tipDone) return;
		if (z == 0 && jumpVelocity == 0 && subState == 0) {
			// The computer jumps 1 to 5 frames after the toss passes 10.
			if (actionTimer == 0) actionTimer = randomInt(1, 6);
			if (h.actionTimer > 10 && (human ? fire : GameCore.gameMode != 32 && --actionTimer <= 0)) {
				jumpVelocity = 16 << 8;
				subState = 1;
			}
		}
		int reach = h.z - z;
		// The tap needs the jumper in the air within 32 pixels, with the ball 40 to 80 above him.
		// Outside the tutorial, a toss falling under 24 pixels after 45 frames is tapped anyway.
		if (z > 0 && Math.abs(h.x - x) < 32 << 8 && reach >= 40 << 8 && reach <= 80 << 8
				|| GameCore.gameMode != 32 && h.actionTimer > 45 && h.z < 24 << 8) {
			tipDone = true;
			passTarget = GameCore.findTarget(id, true);
			queueCommand(0, 1);
			queueCommand(1, 1);
			if (passTarget >= 0 && passTarget < 10 && passTarget != id) queueCommand(2, 1);
		}
	}

	// =========================================================================
	// Free throws
	// =========================================================================

	/**
	 * Command 10 puts every player here after placing him: the one with the ball
	 * (GameCore.freeThrowShooter) shoots (action 3), the others line the lane (action 5). A foul
	 * worth fewer than three throws skips the first steps of freeThrowStep, so that the last throw
	 * is taken at level 0.
	 */
	public void startWait() {
		setAction(hasBall ? 3 : 5);
		z = 0;
		jumpVelocity = 0;
		dx = 0;
		dy = 0;
		targetX = x;
		targetY = y;
		arrived = true;
		turnTo(hasBall ? A_HOLD : A_IDLE, direction);
		if (!hasBall) return;
		ftShooter = id;
		ftX = x;
		ftY = y;
		gaugeActive = false;
		gaugeSet = false;
		// A foul count of 0 means two shots.
		int n = ftPending == 0 ? 2 : ftPending;
		// Worked: three shots are taken at steps 2, 1 and 0. Two skip step 2 and are taken at 1
		// and 0. One skips 2 and 1 and is taken at 0.
		if (GameCore.gameMode != 64 && (freeThrowStep == 2 && n < 3 || freeThrowStep == 1 && n < 2)) {
			queueCommand(10, 1);
		}
	}

	/**
	 * Command 10 hands the ball back for the first throws only; for the last one (level 0, after
	 * it has set everybody to action 0) the shooter takes it back once the previous throw is dead.
	 */
	private boolean reclaimFreeThrow() {
		Hunter h = GameCore.ball;
		// The previous throw is dead when nobody holds it and it carries none of flags 4, 32 or
		// 8192.
		if (freeThrowStep != 0 || hasBall || h.isInHand() || h.testFlag(4 | 32 | 8192)) return false;
		x = ftX;
		y = ftY;
		hasBall = true;
		h.setState(0);
		h.setState(1);
		h.holderIndex = id;
		h.receiverIndex = id;
		startWait();
		return true;
	}

	/**
	 * Action 3. The user holds the shot key to run the meter (GameCore.meterLevel) and lets go to
	 * shoot; GameCore judges the release into GameCore.meterResult (1 good, 2 bad), which
	 * Hunter.launchShot uses. Mode 64 (one shot from the centre): subState 91 waiting, 0 ball in
	 * the air, 92 made, 93 missed.
	 */
	private void freeThrow(boolean human, boolean fire, boolean held) {
		Hunter h = GameCore.ball;
		actionTimer++;
		if (GameCore.gameMode == 64 && subState != 91) {
			if (subState == 0) {
				if (h.testFlag(4096)) {
					subState = 92;
					actionTimer = 0;
				} else if (actionTimer > 80 && !h.testFlag(4 | 32 | 8192)) {
					subState = 93;
					actionTimer = 0;
				}
			} else if (actionTimer > 10 && fire) {
				GameCore.screenId = 21;
			}
			return;
		}
		if (!hasBall || !holdsBall()) {
			// A shooter who lost the ball waits 12 frames before going back to play.
			if (actionTimer > 12) {
				gaugeActive = false;
				setAction(0);
			}
			return;
		}
		turnTo(A_HOLD, dirTo(attackHoopX()));
		if (!human) {
			if (actionTimer > 30) shootFreeThrow();
			return;
		}
		if (!gaugeSet) {
			gaugeSet = true;
			GameCore.setGaugeMode(3);
		}
		if (GameCore.meterResult != 0) {
			shootFreeThrow();
		} else if (held) {
			gaugeActive = true;
			// Holding past level 40 is judged a bad release.
			if (++GameCore.meterLevel > 40) GameCore.meterResult = 2;
		} else if (gaugeActive) {
			// Released where GameCore did not draw the meter (player off screen): judge it the same way.
			int c = GameCore.meterAnim - 15;
			// Both limits are exclusive. The ranges are indexed by meterAnim - 15.
			GameCore.meterResult = GameCore.meterLevel > GameCore.meterGoodMin[c] && GameCore.meterLevel < GameCore.meterGoodMax[c] ? 1 : 2;
		} else {
			freeThrowHint = true;
		}
	}

	private void shootFreeThrow() {
		if (GameCore.gameMode != 64) GameCore.addStat(id, 12, 1);
		turnTo(A_SHOOT, direction);
		queueCommand(4, 1);
		subState = GameCore.gameMode == 64 ? 0 : 1;
		actionTimer = 0;
	}

	/** Action 5: on the lane; the last throw (level 0) is live once it is in the air. */
	private void laneWait() {
		if (freeThrowStep == -1 || freeThrowStep == 0 && GameCore.ball.testFlag(4)) {
			setAction(0);
			return;
		}
		turnTo(A_IDLE, direction);
	}

	// =========================================================================
	// Contests
	// =========================================================================

	/**
	 * Action 32, mode 8, actor 0: 0 waits for the start, 99 shows the level, 100 the countdown;
	 * then 102 walks to the rack (GameCore.contestProps[rackIndex]), 101 stands ready, 103 is in
	 * the air and 106 waits for the ball before taking the next. 104 is the end (set here, by
	 * GameCore when time is up, or by Hunter), 105 after the result is confirmed.
	 */
	private void threePointContest(boolean fire, boolean shoot, boolean held) {
		Hunter h = GameCore.ball;
		switch (subState) {
			case 0:
				// The contest is reset only on the first frame of step 0.
				if (actionTimer++ == 0) {
					roundCounter = 1;
					drillHits = 0;
					rackIndex = 0;
				}
				turnTo(A_HOLD, direction);
				if (GameCore.sceneId == 0 && fire && actionTimer > 2) {
					subState = 99;
					actionTimer = 0;
				}
				return;
			case 99:
				// The level shows for 40 frames; the button skips it after 5.
				if (++actionTimer > 40 || actionTimer > 5 && fire) {
					subState = 100;
					actionTimer = 0;
				}
				return;
			case 100:
				if (++actionTimer >= 24) {
					giveBall();
					GameCore.clockRunning = true;
					toRack();
				}
				return;
			case 102:
				stepToTarget(runSpeed());
				movePose(true, dirTo(attackHoopX()));
				if (arrived) subState = 101;
				return;
			case 101:
				turnTo(A_HOLD, dirTo(attackHoopX()));
				if (shoot && holdsBall()) {
					jumpVelocity = 12 << 8;
					subState = 103;
					actionTimer = 0;
					turnTo(A_SHOOT, direction);
				}
				return;
			case 103:
				actionTimer++;
				if (hasBall && holdsBall() && (!held || z == 0 && actionTimer > 2)) {
					shoot(true);
					subState = 106;
				}
				return;
			case 106:
				// Waits until the shooter is down and the ball is dead.
				if (z > 0 || h.isInHand() || h.testFlag(4 | 32 | 8192)) return;
				// drillHits counts balls taken, made or not. The rack changes every 5.
				if (++drillHits >= drillTarget) {
					GameCore.clockRunning = false;
					setAction(32);
					subState = 104;
					GameCore.resetPrompt();
					return;
				}
				roundCounter++;
				giveBall();
				if (drillHits % 5 == 0) {
					rackIndex++;
					toRack();
				} else {
					subState = 101;
				}
				return;
			case 104:
				if (fire && (h.actionTimer > 30 || h.testFlag(1) && !h.testFlag(4) && !h.testFlag(32))) {
					// Banner 7 when the team's points reach the level's target, else 8.
					GameCore.showBanner(GameCore.teamStats[0] >= threePointTargets[GameCore.contestLevel] ? 7 : 8);
					subState = 105;
				}
				return;
			default:
				return;
		}
	}

	private void toRack() {
		Actor[] racks = GameCore.contestProps;
		// Without a rack the shooter stays where he is and shoots from there.
		subState = 101;
		if (racks == null || rackIndex >= racks.length || racks[rackIndex] == null) return;
		targetX = racks[rackIndex].x;
		targetY = racks[rackIndex].y + (14 << 8);
		clampTarget();
		arrived = false;
		subState = 102;
	}

	/**
	 * Action 33, mode 16: actor 5 (the computer) and actor 0 (the user) dunk in turn, five rounds,
	 * the computer first (the dunk lesson only has the user's). 0 (actor 5) waits for the start,
	 * 108 shows the two names; 114 announces the user's turn; 109 builds the run-up power, 110 is
	 * the run and the flight to the rim, 111 the landing and the marks, 112 the result (confirmed
	 * into 117). 113: waiting for the other's turn, off the court.
	 */
	private void dunkContest(boolean fire, boolean shoot, boolean held) {
		Creature p = GameCore.actors[0];
		Creature c = GameCore.actors[5];
		// contestReady is cleared by setAction(33). Whichever dunker runs first with step 0 or 114
		// resets the shared scores.
		if (!contestReady && (subState == 0 || subState == 114)) {
			// A new contest (GameCore's setup has just given the ball to the first dunker: actor
			// 5, or actor 0 in the dunk lesson). Both dunk at the basket at x 633.
			contestReady = true;
			contestX = x;
			contestY = y;
			for (int i = 0; i < dunkScores.length; i++) dunkScores[i] = 0;
			roundScore = roundCounter = roundIndex = drillHits = runUpPower = 0;
			scoreFinished = drillDone = false;
			p.attacksRight = c.attacksRight = true;
		}
		switch (subState) {
			case 0:
				actionTimer++;
				turnTo(A_HOLD, direction);
				if (GameCore.sceneId == 0 && GameCore.isKeyPressed(8208) && actionTimer > 2) {
					subState = 108;
					actionTimer = 0;
				}
				return;
			case 108:
				if (++actionTimer > 40 || actionTimer > 5 && GameCore.isKeyPressed(8208)) startRun();
				return;
			case 114:
				actionTimer++;
				turnTo(A_HOLD, dirTo(attackHoopX()));
				if (actionTimer > 10 && fire) startRun();
				return;
			case 109:
				buildPower(fire, shoot);
				return;
			case 110:
				flight(held);
				return;
			case 111:
				actionTimer++;
				// Hangs on the rim only when the finish mark is set, that is, when the dunk went
				// down.
				if (actionTimer < 6 && dunkScores[14] > 0) {
					z = hangZ;
					jumpVelocity = 0;
				}
				if (actionTimer == 12) GameCore.dunkPanelTimer = 0;
				// Marks show for 70 frames; the lesson holds here.
				if (actionTimer < 70 || GameCore.tutorialStep != 0) return;
				GameCore.dunkPanelTimer = 1000;
				if (id == 5) {
					// roundCounter only moves after the user's turn, so both dunks of a round
					// share its index.
					dunkScores[7 + roundCounter] = roundScore;
					dunkScores[1] += roundScore;
					giveTurn(p, c);
					p.subState = 114;
				} else {
					dunkScores[2 + roundCounter] = roundScore;
					dunkScores[0] += roundScore;
					drillHits = ++roundCounter;
					roundIndex = Math.min(roundCounter, 4);
					if (roundCounter >= drillTarget) {
						scoreFinished = drillDone = true;
						subState = 112;
						actionTimer = 0;
					} else {
						giveTurn(c, p);
						c.startRun();
					}
				}
				return;
			case 112:
				if (actionTimer < 45) {
					actionTimer++;
				} else if (GameCore.isKeyPressed(8208)) {
					// A tie goes to banner 8.
					GameCore.showBanner(dunkScores[0] > dunkScores[1] ? 7 : 8);
					subState = 117;
				}
				return;
			default:
				return;
		}
	}

	/** Mode 16: dunker takes the start spot and the ball, waiter leaves the court. */
	private static void giveTurn(Creature dunker, Creature waiter) {
		// -128000 is -500 pixels in 8.8, far off the court.
		waiter.x = waiter.y = -128000;
		waiter.subState = 113;
		waiter.hasBall = false;
		waiter.controlled = false;
		dunker.x = contestX;
		dunker.y = contestY;
		dunker.z = 0;
		dunker.jumpVelocity = 0;
		dunker.actionTimer = 0;
		dunker.controlled = true;
		dunker.arrived = true;
		dunker.giveBall();
		dunker.turnTo(A_HOLD, dunker.dirTo(dunker.attackHoopX()));
	}

	private void startRun() {
		subState = 109;
		actionTimer = 0;
		runUpPower = 0;
		for (int i = 12; i < 16; i++) dunkScores[i] = 0;
		roundScore = 0;
		tookOff = false;
		// The computer's run-up power.
		decideAt = 40 + dunkRating / 2 + randomInt(0, 20);
	}

	/**
	 * 109: power is built on the spot (the user taps 5, runUpPower), then the run starts (the user
	 * presses the shot key; not during the lesson's step 12, which waits for 50).
	 */
	private void buildPower(boolean fire, boolean shoot) {
		actionTimer++;
		turnTo(A_HOLD, dirTo(attackHoopX()));
		if (id == 0) {
			// 5 per tap up to 100, so 20 taps fill it.
			if (fire) runUpPower = Math.min(100, runUpPower + 5);
			// The shot key starts the run, except in lesson step 12. Outside the lesson the run
			// starts by itself after 250 frames.
			if (!(shoot && GameCore.tutorialStep != 12 || GameCore.tutorialStep == 0 && actionTimer > 250)) return;
		} else if (runUpPower < decideAt) {
			runUpPower += 3;
			return;
		}
		subState = 110;
		actionTimer = 0;
		// Runs to 40 pixels short of the rim, on the line from the start spot.
		int hx = attackHoopX();
		int d = approxDistance(hx - x, HOOP_Y - y);
		int stop = 40 << 8;
		if (d > stop) {
			// Example: starting 200 pixels straight out from x 633, the run stops at x 593.
			targetX = hx - (int) ((long) (hx - x) * stop / d);
			targetY = HOOP_Y - (int) ((long) (HOOP_Y - y) * stop / d);
		} else {
			targetX = x;
			targetY = y;
		}
		arrived = false;
	}

	/**
	 * 110: the run (faster with more power), the take-off and the flight to the rim; the dunk is
	 * done at the top (the user lets go of the shot key).
	 */
	private void flight(boolean held) {
		actionTimer++;
		int hx = attackHoopX();
		if (!tookOff) {
			// 3 pixels a frame plus power / 12. Power 60 gives 5 pixels, 100 about 11.3.
			stepToTarget((3 << 8) + (runUpPower << 8) / 12);
			movePose(true, dirTo(hx));
			if (!arrived) return;
			tookOff = true;
			jumpVelocity = 16 << 8;
			targetX = hx + (attacksRight ? -(12 << 8) : 12 << 8);
			targetY = HOOP_Y;
			arrived = false;
			turnTo(A_JUMP, dirTo(hx));
			return;
		}
		stepToTarget(4 << 8);
		// The user dunks on release, or once falling faster than 4 pixels a frame. The computer
		// dunks at the top.
		if (id == 0 ? !held || jumpVelocity < -(4 << 8) : jumpVelocity <= 0) takeDunk();
	}

	private void takeDunk() {
		int v = jumpVelocity < 0 ? -jumpVelocity : jumpVelocity;
		dunkScores[12] = runUpPower / 10;
		// Take-off mark from the vertical speed in pixels: 10 at the top, 8 at 4 pixels a frame
		// either way, 5 at 8, and 0 from 16.
		dunkScores[13] = Math.max(0, 10 - (v >> 8) * 10 / 16);
		dunkScores[15] = Math.min(5, dunkRating / 20);
		// The finish counts only if the dunk goes down: Hunter.finishDunk then sets it to 15.
		setRoundScore(2, 0);
		boolean made = GameCore.tutorialStep != 0
				|| (id == 0 ? runUpPower >= 40 && dunkScores[13] >= 3 : randomInt(0, 100) < 60 + dunkRating / 3);
		turnTo(runUpPower >= 80 ? A_DUNK_BIG : A_DUNK, direction);
		finishAtRim(made);
		subState = 111;
	}

	/** Mode 16: records part (0-3) of the current dunk's marks; the dunk scores a quarter of their sum, at most 10. */
	public static void setRoundScore(int part, int value) {
		dunkScores[12 + part] = value;
		int sum = dunkScores[12] + dunkScores[13] + dunkScores[14] + dunkScores[15];
		// Example: marks 6, 10, 15 and 4 sum to 35, which scores 8. The top sum of 40 scores 10.
		roundScore = sum / 4 > 10 ? 10 : sum / 4;
	}

	private void giveBall() {
		Hunter h = GameCore.ball;
		hasBall = true;
		h.setState(0);
		h.setState(1);
		h.holderIndex = id;
		h.receiverIndex = id;
	}

	// =========================================================================
	// Calls from GameCore and Hunter
	// =========================================================================

	/** Sets the action and restarts its timer and step. */
	public void setAction(int a) {
		action = a;
		actionTimer = 0;
		subState = 0;
		catchSent = false;
		contactDone = false;
		if (a == 35 || a == 36) arrived = false;
		if (a == 33) contestReady = false;
	}

	/** Starts moving toward the target GameCore has just set. */
	public void startMove() {
		clampTarget();
		arrived = false;
	}

	/**
	 * Reaction when the ball goes elsewhere: 1 dunker on the rim, 2 on the ground, 3 in the air
	 * (all lose it and stagger), 4 a defender near the rim goes up against a dunk (command 7).
	 */
	public void reactToBall(int kind) {
		if (kind == 4) {
			if (z == 0 && !hasBall) jump();
			return;
		}
		if (kind == 1) setAction(0);
		// Stagger frames: 16 on the rim, 12 in the air, 8 on the ground.
		stunTimer = kind == 1 ? 16 : kind == 3 ? 12 : 8;
		turnTo(A_FALL, direction);
	}

	/** Tutorial: the lob to lockedTarget, thrown when the user hits the timing window. */
	public void throwLob() {
		pass(true);
	}

	/** Tutorial: the opponent goes up for a jump shot. */
	public void tryJumpShot() {
		if (hasBall) startJumpShot();
	}

	/** Hunter: this player can take the loose ball now. */
	public boolean canTakeLooseBall() {
		if (frozen || action == -1 || stunTimer > 0) return false;
		// Only a chaser, or the user's player in play, may pick it up.
		if (action != 12 && !(isHuman() && (action == 0 || action == 7))) return false;
		Hunter h = GameCore.ball;
		// Within 24 by 16 pixels, with the ball no more than 80 pixels above the player.
		return Math.abs(h.x - x) < 24 << 8 && Math.abs(h.y - y) < 16 << 8 && h.z <= z + (80 << 8);
	}

	/** Hunter: this player takes the loose ball (command 1). */
	public void takeLooseBall() {
		if (catchSent) return;
		catchSent = true;
		secureTimer = 0;
		queueCommand(1, 1);
	}

	/** On screen horizontally (GameCore draws an edge marker otherwise). */
	public boolean isOnScreen() {
		int sx = toScreenX(x);
		return sx >= 0 && sx <= 240;
	}

	/**
	 * Chance in percent that a shot from here goes in (Hunter.launchShot also picks the arc from
	 * it; a computer free throw scores when it beats a roll of 0..99).
	 */
	public int getScore() {
		int q;
		if (freeThrowStep != -1) {
			// Free throws: 55 + shootRating / 3.
			q = 55 + shootRating / 3;
		} else if (GameCore.gameMode == 8) {
			q = 20 + threeRating / 2;
		} else {
			int d = hoopDistance();
			// Example: 100 pixels out with shootRating 60 gives 30 + 30 - 10 = 50.
			q = 30 + (d > THREE_POINT ? threeRating : shootRating) / 2 - d / 10;
			int o = nearestOpponent(40);
			// A defender within 20 pixels takes 16 * defenseRating / 50 (24 at a rating of 75).
			// Further off he takes half that.
			if (o != -1) q -= (distancePx(GameCore.actors[o]) < 20 ? 16 : 8) * GameCore.actors[o].defenseRating / 50;
			// Stamina 50 costs 10.
			q -= (maxStamina - stamina) / 5;
			// The computer's team gains 5 per difficulty step above 1, and loses 5 at difficulty
			// 0.
			if (!isPlayerSide) q += (GameCore.difficulty - 1) * 5;
		}
		q += mood;
		// Kept to -50..95.
		return q < -50 ? -50 : q > 95 ? 95 : q;
	}

	/** How much the ball handler wants to pass here; rank 3 is his nearest teammate, 0 the farthest. */
	public int getScore(int rank) {
		int o = nearestOpponent(9999);
		int open = o == -1 ? 20 : Math.min(20, distancePx(GameCore.actors[o]) / 4);
		int near = Math.max(0, 250 - hoopDistance()) / 10;
		// Example: the nearest teammate (rank 3), 40 pixels from his marker and 150 from the hoop,
		// gets 10 + 24 + 10 + 10 plus 0..14.
		return 10 + rank * 8 + open + near + randomInt(0, 15);
	}

	public void reduceStamina(int n) {
		// Never below 0.
		stamina = stamina > n ? stamina - n : 0;
	}

	/** The team's momentum bar has filled or emptied. */
	public void refreshMood() {
		boolean[] on = GameCore.momentumFull;
		mood = on != null && on[isPlayerSide ? 0 : 1] ? 10 : 0;
	}

	/**
	 * Reads a 14-byte player card: 1 skin row (0/1), 2 head, 5 shooting, 6 three-point shooting,
	 * 7 speed, 8 dunking, 9 defence, 10 passing, 11 stealing, 12 blocking.
	 */
	public void loadParams(byte[] card) {
		// & 0xFF reads each byte unsigned, 0..255.
		skinRow = card[1] & 1;
		headIndex = card[2] & 0xFF;
		shootRating = card[5] & 0xFF;
		threeRating = card[6] & 0xFF;
		speedRating = card[7] & 0xFF;
		dunkRating = card[8] & 0xFF;
		defenseRating = card[9] & 0xFF;
		passRating = card[10] & 0xFF;
		stealRating = card[11] & 0xFF;
		blockRating = card[12] & 0xFF;
	}

	/** Substitution: this court player becomes roster entry n (GameCore.roster[n]). */
	public void loadFromRoster(int n) {
		Creature b = GameCore.roster[n];
		skinRow = b.skinRow;
		headIndex = b.headIndex;
		rosterIndex = b.rosterIndex;
		paletteRow = b.paletteRow;
		cellBlock = b.cellBlock;
		stamina = b.stamina;
		scaleFactor = b.scaleFactor;
		shootRating = b.shootRating;
		threeRating = b.threeRating;
		speedRating = b.speedRating;
		dunkRating = b.dunkRating;
		defenseRating = b.defenseRating;
		passRating = b.passRating;
		stealRating = b.stealRating;
		blockRating = b.blockRating;
		refreshMood();
	}

	/** Leaves the current spot for a free formation slot on the team's side of play. */
	public void moveToFreeSlot() {
		byte[] owners = GameCore.slotOwners;
		// The team searches slots 0-15 or 16-31 from a random start. The old slot is freed only if
		// this player owns it. With none free the player keeps his slot but still gets a new
		// position.
		int base = ((role & 0xFFFF) != 0) == attacksRight ? 16 : 0;
		int start = randomInt(0, 16);
		for (int k = 0; k < 16; k++) {
			int s = base + (start + k) % 16;
			if (owners[s] != -1 || s == slotIndex) continue;
			if (slotIndex != -1 && owners[slotIndex] == id) owners[slotIndex] = -1;
			owners[s] = (byte) id;
			slotIndex = s;
			break;
		}
		followIndex = -1;
		GameCore.updatePosition(id, -10, 10, -5, 5);
	}

	// =========================================================================
	// Drawing and the instant replay
	// =========================================================================

	public void paint(Graphics g, boolean advance) {
		boolean ball;
		if (GameCore.replaying) {
			ball = replayBall;
		} else {
			ball = holdsBall();
			if (GameCore.recording) saveFrame(ball);
		}
		// heldBallCell is set only for this player's paint and cleared right after.
		if (ball) heldBallCell = GameCore.gameMode == 8 && roundCounter % 5 == 0 ? SPECIAL_BALL_CELL : BALL_CELL;
		super.paint(g, advance);
		heldBallCell = -1;
	}

	/** Records this frame at GameCore.recordFrame: 5 shorts per frame, 130 frames per player. */
	private void saveFrame(boolean ball) {
		if (id < 0 || id > 9) return;
		short[] t = GameCore.playerReplay;
		// 650 shorts per player: 130 frames of 5.
		int o = id * 650 + GameCore.recordFrame * 5;
		// frame and frameSub keep 8 bits, and positions keep whole pixels, so a replay loses the
		// sub-pixel part.
		t[o] = (short) (frame & 0xFF | direction << 8);
		t[o + 1] = (short) (frameSub & 0xFF | (ball ? 0x100 : 0));
		t[o + 2] = (short) (x >> 8);
		t[o + 3] = (short) (y >> 8);
		t[o + 4] = (short) (z >> 8);
	}

	private void restoreFrame() {
		if (id < 0 || id > 9) return;
		short[] t = GameCore.playerReplay;
		int o = id * 650 + GameCore.replayFrame * 5;
		frame = t[o] & 0xFF;
		direction = t[o] >> 8;
		frameSub = t[o + 1] & 0xFF;
		replayBall = (t[o + 1] & 0x100) != 0;
		x = t[o + 2] << 8;
		y = t[o + 3] << 8;
		z = t[o + 4] << 8;
	}

	// =========================================================================
	// Helpers
	// =========================================================================

	private boolean isHuman() {
		int m = GameCore.gameMode;
		if (m == 8 || m == 16) return id == 0;
		// role 2 or 0x20000 marks the player the user controls.
		return isPlayerSide && (role == 2 || role == 0x20000);
	}

	/** The tutorial (mode 32) allows only what its current step teaches. */
	private static boolean allowed(int bits) {
		return GameCore.gameMode != 32 || (abilityMask & bits) != 0;
	}

	private boolean holdsBall() {
		Hunter h = GameCore.ball;
		return h != null && h.isInHand() && h.holderIndex == id;
	}

	private void physics() {
		// Nothing to do on the ground unless a jump has just been given.
		if (z <= 0 && jumpVelocity <= 0) return;
		z += jumpVelocity;
		jumpVelocity -= GRAVITY;
		if (z <= 0) {
			z = 0;
			jumpVelocity = 0;
			landed = true;
		}
	}

	private void stepToTarget(int speed) {
		if (arrived) {
			dx = 0;
			dy = 0;
			return;
		}
		if (moveToward(targetX, targetY, speed)) arrived = true;
	}

	/** Running while on the way, else standing facing dir. */
	private void movePose(boolean ball, int dir) {
		if (z > 0) return;
		if (!arrived && (dx != 0 || dy != 0)) {
			turnTo(ball ? A_DRIBBLE : A_RUN, dx > 0 ? 0 : dx < 0 ? 1 : direction);
		} else {
			turnTo(ball ? A_HOLD : A_IDLE, dir);
		}
	}

	/** Moves the user's player with the arrows; false when none is held. */
	private boolean steer(boolean ball) {
		int vx = 0;
		int vy = 0;
		if (GameCore.isHeld(4100)) vx--;
		if (GameCore.isHeld(16392)) vx++;
		if (GameCore.isHeld(1025)) vy--;
		if (GameCore.isHeld(65538)) vy++;
		// arrived is set so that stepToTarget does not pull the user's player toward an old
		// target.
		arrived = true;
		if (vx == 0 && vy == 0) {
			dx = 0;
			dy = 0;
			if (z == 0) turnTo(ball ? A_HOLD : A_IDLE, direction);
			return false;
		}
		// Aims 32 by 20 pixels ahead and moves straight there at run speed.
		targetX = x + vx * (32 << 8);
		targetY = y + vy * (20 << 8);
		clampTarget();
		moveToward(targetX, targetY, runSpeed());
		if (z == 0) turnTo(ball ? A_DRIBBLE : A_RUN, vx > 0 ? 0 : vx < 0 ? 1 : direction);
		return true;
	}

	private int runSpeed() {
		// Example: speedRating 50 gives 1536 (6 pixels). Stamina scales it from 100 percent down
		// to 75 percent at stamina 0 (1152).
		int s = (4 << 8) + (speedRating << 8) / 25;
		return s * (3 * maxStamina + stamina) / (4 * maxStamina);
	}

	private static int walkSpeed() {
		return 3 << 8;
	}

	private int dirTo(int tx) {
		return tx > x ? 0 : tx < x ? 1 : direction;
	}

	private int attackHoopX() {
		return attacksRight ? 633 << 8 : 86 << 8;
	}

	private int defendHoopX() {
		return attacksRight ? 86 << 8 : 633 << 8;
	}

	/** Distance to the basket attacked, in pixels, y counted twice for the perspective. */
	private int hoopDistance() {
		// The subtraction comes before << 1: only the y offset is doubled.
		return approxDistance(attackHoopX() - x, HOOP_Y - y << 1) >> 8;
	}

	private int distancePx(Actor a) {
		return approxDistance(a.x - x, a.y - y) >> 8;
	}

	private int distancePx(int tx, int ty) {
		return approxDistance(tx - x, ty - y) >> 8;
	}

	/** The nearest opponent within max pixels, or -1. */
	private int nearestOpponent(int max) {
		int best = -1;
		int from = isPlayerSide ? 5 : 0;
		for (int i = from; i < from + 5; i++) {
			Creature c = GameCore.actors[i];
			if (c.action == -1) continue;
			int d = distancePx(c);
			if (d < max) {
				// max narrows as nearer opponents are found. On a tie the lower index wins, and
				// players out of play are skipped.
				max = d;
				best = i;
			}
		}
		return best;
	}

	/** No teammate stands closer to b. */
	private boolean closestTo(Creature b) {
		int mine = distancePx(b);
		int from = isPlayerSide ? 0 : 5;
		for (int i = from; i < from + 5; i++) {
			Creature c = GameCore.actors[i];
			// Ties count as closest, so two equally near teammates both go for the handler.
			if (c != this && c.action != -1 && c.distancePx(b) < mine) return false;
		}
		return true;
	}

	/** An opponent in the air is in contact (GameCore's bounds boxes overlap, heights close). */
	private boolean contested() {
		int from = isPlayerSide ? 5 : 0;
		for (int i = from; i < from + 5; i++) {
			Creature c = GameCore.actors[i];
			if (c.z > 0 && c.touches(this)) return true;
		}
		return false;
	}

	private boolean touches(Creature o) {
		// Without bounds the box is 32 by 12 pixels; heights must be within 48.
		int w = bounds != null ? bounds[2] - bounds[0] : 32 << 8;
		int d = bounds != null ? bounds[3] - bounds[1] : 12 << 8;
		return Math.abs(o.x - x) < w && Math.abs(o.y - y) < d && Math.abs(o.z - z) < 48 << 8;
	}
}
