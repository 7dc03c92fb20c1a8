import javax.microedition.lcdui.Canvas;

// Main game canvas. Holds the command handler for the battle phases: turn changes,
// round setup and the end-of-round flow.
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Flattened x,y pairs read at [slot << 1] and [(slot << 1) + 1]; slot 7 reads entries 14 and
     * 15.
     */
    public static final int[] frameTable;
    public static final int[] spriteTable;
    public static int tickCount;
    public static int frameCounter;
    static int mapSize;
    static int cameraX;
    static Creature[] actors;
    static Creature[] reserveActors;
    static Actor[] monsterList;
    static Hunter hero;
    static int viewY;
    public static boolean flipped;
    static short[] stats;
    public static int sideIndex;
    public static int round;
    /**
     * Flattened x,y pairs indexed by slot, read the same way as STANDBY.
     */
    static final int[] positionsA;
    /**
     * Flattened x,y pairs. Pairs 0-4 are used by actors whose gridX low half is set, pairs 5-9 by
     * the rest.
     */
    static final int[] STANDBY;
    static int gameMode;
    static int bagCount;
    static boolean[] actorEnabled;
    static boolean critActive;
    public static int combo;
    public static boolean canInput;
    public static int cursorAngle;
    public static int cursorRow;
    public static int targetAngle;
    public static boolean busy;
    public static boolean shotHeld;
    public static int aimAngle;
    public static int aimAngleStart;
    public static boolean exitRequested;
    public static boolean specialPending;
    public static int activePlayer;
    public static boolean blinkOn;
    public static boolean hintFlag;
    public static boolean endRound;
    public static int dropTimer;
    public static int levelIndex;
    public static int activeActorIndex;
    public static int activeIndex;
    public static int animFrame3;
    public static int animSel;
    public static byte[] flagBytes;
    public static long elapsedMillis;
    static byte[] slotOwners;
    static int flags;
    static int flagsB;
    public static boolean invertDisplay;
    public static int dialogIndex;
    static boolean pendingBack;
    static int activeIndex2;
    static int phaseStep;
    static byte[] saveData;
    static boolean shotFired;

    // Phase handler: runs the given command for the actor at index p1.
    public static void handleCommand(int p1, int cmd) {
        // Actors 0-4 and 5-9 form the two halves of the roster, and every loop here assumes
        // exactly ten actors. gridX packs its state in two 16-bit halves. The values 2 and 0x20000
        // mark the current actor, and shifting left by one demotes that to 4 or 0x40000.
        switch (cmd) {
            case 0:
                sideIndex = actors[p1].isPlayerSide ? 0 : 1;
                for (int i = 0; i < 10; i++) {
                    // Actors in action 28 keep their action through this reset.
                    if (actors[i].action != 28) {
                        actors[i].setAction(0);
                    }
                    actors[i].backupIndex = -1;
                }
                applyPattern(0);
                exitRequested = true;
                pendingBack = true;
                canInput = true;
                cursorRow = 0;
                cursorAngle = 0;
                return;

            case 1:
                for (int i = 0; i < 10; i++) {
                    if (i != p1 && actors[i].engaged) {
                        actors[i].engaged = false;
                        if (actors[i].action == 25) {
                            actors[i].startGuard(1);
                        } else {
                            actors[i].setAction(0);
                            actors[i].startGuard(actors[i].z > 0 ? 3 : 2);
                        }
                    }
                }
                actors[p1].reduceCooldown(4);
                // Each phase passes the hero through state 0 before the state it needs.
                actors[p1].pendingAction = hero.isDashing() ? 3 : 0;
                if (hero.isAttacking() && hero.grabIndex != -1
                        && actors[hero.grabIndex].isPlayerSide == actors[p1].isPlayerSide) {
                    Hunter.idleTimer = 10;
                }
                hero.setState(0);
                hero.setState(1);
                hero.targetActor = p1;
                hero.grabIndex = p1;
                actors[p1].engaged = true;
                if (levelIndex == -1 && elapsedMillis > 0L) {
                    endRound = true;
                    blinkOn = true;
                }
                invertDisplay = actors[p1].facesLeft;
                // An empty low half means the live state sits in the high half. Command 12 swaps
                // the halves before any slot values are written.
                if ((actors[p1].gridX & 0xffff) == 0) {
                    handleCommand(p1, 12);
                    if (levelIndex == -1) {
                        dropTimer = 24;
                        // True when the actor stands short of the field centre, 92160, in the
                        // direction it faces.
                        hintFlag = actors[p1].facesLeft ? actors[p1].x > 92160 : actors[p1].x < 92160;
                    }
                    if (!actors[p1].isPlayerSide) {
                        for (int i = 0; i < 10; i++) {
                            // Demote any current 0x20000 holder first, so that only the slot found
                            // below ends up marked as current.
                            if (actors[i].gridX == 0x20000) {
                                actors[i].gridX = actors[i].gridX << 1;
                            }
                        }
                        actors[actors[p1].findSlot(true, -1, true)].gridX = 0x20000;
                    }
                }
                actors[p1].repeatTimer = -1;
                Creature.idleCounter = 0;
                if (actors[p1].isPlayerSide) {
                    for (int i = 0; i < 10; i++) {
                        // Only one player-side actor may hold 2. The old holder is demoted to 4
                        // before p1 takes the mark.
                        if (actors[i].isPlayerSide && actors[i].gridX == 2) {
                            actors[i].gridX = 4;
                        }
                    }
                    actors[p1].gridX = 2;
                    Creature.inputTimer = 0;
                    // Actors in these actions keep them. Any other action is reset to 0 on the
                    // player side and to 7 on the other side.
                    if (actors[p1].action != -1 && actors[p1].action != 4 && actors[p1].action != 11
                            && actors[p1].action != 5 && actors[p1].action != 3 && actors[p1].action != 27
                            && actors[p1].action != 25 && actors[p1].action != 28) {
                        actors[p1].setAction(0);
                    }
                    actors[p1].targetIndex = findTarget(p1, true);
                    placePiece(p1, true);
                } else if (actors[p1].action != -1 && actors[p1].action != 4 && actors[p1].action != 11
                        && actors[p1].action != 5 && actors[p1].action != 3 && actors[p1].action != 27
                        && actors[p1].action != 25 && actors[p1].action != 28) {
                    actors[p1].setAction(7);
                }
                activeIndex2 = p1;
                return;

            case 2:
                // Acts only while p1 is engaged and its state is in the low half.
                if (actors[p1].engaged && (actors[p1].gridX & 0xffff) != 0) {
                    actors[p1].engaged = false;
                    hero.setState(0);
                    hero.setState(2);
                    int previousTimer;
                    if (actors[p1].skillId == 134) {
                        hero.attackTarget(actors[p1].targetIndex, 2);
                        previousTimer = actors[actors[p1].targetIndex].actionTimer;
                        actors[actors[p1].targetIndex].setAction(15);
                        actors[actors[p1].targetIndex].subState = 60;
                    } else {
                        hero.attackTarget(actors[p1].targetIndex, 0);
                        previousTimer = actors[actors[p1].targetIndex].actionTimer;
                        actors[actors[p1].targetIndex].setAction(11);
                    }
                    // keep the timer the target had before its new action
                    actors[actors[p1].targetIndex].actionTimer = previousTimer;
                    actors[actors[p1].targetIndex].longTimer = 3500L;
                    Creature.blockTimer = 0;
                }
                return;

            case 3: {
                activePlayer = -1;
                if (animSel != 4 && animSel != 6
                        || (actors[p1].facesLeft ? actors[p1].x >= 92160 : actors[p1].x <= 92160)) {
                    dropTimer = 24;
                } else if (dropTimer < 14) {
                    dropTimer = 14;
                }
                endRound = false;
                blinkOn = false;
                combo = 0;
                setComboState(0);
                int offset = 0;
                // offset is 1 unless p1 is within 48960 of the edge it faces.
                if (actors[p1].facesLeft ? actors[p1].x > 48960 : actors[p1].x < 135360) {
                    offset = 1;
                }
                // The receiver is taken from the other half of the roster. For example, p1 = 2
                // with offset 1 gives receiver 9.
                int receiver = (p1 <= 4 ? 8 : 3) + offset;
                bagCount = 0;
                swapSlots();
                // A set high half means the states must be swapped back by command 12 before the
                // receiver is set up.
                if ((actors[receiver].gridX & 0x7fff0000) != 0) {
                    invertDisplay = actors[receiver].facesLeft;
                    handleCommand(p1, 12);
                }
                actors[receiver].x = actors[p1].x;
                actors[receiver].y = 42752;
                // Command 13 reads the receiver's x, so x and y must be set before this call.
                handleCommand(receiver, 13);
                phaseStep = 0;
                return;
            }

            case 4:
                // Acts only while p1 is engaged and its state is in the low half.
                if (actors[p1].engaged && (actors[p1].gridX & 0xffff) != 0) {
                    actors[p1].engaged = false;
                    hero.setState(0);
                    hero.setState(4);
                    hero.aimAt(actors[p1].getScore());
                    // Reads the enabled flag of p1's side: index 0 for the player side, 1 for the
                    // other.
                    Hunter.pendingReset = actorEnabled[actors[p1].isPlayerSide ? 0 : 1];
                }
                return;

            case 5:
                if ((actors[p1].gridX & 0xffff) != 0) {
                    actors[p1].gridX = 4;
                    if (actors[p1].action != 28 && actors[p1].action != 19 && actors[p1].action != 27) {
                        actors[p1].setAction(7);
                    }
                    actors[actors[p1].targetIndex].gridX = actors[p1].isPlayerSide ? 2 : 4;
                    // slotIndex -1 means no slot is owned, and it must not be used as an index.
                    if (actors[p1].isPlayerSide && actors[actors[p1].targetIndex].slotIndex != -1) {
                        slotOwners[actors[actors[p1].targetIndex].slotIndex] = -1;
                    }
                    actors[p1].randomize();
                    activeIndex2 = actors[p1].targetIndex;
                }
                return;

            case 6: {
                activePlayer = -1;
                // The default receiver is on the opposite half from Hunter.lastTarget. Game modes
                // 256 and 32 replace it with fixed indices.
                int receiver = Hunter.lastTarget <= 4 ? 8 : 3;
                activeIndex2 = receiver;
                if (gameMode == 256) {
                    receiver = 3;
                } else if (gameMode == 32) {
                    receiver = 6;
                }
                if (p1 == hero.id) {
                    bagCount = 0;
                    swapSlots();
                    drawTileRow(1, 0, 0);
                }
                if ((actors[receiver].gridX & 0x7fff0000) != 0) {
                    invertDisplay = actors[receiver].facesLeft;
                    handleCommand(p1, 12);
                }
                // The receiver is placed at one of two fixed x values chosen by its facing,
                // shifted by 8 like the other coordinates.
                actors[receiver].x = actors[receiver].facesLeft ? 14336 : 169728;
                actors[receiver].y = 66688;
                handleCommand(receiver, 13);
                dropTimer = 24;
                canInput = true;
                busy = false;
                frameCounter = 80;
                phaseStep = 0;
                return;
            }

            case 7: {
                // When p1 is player side, the scan covers indices 5-9, otherwise 0-4. Actors in
                // action 27 are skipped.
                int zone = actors[p1].facesLeft ? 17 : 1;
                int startLoop = actors[p1].isPlayerSide ? 5 : 0;
                int endLoop = actors[p1].isPlayerSide ? 9 : 4;
                for (int i = startLoop; i <= endLoop; i++) {
                    if (actors[i].facekind == zone && actors[i].action != 27) {
                        Creature.resetFlag = true;
                        actors[i].startGuard(4);
                    }
                }
                return;
            }

            case 10:
                // stealthLevel steps -1, 2, 1, 0 on successive calls; in game mode 64 it goes back
                // to 2 instead of reaching 0. Only the first two steps fall through to the
                // formation setup below.
                if (Creature.stealthLevel == -1) {
                    critActive = false;
                    Creature.stealthLevel = 2;
                    activePlayer = -1;
                    bagCount = 0;
                    swapSlots();
                } else if (Creature.stealthLevel == 2) {
                    Creature.stealthLevel = 1;
                } else {
                    if (gameMode == 64) {
                        Creature.stealthLevel = 2;
                        return;
                    }
                    Creature.stealthLevel = 0;
                    pendingBack = true;
                    for (int i = 0; i < 10; i++) {
                        if (i != p1) {
                            actors[i].setAction(0);
                        }
                    }
                    return;
                }
                pendingBack = false;
                // Game mode 64 uses a single fixed actor 0 at the centre instead of the full
                // formation.
                if (gameMode == 64) {
                    activeIndex = 0;
                    actors[0].gridX = 2;
                    actors[0].engaged = true;
                    hero.targetActor = 0;
                    hero.grabIndex = 0;
                    actors[0].x = 92160;
                    actors[0].y = 66688;
                    actors[0].facingDir = invertDisplay ? 1 : 3;
                    actors[0].direction = invertDisplay ? 0 : 1;
                    actors[0].startWait();
                    actors[0].subState = 91;
                    placeEnemy(28, 0);
                    pendingBack = true;
                    activeIndex2 = 0;
                } else {
                    for (int i = 0; i < 10; i++) {
                        if (i == activeIndex) {
                            actors[i].engaged = true;
                            hero.targetActor = i;
                            hero.grabIndex = i;
                            activeIndex2 = i;
                        } else {
                            actors[i].engaged = false;
                        }
                        actors[i].facingDir = invertDisplay ? 1 : 3;
                        actors[i].direction = invertDisplay ? 0 : 1;
                        actors[i].setAction(0);
                        if ((actors[i].gridX & 0xffff) != 0) {
                            int slot = i;
                            // When the active actor is not a leader (0 or 5), it swaps standby
                            // positions with its side's leader. Leaders and other actors keep
                            // their own index.
                            if (activeIndex != 0 && activeIndex != 5) {
                                if (i != 0 && i != 5) {
                                    if (i == activeIndex) {
                                        slot = actors[activeIndex].isPlayerSide ? 0 : 5;
                                    }
                                } else {
                                    slot = activeIndex;
                                }
                            }
                            // 184320 mirrors the position across the field
                            actors[i].x = !invertDisplay ? STANDBY[slot % 5 << 1] : 184320 - STANDBY[slot % 5 << 1];
                            actors[i].y = STANDBY[(slot % 5 << 1) + 1];
                            actors[i].gridX = 4;
                        } else {
                            // + binds before <<, so actor 7 reads standby pair 7, entries 14 and
                            // 15.
                            actors[i].x = !invertDisplay ? STANDBY[i % 5 + 5 << 1] : 184320 - STANDBY[i % 5 + 5 << 1];
                            actors[i].y = STANDBY[(i % 5 + 5 << 1) + 1];
                            actors[i].gridX = 0x40000;
                        }
                        actors[i].startWait();
                    }
                    // The leader's gridX is shifted right one bit, turning 4 into 2 or 0x40000
                    // into 0x20000, which makes it the current actor.
                    int leader = activeIndex <= 4 ? activeIndex : 0;
                    actors[leader].gridX = actors[leader].gridX >> 1;
                }
                hero.setState(0);
                hero.setState(1);
                updateCamera(true);
                return;

            case 11:
                dialogIndex = 0;
                blinkOn = false;
                canInput = false;
                exitRequested = false;
                // Scene 6 is chosen when randomInRange(0, 100) returns below 10. Otherwise play
                // moves on through command 17.
                if (Actor.randomInRange(0, 100) < 10) {
                    setScene(6);
                } else {
                    handleCommand(hero.id, 17);
                }
                specialPending = false;
                return;

            case 12:
                for (int i = 0; i < 10; i++) {
                    // Swaps each actor's state between the gridX halves: a low value moves up by
                    // 16 bits and a high value moves down. A current marker therefore stays
                    // current, 2 becoming 0x20000 and back.
                    if ((actors[i].gridX & 0xffff) != 0) {
                        actors[i].gridX = actors[i].gridX << 16;
                        if (actors[i].aggression == 0) {
                            actors[i].repeatTimer = Actor.randomInRange(0, 0);
                        } else if (actors[i].aggression == 4 || actors[i].aggression == 3) {
                            actors[i].repeatTimer = Actor.randomInRange(0, 0);
                        } else {
                            actors[i].repeatTimer = Actor.randomInRange(0, 0);
                        }
                    } else {
                        int sideFlags = actors[i].isPlayerSide ? flags : flagsB;
                        actors[i].gridX = actors[i].gridX >> 16;
                        if (actors[i].aggression == 0) {
                            actors[i].repeatTimer = Actor.randomInRange(5, 15);
                        } else if (actors[i].aggression == 4 || actors[i].aggression == 3) {
                            actors[i].repeatTimer = Actor.randomInRange(0, 10);
                        } else if ((sideFlags & 0x10) != 0) {
                            actors[i].repeatTimer = 0;
                        } else {
                            actors[i].repeatTimer = Actor.randomInRange(0, 5);
                        }
                    }
                    // The current actor always gets a zero repeat timer, whichever half it is in.
                    if (actors[i].gridX == 2 || actors[i].gridX == 0x20000) {
                        actors[i].repeatTimer = 0;
                    }
                }
                Creature.blockTimer = 0;
                applyPattern(3);
                updateFormation();
                return;

            case 13:
                // True when p1 stands short of the field centre, 92160, in the direction it faces.
                hintFlag = actors[p1].facesLeft ? actors[p1].x > 92160 : actors[p1].x < 92160;
                for (int i = 0; i < 10; i++) {
                    actors[i].engaged = false;
                    actors[i].z = 0;
                    // Everyone is put into action 19 first; p1 alone is then moved to action 10
                    // below.
                    actors[i].setAction(19);
                    actors[i].queuedAction = -1;
                }
                actors[p1].engaged = true;
                actors[p1].setPose(46, actors[p1].facesLeft ? 0 : 1);
                hero.setState(0);
                hero.setState(1);
                hero.grabIndex = p1;
                hero.targetActor = p1;
                applyPattern(2);
                actors[p1].setAction(10);
                for (int i = 0; i < 10; i++) {
                    // Demote the previous current actor before setting the new marker.
                    if (actors[i].gridX == 2 || actors[i].gridX == 0x20000) {
                        actors[i].gridX = actors[i].gridX << 1;
                    }
                }
                if (actors[p1].isPlayerSide) {
                    actors[p1].gridX = 2;
                } else {
                    // In game mode 32 the enemy-side marker always goes to actor 0.
                    int slot = gameMode != 32 ? actors[p1].findSlot(true, -1, false) : 0;
                    actors[slot].gridX = 0x20000;
                }
                updateCamera(true);
                return;

            case 14: {
                actors[p1].engaged = false;
                applyPattern(3);
                for (int i = 0; i < 10; i++) {
                    if (i != p1) {
                        actors[i].setAction(0);
                    }
                }
                if (actors[p1].isPlayerSide) {
                    actors[p1].gridX = 4;
                    // On the player side, p1 hands the current mark (2) to its target.
                    actors[actors[p1].targetIndex].gridX = 2;
                }
                hero.setState(0);
                hero.setState(18);
                hero.attackTarget(actors[p1].targetIndex, 0);
                // Keep the target's timer across its change to action 11.
                int previousTimer = actors[actors[p1].targetIndex].actionTimer;
                actors[actors[p1].targetIndex].setAction(11);
                actors[actors[p1].targetIndex].actionTimer = previousTimer;
                // slotIndex -1 means no slot is owned, and it must not be used as an index.
                if (actors[p1].isPlayerSide && actors[actors[p1].targetIndex].slotIndex != -1) {
                    slotOwners[actors[actors[p1].targetIndex].slotIndex] = -1;
                }
                actors[p1].randomize();
                hintFlag = actors[p1].facesLeft ? actors[p1].x > 92160 : actors[p1].x < 92160;
                exitRequested = true;
                if (sameSide(flipped, actors[p1].isPlayerSide)) {
                    if (round >= 3) {
                        return;
                    }
                }
                return;
            }

            case 15:
                for (int i = 0; i < 10; i++) {
                    actors[i].setAction(-1);
                    // Every actor is set to action -1 and any current marker is demoted.
                    if (actors[i].gridX == 2 || actors[i].gridX == 0x20000) {
                        actors[i].gridX <<= 1;
                    }
                }
                return;

            case 17:
                if (saveData[2] == 1) {
                    busy = true;
                    shotFired = false;
                    shotHeld = false;
                    frameCounter = 120;
                    // angles wrap around at 130
                    int target = targetAngle & 0xffff;
                    aimAngle = aimAngleStart = cursorAngle > target
                            ? cursorAngle + 30 < 130 + target ? (target + 130 - 30) % 130 : cursorAngle
                            : cursorAngle + 30 < target ? (target + 130 - 30) % 130 : cursorAngle;
                    SoundPlayer.play(6, false);
                    return;
                }
                // Order matters: the aiming setting is checked first, then elapsed time, then the
                // round-3 result. Command 32 is the fallback.
                if (elapsedMillis > 0L) {
                    handleCommand(hero.id, 6);
                    return;
                }
                // From round 3, unequal scores end the game through command 27. A tie falls
                // through to command 32.
                if (round >= 3 && stats[0] != stats[19]) {
                    handleCommand(0, 27);
                    return;
                }
                handleCommand(hero.id, 32);
                return;

            case 18:
                // Marks up to two actors found from the hero or a monster for action 12. Every
                // other actor still in 12 is returned to 0.
                if (hero.canAct(12) && elapsedMillis > 0L) {
                    Actor source = hero.isDashing() ? hero : monsterList[invertDisplay ? 1 : 0];
                    int first = source.findSlot(true, -1, false);
                    // Actors in these actions keep them.
                    if (actors[first].action != 27 && actors[first].action != 12 && actors[first].action != 15
                            && actors[first].action != 25 && actors[first].action != 4 && actors[first].action != -1) {
                        actors[first].setAction(12);
                        actors[first].subState = 50;
                    }
                    // The first found actor becomes the current one. Any current holder is demoted
                    // first, and the actor's gridX is shifted right one bit.
                    if (actors[first].gridX != 2 && actors[first].gridX != 0x20000) {
                        for (int i = 0; i < 10; i++) {
                            if (actors[i].gridX == 2 || actors[i].gridX == 0x20000) {
                                actors[i].gridX <<= 1;
                            }
                        }
                        actors[first].gridX >>= 1;
                    }
                    int second = source.findSlot(false, -1, false);
                    if (actors[second].action != 27 && actors[second].action != 12 && actors[second].action != 15
                            && actors[second].action != 25 && actors[second].action != 4 && actors[second].action != -1) {
                        actors[second].setAction(12);
                        actors[second].subState = 50;
                    }
                    for (int i = 0; i < 10; i++) {
                        if (i != first && i != second && actors[i].action == 12) {
                            actors[i].setAction(0);
                        }
                    }
                }
                return;

            case 26:
                for (int i = 0; i <= 9; i++) {
                    // Opposing actors that marked lastTarget get a queued action from the 172
                    // band. lastTarget itself gets one from the 167 band, and everyone else gets
                    // 0.
                    if (actors[i].isPlayerSide != actors[Hunter.lastTarget].isPlayerSide
                            && actors[i].markedTarget == Hunter.lastTarget) {
                        actors[i].queuedAction = 172 + Actor.randomInRange(0, 5);
                    } else {
                        actors[i].queuedAction = 0;
                    }
                }
                actors[Hunter.lastTarget].queuedAction = 167 + Actor.randomInRange(0, 5);
                return;

            case 27: {
                dropTimer = 24;
                endRound = false;
                blinkOn = false;
                combo = 0;
                setComboState(0);
                canInput = true;
                busy = false;
                showResult(stats[0] > stats[19] ? 7 : 8);
                // A tie counts as the first team not ahead, which selects result 8 and sound 3.
                boolean firstTeamAhead = stats[0] > stats[19];
                for (int i = 0; i <= 9; i++) {
                    // The side matching firstTeamAhead gets the 167 band and the other side the
                    // 172 band.
                    actors[i].queuedAction = (actors[i].isPlayerSide != firstTeamAhead ? 172 : 167)
                            + Actor.randomInRange(0, 5);
                    if (actors[i].engaged) {
                        actors[i].setAction(0);
                        actors[i].z = 0;
                    }
                }
                SoundPlayer.play(firstTeamAhead ? 4 : 3, false);
                phaseStep = 0;
                return;
            }

            case 30:
                // This bounds check keeps levelIndex within flagBytes. Entries equal to 1, and
                // game mode 32, skip the whole sequence.
                if (levelIndex < flagBytes.length && flagBytes[levelIndex] != 1 && gameMode != 32) {
                    activeActorIndex = p1;
                    animFrame3 = 0;
                    animSel = levelIndex;
                    activePlayer = -1;
                    endRound = false;
                    blinkOn = false;
                    combo = 0;
                    setComboState(0);
                    handleCommand(p1, 15);
                    if (levelIndex >= 4 && levelIndex <= 6 || levelIndex == 0) {
                        applyCommand(activeActorIndex, 11, 1);
                        // The command id offsets 14 by the round, so round 2 applies 16.
                        applyCommand(activeActorIndex, 14 + round, 1);
                    }
                    if (levelIndex == 2) {
                        SoundPlayer.playLoop(16);
                        return;
                    }
                    SoundPlayer.playLoop(14);
                    return;
                }
                return;

            case 31: {
                activePlayer = -1;
                // Rounds 0 and 1 start from index 0 or 5 on sideIndex's side, round 2 from the
                // other side, and round 3 keeps the previous lastTarget.
                if (round != 0 && round != 1) {
                    if (round == 2) {
                        Hunter.lastTarget = sideIndex == 0 ? 5 : 0;
                    }
                } else {
                    Hunter.lastTarget = sideIndex == 0 ? 0 : 5;
                }
                int receiver = Hunter.lastTarget <= 4 ? 8 : 3;
                activeIndex2 = receiver;
                clearHeldFlags();
                bagCount = 0;
                swapSlots();
                drawTileRow(1, 0, 0);
                if (round < 4) {
                    // cameraX is 40 or mapSize * 16 - 280, for example 360 when mapSize is 40.
                    cameraX = receiver <= 4 && actors[0].facesLeft || receiver > 4 && actors[5].facesLeft
                            ? 40 : mapSize * 16 - 40 - 240;
                    for (int i = 0; i < 10; i++) {
                        actors[i].setPose(0, actors[i].direction);
                        actors[i].setAction(36);
                        // Spawn x lies 30-150 units from the centre 92160, shifted by 8 into the
                        // same scale as the other coordinates.
                        actors[i].x = flipped && i < 5 || !flipped && i > 5
                                ? 92160 - (Actor.randomInRange(30, 150) << 8)
                                : 92160 + (Actor.randomInRange(30, 150) << 8);
                        // Rows are 60 units apart by position within the side; actor 7 gets 88064
                        // + (120 << 8) = 118784.
                        actors[i].y = 88064 + (i % 5 * 60 << 8);
                        actors[i].subState = 303;
                        actors[i].engaged = false;
                    }
                    // The receiver's state must be back in the low half before it is made the
                    // engaged actor.
                    if ((actors[receiver].gridX & 0x7fff0000) != 0) {
                        handleCommand(receiver, 12);
                    }
                    applyPattern(4);
                    actors[receiver].targetX = actors[receiver].facesLeft ? 14336 : 169728;
                    actors[receiver].targetY = 66688;
                    actors[receiver].engaged = true;
                    hero.setState(0);
                    hero.setState(1);
                    hero.grabIndex = receiver;
                    hero.targetActor = receiver;
                } else {
                    if ((actors[0].gridX & 0x7fff0000) != 0) {
                        handleCommand(0, 12);
                    }
                    cameraX = 240;
                    for (int i = 0; i < 10; i++) {
                        actors[i].setPose(0, actors[i].direction);
                        actors[i].setAction(36);
                        // When not flipped, the halves swap, so actor 2 targets positionsA pair 7.
                        int slot = flipped ? i : i < 5 ? i + 5 : i - 5;
                        actors[i].targetX = positionsA[slot << 1];
                        actors[i].targetY = positionsA[(slot << 1) + 1];
                        actors[i].x = flipped && i < 5 || !flipped && i > 5
                                ? 92160 - (Actor.randomInRange(30, 150) << 8)
                                : 92160 + (Actor.randomInRange(30, 150) << 8);
                        actors[i].y = 88064 + (i % 5 * 60 << 8);
                        actors[i].subState = 302;
                        actors[i].engaged = false;
                    }
                    hero.setState(0);
                    // From round 4 the hero is placed off to the left at x -25600 and no actor is
                    // engaged.
                    hero.x = -25600;
                }
                pendingBack = false;
                phaseStep = 0;
                return;
            }

            case 32:
                // Command 15 clears every action and demotes the current marker before the final
                // state is set.
                handleCommand(p1, 15);
                dropTimer = 24;
                endRound = false;
                blinkOn = false;
                combo = 0;
                setComboState(0);
                animSel = 9;
                SoundPlayer.playLoop(20);
                canInput = true;
                busy = false;
                animFrame3 = 0;
                return;

            default:
                return;
        }
    }
}
