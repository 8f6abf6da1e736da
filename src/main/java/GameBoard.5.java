/*
 * Runs one game tick on a board whose state is held entirely in static fields, so every method
 * reads and writes what the previous tick left behind. update() is the per-tick entry point. In
 * mode 0 it advances the shared timers, fires one-shot timer events, runs a
 * slide-in/hold/slide-out banner that freezes play, and spawns items at fixed tick counts. It then
 * calls the movement and sprite routines in a fixed order. Exceptions in update, moveAvatar and
 * updateSprites are caught and end the tick early without reporting anything.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameBoard
{
	private static Scene scene;

	private static Random random = null;

	public static void update()
	{
		// Mode 7 does nothing until backdropDrawn is set, then calls startLevel and falls through;
		// the tick goes on only if currentMode is 0 afterwards.
		if (currentMode == 7)
		{
			if (! backdropDrawn)
			{
				return;
			}

			startLevel();
		}

		try
		{
			if (currentMode!= 0) { return;}
			timers[0]++;
			timers[12]++;
			
			enemyCount2 = 0;
			// Counts active cells (bit 0 set), skipping activeIndex and any cell whose bits 8-10
			// hold 5; a value of 0x0501 has that field equal to 5, so it is not counted.
			for (int i = 0;i< cellInfo.length;i++)
			{
				if ((i!= activeIndex) && (cellInfo[i] & 0x1)> 0
						&&(((cellInfo[i] >> 8) & 0x7)!= 5))
				{
					enemyCount2++;
				}
			}

			if ((level < 99) && (enemyCount2 <= 0)
					&&!blockUp) {
				updateEnemies(true, -1, -1);
			}

			// Pre-decrement, so mode 2 is entered on the tick timers[1] goes from 1 to 0. After
			// that it stays negative, and the item spawns and tryFire require it to be negative.
			if (-- timers[1] == 0)
			{
				switchMode(2);
				return;
			}

			timers[11]--;

			// While the banner runs, an odd timers[6] is bumped to the next even value. Otherwise
			// it counts down to 0, and reaching 0 while comboFlag is 1 clears the combo.
			if (delayCounter != 0) {
				if ((timers[6] & 0x1)> 0) { timers[6]++;}
			}
			else {
				timers[6]= Math.max(0, timers[6]- 1);

				if ((timers[6] == 0) && (comboFlag == 1)) {
					comboFlag = 0;
					attackCooldown = 0;
				}
			}

			// timers[3], timers[4] and timers[5] are one-shot countdowns. A positive value
			// decrements and anything else becomes -1, so the test against 0 fires only on the
			// 1-to-0 tick: 2, 1, 0 (fires), then -1. Each event returns and ends the tick.
			timers[3] = ((timers[3] >0) ? (timers[3] - 1) : -1);

			if (timers[3] == 0)
			{
				deathSequence = true;
				updateEnemies(false, 'A', 'D');
				return;
			}

			timers[4] = ((timers[4] >0) ? (timers[4] - 1) : -1);

			if (timers[4] == 0)
			{
				timers[4] = -1;
				updateEnemies(false, 'E', 'E');
				return;
			}

			timers[5] = ((timers[5] >0) ? (timers[5] - 1) : -1);

			if (timers[5] == 0)
			{
				timers[5] = -1;
				updateEnemies(false, 'A', 'B');
				return;
			}

			if (level < 99)
			{
				int nextY;

				if (delayCounter != 0)
				{
					// banner slides in, pauses, then slides out
					switch (delayCounter)
					{
					// Phase 1 moves the banner up by the negative phaseOffset until the next step
					// would pass the centred position. It then snaps to centre and holds for 12
					// ticks in phase 2.
					case 1:

						nextY = fireSprite.y+ phaseOffset;

						if (nextY < ((boardHeight - fireSprite.height)/ 2)+ viewY)
						{
							delayCounter = 2;
							timers[13] = 12;
							fireSprite.setPosition(fireSprite.x, ((boardHeight - fireSprite.height) / 2)+ viewY);
						}
						else {
							fireSprite.setPosition(fireSprite.x, nextY);
						}

						break;
					case 2:

						if (-- timers[13] <= 0)
						{
							delayCounter = 3;
							// Sets the exit speed. With boardHeight 200 and a banner height of 8:
							// target = 96 + 8 + 1 = 105, and 105 * 80 / 500 = 16, so the banner
							// moves 16 pixels up per tick.
							int target = ((boardHeight - fireSprite.height) / 2)+ fireSprite.height+ 1;
							phaseOffset = -(target* 80)/ (10 * 50);
						}
						break;

					case 3:

						nextY = fireSprite.y+ phaseOffset;

						// Phase 3 ends once the banner would be more than one step above viewY;
						// finishRound then runs and delayCounter returns to 0.
						if (nextY < (viewY - Math.abs(phaseOffset)))
						{
							delayCounter = 0;
							finishRound();
						}
						else {
							fireSprite.setPosition(fireSprite.x, nextY);
						}

						break;
					}

					// Returning here while the banner is active skips movement and sprite updates,
					// so play is frozen.
					return;
				}

				if ((timers[1] < 0))
				{
					// At tick 84 an item type is chosen by priority: boss list, one-time special
					// (bonusLevelPending is reset to -2), then itemCount thresholds taken from
					// this level's bufferA/bufferB times 12. Math.abs of nextInt modulo n gives an
					// index in 0..n-1. The fallback gives 20..49; for example, itemCount 36 gives
					// 20 + (29 - 3) = 46.
					if (timers[0] == 84)
					{
						int type;

						if (level == nextLevel)
						{
							type = bossPicks[Math.abs (random.nextInt ()% bossPicks.length)];
						}
						else if (bonusLevelPending == (level - 1))
						{
							bonusLevelPending = -2;
							type = specialPicks[Math.abs (random.nextInt ()% specialPicks.length)];
						}
						else if (itemCount >=((12 * (bufferA[level - 1]+ bufferB[level - 1]))))
						{
							type = idlePicks[Math.abs (random.nextInt ()% idlePicks.length)];
						}
						else if (itemCount >= (bufferA[level - 1]* 12))
						{
							type = attackPicks[Math.abs (random.nextInt ()% attackPicks.length)];
						}
						else {
							type = 20 + (29 - Math.min (29, itemCount / 12));
						}

						// mapGrid row 0 holds the x cell and row 1 the y cell; multiplying by 8
						// gives pixels.
						spawnItem (mapGrid[0][level]* 8, mapGrid[1][level]* 8, 0, type, 0, false, false);
					}
					else if (timers[0] == 144)
					{
						// bestMarkIndex is spawned at most once, because it is reset to -1
						// straight after.
						if (bestMarkIndex >=0)
						{
							spawnItem (collisionMap[0][level]* 8, collisionMap[1][level]* 8, 4, bestMarkIndex, 0, false, false);
							bestMarkIndex = -1;
						}
					}

					// When timers[12] reaches bufferA[level] * 12 ticks the banner starts just
					// below the view. With boardHeight 200 and height 8 the distance is 105, so
					// -(8400) / 500 = -16. Because timers[13] was just set to 0, the next line's
					// product is 0, and the step becomes -15.
					if (timers[12] == (bufferA[level]* 12))
					{
						fireSprite.setImage(bonusImage, 0, 0, 64, 8, 2);
						fireSprite.setPosition ((viewX + ((boardWidth - fireSprite.width) / 2)), (viewY + boardHeight+ 1));
						timers[13] = 0;
						phaseOffset = -((1 + boardHeight - ((boardHeight - fireSprite.height) / 2)) * 80) / (10 * 50);
						phaseOffset = ((phaseOffset* timers[13]) < (1 + boardHeight - ((boardHeight - fireSprite.height) / 2))) ? (phaseOffset + 1) : phaseOffset;
						delayCounter = 1;
					}

					else if (timers[12] == ((bufferA[level]+ bufferB[level])* 12))
					{
						resetEnemy (activeIndex);

						cellInfo[activeIndex] |= 0x1;
					}
				}
			}

			// Mode 5 only animates and counts down timers[14]. At zero it restores the saved music
			// if levelComplete is set, then uses post-decrement on counter. A counter of 0 or less
			// switches to mode 4 unless cheatInvincible is set; otherwise the player is reset.
			if (avatarMode == 5)
			{
				player.animate();

				if ((cellInfo[activeIndex] & 1)> 0)
				{
					updateCurrentSprite();
				}

				if (-- timers[14] == 0)
				{
					if (levelComplete == 1)
					{
						levelComplete = 0;
						Effects.stop();
						Effects.play (lastDirection, 0);
						currentBgm = lastDirection;
					}

					if (!cheatInvincible && (counter -- <= 0))
					{
						switchMode(4);
					}
					else {
						resetPlayer();
					}

					drawTop = 1;
				}

				return;
			}

			// Order matters: the world and avatar move before items and sprites are updated, and
			// the frame is drawn last.
			if (level < 99) { moveBubble(); updateBubbles();}
			updateWorld();
			moveAvatar();
			updateItems();
			updateSprites();
			updateFrame();

			return;
		}
		catch (Exception err)
		{ return;}
	}

	private static void finishRound()
	{
		// On level 99 only bossStunned is set. Otherwise every active cell gets bit 1, and cells
		// with a bits 8-10 field of 0 get a velocity from the tables indexed by bits 4-7. Bits 18
		// and 19 negate x and y.
		if (level == 99) { bossStunned = true;}
		else
		{
			for (int i = 0;i< cellInfo.length;i++) {
				if ((cellInfo[i] & 0x1)> 0)
				{
					cellInfo[i] |= 2;
					if ((((cellInfo[i] >> 8) & 0x7) == 0))
					{
						int count =(cellInfo[i] >> 4) & 0xf;

						int x = ((cellInfo[i] & 2) > 0) ? altBaseX[count] : baseFramesA[count];
						int y = ((cellInfo[i] & 2) > 0) ? altBaseY[count] : baseFramesB[count];

						deltaX[i] = ((cellInfo[i] & 0x40000)> 0) ? -x : x;
						deltaY[i] = ((cellInfo[i] & 0x80000)> 0) ? -y : y;
					}
				}
			}
		}

		// Music switches to the track stored in exitMenuItem, which is also recorded in
		// currentBgm.
		Effects.stop();
		Effects.play (exitMenuItem, 0);
		currentBgm = exitMenuItem;
	}

	private static boolean isStanding() {
		// Returns true when any key in mask 0x14c is held or moveStep is nonzero.
		if (!((((Display.keys & 0x14c) != 0) || (moveStep != 0))))
		{
			return (false);
		}

		return (true);
	}

	private static void moveAvatar()
	{
		// While crashing, the player follows playerPool[2], which packs the x cell in bits 8-15
		// and the y cell in bits 0-7. Once the player is below y 208 it reappears at -16 and
		// enters state 3.
		if (crashState == 1)
		{
			playerX = (((playerPool[2] >> 8) & 0xff) * 8);
			playerY = ((((playerPool[2] >> 0) & 0xff) * 8) - 16);

			if (playerY > 208)
			{
				playerY = -16;
				crashState = 0;
				changeState((byte) 3, facing);
			}
			return;
		}

		try
		{
			int hits = 0;

			player.animate ();

			// Keys in 0x108 move right and keys in 0x44 move left, by dropTimer pixels per tick.
			if ((Display.keys & 0x108)!= 0) { moveStep = dropTimer;}
			else if ((Display.keys & 0x44)!= 0) { moveStep = -dropTimer;}
			else { moveStep = 0;}

			if (avatarMode == 4)
			{
				if (bonusCount >= 6 * 4) { changeState((byte) 2, facing);}
			}
			else if ((avatarMode == 2) && (verticalSpeed < 12) && ((verticalSpeed += 6) >= 12))
			{
				verticalSpeed = 12;
				setFrameSequence (facing);
			}
			else if ((avatarMode == 2) && (bonusCount < 0) && ((bonusCount + verticalSpeed) >= 0))
			{
				changeState((byte) 3, facing);
			}

			// The start-of-tick position is kept for findTileBeside and findTileBelow to measure
			// against.
			hitHelperX = playerX;
			hitHelperY = playerY;

			int hSteps = 0;

			if ((moveStep != 0) || (bounceOffset != 0))
			{
				hSteps = Math.abs (bounceOffset + moveStep);
			}

			int vSteps = 0;

			if (verticalSpeed != 0)
			{
				vSteps = Math.abs (verticalSpeed);
			}

			int hRemain = hSteps;
			int vRemain = vSteps;
			int hDir = ((((moveStep+ bounceOffset) < 0) ? -1 : 1));
			int vDir = ((verticalSpeed < 0) ? -1 : 1);
			// The loop interleaves one-pixel steps on each axis, so collisions are checked at
			// every intermediate position. With 5 horizontal and 12 vertical steps, both axes move
			// for 5 iterations and then 7 more are vertical only.
			int steps = Math.max (hRemain, vRemain);
			int flagA = 0, flagB = 0, flagC = 0, x, y;
			int tileAbove;
			int newX;
			int landY;

			// move one pixel at a time on each axis
			for (int i = 0;i< steps;i++) {
				if (hRemain > 0)
				{
					playerX += hDir;
					hRemain--;

					// In modes 0 and 1, no tile one pixel below starts a fall (state 3) and stops
					// horizontal motion.
					if (((avatarMode == 0) || (avatarMode == 1))
							&&((tileAbove = collectSpawnTiles (player, playerX, (playerY + 1), 0))== 0))
					{
						changeState((byte) 3, facing);
						hRemain = 0;
					}

					// A wall hit snaps x to the position findTileBeside returns; mode 1 also drops
					// input.
					if (((tileAbove = collectSpawnTiles (player, playerX, playerY, 2)) > 0)
							&& ((newX = findTileBeside(player, tileAbove, hitHelperX)) >= 0))
					{
						playerX = newX;

						if (avatarMode == 1)
						{
							Display.keys = 0;
						}

						hRemain = 1;
					}

					// Only while the player is off the top or bottom is x clamped to 8..232-width,
					// with input cleared.
					if ((playerY < 0)|| (playerY > (208- player.height)))
					{
						if (playerX < 8)
						{
							playerX = 8;
							hRemain++;
							Display.keys = 0;
						}
						else if (playerX > (232- player.width))
						{
							playerX = (232- player.width);
							hRemain++;
							Display.keys = 0;
						}
					}
				}

				if (vRemain > 0)
				{
					// bonusCount moves opposite to y, which mode 4's 24-pixel test and mode 2's
					// zero crossing rely on.
					playerY += vDir;

					bonusCount -= vDir;

					// Landing snaps y and zeroes both speeds. It restores the horizontal step to
					// 5, enters state 1 and ends both axes for this tick.
					if (((tileAbove = collectSpawnTiles (player, playerX, playerY, 3)) > 0)
							&& ((landY = findTileBelow(player, tileAbove, hitHelperY, playerX)) >= 0))
					{
						playerY = landY;
						dropTimer = 5;
						bounceOffset = 0;
						verticalSpeed = 0;
						changeState((byte) 1, facing);
						vRemain = 0;
						hRemain = 0;
					}

					vRemain--;
				}
			}

			// Crash test: the centre of each pool cell (cell * 8 + 4) must lie strictly inside the
			// player's 16x16 box.
			if (bubbleRunning && (activeState == 1))
			{
				for (int i = 0;i< playerPool.length;i++)
				{
					x = (((playerPool[i] >> 8) & 0xff) * 8) + 4;
					y = (((playerPool[i] >> 0) & 0xff) * 8) + 4;

					if ((x > playerX)
							&&(x < (playerX + 16))
							&&(y > playerY)
							&&(y < (playerY + 16)))
					{
						crashState = 1;
						activeState = 0;
						Display.keys = 0;
						break;
					}
				}
			}

			// Vertical wrap: below 208 reappears at -16, above -16 reappears at 208.
			if (playerY > 208)
			{
				playerY = -16;
			}
			else if (playerY < -16)
			{
				playerY = 208;
			}

			if ((avatarMode == 1) && (! isStanding()))
			{
				changeState((byte) 0, facing);
			}
			else if ((avatarMode == 0) && isStanding()) {
				changeState((byte) 1, facing);
			}

			// clickX accumulates horizontal pixels moved. Every full 8 pixels is worth 10 points
			// when inputFlags bit 0x40 is set. For example, 6 + 5 = 11 gives 1 unit and leaves 3.
			if (avatarMode == 1)
			{
				clickX += (Math.abs (playerX - hitHelperX));
				y = (clickX / 8);
				clickX %= 8;

				if ((inputFlags & 0x40) > 0)
				{
					addScore (y* 10);
				}
			}

			return;
		}
		catch (Exception err) { return;}
	}

	private static void tryFire()
	{
		// Firing needs a nonzero direction mask for the level and a negative timers[1]. It happens
		// once every 32 ticks, when the low five bits of timers[0] equal 16.
		if ((bubbleTable[level]== 0)||(timers[1] >= 0)) { return;}

		if (((timers[0]& 31)== 16))
		{
			if (attackCounts[0]> 0)
			{
				// While attackCounts[0] is positive, 4 bits of score pick an edgeIndices entry
				// (0..5), which stays inside cornerIndices. The count drops only if spawnShot
				// accepts the shot.
				int edge = edgeIndices[(score >> attackCounts[0]) & 0xf];

				if (spawnShot(cornerIndices[edge]))
				{
					attackCounts[0]--;
				}
			}
			else {
				spawnShot(clickY);

				// Otherwise clickY rotates through 0..3 to the next direction whose bit is set in
				// the level's mask.
				do
				{ clickY = (clickY + 1) % 4;} while ((bubbleTable[level] & (1 << clickY))== 0);
			}
		}
	}

	private static boolean spawnShot(int dir)
	{
		// Returns false only when 16 sprites are already active. The start column is 72 or 152 and
		// the start row is -16 or 208, chosen from timers[0] bit 6 and mask bits 4-7.
		if (activeCount < (16))
		{
			int x;

			if ((x = popPool(freeSlots))>= 0)
			{
				int idleX = 0, idleY = 0;

				if ((timers[0]& 64)> 0)
				{
					idleX = ((bubbleTable[level] & 0x10) > 0) ? (80 - 8) : (160 - 8);

					if (((timers[0] + 64)& 64)<= 0)
						idleY = ((bubbleTable[level]& 128)>0) ? 208: -16;
					else {
						idleY = ((bubbleTable[level]& 64)>0) ? -16: 208;
					}
				}
				else {
					idleX = ((bubbleTable[level] & 32) > 0) ? (160 - 8) : (80 - 8);
					if ((((timers[0] + 64)& 64)> 0))
						idleY = ((bubbleTable[level] & 64)> 0) ? -16 : 208;
					else {
						idleY = ((bubbleTable[level] & 128) > 0) ? 208: -16;
					}
				}

				spawnPlayer(x, idleX, idleY, dir);
				setSpriteType (x, 1);
			}

			return true;
		}

		return false;
	}

	private static void updateSprites()
	{
		try
		{
			if (attacking)
			{
				shootBubble();
				attacking = false;
			}

			tryFire();

			int visited = 0;

			for (int i = 0;i< spriteFlags.length;i++) {
				// Stops once activeCount live slots have been visited, so trailing empty slots are
				// not scanned.
				if (visited >= (activeCount)) { break;}

				if ((spriteFlags[i] & 0x1)> 0)
				{
					visited++;

					int value = colorBuffer[i];
					int kind = ((spriteFlags[i] >> 2) & 0x3f);
					int sub = ((spriteFlags[i] >> 8) & 0xf), x=0,y=0;

					switch (kind)
					{
					case 0:

						// Shot lifetime falls by 1, 2 or 4 per tick: 2 normally, 1 with bit
						// 0x200000, doubled by bit 0x400000. When it runs out the shot becomes
						// type 1.
						int speed = ((spriteFlags[i] & 0x200000) > 0) ? 1 : 2;
						int newValue = value -(((spriteFlags[i] & 0x400000) > 0) ? (2 * speed) : (1 * speed));
						colorBuffer[i] = newValue;

						if (newValue <= 0)
						{
							setSpriteType (i, 1);
							break;
						}

						int stepDir = ((spriteFlags[i] & 0x20000) > 0) ? 1 : -1, stepCount;
						int stepSize = ((spriteFlags[i] & 0x400000) > 0) ? 16 : 8;

						// stepCount is stepSize / 8 rounded up, so a 16-pixel move is probed as
						// two 8-pixel chunks.
						if (((stepCount =(stepSize / 8))* 8)< stepSize)
						{ stepCount++;}

						heightBuffer[i] = spriteX[i];

						for (int j = 0, stepped = 0, step = 8;j< stepCount;j++) {
							step =((stepped + step) > stepSize) ? (stepSize - stepped) : step;
							stepped += step;
							spriteX[i] += (stepDir * step);

							if ((x = collectSpawnTiles (bubbleSpriteA, spriteX[i], spriteY[i], 0))> 0 && (y = findTileBeside(bubbleSpriteA, x, heightBuffer[i]))>= 0)
							{
								moveTo (i, y, spriteY[i]);
								heightBuffer[i] = spriteX[i];
								setSpriteType (i, 1);
								// A wall hit converts the shot and returns, which ends this tick's
								// pass over all remaining sprites.
								return;
							}
						}

						if (level < 99)
						{
							for (int n = 0;n< cellInfo.length;n++)
							{
								// A shot may lock onto an active, unlocked cell with bit 2 set
								// that lies within 16 pixels vertically.
								if (((cellInfo[n] & 0x1)> 0)
										&&((cellInfo[n] & 0x8)<= 0)
										&&((cellInfo[n] & 0x4)> 0)
										&&(Math.abs (entityY[n]- spriteY[i]) < (16 - 0)))
								{
									int probeX = (stepDir < 0) ? (spriteX[i] - 16): (spriteX[i] + 16);
									int probeY = heightBuffer[i];

									if (((entityX[n]- probeX)* (entityX[n]- probeY))<= 0)
									{
										lockTarget(i, n);
										break;
									}
								}
							}
						}

						break;
					case 1:
					case 2:

						value--;
						colorBuffer[i] = value;

						// For sub 0, the first expiry sets bit 1 and grants 60 more ticks; the
						// second expiry calls spawnEntity.
						if ((sub == 0) && (value <= 0))
						{
							if ((spriteFlags[i] & 2) > 0)
							{
								spawnEntity(i, false, false, -1);
								break;
							}
							else {
								spriteFlags[i] |= 2;
								colorBuffer[i] = 60;
							}
						}

						int posX = spriteX[i];
						int posY = spriteY[i];
						// Rounds the position up to a cell; cellY is clamped to 0..25.
						int cellX =((posX + 8 - 1)/ 8), cellY;

						if ((cellY =(posY + 8 - 1)/ 8) < 0)
							cellY = 0;
						else if (cellY >= (26))
						{ cellY = (26 - 1);}

						int dirIndex = getTileType (cellX, cellY);
						int count, pushX, pushY;

						count =(Math.max (1, getTileFlag (cellX, cellY)));
						// Tile push is in thousandths of a pixel. A tile flag of 3 on an upward
						// tile gives pushY = -6000, which is -6 pixels.
						pushX =(count * 2 * DIRECTIONS[dirIndex][0] * 1000);
						pushY =(count * 2 * DIRECTIONS[dirIndex][1] * 1000);
						int sumX = 0, sumY = 0, nearCount = 0, seen = 0, j;
						int weight, dxo, dyo, dx2, dy2;

						// push away from nearby moving sprites
						for (j = 0;j< spriteFlags.length;j++) {
							if (seen >= (activeCount)) { break;}

							if ((j != i) && ((spriteFlags[j] & 0x1)> 0))
							{
								seen++;

								if ((((spriteFlags[j]>>2) & (0x3f)) & 0x3)> 0)
								{
									dxo = spriteX[i] - spriteX[j];
									dyo = spriteY[i] - spriteY[j];
									dx2 = dxo * dxo;
									dy2 = dyo * dyo;

									// Repulsion applies only within a squared distance under 128.
									// For example, dxo = 4 and dyo = 0 give a weight of 128000 /
									// 16 = 8000, adding 8000 to sumX.
									if (((dx2 + dy2) < 128))
									{
										weight = (128000 / Math.max (1, (dx2 + dy2)));
										sumX += weight * dxo / 4;
										sumY += weight * dyo / 4;
										nearCount++;
									}
								}
							}
						}

						count = Math.max (1, nearCount);

						int hitHelperX = 0, hitHelperY = 0;

						// A sprite that has not moved from its recorded previous position gets
						// random jitter of up to ±2 pixels per axis.
						if ((Math.abs (heightBuffer[i] - spriteX[i])+ Math.abs (indexBuffer[i] - spriteY[i]))== 0)
						{
							hitHelperX = Math.abs (random.nextInt ()) % 4000 - 2000;
							hitHelperY = Math.abs (random.nextInt ()) % 4000 - 2000;
						}

						int abs, absC;
						int maxX, maxY;

						// Clamps the repulsion sums to ±8000 times the neighbour count, then
						// averages them, so the repulsion is at most 8 pixels per axis.
						maxX = ((absC =8* (count*1000)) < (abs =-absC))
								? abs : ((sumX < abs) ? abs : sumX);
								maxX = ((maxX > absC) ? absC : maxX)/ count;
								maxY = ((absC < (abs =-absC))
										? abs : ((sumY < abs) ? abs : sumY));
								maxY = (((maxY > absC)
										? absC : maxY)/ count);
								x = (posX + ((hitHelperX
										+ pushX
										+ maxX)
										/ 1000));
								y = (posY + ((hitHelperY
										+ pushY
										+ maxY)
										/ 1000));

								// If the full move lands in a tile, only the tile push is applied.
								if ((collectSpawnTiles (bubbleSpriteA, x, y, 0))> 0)
								{
									moveTo(i,
											posX + (pushX / 1000),
											posY + (pushY / 1000));
								}
								else {
									moveTo(i, x, y);
								}

								updateEnemy(i);
								break;

					case 4:

						value--;
						colorBuffer[i] = value;

						// Type 4 sprites are counters that free their slot back to freeSlots when
						// they expire.
						if (value <= 0)
						{
							activeCount--;
							spriteFlags[i] &= ~0x1;
							pushPool(freeSlots, i);
						}

						break;
					}

					// Type 1 is removed above -32, and any kind is removed below 224. Type 2 wraps
					// vertically instead.
					if (((kind == 1)&&(spriteY[i] < -(32)))|| (spriteY[i]
							> (224 - 0)))
					{ // remove

						spriteFlags[i] &= ~0x1;
						pushPool(freeSlots, i);
						activeCount--;
					}
					else if (kind == 0x2)
					{ // wrap around y
						if (spriteY[i] < -16)
						{
							spriteY[i] = (208);
						}
						else if (spriteY[i] > (208))
						{
							spriteY[i] = -(16);
						}
					}
				}
			}

			return;
		}
		catch (Exception err) { return;}
	}

	private static void lockTarget(int spriteIdx, int cellIdx) {
		// Bit 3 of the cell marks it taken. The sprite stores the cell index in bits 12-15, so
		// only indices 0..15 fit.
		cellInfo[cellIdx] |= 0x8; // lock

		spriteFlags[spriteIdx] |= 0x10000; // lock
		spriteFlags[spriteIdx] &= ~0xf000; // clear old index
		spriteFlags[spriteIdx] |= (cellIdx << 12); // lock index

		spriteX[spriteIdx] = entityX[cellIdx];
		spriteY[spriteIdx] = entityY[cellIdx];

		// x is clamped to 8..216, keeping the 16-pixel sprite inside the 8..232 playfield.
		if ((spriteX[spriteIdx]+ 16) > (232))
		{
			spriteX[spriteIdx] = (216);
		}
		else if (spriteX[spriteIdx] < (8))
		{
			spriteX[spriteIdx] = (8);
		}

		setSpriteType(spriteIdx, 2);
	}

	

	private static byte[][] mapGrid;
	private static byte[][] collisionMap;
	private static byte[] bufferA;
	private static byte[] bufferB;
	/**
	 * Per-tick counters indexed by role: 0 level ticks, 1 mode-2 countdown, 3-5 one-shot events,
	 * 12 item-phase ticks, 13 banner hold, 14 mode-5 countdown.
	 */
	private static int[] timers = null;
	private static byte activeCount;
	private static int[] colorBuffer;
	private static boolean bossStunned;
	private static byte bonusLevelPending = ((byte) -2);
	private static int[] baseFramesA = null;
	private static int[] baseFramesB = null;
	private static int[] altBaseX = null;
	private static int[] altBaseY = null;

	private static int[] indexBuffer;
	private static int[] heightBuffer;

	private static int boardWidth;
	private static int boardHeight;


	private static int[] entityX;
	private static int[] entityY;
	private static int[] deltaX;
	private static int[] deltaY;
	private static int activeIndex;
	/**
	 * Bit layout: 0 active, 1 and 2 state bits, 3 locked, 4-7 table index, 8-10 kind, 18-19
	 * velocity signs.
	 */
	private static int[] cellInfo;
	private static int[] playerPool;
	private static int[] freeSlots;
	private static int[] spriteX;
	private static int[] spriteY;
	/**
	 * Bit layout: 0 live, 1 expired once, 2-7 kind, 8-11 sub, 12-15 locked cell, 16 locked, 17
	 * moves right, 21 slow, 22 large step.
	 */
	private static int[] spriteFlags;

	private static boolean backdropDrawn;
	private static int[] attackCounts = null;
	private static boolean bubbleRunning;
	
	private static int level;
	private static byte[] bubbleTable = null;
	private static byte enemyCount2;

	private static int viewX;
	private static int viewY;
	private static byte fireRequest = 0;
	private static byte nextLevel = 0;
	private static byte currentBgm = -1;
	private static boolean cheatInvincible = false;
	private static boolean deathSequence = false;
	private static boolean blockUp = false;

	private static int[] cornerIndices = { 4, 5, 6, 7, 8, 9 };
	private static int[] edgeIndices = { 0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4 };
	private static int clickX = 0;
	private static int clickY = 0;

	private static final byte[] frameDelays =
	{ 0, 4, 4, 4, 2, 2, 2, 2, 4, 2 };

	private static final byte[] frameOffsets =
	{ 0, 2, 4 };

	private static final byte[] animFrames =
	{ 8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14,
		15, 16, 17, 18, 19, 20, 21, 18, 19, 20,
		21, 22, 23 };

	/**
	 * Indexed by getTileType: up, down, left, right.
	 */
	private static final byte[][] DIRECTIONS =
	{ { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }
	};

	private static int playerX;
	private static int playerY;
	private static byte avatarMode = 0;
	private static byte facing = 0;
	private static int dropTimer;
	private static int moveStep;
	private static int verticalSpeed;
	private static int bounceOffset;
	private static int bonusCount;
	private static int hitHelperX;
	private static int hitHelperY;
	private static boolean attacking = false;
	private static byte activeState = 1;
	private static byte crashState = 0, comboFlag = 0, attackCooldown = 0;
	private static byte levelComplete = 0, lastDirection = ((byte) -1), exitMenuItem = ((byte) -1);

	/**
	 * 0 means no banner; 1 to 3 are its slide-in, hold and slide-out phases, and phaseOffset is
	 * its per-tick y velocity.
	 */
	private static int delayCounter = 0;
	private static int phaseOffset = 0;

	private static final int[] idlePicks =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private static final int[] attackPicks =
	{ 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	private static final int[] specialPicks =
	{ 1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35,
		38, 41, 44, 47 };
	private static final int[] bossPicks =
	{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		32, 33, 34, 35, 36 };

	private static Image itemsImage;
	private static Image bonusImage;
	private static Sprite player;
	private static Sprite bubbleSpriteA;

	private static Sprite itemSprite;
	private static Sprite fireSprite;

	private static int itemCount;

	private static int screenWidth;
	private static int currentMode;
	private static int score;
	private static int counter;
	private static int inputFlags = 0;
	private static int bestMarkIndex = -1;
	private static byte drawTop;
	private static int lastPhase = -1;

}
