public class Actor {

	public static Hero player;
	public static Actor cursor, controlled, scratch;
	public static int viewX, viewY;
	public static int maxClips, maxSpecials, maxShots, maxSummons, shots, summons, stageTime;

	/**
	 * Pixel x, y pairs by slotIndex: where a rider sits on a vehicle.
	 */
	public static final byte[] slotOffsets = {
		0, -4,
		-8, 0
	};

	/**
	 * [2] is the last id of the blocks of five directions, [3] the last of the blocks of three.
	 */
	public static final int[] animRanges = {
		0, 0, 49, 61
	};

	/**
	 * Row offset within a block by direction (0 up, 2 right, 4 down, 6 left): eight for the blocks of
	 * five, then eight for the blocks of three. Directions 5 to 7 reuse the rows of 3 to 1 mirrored.
	 */
	private static final byte[] blockOffsets = {
		0, 1, 2, 3, 4, 3, 2, 1,
		0, 1, 1, 1, 2, 1, 1, 1
	};

	/**
	 * Unit steps by direction, x then y.
	 */
	private static final byte[] stepX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final byte[] stepY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	public int posX, posY, destX, destY, velX, velY, aimX, aimY, goalX;
	public int type, health, maxHealth, ammo, clips, specials, counter, variant, attackMode;
	public int animId, frameIndex, frameTime, drawFrame, slotIndex, status;
	public byte direction, facing;
	public long savedX, savedY;
	public boolean busy, hidden, alive = true, animDone, reloading, visible = true, flipH, flipV;
	private boolean once;
	public Sprite sprite;
	public Actor target, partner, companion, effect;
	public int[] bounds = new int[4];

	public void updateState() {
		byte[] row = sprite.sequences[animId];

		animDone = false;
		// Each sequence is pairs of frame and ticks. A frame shows for its tick count, then the
		// index steps on.
		if (++frameTime >= row[frameIndex * 2 + 1]) {
			frameTime = 0;

			if (++frameIndex * 2 >= row.length) {
				animDone = true;
				// Past the last pair, a once animation holds its last frame and a loop restarts at
				// 0. With once, animDone comes again every time the last frame's ticks run out.
				frameIndex = once ? frameIndex - 1 : 0;
			}
		}
		drawFrame = row[frameIndex * 2];

		posX += velX;
		posY += velY;
		// Only a positive counter counts down, so ranOut is true just on the tick it reaches 0.
		boolean ranOut = counter > 0 && --counter == 0;

		if (type == 9 || type == 10) {
			moveTowards(aimX, aimY);

			// A bullet hurts the first actor it meets; a special hurts all that is near its aim.
			Actor met = type == 10 ? actorAt(posX, posY) : null;
			if (met != null) {
				met.interact(this, 6);
				// Status 1 ends an actor: update, paint and actorAt skip it, and spawn reuses its
				// slot.
				status = 1;
			} else if (posX == aimX && posY == aimY) {
				if (type == 9) {
					hurtAround();
				}
				status = 1;
			}
		} else if (type == 11 || type == 13) {
			// An effect with a counter lasts that many ticks, one without lasts one cycle.
			if (ranOut || counter == 0 && animDone) {
				status = 1;
			}
		} else if (this == controlled) {
			// 0x10 is FIRE and 0x1000 is key 5 (0x80 << 5), so either key leaves the vehicle.
			if ((GameCanvas.keysPressed & 0x1010) != 0) {
				detach();
			} else {
				attach();
			}
		}
	}

	/**
	 * Hurts every stage actor in play, the hero aside, within 24 pixels.
	 */
	private final void hurtAround() {
		for (int i = GameCanvas.groupStarts[1]; i < GameCanvas.groupStarts[5]; ++i) {
			Actor a = GameCanvas.activeSprites[i];

			// 24 * 256 is 24 pixels in the 1/256 pixel units of positions.
			if (a.status != 1 && a.distanceTo(posX, posY) <= 24 * 256) {
				a.interact(this, 30);
			}
		}
	}

	/**
	 * The first stage actor in play, the hero aside, whose bounds hold the point.
	 */
	public static final Actor actorAt(int x, int y) {
		for (int i = GameCanvas.groupStarts[1]; i < GameCanvas.groupStarts[5]; ++i) {
			Actor a = GameCanvas.activeSprites[i];

			// Bounds are pixel offsets for left, top, right and bottom, all inclusive. The lowest
			// index wins.
			if (a.status != 1 && x >= a.posX + (a.bounds[0] << 8) && x <= a.posX + (a.bounds[2] << 8)
					&& y >= a.posY + (a.bounds[1] << 8) && y <= a.posY + (a.bounds[3] << 8)) {
				return a;
			}
		}
		return null;
	}

	public void paint(int originX, int originY) {
		if (hidden || !visible || status == 1) {
			return;
		}
		// Both positions are shifted to pixels before subtracting, and 12 puts row 0 below the
		// status bar.
		sprite.draw(drawFrame, (posX >> 8) - (originX >> 8), (posY >> 8) - (originY >> 8) + 12, flipH, flipV);
	}

	public final void drawMarker(int set, int frame, int dx, int dy) {
		GameCanvas.animations[set].draw(frame, (posX >> 8) - (viewX >> 8) + dx, (posY >> 8) - (viewY >> 8) + 12 - dy, false, false);
	}

	/**
	 * Mode 1 plays once and holds the last frame; any other mode loops.
	 */
	public final void setAnimation(int id, int mode) {
		// id must be the first id of a block. Direction 6 on block 5 gives 5 + 2 = 7, mirrored,
		// and ids above 61 take no offset.
		if (id <= animRanges[2]) {
			id += blockOffsets[direction];
		} else if (id <= animRanges[3]) {
			id += blockOffsets[8 + direction];
		}
		flipH = direction >= 5;
		facing = direction;
		once = mode == 1;

		// Asking for the same id again keeps its frame and time running.
		if (id != animId) {
			animId = id;
			frameIndex = frameTime = 0;
			drawFrame = sprite.sequences[id][0];
		}
	}

	public final Actor spawn(int type, int anim, int param) {
		int i = GameCanvas.groupStarts[5];
		// Spawns start at groupStarts[5]. If no slot is free, the last one is taken whatever it
		// holds.
		while (i < GameCanvas.activeSprites.length - 1 && GameCanvas.activeSprites[i] != null && GameCanvas.activeSprites[i].status != 1) {
			++i;
		}

		Actor a = GameCanvas.activeSprites[i] = new Actor();
		a.type = type;
		a.sprite = GameCanvas.animations[type == 9 ? 9 : type == 10 ? 7 : 8];
		a.posX = a.destX = posX;
		a.posY = a.destY = posY;
		a.aimX = aimX;
		a.aimY = aimY;
		a.counter = param;
		a.setAnimation(anim, 0);
		return a;
	}

	public void interact(Actor source, int amount) {
		health -= amount;

		if (this == player) {
			GameCanvas.animTicks = 16;
			setAnimation(inWater() ? 50 : 20, 1);
		} else if (health <= 0) {
			status = 1;
		}
	}

	public final void board(Actor rider) {
		target = rider;
		rider.direction = facing;
		rider.setAnimation(30, 0);

		// variant 1: the rider drives the vehicle
		if (variant == 1) {
			controlled = this;
		}
	}

	/**
	 * One ridden tick: the vehicle goes on toward its destination and carries its rider in its slot.
	 */
	public final void attach() {
		moveTowards(destX, destY);
		setAnimation(0, 0);

		target.posX = posX + (slotOffsets[slotIndex * 2] << 8);
		target.posY = posY + (slotOffsets[slotIndex * 2 + 1] << 8);
	}

	public final void detach() {
		if (target == null) {
			return;
		}
		if (controlled == this) {
			controlled = null;
		}

		target.direction = facing;
		target.setAnimation(35, 1);
		target.target = null;
		target = null;
	}

	public final int distanceTo(int x, int y) {
		// long keeps the squares whole: an offset of 260096 on both axes squares and sums to about
		// 1.35e11, past the int range.
		long dx = (long) x - posX, dy = (long) y - posY;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Sets direction to the nearest of the eight toward the point; the point itself changes nothing.
	 */
	public final void faceTowards(int x, int y, boolean eightWays) {
		// dy is taken upward, as screen y grows downward. dx 10, dy 3 gives right (15 < 20), and
		// dx 10, dy 5 gives up-right.
		int dx = x - posX, dy = posY - y;
		int ax = Math.abs(dx), ay = Math.abs(dy);

		if (dx == 0 && dy == 0) {
			return;
		}
		// 2/5 is near tan 22.5 degrees, the edge between a straight and a diagonal direction.
		if (ay * 5 < ax * 2) {
			direction = (byte) (dx > 0 ? 2 : 6);
		} else if (ax * 5 < ay * 2) {
			direction = (byte) (dy > 0 ? 0 : 4);
		} else {
			direction = (byte) (dx > 0 ? (dy > 0 ? 1 : 3) : (dy > 0 ? 7 : 5));
		}
	}

	/**
	 * Steps toward the point, never past it: projectiles at speed 3, vehicles 2, allies 0, the rest 1
	 * (speedTable values times 32 units a tick).
	 */
	public final void moveTowards(int x, int y) {
		int speed = Hero.speedTable[type == 9 || type == 10 ? 3 : type == 7 ? 2 : type == 2 ? 0 : 1] << 5;
		int dist = distanceTo(x, y);

		faceTowards(x, y, true);
		// Landing exactly on the point keeps the equality checks on arrival true. A distance of 0
		// never reaches the division while speed is not negative.
		if (dist <= speed) {
			posX = x;
			posY = y;
		} else {
			posX += (int) ((long) (x - posX) * speed / dist);
			posY += (int) ((long) (y - posY) * speed / dist);
		}
	}

	public final boolean inWater() {
		// >> 11 is >> 8 to pixels and >> 3 to 8 pixel tiles. Tiles 1 and 2 are the water colours.
		int tile = GameCanvas.tileAt(posX >> 11, posY >> 11);
		return tile == 1 || tile == 2;
	}

	public final void recoil(int amount) {
		posX -= stepX[facing] * amount;
		posY -= stepY[facing] * amount;
	}

	public final void finishAction() {
		GameCanvas.redrawTimer = 3;
	}

	public static final int clamp(int value, int origin, int span) {
		return value < origin ? origin : value > origin + span ? origin + span : value;
	}
}
