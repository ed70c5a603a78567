/*
 * Holds one effect sprite. The constructor maps a kind code to size, position in the effects
 * image, frame step and velocity. update moves the sprite one tick and returns false when kind 0
 * or 4 runs past its last frame. Kinds 2, 3, 5 and 6 become kind 1 after setup and share its
 * handling. x is clamped between RocketBoyCanvas.leftEdge and rightEdge - 16, and velX reverses at
 * either side.
 */
package unnamed;

public final class SpriteMover {

	public boolean finished;
	public int type;
	// Sprite x and y coords
	public int posX;
	public int posY;
	// Sprite size
	public int width;
	public int height;
	// Time to change the sprite image offset
	public byte interval;
	// Time count
	public byte timer;
	
	public byte frameX;
	
	public byte frameStep;
	
	//Velocity on XY coordinates
	public int velX;
	public int velY;
	
	//Frame row in the effects image
	public int frameY;

	//Sets size, position, velocity and animation values for the given type
	public SpriteMover(int positionX, int positionY, byte spriteType) {
		this.posX = positionX;
		this.posY = positionY;
		this.width = 16;
		this.height = 16;
		this.type = spriteType;
		this.velY = 0;
		this.velX = 0;
		this.interval = 3;
		this.timer = 3;
		this.frameStep = 16;
		switch (this.type) {
		case 0:
			this.width = 16;
			this.height = 16;
			this.interval = 3;
			this.frameX = 0;
			this.frameStep = 16;
			this.frameY = 0;
			break;
		case 4:
			this.width = 16;
			this.height = 16;
			this.interval = 5;
			this.frameX = 16;
			this.frameStep = 16;
			this.frameY = 16;
			this.velY = 4;
			break;
		case 1:
			this.width = 15;
			this.height = 8;
			this.timer = 10;
			this.frameX = 0;
			this.frameStep = 0;
			this.frameY = 16;
			this.velY = -4;
			break;
		case 5:
			this.width = 15;
			this.height = 8;
			this.timer = 10;
			this.frameX = 0;
			this.frameStep = 0;
			this.frameY = 24;
			this.velY = -4;
			this.type = 1;
			break;
		case 2:
			this.width = 32;
			this.height = 16;
			this.timer = 10;
			this.frameX = 64;
			this.frameStep = 0;
			this.frameY = 0;
			this.velY = 2;
			this.type = 1;
			break;
		case 3:
			this.width = 32;
			this.height = 16;
			this.timer = 10;
			this.frameX = 64;
			this.frameStep = 0;
			this.frameY = 16;
			this.velY = 2;
			this.type = 1;
			break;
		case 6:
			this.width = 16;
			this.height = 8;
			this.timer = 10;
			this.frameX = 0;
			this.frameStep = 0;
			this.frameY = 32;
			this.velY = -4;
			this.type = 1;
			break;
		case 7:
			this.width = 8;
			this.height = 8;
			this.timer = 10;
			this.frameX = 16;
			this.frameStep = 0;
			this.frameY = 32;
			this.velY = -8;
			// posY parity picks the horizontal direction: an even posY starts velX at 6 and an odd
			// one at -6.
			if (this.posY % 2 == 0){
				this.velX = 6;
			} else {
				this.velX = -6;
			}
		}
		this.finished = false;
	}

	//Update sprite state
	public final boolean update() {

		this.timer -= 1;
		// Kinds 0 and 4 step frameX by 16 each interval and stop once it passes 48; kind 0 shows
		// 0, 16, 32 and 48, then returns false on 64. Kinds 1 and 7 only set finished after their
		// first timer of 10 and keep returning true.
		if (this.timer == 0) {
			this.timer = this.interval;
			this.frameX += this.frameStep;
			switch (this.type) {
			case 0:
				if (frameX > 48) {
					finished = true;
					return false;
				}
				break;
			case 4:
				if (frameX > 48) {
					finished = true;
					return false;
				}
				break;
			case 1:
				this.finished = true;
				break;
			case 7:
				this.finished = true;
			}
		}

		if (type == 7) {
			// For kind 7, velY grows by 1 per update up to 8. On even velY values velX moves one
			// unit toward 0, so a start of 6 decays during the fall.
			if (velY < 8) {
				velY += 1;
			}
			if (velY % 2 == 0){
			if (velX > 0) {
				velX--;
			} else if (velX < 0) {
				velX++;
			}
			}
		}
		
		this.posX += this.velX;
		this.posY += this.velY;
		if (this.posX < RocketBoyCanvas.leftEdge) {
			this.posX = RocketBoyCanvas.leftEdge;
			this.velX = -this.velX;
		}
		if (this.posX > RocketBoyCanvas.rightEdge - 16) {
			this.posX = RocketBoyCanvas.rightEdge - 16;
			this.velX = -this.velX;
		}
		return true;
	}
}
