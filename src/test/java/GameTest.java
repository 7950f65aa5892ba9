/*
 * JUnit tests that start the game once in MicroEmulator and reload stage 0 before each test. They
 * play through the canvas's key callbacks and by setting the cursor, then poll shared static state
 * between ticks. until and every direct write lock the canvas, the same lock tick holds, so a
 * check or an edit never lands inside a tick. Tests run in name order and share the game thread,
 * the statics and the emulator message log, so stage resets the level, the stage and the hero's
 * ammo.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the real MIDlet in MicroEmulator and plays it through its keys. Stage 0: the hero at (40, 60),
 * vehicles 1 (seat) and 2 (drivable), the commanded ally 3, enemies 4-6, objects 7-11 (7: type 5, 18).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static GameCanvas game;
	static Hero hero;
	static int fire;
	static final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Collects the emulator's message texts, which exitOpensTheDescriptorUrl searches.
		Message.addListener((level, title, text, error) -> messages.add(text));
		Headless.main(new String[] { "--usesystemclassloader", "GloftBRAR", "--propertiesjad", "src/test/resources/game.jad" });
		game = GloftBRAR.game;
		// The canvas is asked for FIRE's key code; number keys and the star use the MIDP
		// constants.
		fire = game.getKeyCode(Canvas.FIRE);
	}

	@Before
	public void stage0() throws Exception {
		stage(0);
	}

	static void stage(int index) throws Exception {
		// Releasing key 1 clears a hold left by a test that failed before its own release.
		game.keyReleased(Canvas.KEY_NUM1);
		synchronized (game) {
			GameCanvas.levelIndex = index;
			Hero.level = 0;
			game.loadStage();
			hero = Actor.player;
			hero.ammo = 30;
		}
	}

	/** Waits up to the given ticks for the condition, checked between ticks. */
	static boolean until(BooleanSupplier condition, int ticks) throws InterruptedException {
		// The deadline counts game ticks, not time, and the condition is polled every 2 ms.
		for (int end = GameCanvas.frameTick + ticks; GameCanvas.frameTick < end; Thread.sleep(2)) {
			synchronized (game) {
				if (condition.getAsBoolean()) {
					return true;
				}
			}
		}
		return false;
	}

	static Actor actor(int index) {
		return GameCanvas.activeSprites[index];
	}

	static boolean playing(int block) {
		// A block is five animation ids below 50 and three from 50 up, as in Actor.animRanges:
		// playing(5) matches ids 5 to 9, and playing(53) matches ids 53 to 55.
		return hero.animId - block >= 0 && hero.animId - block < (block < 50 ? 5 : 3);
	}

	static void place(Actor a, int x, int y) {
		synchronized (game) {
			// Setting the destination as well stops actors that walk toward their destination from
			// heading back.
			a.posX = a.destX = x << 8;
			a.posY = a.destY = y << 8;
		}
	}

	static void tap(int keyCode) {
		// Both calls land before the next tick, which still sees the press through keysNew.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Draws with Sprite.draw's graphics pointed at a fresh image. */
	static Image render(Runnable draw) {
		// A new mutable MIDP image is all white, the 0xffffff these tests read as empty.
		Image image = Image.createImage(128, 108);
		synchronized (game) {
			Graphics screen = GameCanvas.graphics;
			// Sprite.draw paints through GameCanvas.graphics; it is swapped under the lock, so the
			// game thread's own draw never writes into the test image.
			GameCanvas.graphics = image.getGraphics();
			draw.run();
			GameCanvas.graphics = screen;
		}
		return image;
	}

	@Test
	public void startPauseResume() throws Exception {
		int tick = GameCanvas.frameTick;
		// Four ticks within ten show that the loop is running.
		assertTrue(until(() -> GameCanvas.frameTick > tick + 3, 10));
		assertSame(hero, GameCanvas.activeSprites[0]);
		assertEquals(4, GameCanvas.gameState);

		GloftBRAR.instance.pauseApp();
		GloftBRAR.instance.startApp();
		assertSame(game, GloftBRAR.game);
	}

	@Test
	public void exitOpensTheDescriptorUrl() throws Exception {
		GloftBRAR.instance.destroyApp(true);
		Thread.sleep(200);
		// After a 200 ms wait, the address from the descriptor's Exit-URL must appear in the
		// emulator's messages.
		assertTrue(messages.toString().contains("http://localhost/"));
	}

	@Test
	public void spritesLoadAndDrawFlippedAndClipped() throws Exception {
		assertEquals(17, GameCanvas.animations.length);
		Sprite set = GameCanvas.animations[0];
		assertSame(GameCanvas.images[set.imageIndex - 139], set.image);

		// frame 2: the body (10x14 above the feet) and an arm reaching 5 to 11 pixels forward
		Image right = render(() -> set.draw(2, 40, 50, false, false));
		Image left = render(() -> set.draw(2, 40, 50, true, false));
		// Seven pixels ahead of the feet is the arm. Flipped, that spot is empty and the arm shows
		// on the other side.
		assertEquals(0x28c83c, pixel(right, 47, 40));
		assertEquals(0xffffff, pixel(left, 47, 40));
		assertEquals(0x28c83c, pixel(left, 32, 40));

		Image clipped = render(() -> set.draw(0, 40, 20, false, false));
		// Drawn at y 20, the 14-pixel body would reach row 6, yet row 11 stays white: drawing is
		// clipped below the 12-pixel status bar.
		assertEquals(0xffffff, pixel(clipped, 40, 11));
		assertEquals(0x28c83c, pixel(clipped, 40, 12));
	}

	@Test
	public void moveWalksAndStandsInWater() throws Exception {
		Actor.cursor.posX = 80 << 8;
		Actor.cursor.posY = 64 << 8;
		tap(fire);
		// The hero first plays the walking block, then stops on the cursor point in block 45.
		assertTrue(until(() -> playing(5), 5));
		assertTrue(until(() -> hero.posX == 80 << 8 && hero.posY == 64 << 8 && playing(45), 60));
	}

	@Test
	public void fireHitsAnEnemy() throws Exception {
		// Moves the ally out of the line of fire.
		place(actor(3), 90, 150);
		// the hero faces up, the enemy's way
		place(actor(4), 40, 20);
		Actor.cursor.posX = 40 << 8;
		Actor.cursor.posY = 15 << 8;
		game.keyPressed(Canvas.KEY_NUM1);
		// Holding key 1 makes a request every tick until the enemy is hurt and ammo is spent.
		assertTrue(until(() -> actor(4).health < 12 && hero.ammo < 30, 60));
		game.keyReleased(Canvas.KEY_NUM1);
	}

	@Test
	public void fireSendsTheCommandedAllyBackThenHolds() throws Exception {
		Ally ally = (Ally) actor(3);
		// a step right turns the hero toward the ally
		Actor.cursor.posX = 50 << 8;
		Actor.cursor.posY = 60 << 8;
		tap(fire);
		// Facing 2 is right.
		assertTrue(until(() -> hero.posX == 50 << 8 && hero.facing == 2, 30));
		Actor.cursor.posX = 90 << 8;
		Actor.cursor.posY = 53 << 8;
		game.keyPressed(Canvas.KEY_NUM1);
		// Ids 5 to 9 are the walking block, in which Ally.updateState moves the ally. It ends at
		// the saved position from its stage record, in block 0.
		assertTrue(until(() -> ally.animId / 5 == 1, 20));
		game.keyReleased(Canvas.KEY_NUM1);
		assertTrue(until(() -> ally.posX == ally.savedX && ally.posY == ally.savedY && ally.animId / 5 == 0, 100));

		Actor.cursor.posX = ally.posX;
		// 0x500 puts the cursor five pixels above the ally; holding key 1 then sets the ally to
		// ids 30 to 34.
		Actor.cursor.posY = ally.posY - 0x500;
		game.keyPressed(Canvas.KEY_NUM1);
		assertTrue(until(() -> ally.animId / 5 == 6, 30));
		game.keyReleased(Canvas.KEY_NUM1);
		// the ally faces its anchor, the tower to its right
		assertTrue(until(() -> ally.facing == 2, 30));
	}

	@Test
	public void reloadUsesAClip() throws Exception {
		synchronized (game) {
			// With no ammo, the hero reloads by itself in block 53 and ends with 30 rounds and
			// clips at 2.
			hero.variant = 0;
			hero.ammo = 0;
		}
		assertTrue(until(() -> playing(53), 5));
		assertTrue(until(() -> hero.ammo == 30 && hero.clips == 2 && !hero.busy, 30));
	}

	@Test
	public void closeAttackStrikesANearObject() throws Exception {
		// Puts the hero next to object 7, which the close attack in block 15 removes.
		place(hero, 30, 95);
		game.keyPressed(Canvas.KEY_NUM1);
		assertTrue(until(() -> playing(15), 10));
		game.keyReleased(Canvas.KEY_NUM1);
		assertTrue(until(() -> actor(7).status == 1, 20));
	}

	@Test
	public void attackKeepsFiringUntilStopped() throws Exception {
		// One tap starts firing that goes on for at least two shots; a second tap stops it.
		tap(Canvas.KEY_NUM3);
		assertTrue(until(() -> hero.ammo <= 28, 40));
		tap(Canvas.KEY_NUM3);
		assertTrue(until(() -> !Hero.waiting, 5));
	}

	@Test
	public void aimedShotsEndTheTurn() throws Exception {
		tap(Canvas.KEY_STAR);
		assertTrue(until(() -> hero.attackMode == 1, 5));
		// In mode 1, each tap fires one shot, and Actor.shots counts 2, 1, 0. After the third shot
		// the mode drops back to 0.
		for (int shots = 2; shots >= 0; --shots) {
			final int left = shots;
			// one shot a request, at most one per 15 ticks
			assertTrue(until(() -> GameCanvas.frameTick > Hero.lastFireTime + 15 && !Hero.waiting, 20));
			tap(Canvas.KEY_NUM3);
			assertTrue(until(() -> Actor.shots == left, 20));
		}
		assertTrue(until(() -> hero.attackMode == 0 && !Hero.waiting, 5));
	}

	@Test
	public void summonsNeedAPartnerAndEndTheTurn() throws Exception {
		tap(Canvas.KEY_STAR);
		assertTrue(until(() -> hero.attackMode == 1, 5));
		tap(Canvas.KEY_STAR);
		assertTrue(until(() -> hero.attackMode == 2, 5));
		// a negative count is unlimited
		synchronized (game) {
			Actor.summons = -1;
		}
		tap(Canvas.KEY_NUM3);
		// The count goes on below -1, so a negative start never reaches 0.
		assertTrue(until(() -> Actor.summons < -1, 30));
		tap(Canvas.KEY_NUM3);
		assertTrue(until(() -> !Hero.waiting, 5));

		synchronized (game) {
			Actor.summons = 5;
		}
		tap(Canvas.KEY_NUM3);
		// With 5 summons, one tap spends them all and the mode returns to 0.
		assertTrue(until(() -> Actor.summons == 0 && hero.attackMode == 0, 30));

		// Stage 1 gives the hero no partner, so the star key skips mode 2.
		stage(1);
		tap(Canvas.KEY_STAR);
		assertTrue(until(() -> hero.attackMode == 1, 5));
		tap(Canvas.KEY_STAR);
		assertTrue(until(() -> hero.attackMode == 0, 5));
	}

	@Test
	public void specialHurtsWhatIsAtTheAim() throws Exception {
		// Both enemies lie within 24 pixels of the cursor point (70, 55), about 5 and 10 pixels
		// away, so the special's hurtAround reaches both. Key 9 maps to request 10 and block 25.
		place(actor(4), 70, 60);
		place(actor(5), 74, 64);
		Actor.cursor.posX = 70 << 8;
		Actor.cursor.posY = 55 << 8;
		tap(Canvas.KEY_NUM9);
		assertTrue(until(() -> playing(25), 5));
		assertTrue(until(() -> hero.specials == 2, 20));
		assertTrue(until(() -> actor(4).status == 1 && actor(5).status == 1, 30));
	}

	@Test
	public void rideAVehicleAndHopOff() throws Exception {
		Actor seat = actor(1);
		place(hero, 100, 40);
		Actor.cursor.posX = 110 << 8;
		Actor.cursor.posY = 25 << 8;
		tap(fire);
		assertTrue(until(() -> playing(30), 30));
		// Slot 0 seats the rider 4 pixels above the vehicle, per slotOffsets.
		assertEquals(seat.posY - (4 << 8), hero.posY);
		tap(fire);
		assertTrue(until(() -> playing(35) && hero.target == null && seat.target == null, 5));
		// the hop goes along the seat's facing, up
		int x = hero.posX, y = hero.posY;
		// After hopping off, the hero moves straight up, the seat's facing, and returns to block
		// 0.
		assertTrue(until(() -> playing(0) && hero.posY < y && hero.posX == x, 10));
	}

	@Test
	public void driveAVehicle() throws Exception {
		// Actor 2 has variant 1, so boarding it makes it the controlled actor.
		Actor jeep = actor(2);
		place(hero, 60, 130);
		Actor.cursor.posX = 60 << 8;
		Actor.cursor.posY = 115 << 8;
		tap(fire);
		assertTrue(until(() -> Actor.controlled == jeep && hero.hidden, 30));

		int x = jeep.posX;
		Actor.cursor.posX = x + (40 << 8);
		// Each tick copies the cursor into the jeep's destination. The hero, carried in slot 0
		// with x offset 0, keeps the jeep's x.
		assertTrue(until(() -> jeep.posX > x + (8 << 8) && hero.posX == jeep.posX, 20));
		tap(fire);
		// FIRE on the controlled vehicle calls detach, so the hero hops off in block 35.
		assertTrue(until(() -> Actor.controlled == null && playing(35), 5));
	}

	@Test
	public void hurtBlinksAndDeathRestartsTheStage() throws Exception {
		synchronized (game) {
			// 4 damage takes health from 24 to 20 and starts 16 blink ticks and the hurt block 20.
			hero.interact(hero, 4);
		}
		assertTrue(GameCanvas.animTicks > 0);
		assertTrue(playing(20));
		assertEquals(20, hero.health);

		synchronized (game) {
			hero.interact(hero, 20);
		}
		// The death block 59 goes with levelEnding. When that animation ends, tick reloads stage 0
		// with a new hero at full health.
		assertTrue(until(() -> playing(59) && GameCanvas.levelEnding, 5));
		assertTrue(until(() -> Actor.player != hero, 40));
		assertEquals(24, Actor.player.health);
		assertEquals(0, GameCanvas.levelIndex);
	}

	@Test
	public void clearedStagePromotesThenNextStage() throws Exception {
		synchronized (game) {
			// Finishing every enemy makes stageCleared true on the next tick.
			for (int i = GameCanvas.groupStarts[3]; i < GameCanvas.groupStarts[4]; ++i) {
				actor(i).status = 1;
			}
		}
		// Promotion raises the level to 1 and freezes the stage while the hero plays id 62 before
		// stage 1 loads.
		assertTrue(until(() -> Hero.level == 1 && hero.animId == 62 && !GameCanvas.canUpdate, 10));
		assertTrue(until(() -> hero.health == 28 && hero.companion != null, 30));
		assertTrue(until(() -> GameCanvas.levelIndex == 1 && Actor.player != hero, 30));
		assertEquals(1, Hero.level);
	}

	@Test
	public void statsByLevelAndStage() throws Exception {
		stage(4);
		assertEquals(24, hero.maxHealth);
		assertEquals(3, hero.clips);
		assertEquals(5, Actor.maxClips);
		assertEquals(50, Actor.summons);

		synchronized (game) {
			Actor.controlled = actor(1);
			actor(1).health = 1;
			// applyLevelSettings refills the driven vehicle's health to its maximum.
			Hero.applyLevelSettings();
			Actor.controlled = null;
		}
		assertEquals(actor(1).maxHealth, actor(1).health);
	}

	@Test
	public void idleWhileTheCameraFollows() throws Exception {
		// In stage 1, left idle, the hero is hurt to 20, and an effect of type 11 appears among
		// the spawned slots from groupStarts[5] on.
		stage(1);
		assertTrue(until(() -> hero.health == 20, 40));
		boolean effect = false;
		for (int i = GameCanvas.groupStarts[5]; i < GameCanvas.activeSprites.length; ++i) {
			effect |= actor(i) != null && actor(i).type == 11;
		}
		assertTrue(effect);
	}

	@Test
	public void heroDrawsPartnerAndMarker() throws Exception {
		// Uses the same screen mapping as Actor.paint: map pixels minus the view, plus the
		// 12-pixel status bar.
		int x = (hero.posX >> 8) - (Actor.viewX >> 8), y = (hero.posY >> 8) - (Actor.viewY >> 8) + 12;
		Image shown = render(() -> hero.paint(Actor.viewX, Actor.viewY));
		assertEquals(0x28c83c, pixel(shown, x, y - 5));
		assertEquals(0x5a3c14, pixel(shown, x - 7, y - 8));
		assertEquals(0xffff00, pixel(shown, x + 8, y - 20));

		hero.hidden = true;
		Image hidden = render(() -> hero.paint(Actor.viewX, Actor.viewY));
		assertEquals(0xffffff, pixel(hidden, x, y - 5));
	}

	@Test
	public void stageLoadsTilesAndGroups() throws Exception {
		assertEquals(1, GameCanvas.tileAt(8, 6));
		assertEquals(2, GameCanvas.tileAt(9, 7));
		// The last value is the stage's actor count, which loadStage stores as groupStarts[5].
		assertArrayEquals(new int[] { 0, 1, 3, 4, 7, 12 }, GameCanvas.groupStarts);
		assertEquals(7, actor(2).type);
		assertEquals(1, actor(2).variant);
		assertTrue(((Ally) actor(3)).commanded);
		assertEquals(11, ((Ally) actor(3)).anchorIndex);
		assertEquals(3, actor(6).type);
		assertNotNull(hero.partner);
		// goalX is read in pixels and shifted like positions.
		assertEquals(200 << 8, hero.goalX);
	}

	@Test
	public void animationBlocksPlayOnceOrLoop() throws Exception {
		Actor a = new Actor();
		a.sprite = GameCanvas.animations[0];
		a.direction = 6;
		a.setAnimation(5, 0);
		// Direction 6 adds blockOffsets[6] = 2 to 5, giving 7, and flips because 6 is at least 5.
		// 53 with direction 4 adds blockOffsets[12] = 2. 62 lies past animRanges[3] = 61 and stays
		// as it is.
		assertEquals(7, a.animId);
		assertTrue(a.flipH);
		a.direction = 4;
		a.setAnimation(53, 0);
		assertEquals(55, a.animId);
		a.setAnimation(62, 0);
		assertEquals(62, a.animId);

		// death: frames of 2 and 10 ticks, held on the last
		a.setAnimation(59, 1);
		int done = 0;
		for (int i = 0; i < 12; ++i) {
			a.updateState();
			done += a.animDone ? 1 : 0;
		}
		// Frame 0 ends on tick 2 and frame 1 on tick 12. That tick sets animDone once and steps
		// frameIndex back from 2 to 1.
		assertEquals(1, done);
		assertEquals(1, a.frameIndex);

		a.setAnimation(5, 0);
		for (int i = 0; i < 6; ++i) {
			a.updateState();
		}
		assertTrue(a.animDone);
		// Looping wraps to frame 0, and animDone is true only on the wrapping tick, here the
		// sixth.
		assertEquals(0, a.frameIndex);
	}

	@Test
	public void distanceHasNoOverflowAcrossAStage() {
		Actor a = new Actor();
		// 260096 is 1016 pixels. Each square is about 6.8e10, past int range, and the root of
		// their sum is 367831.3, truncated.
		assertEquals(367831, a.distanceTo(260096, 260096));
	}

	@Test
	public void keysToRequests() throws Exception {
		tap(Canvas.KEY_NUM7);
		assertTrue(until(() -> playing(25), 5));
		// Key 7 maps to request 7 and block 25; one tick of left moves the cursor by 512, two
		// pixels.
		int x = Actor.cursor.posX;
		tap(game.getKeyCode(Canvas.LEFT));
		assertTrue(until(() -> Actor.cursor.posX == x - 512, 5));
	}
}
