/*
 * Loads the sprite sets and the numbered stage files from resources, then runs the game on its own
 * thread at about one tick every 60 ms, drawing each tick into an offscreen 128x108 image that
 * paint centres on the display. Key callbacks only set bits, and tick reads them once per tick. It
 * turns them into cursor moves and Hero.request values, updates every live actor and redraws.
 * loadStage fills the static arrays and globals that Actor and Hero read, so it must finish before
 * the first tick; the constructor calls it before the thread starts, and tick calls it under its
 * own lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public static Image[] images = new Image[24];
	public static Graphics graphics;
	public static Sprite[] animations;
	public static Actor[] sprites, activeSprites;
	/**
	 * First index of each group of activeSprites: 0 the hero, 1 vehicles, 2 allies, 3 enemies,
	 * 4 objects, 5 what is spawned.
	 */
	public static int[] groupStarts = new int[6];
	public static int frameTick, animTicks, keysPressed, gameState, redrawTimer, levelIndex;
	public static boolean levelEnding, cameraFollowing, cameraStopped, canUpdate, openUrlOnExit;
	public static Actor cameraTarget, cameraSprite;

	private static String exitUrl;
	private static byte[] tiles;
	private static int mapWidth, mapHeight, stageCount;
	/**
	 * Tile colours: ground, water, deep water, sand.
	 */
	private static final int[] tileColours = { 0x3a7d2c, 0x2050c0, 0x1838a0, 0xa09060 };

	private final Image screen = Image.createImage(128, 108);
	private int keysHeld, keysNew, lastAnim = -1;
	private boolean promoting;

	public GameCanvas(MIDlet midlet) {
		graphics = screen.getGraphics();
		exitUrl = midlet.getAppProperty("Exit-URL");
		openUrlOnExit = exitUrl != null;

		try {
			DataInputStream in = open("/sprites");
			animations = new Sprite[in.readByte()];

			for (int i = 0; i < animations.length; ++i) {
				Sprite s = animations[i] = new Sprite();
				s.load(in);

				// images has 24 slots indexed by imageIndex minus 139, so image numbers run from
				// 139 to 162, and sets that share an image load its PNG only once.
				if (images[s.imageIndex - 139] == null) {
					images[s.imageIndex - 139] = Image.createImage("/i" + s.imageIndex + ".png");
				}
				s.resolveImage();
			}

			// Counts consecutive stage resources /l0, /l1 and so on, stopping at the first missing
			// one; loadStage wraps levelIndex by this count.
			while (GameCanvas.class.getResourceAsStream("/l" + stageCount) != null) {
				++stageCount;
			}
			loadStage();
		} catch (Exception e) {
			// Any load failure aborts construction as an unchecked exception that carries only the
			// original message text.
			throw new RuntimeException(e.toString());
		}

		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	private static DataInputStream open(String name) throws Exception {
		// Copies the whole resource into memory first, so the DataInputStream reads from a byte
		// array rather than from the resource stream.
		InputStream in = GameCanvas.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Stage file: width, height, the tiles by rows, cameraFollowing, the actor count, the first index of
	 * groups 1 to 4, then an actor a record: type, sprite set, animation, health, variant, index,
	 * bounds (4 bytes), then x, y, sx, sy as pixel shorts.
	 */
	final void loadStage() throws Exception {
		// levelIndex grows without limit, and the modulus wraps play back to stage 0 after the
		// last file. gameState stays 3 until the stage is fully built, then becomes 4.
		DataInputStream in = open("/l" + levelIndex % stageCount);
		gameState = 3;

		mapWidth = in.readByte();
		mapHeight = in.readByte();
		tiles = new byte[mapWidth * mapHeight];
		in.readFully(tiles);
		cameraFollowing = in.readByte() != 0;

		int n = in.readByte();
		// The 24 slots after the n stage actors hold spawned actors; groupStarts[5] marks where
		// they begin, and spawn reuses any slot there whose status is 1.
		sprites = activeSprites = new Actor[n + 24];
		for (int g = 1; g < 5; ++g) {
			groupStarts[g] = in.readByte();
		}
		groupStarts[5] = n;

		for (int i = 0; i < n; ++i) {
			int type = in.readByte();
			// Slot 0 is always the Hero, whatever its type byte says; Actor.player casts it below.
			Actor a = activeSprites[i] = i == 0 ? new Hero() : type == 2 ? new Ally() : new Actor();
			a.type = type;
			a.sprite = animations[in.readByte()];
			int anim = in.readByte();
			a.health = a.maxHealth = in.readByte();
			a.variant = in.readByte();
			// the hero's partner set, a vehicle's slot or an ally's anchor
			int index = a.slotIndex = in.readByte();
			for (int k = 0; k < 4; ++k) {
				a.bounds[k] = in.readByte();
			}
			// Positions carry 8 fractional bits, so pixel 40 becomes 40 << 8 = 10240; the
			// destination starts equal, so nothing moves at load.
			a.posX = a.destX = in.readShort() << 8;
			a.posY = a.destY = in.readShort() << 8;
			a.goalX = in.readShort() << 8;
			// Only allies keep this value, as their saved y, with goalX as their saved x.
			int sy = in.readShort() << 8;
			a.setAnimation(anim, 0);

			if (type == 2) {
				((Ally) a).commanded = a.variant == 1;
				((Ally) a).anchorIndex = index;
				a.savedX = a.goalX;
				a.savedY = sy;
			} else if (i == 0 && index > 0) {
				a.partner = new Actor();
				a.partner.sprite = animations[index];
			}
		}

		Actor.player = (Hero) activeSprites[0];
		Actor.cursor = new Actor();
		Actor.cursor.sprite = animations[6];
		// The cursor starts 16 pixels right of the hero and 8 pixels above it.
		Actor.cursor.posX = Actor.player.posX + 0x1000;
		Actor.cursor.posY = Actor.player.posY - 0x800;
		cameraSprite = new Actor();
		cameraSprite.sprite = animations[8];
		Actor.controlled = cameraTarget = null;
		levelEnding = promoting = false;
		canUpdate = true;
		animTicks = 0;
		Hero.request = 0;
		Hero.waiting = false;
		Actor.stageTime = frameTick;
		Hero.applyLevelSettings();
		gameState = 4;
	}

	public final void run() {
		try {
			while (true) {
				long start = System.currentTimeMillis();
				tick();
				repaint();
				// Sleeps whatever is left of 60 ms, but at least 5: a 20 ms tick sleeps 40, and a
				// 70 ms tick still sleeps 5. Any exception ends the loop, and the game stops
				// ticking.
				Thread.sleep(Math.max(5, 60 - (System.currentTimeMillis() - start)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so loadStage, the key-driven state and outside code that locks this canvas
	 * never see a half-finished tick.
	 */
	final synchronized void tick() throws Exception {
		++frameTick;
		// keysPressed holds only the keys pressed since the previous tick; clearing keysNew makes
		// each press count for one tick.
		keysPressed = keysNew;
		keysNew = 0;

		// A restart reloads the same levelIndex once the hero's current animation ends. Promotion
		// bumps levelIndex only after Hero.phase is back to 0 with updates enabled, and promoting
		// stops a second stageCleared check from starting it again. Hero.level stops at 4.
		if (levelEnding && Actor.player.animDone) {
			loadStage();
		} else if (promoting && Hero.phase == 0 && canUpdate) {
			++levelIndex;
			loadStage();
		} else if (!promoting && !levelEnding && stageCleared()) {
			promoting = true;
			if (Hero.level < 4) {
				++Hero.level;
			}
			Hero.applyLevelSettings();
		}
		Hero hero = Actor.player;
		Actor cursor = Actor.cursor;

		Actor followed = cameraTarget != null ? cameraTarget : hero;
		// The view is 128 by 96 pixels, so 0x4000 and 0x3000 put the followed actor at its centre.
		// On a map 40 tiles wide (320 pixels), viewX stays within 0 to 192 pixels.
		Actor.viewX = Actor.clamp(followed.posX - 0x4000, 0, (mapWidth << 11) - 0x8000);
		Actor.viewY = Actor.clamp(followed.posY - 0x3000, 0, (mapHeight << 11) - 0x6000);
		cameraStopped = cameraTarget != null;

		// Arrows move the cursor within the view; a driven vehicle follows it. A key tapped between two
		// ticks counts as held for one.
		int held = keysHeld | keysPressed;
		// Right minus left (bits 8 and 4) times 512 moves the cursor two pixels a tick; the clamp
		// keeps it inside the visible 128 by 96 area.
		cursor.posX = Actor.clamp(cursor.posX + ((held >> 3 & 1) - (held >> 2 & 1)) * 512, Actor.viewX, 0x8000);
		cursor.posY = Actor.clamp(cursor.posY + ((held >> 1 & 1) - (held & 1)) * 512, Actor.viewY, 0x6000);
		cursor.target = Actor.actorAt(cursor.posX, cursor.posY);

		// While a vehicle is driven, no hero requests are read; the vehicle's own updateState
		// handles the key that releases it.
		if (Actor.controlled != null) {
			Actor.controlled.destX = cursor.posX;
			Actor.controlled.destY = cursor.posY;
		} else {
			// 0x1010 is FIRE or key 5. The checks below run in order and each one overwrites
			// Hero.request, so when several keys match the last one wins: key 1, then 3, then 7,
			// then 9. Key 1 is tested on held keys, so it repeats while held.
			if ((keysPressed & 0x1010) != 0) {
				if (cursor.target != null && cursor.target.type == 7) {
					Hero.request = 4;
				} else {
					hero.destX = cursor.posX;
					hero.destY = cursor.posY;
					Hero.request = 2;
				}
			}
			if ((held & 0x100) != 0) {
				Hero.request = 1;
			}
			if ((keysPressed & 0x400) != 0) {
				Hero.request = 3;
			}
			if ((keysPressed & 0x4000) != 0) {
				Hero.request = 7;
			}
			if ((keysPressed & 0x10000) != 0) {
				Hero.request = 10;
			}
			// The star key cycles the mode 0, 1, 0 without a partner and 0, 1, 2, 0 with one.
			if ((keysPressed & 0x20000) != 0) {
				// summons (2) only with a partner
				hero.attackMode = (hero.attackMode + 1) % (hero.partner == null ? 2 : 3);
				redrawTimer = 3;
			}
		}

		for (int i = 0; i < activeSprites.length; ++i) {
			Actor a = activeSprites[i];
			// With canUpdate false only the hero updates, so the rest of the stage freezes; null
			// slots and finished actors are skipped.
			if (a != null && a.status != 1 && (canUpdate || a == hero)) {
				a.updateState();
			}
		}
		if (cameraTarget != null) {
			cameraSprite.updateState();
		}
		if (animTicks > 0) {
			--animTicks;
		}

		// A new hero animation forces the status bar to be redrawn for the next three draws.
		if (hero.animId != lastAnim) {
			lastAnim = hero.animId;
			redrawTimer = 3;
		}
		draw();
	}

	private static boolean stageCleared() {
		// True when every enemy in group 3 has status 1, and true at once for a stage with no
		// enemies.
		for (int i = groupStarts[3]; i < groupStarts[4]; ++i) {
			if (activeSprites[i].status != 1) {
				return false;
			}
		}
		return true;
	}

	private static void draw() {
		Graphics g = graphics;
		int vx = Actor.viewX >> 8, vy = Actor.viewY >> 8;

		g.setClip(0, 12, 128, 96);
		// Tiles are 8 pixels wide. The inclusive bounds draw the partly visible tile at each edge,
		// and the clip keeps them off the 12-pixel status bar. The shift binds after the addition.
		for (int ty = vy >> 3; ty <= vy + 96 >> 3; ++ty) {
			for (int tx = vx >> 3; tx <= vx + 128 >> 3; ++tx) {
				g.setColor(tileColours[tileAt(tx, ty)]);
				g.fillRect((tx << 3) - vx, (ty << 3) - vy + 12, 8, 8);
			}
		}

		// vehicles first, then the hero, so a rider shows on its seat
		for (int i = 1; i < activeSprites.length; ++i) {
			// The loop skips the hero at slot 0 and draws it where group 2 begins, after every
			// vehicle.
			if (i == groupStarts[2]) {
				Actor.player.paint(Actor.viewX, Actor.viewY);
			}
			if (activeSprites[i] != null) {
				activeSprites[i].paint(Actor.viewX, Actor.viewY);
			}
		}
		Actor.cursor.paint(Actor.viewX, Actor.viewY);
		if (cameraTarget != null) {
			// With origin 0, 0, the camera sprite's position is taken as screen pixels, not map
			// pixels.
			cameraSprite.paint(0, 0);
		}

		// The status bar is repainted only while redrawTimer counts down; otherwise the offscreen
		// image keeps its last text.
		if (redrawTimer > 0) {
			--redrawTimer;
			Hero hero = Actor.player;
			g.setClip(0, 0, 128, 12);
			g.setColor(0);
			g.fillRect(0, 0, 128, 12);
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("H" + hero.health + " A" + hero.ammo + "/" + hero.clips + " S" + hero.specials
					+ (hero.attackMode == 2 ? " M" + Actor.summons : " F" + Actor.shots) + " L" + (Hero.level + 1), 1, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Centres the offscreen image: on a display 176 pixels wide, it is drawn at x 24.
		g.drawImage(screen, getWidth() - 128 >> 1, getHeight() - 108 >> 1, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Key bits: 1 up, 2 down, 4 left, 8 right, 0x10 FIRE, 0x80 << n the number key n, 0x20000 the star.
	 */
	private final int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// MIDP number key codes are consecutive, so key 1 gives 0x80 << 1 = 0x100 and key 9
			// gives 0x10000.
			return 0x80 << keyCode - KEY_NUM0;
		} else if (keyCode == KEY_STAR) {
			return 0x20000;
		}

		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 0x10;
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		// keysNew keeps a press until the next tick, even if the key is released first.
		keysHeld |= keyBit(keyCode);
		keysNew |= keyBit(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(keyCode);
	}

	public static int tileAt(int tileX, int tileY) {
		// Cells outside the map read as tile 0.
		return tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight ? 0 : tiles[tileY * mapWidth + tileX];
	}

	public static void playSound(int id) {
		try {
			// Each id plays a MIDI note four semitones above the previous id's, starting at middle
			// C, for 80 ms at volume 60.
			Manager.playTone(60 + id * 4, 80, 60);
		} catch (Exception e) {
			// no tone on this device
		}
	}

	public static void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void openPlatformUrl() {
		try {
			// Any exception from the request is dropped.
			GloftBRAR.instance.platformRequest(exitUrl);
		} catch (Exception e) {
			// the device cannot open it
		}
	}
}
