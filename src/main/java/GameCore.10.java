import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements Runnable {

    public static final int[] cellValues;
    public static long lastTickTime;
    public static int focusIndex2;
    public static int activeKeys;
    public static int animTick;
    public static int banMask;
    public static int cursorX2;
    public static int cameraHeight;
    static int columnCount;
    static int lastKeyState;
    static int cameraX;
    static int camY;
    static int shakeX;
    static int shakeY;
    static Creature[] actors; //所有角色
    static Actor[] itemList;
    static Hunter hero;
    static int errorCode;
    static int followTarget;
    static int[] cameraPath;
    static short[] stats;
    public static int round;
    static final int[] positionsC;
    static int gameMode;
    public static short[] cameraSaves; // 相机位置记录
    public static boolean canInput;
    public static int cursorRow;
    public static boolean busy;
    public static int cursorPos;
    public static int activePieceIndex; // 当前选中的单位ID
    public static long lastTick;
    public static boolean blinkOn;
    public static boolean hintFlag;
    public static boolean endRound;
    public static int dropTimer;
    public static int activeActorIndex;
    public static int animFrame3;
    public static int animSel;
    public static long elapsedMillis; // 本帧经过的毫秒
    public static byte[] flagBytes;
    public static long elapsedTime; // 倒计时剩余毫秒
    public static int netDelay;
    static final int[] slotCoords;
    static byte[] slotOwners; // 阵型槽位占位（-1=空）
    static final byte[] defaultOwners;
    static byte[][] keyTables;
    static byte[][] keyTableAlt;
    static final byte[] keyMapA;
    static final byte[] keyMapB;
    static int formationA;
    static int formationB;
    static int keyPressed;
    static int keyReleased;
    static int flags;
    static int flagsB;
    public static boolean invertDisplay;
    public static int shakeTimer; // 屏幕抖动帧计数
    static boolean followPlayer; // 镜头跟随目标锁定标志
    static int maxCameraX; // 相机右边界（像素）
    static byte[] saveData;

    /** 从存档数据复制 9 字节标志 */
    private static void copyHeader(int p) {
            // Offset 22 is used when p is 0 and 31 otherwise. Each block is 9 bytes, so the two
            // blocks sit back to back in saveData.
            System.arraycopy((p==0) ? saveData : saveData, (p==0) ? 22 : 31, flagBytes, 0, 9);
    }

  	/** 更新倒计时，返回触发的事件类型，-1 表示没有 */
  	private static int updateRound() {
    // 只有正式开始游戏计时启动后，才更新计时器。
        elapsedMillis = 0L;
        if (blinkOn) {
        	elapsedMillis = lastTickTime - lastTick;

           	int sec = getTimeUnit(1);
           	elapsedTime -= elapsedMillis;
           	int changed = 0;

           	// In modes with bits 0 to 2 set, expiry ends the round here and returns before any
           	// event check.
           	if (elapsedTime <= 0L && (gameMode & 7) != 0) {
               	if(!hero.checkFlag(36)) nextFrame();
               	elapsedTime = 0L;
               	lastTick = lastTickTime;
               	return -1;
           	}

           if (elapsedTime <= 0L && gameMode == 8) {
           	elapsedTime = 0L;
            blinkOn = false;
            animSel = 9; animFrame3 = 0;
          	} else changed = (getTimeUnit(1) != sec) ? 1 : 0;

      		lastTick = lastTickTime;
          	if (gameMode <= 4) {
	          	if (!hintFlag) {
	            	if (hero.isLeaping()) {
                		hintFlag = actors[hero.grabIndex].facesLeft
                        	? (actors[hero.grabIndex].x > 92160)
                        	: (actors[hero.grabIndex].x < 92160);
         	     }
          	} else if(flagBytes[3] == 0 && hero.isLeaping()){ int X = actors[hero.grabIndex].x;
          			// 90112 and 94208 are the centre ±2048, which is 8 pixels either way.
          			if(actors[hero.grabIndex].facesLeft ? (X < 90112) : (X > 94208))
                 { activeActorIndex = hero.grabIndex; return 3; }
          	}
          if (endRound) {
	            	if(changed != 0) dropTimer--;
	              	if (dropTimer <= 0) {
		            	// Return codes: 0 is an actor whose longTimer went negative, 1 is a
		            	// warning at 16 or less, 2 is a timeout, 3 is a crossback after the hint.
		            	// activeActorIndex names the actor.
		            	if(flagBytes[2] != 1 && !hero.checkFlag(4))
                { dropTimer = 0; activeActorIndex = hero.grabIndex; return 2; }
                  dropTimer = 0;
              	} else if(dropTimer <= 16 && !hintFlag &&
                           hero.isLeaping() && flagBytes[1] == 0)
                { activeActorIndex = hero.grabIndex; return 1; }

                  for (int i = 0; i < 10; i++) {
                    if (actors[i].longTimer < 0L) { activeActorIndex = i; return 0; }
                  }
              }
          	} } else lastTick = lastTickTime;

      return -1;
  	}

  	/** 查询剩余时间分量: unit 0=分钟 1=秒 */
  	private static int getTimeUnit(int unit) {
    	// A partial second rounds up, so 61500 ms gives 62 s, which is minute 1, second 2. The
    	// value is cast to int before dividing.
    	int totalSec = (int)elapsedTime / 1000;
    	if (elapsedTime % 1000L != 0L)  totalSec++;
    	return (unit == 0) ? (totalSec / 60) : (totalSec % 60);
  	}

    public static void nextFrame()
    {
      cameraHeight = 80;
      int who, command;

    	if (round >= 3 && stats[0] != stats[19])
   			{ who = 0; command = 27; }
   	 	else { who = hero.id; command = 32; }
   	 	handleCommand(who,command);
  	}

    /** 统计各区域的单位数量，并按主角所在区域切换轮替阵型 */
    private static void updateDirections()
    {
      // Rows match zone numbers 0 to 32. Column 0 counts the player side and column 1 the other
      // side.
      keyTables = new byte[33][2]; keyTableAlt = new byte[13][2];

      for (int i = 0; i <= 9; i++)
      if(gameMode == 2 || gameMode == 1 || gameMode == 4 ||
      ( gameMode== 16 && (i == 0 || i == 5) ) ||
      ( ( gameMode == 8 || gameMode == 64 ) && i == 0 ) ||
      gameMode == 32 && (i == 0 || i == 1 || i == 5 || i == 6) )
      {
        actors[i].kindId = classifyPosition(actors[i].x,actors[i].y);
        keyTables[actors[i].kindId][actors[i].isPlayerSide ? 0 : 1]++;
      }
   	  for (int i = 0; i <= 31; i++) {
         if (slotOwners[i] == -1) continue;
         keyTableAlt[getHealth(i)][(slotOwners[i] > 4) ? 1 : 0]++;
      }

// Nonzero high bits of actors[0].gridX select flags and keyPressed. Zero selects flagsB and
// keyReleased.
if((((actors[0].gridX & 0x7FFF0000)!=0?flags:flagsB) & 4) == 0 && blinkOn) {
  int i = classifyPosition(hero.x,hero.y);

  // Mirrored zones fold onto 0 to 15. Zone 32 keeps type 0.
  if( i>=16 && i<=31) i-=16;

  int typ = 0;
  if( i == 6 || i == 7 || i == 0 || i == 3 ) typ = 1;
  else if( i == 2 || i == 5 || i == 14 || i == 15 ) typ = 2;

         	if ((actors[0].gridX & 0x7FFF0000)!= 0) {
            	// keyPressed keeps a formation group in its /3 part and a type in its %3 part, and
            	// only the type is replaced. For example, 7 with typ 2 gives 8. An unchanged type
            	// returns before the pattern is reapplied.
            	if (keyPressed % 3 == typ) return;
            	keyPressed = (keyPressed / 3) * 3 + typ;
          	} else {
            	if (keyReleased % 3 == typ) return;
            	keyReleased = (keyReleased / 3) * 3 + typ;
          	}
            	applyPattern(6);
        	}
    	}

/** 按坐标求区域编号，右半场为镜像编号+16，中场为32 */
private static int classifyPosition(int x,int y)
{
   int mirrored = 0;
   // Coordinates carry 8 fraction bits. The band from 74880 to 109440 is zone 32, and it is
   // checked before mirroring. 92160 is the centre line.
   if(x >= 74880 && x <= 109440) return 32;
   // This reflects x about the centre, so x = 120000 becomes 64320 and the zone gets +16.
   if(x >= 92160) { mirrored = 1; x = 92160-(x - 92160); }
   int a = (y<=50656)
          ? (x<=48960 ? 6 : 7) :
          	 (y<=57336)
          ? (x<=33840 ? 0 : x<= 48960 ? 3 : x<=64080 ? 8 : 9) :
          	 (y<=70696)
          ? (x<=33840 ? 1 : x<= 48960 ? 4 : x<=64080 ? 10 : 11) :
              (y<=80048)
              ? (x<=33840 ? 2 : x<= 48960 ? 5 : x<=64080 ? 12 : 13 ) :
              	(x<=48960 ? 14 : 15);
    if (mirrored != 0) a += 16;
    return a;
}

    public static int getBaseValue(int key) {
    key = (key>= 16) ? (key - 16) : key;
    return keyMapA[key * 3];
    }
    public static int getHealth(int key) {
    // Key 32 gives 6. Mirrored keys read the same row as key-16 plus 7, and the result indexes
    // keyTableAlt's 13 rows.
    return key == 32 ? 6 : ((key>= 16)
    		? (keyMapA[(key-16) * 3 + 1]+7)
    		: keyMapA[key * 3 + 1]);
    }
    private static void applyPattern(int pattern) {
       if(pattern == 3 || pattern == 0 || pattern==2){
       System.arraycopy(defaultOwners, 0, slotOwners, 0, 33);
       resetSlots(100);
       assignSlots(pattern == 2 ? 12 : 0);
       resetSlots(3); return; }
       switch (pattern) {
         case 7:
                formationA = (formationA + 1) % 3;
                System.arraycopy(defaultOwners, 0, slotOwners, 0, 33);
                assignSlots(1);    break;
         case 4: for (int i = 0; i < 10; i ++) { int a;
            if ((actors[i].gridX & 0xFFFF) != 0) {
            a = (actors[i].facesLeft ? 16 : 0) + keyMapB[60+actors[i].aggression];
            // A mirrored slot above 31 wraps into 0 to 31. Mode 3 in resetSlots clamps to 32
            // instead.
            if (a > 31) a -= 32;
            } else a = (actors[i].facesLeft ? 0 : 16) + keyMapB[15+actors[i].aggression];

            actors[i].targetX = slotCoords[a<<1];
            actors[i].targetY = slotCoords[(a<<1)+1];
          }

          for (int i = 0; i < 10; i ++) {
            // 184320 is twice the centre, which mirrors the position.
            itemList[i+15].x = actors[i].facesLeft ? (184320 - positionsC[(i%5)<<1]) : positionsC[(i%5)<<1];
          }
          // 33280 is 130<<8, so the two items sit 130 pixels in from each end, swapped by facing.
          itemList[43].x = actors[0].facesLeft ? (columnCount * 16 - 130) << 8 : 33280; itemList[43].direction = actors[0].facesLeft ? 0 : 1;
          itemList[44].x = actors[0].facesLeft ? 33280 : (columnCount * 16 - 130) << 8; itemList[44].direction = actors[0].facesLeft ? 1 : 0;

          break;
          // This steps the group by 3 and keeps the type. Past 11 it wraps back by 9, so 9 becomes
          // 12 and then 3.
          case 5: keyPressed += 3; if (keyPressed > 11) keyPressed -= 9; applyPattern(6); break;
           case 6: resetSlots(3); break; }
        }

public static void placePiece(int id, boolean adjust) {
    netDelay = adjust ? classifyPosition(actors[id].x,actors[id].y) : actors[id].kindId;
    // A different occupant of the new zone is scattered first. Then both old entries are freed
    // before the zone is claimed.
    if (slotOwners[netDelay] != id && slotOwners[netDelay] != -1) {
      actors[slotOwners[netDelay]].randomize();
    }
    if (actors[id].slotIndex != -1) slotOwners[actors[id].slotIndex] = -1;
    slotOwners[actors[id].kindId] = -1;
    slotOwners[netDelay] = (byte) id;
    actors[id].slotIndex = netDelay;
  }
// 按阵型表为单位分配槽位并设定移动目标
    private static void assignSlots(int mode) {

    	if (mode == 0) { int f1 = (actors[0].gridX & 0xFFFF) != 0 ? formationA : formationB,a;
        for (int i = 0; i < 10; i++) {
          // Units with zero low bits, or gridX exactly 2, get no slot.
          if ((actors[i].gridX & 0xFFFF) == 0 || actors[i].gridX==2) { actors[i].slotIndex = -1; continue; }
          a = (actors[i].facesLeft ? 16 : 0) + keyMapB[f1 * 5 + actors[i].aggression];
          actors[i].slotIndex = a;
          slotOwners[a] = (byte) i;
          updatePosition(i,-10,10,-5,5);
        }

    	} else if (mode == 1) { int f1 = formationA,
            side = actors[activePieceIndex].facesLeft ? 16 : 0,
            a = actors[activePieceIndex].kindId,
            a2 = keyMapB[f1*5+actors[activePieceIndex].aggression] + side,a3;
        slotOwners[a] = (byte) activePieceIndex;

        for (int i = 0; i <= 4; i++) {
           if ((actors[i].gridX & 0xFFFF) == 0 || i == activePieceIndex) continue;
               a3 = keyMapB[f1*5+actors[i].aggression] + side;
                // If a teammate's formation slot is the active piece's zone, that teammate is
                // given the active piece's own formation slot.
                if (a3 != a) actors[i].slotIndex = a3;
                else a3 = a2;
                slotOwners[a3] = (byte) i;
                updatePosition(i,-10,10,-5,5);
          }

      } else if (mode == 12) {

        for (int i = 0; i < 10; i++) {
          if ((actors[i].gridX & 0xFFFF) == 0){ actors[i].slotIndex = -1; continue; }

            int a = (actors[i].facesLeft ? 16 : 0) + keyMapB[mode*5+actors[i].aggression];
            if (a > 31) a -= 32;
          actors[i].slotIndex = a;
          slotOwners[a] = (byte) i;
          updatePosition(i,-10,10,-5,5);

          }
      }

  }
private static void resetSlots(int mode) {

    if (mode == 100) { // 全员清空跟随目标，己方单位绑定对位单位
      for (int i = 0; i < 10; i++) {

        if ((actors[i].gridX & 0x7FFF0000)== 0) {actors[i].nearestIndex = -1; actors[i].anchorIndex = -1;actors[i].assignedSlot = -1 ; actors[i].backupIndex = -1;}
        else {
        actors[i].nearestIndex = -1; actors[i].assignedSlot = -1; actors[i].backupIndex = -1;
        // Each unit is anchored to its counterpart five indices away, so 2 pairs with 7.
        actors[i].anchorIndex = (i>=5) ? (i - 5) : (i + 5);
        }

      }
    } else if (mode == 3) { // 按轮替阵型刷新槽位

      int f1 = (actors[0].gridX & 0x7FFF0000)!=0 ? keyPressed : keyReleased,a;
      for (int i = 0; i < 10; i++) {
          if ((actors[i].gridX & 0x7FFF0000)==0) continue;
          a = (actors[i].facesLeft ? 0 : 16) + keyMapB[f1 * 5 + actors[i].aggression];
         if(a > 32) a = 32;
          actors[i].slotIndex = a; updatePosition(i,-10,10,-5,5);
       }
    }

}
// 按跟随单位、槽位或对位单位计算目标位置并开始移动
    public static void updatePosition(int idx, int maxX, int maxY, int shiftY, int shiftX) {
  	int dir = actors[idx].facesLeft ? 1 : -1;
  	actors[idx].arrived = false;

   // Offsets are converted to the same 8-fraction-bit units as positions.
   maxX = Actor.cellOf(maxX, maxY)<<8; maxY = Actor.cellOf(shiftY, shiftX)<<8;

    // Priority is following a unit, then a slot, then an anchor. With none of these, arrived is
    // still cleared but no move starts.
    if (actors[idx].assignedSlot != -1) {
      actors[idx].targetX = actors[actors[idx].assignedSlot].x - dir * maxX;
      actors[idx].targetY = actors[actors[idx].assignedSlot].y + maxY;
    } else if (actors[idx].slotIndex != -1) {
      actors[idx].targetX = dir * maxX + slotCoords[actors[idx].slotIndex << 1];
      actors[idx].targetY = maxY + slotCoords[(actors[idx].slotIndex << 1) + 1];

    } else if (actors[idx].anchorIndex != -1) {
      actors[idx].targetX = actors[actors[idx].anchorIndex].x - dir * maxX;
      actors[idx].targetY = actors[actors[idx].anchorIndex].y + maxY;

    } else return;
    actors[idx].moveStep();
  }

public static int findTarget(int pid, boolean gotoNext) {
  	// A locked target is used only if it is on the caller's side.
  	if (Creature.lockedTarget>= 0 && actors[Creature.lockedTarget].isPlayerSide == actors[pid].isPlayerSide)
    	return Creature.lockedTarget;
    // Mode 32 pairs 0 with 1 and 5 with 6.
    if(gameMode == 32){ if(pid <= 1) return 1 - pid; return 11 - pid; }

    int[] dist = new int[5],rank = new int[5];
    int best = -1, bestScore = 0,unActive = 0;
    int from = actors[pid].isPlayerSide ? 0 : 5,to = actors[pid].isPlayerSide ? 4 : 9;

    for (int i = from; i <= to; i++)
        dist[actors[pid].isPlayerSide ? i : i - 5] = Actor.distance(actors[pid].x, actors[pid].y, actors[i].x, actors[i].y);

    // 按距离排名
    for (int i = 0; i < 4; i++)
        for (int j = i + 1; j < 5; j++)
        	rank[(dist[i] >= dist[j]) ? j : i]++;

    int singleIdx = 0;
    for (int i = from; i <= to; i++) {
      if (i == pid) continue; singleIdx = i;

      if (checkSide(actors[pid].facesLeft,actors[pid].x > 92160)
          && checkSide(actors[pid].facesLeft,actors[i].x >= actors[pid].x))
         continue;
      if (checkSide(actors[pid].facesLeft,actors[pid].x < 92160)
          && checkSide(actors[i].facesLeft,actors[i].x > 92160))
            { unActive++; continue;  }

      int s = actors[i].getScore(rank[actors[pid].isPlayerSide ? i : i - 5]);
      if (s > bestScore) { bestScore = s; best = i; }
    }
    // The fallback returns pid itself only if all four teammates were filtered as behind the
    // opposite half. Otherwise it returns the last teammate scanned.
    if (best == -1 && gotoNext) best = unActive == 4 ? pid : singleIdx;
    return best;
  }

    private static void drawBoard() {
    // This decrements every call, so the timer keeps falling below zero. While positive, the
    // offsets flip ±2 each frame.
    if(shakeTimer-- > 0) {
      shakeX = shakeX >= 0 ? -2 : 2;
      shakeY = shakeY >= 0 ? -2 : 2;
    } else  shakeY = shakeX = 0;
   }

   public static void updateCamera(boolean autoScroll) {
    if (!busy) {
    boolean flip = actors[0].facesLeft;
    int cx = hero.x>>8, cy = hero.y>>8;
    int sxm = hero.dx>>8, sym = 0;
    if (gameMode == 8) { cx = actors[0].x>>8; cy = actors[0].y>>8; sxm = actors[0].dx>>8; sym = actors[0].dy>>8; }
    else if (hero.isLeaping()) {
      cx = actors[hero.grabIndex].x>>8; cy = actors[hero.grabIndex].y>>8;
      sxm = actors[hero.grabIndex].dx>>8; sym = actors[hero.grabIndex].dy>>8;
      if (actors[hero.grabIndex].action == 25 || actors[hero.grabIndex].action == 10) {
       followPlayer = false;
       sxm = sxm<0 ? -2 : 2;
      }
      else followPlayer = true;
    } else if (hero.checkFlag(12320)) {
       followPlayer = false;
       sxm = sxm<0 ? -2 : 2;
     }
    else followPlayer = true;
    int rPos = cameraX;
    int sa, tr;
    // The camera keeps the focus between sa and tr pixels from the left edge. Mode 8 uses 20 when
    // flipped.
    if (flip) {
      sa = (gameMode == 8 ? 20 : (invertDisplay ? 30 : 205));
      tr = (invertDisplay ? 35 : 210);
    } else {
      sa = (invertDisplay ? 30 : 205);
      tr = (invertDisplay ? 35 : 210);
    }
    // A still target still allows 2, so catch-up without autoScroll moves at least 4 pixels per
    // call.
    int tsxm = (sxm < 0 ? -sxm : (sxm == 0 ? 2 : sxm));
    if (cameraX > cx - sa) {
      cameraX = (!autoScroll && (cameraX-(cx - sa)) > (tsxm + 2)) ? cameraX - tsxm - 2 : cx - sa;
    } else if (cameraX < cx - tr) {
      cameraX = (!autoScroll && (cx - tr - cameraX) > (tsxm + 2)) ? cameraX + tsxm + 2 : cx - tr;
    }
    // Without vertical speed, camY is clamped to cy-260..cy-200. With it, camY drifts by sym only
    // toward that window.
    if (sym == 0) {
      if (camY > cy - 200)
        camY = cy - 200;
      else if (camY < cy - 260)
        camY = cy - 260;
    } else {
      if ((camY > cy - 260 && sym < 0) ||
          (camY < cy - 200 && sym > 0))
        camY += sym;
    }
    if (cameraX < 0) cameraX = 0;
    else if (cameraX > maxCameraX) cameraX = maxCameraX;
    // While following, the camera stays 40 pixels off either end. Without autoScroll it eases
    // there 2 pixels per call from the previous position.
    if (cameraX < 40 && followPlayer) {
        cameraX = autoScroll ? 40 : rPos + 2;
        if(cameraX > 40) cameraX = 40;
    } else if (cameraX > (maxCameraX-40) && followPlayer) {
        cameraX = autoScroll ? maxCameraX-40 : rPos - 2;
        if(cameraX < (maxCameraX-40)) cameraX =  (maxCameraX-40);
    }
    if(camY < 0) camY = 0;
       else if(camY > (lastKeyState * 16) - 320)
          camY = (lastKeyState * 16) - 320;
    // Positions are recorded per cursorRow while input is open. While busy they are replayed from
    // cursorPos.
    if (canInput) { cameraSaves[cursorRow<<1] = (short)cameraX;
         cameraSaves[(cursorRow<<1)+1] = (short)camY; }
   } else { cameraX = cameraSaves[cursorPos<<1]; camY = cameraSaves[(cursorPos<<1)+1]; }
  }
}
