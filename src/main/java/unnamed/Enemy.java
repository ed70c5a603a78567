/*
 * Runs one enemy per game tick. update reads the player's position from RocketBoyCanvas and steps
 * a back-and-forth animation. It then runs per-type sway and contact handling, tests overlap with
 * the player and adds the velocity to the position last. Contact found by the overlap tests sets
 * hitState to 1 at the end of one update. The type switch at the start of the next update acts on
 * it and clears it, with damage, effects and score going through RocketBoyCanvas statics.
 */
package unnamed;

/**
 * An enemy that animates, moves and reacts to contact with the player.
 */

public final class Enemy {

	// Enemy x & Y coords
	public int posX;
	public int posY;
	// 1 after the player touched the enemy, else 0
	public int hitState;
	// Enemy animation delay
	public byte delay;
	// Enemy type
	public byte type;
	// Enemy animation timer
	public byte timer;
	// Enemy velocity on XY
	public int velX;
	public int velY;
	// Enemy width
	public int width;
	// Enemy height
	public int height;
	// Enemy die status
	public boolean done;
	// Enemy hits
	public int hits;
	public int frame;
	public int minFrame;
	public int maxFrame;
	public int frameStep;
	public int offsetY;
	public int imageIndex;
	public int stepX;
	public int stepY;

	/**
	 * Sets hits, animation range and movement for the given type.
	 * @param xCoordEnemy
	 * @param yCoordEnemy
	 * @param enemyType
	 * @param imageIndex
	 */
	public Enemy(int xCoordEnemy, int yCoordEnemy, byte enemyType, int imageIndex) {
		this.type = enemyType;
		this.imageIndex = imageIndex;
		this.width = 24;
		this.height = 24;
		this.posX = xCoordEnemy;
		this.posY = yCoordEnemy;
		this.velX = 0;
		this.velY = 0;
		this.delay = 3;
		this.timer = 0;
		this.hitState = 0;
		this.done = false;
		switch (this.type) {
		case 0:
			this.minFrame = 0;
			this.frameStep = 24;
			this.maxFrame = 48;
			this.hitState = 0;
			this.hits = 12;
			this.width = 24;
			this.height = 24;
			break;
		case 2:
			this.minFrame = 0;
			this.frameStep = 0;
			this.maxFrame = 0;
			this.hits = 16;
			this.width = 24;
			this.height = 24;
			break;
		case 1:
			this.hits = 8;
			this.minFrame = 0;
			this.frameStep = 24;
			this.maxFrame = 48;
			// Types 1 and 3 pick their sway direction from posY. With posY 100, 100 % 25 is 0, so
			// stepX is 1 and the enemy starts 32 pixels lower in x. With posY 120, 120 % 25 is 20,
			// so stepX is -1 and it starts 32 higher.
			if (this.posY % 25 < 12) {
				this.stepX = 1;
				this.posX -= 32;
			} else {
				this.stepX = -1;
				this.posX += 32;
			}
			break;
		case 3:
			this.hits = 8;
			this.height = 20;
			this.minFrame = 0;
			this.frameStep = 24;
			this.maxFrame = 48;
			if (this.posY % 25 < 12) {
				this.stepX = 1;
				this.stepY = 2;
				this.posX -= 32;
			} else {
				this.stepX = -1;
				this.stepY = -2;
				this.posX += 32;
			}
			break;
		}
		this.frame = this.minFrame;
	}

	public final void update() {

		//Current player position
		int playerPosY = RocketBoyCanvas.playerY;
		int playerPosX = RocketBoyCanvas.playerX;

		//Count down to the next animation frame
		if (this.timer > 0) {
			this.timer -= 1;
		} else {
			// Reset the timer and advance the frame
			this.timer = this.delay;
			this.frame += this.frameStep;
			//Reverse direction at either end of the frame range
			if (this.frame >= this.maxFrame) {
				this.frameStep = -this.frameStep;
				this.frame = this.maxFrame;
			} else if (this.frame <= this.minFrame) {
				this.frameStep *= -1;
				this.frame = this.minFrame;
			}
		}

		switch (this.type) {
		case 0:
			if (this.hitState == 1) {
				this.hitState = 0;
				if (this.frame >= 48) {

					RocketBoyCanvas.damagePlayer(10);

					RocketBoyCanvas.effects.add(new SpriteMover(playerPosX - 8,
							playerPosY + 24, (byte) 2));

					this.hits -= 1;
					if (this.hits == 0) {
						this.done = true;
					}
				}
			}
			break;
		case 1:
			// velX ramps by stepX and turns only on exactly 8 or -8: from 0 it runs 1 to 8, then 7
			// down to -8, and back. stepY is never set for type 1, so velY stays 0.
			if ((this.velX == 8) || (this.velX == -8)) {
				this.stepX *= -1;
			}
			this.velX += this.stepX;

			if ((this.velY == 4) || (this.velY == -4)) {
				this.stepY *= -1;
			}
			this.velY += this.stepY;

			if (this.velX < 0)
				this.offsetY = 0;
			else {
				this.offsetY = 24;
			}
			if (this.hitState == 1) {
				this.hitState = 0;
				RocketBoyCanvas.effects.add(new SpriteMover(playerPosX - 8,
						playerPosY - 8, (byte) 2));

				RocketBoyCanvas.damagePlayer(10);

				this.hits -= 1;
				if (this.hits == 0) {
					this.done = true;
				}
			}
			break;
		case 3:
			if ((this.velX == 8) || (this.velX == -8)) {
				this.stepX *= -1;
			}
			this.velX += this.stepX;

			if ((this.velY == 8) || (this.velY == -8)) {
				this.stepY *= -1;
			}
			this.velY += this.stepY;

			if (this.velX < 0)
				this.offsetY = 0;
			else {
				this.offsetY = 24;
			}
			if (this.hitState == 1) {
				this.hitState = 0;
				RocketBoyCanvas.effects.add(new SpriteMover(playerPosX - 8,
						playerPosY - 8, (byte) 2));

				RocketBoyCanvas.damagePlayer(10);

				this.hits -= 1;
				if (this.hits == 0) {
					this.done = true;
				}
			}
			break;
		case 2:
			if (this.hitState == 1) {
				this.hitState = 0;
				this.hits -= 1;
				if (this.hits == 0) {
					this.done = true;
				}

				// Type 2 does no damage; it loses a hit itself and sets the player's vertical
				// velocity to -13.
				RocketBoyCanvas.playerVelY = -13;
				this.frame = (this.maxFrame + 24);
				this.hitState = 0;
			}
		}

		if (this.hitState == 0) {
			// Both tests use inclusive 20-pixel spans. An enemy at (100,100) and a player at
			// (85,110) overlap, since 105 >= 100, 85 <= 120, 130 >= 100 and 110 <= 120.
			if ((playerPosY + 20 >= this.posY)
					&& (playerPosY <= this.posY + 20)
					&& (playerPosX + 20 >= this.posX)
					&& (playerPosX <= this.posX + 20)) {
				this.hitState = 1;
				this.frame = (this.maxFrame + 24);
			}

			// This band accepts playerPosY from posY - 40 to posY + 4, so it can fire together
			// with the first test. Each update inside it costs a hit; at zero hits the enemy ends
			// with two effects and a score award.
			if ((playerPosY + 20 >= this.posY - 20)
					&& (playerPosY <= this.posY + 4)
					&& (playerPosX + 20 >= this.posX)
					&& (playerPosX <= this.posX + 20))
				if (this.hits > 0) {
					this.hits -= 1;
					this.frame = (this.maxFrame + 24);
				} else {
					this.done = true;
					RocketBoyCanvas.effects.add(new SpriteMover(this.posX + 4, this.posY + 4, (byte) 4));

					RocketBoyCanvas.effects.add(new SpriteMover(this.posX + 16, this.posY, (byte) 1));

					RocketBoyCanvas.addScore(0, 0, 0, 5, 0, 0);
				}
		}

		this.posX += this.velX;
		this.posY += this.velY;
	}
}
