/**
 * Player actor logic, run once per tick through updateState. updateState hides the hero while
 * another actor is controlled and otherwise calls updateActor. updateActor maps the current
 * animation to an action, applies any pending request through applyRequest, and then dispatches on
 * that action to move, shoot, summon, reload, board a vehicle or play the level-up sequence. The
 * static fields request, waiting, phase, action, lastFireTime and summonCount hold state across
 * ticks. applyLevelSettings loads per-level stats from levelConfig, and findTarget picks a target
 * and an aim point for the shooting and summoning actions.
 */
public final class Hero extends Actor {

	/**
	 * A pending command code, read by applyRequest and cleared at the end of each live updateActor
	 * pass.
	 */
	public static byte request;
	public static boolean waiting;
	public static int phase;
	static int action;
	protected static int lastFireTime;
	public static int summonCount;

	public static final byte[] speedTable = {
		5,  10, 20, 40
	};

	/**
	 * Five bytes per level: max health, clips, specials, shots, and summons divided by 50. For
	 * example, level 2 reads from offset 10: health 32, clips 6, specials 7, shots 7 and 4*50=200
	 * summons.
	 */
	public static final byte[] levelConfig = {
		24, 3, 3, 3, 1,
		28, 5, 5, 5, 2,
		32, 6, 7, 7, 4,
		36, 10, 10, 10, 6,
		40, 15, 15, 15, 10
	};
	
	public static byte level;
	
    /**
     * Two corner codes for each of the eight facings. Code 0 means bounds[0],bounds[1]; 1 means
     * bounds[2],bounds[1]; 2 means bounds[2],bounds[3]; 3 means bounds[0],bounds[3]. findTarget
     * tests these corners against the aim line.
     */
    private static final byte[] facingCorners = {
		0, 1, 0, 2,
		1, 2, 1, 3,
		3, 2, 0, 2,
		0, 3, 1, 3
	};
	
	public final void updateState() {
		super.updateState();
		
		// While another actor is controlled, the hero stays hidden and its own logic is skipped
		// entirely.
		if (controlled != null) {
			hidden = true;
		} else if (GameCanvas.animTicks > 0) {
			// blink on alternate ticks
			hidden = (GameCanvas.animTicks & 1) == 0;
		} else {
			hidden = false;
		}
		
		if (controlled == null)
			updateActor();
    }
	
	private final void applyRequest() {
		// Slot offsets are in pixels and are shifted by 8 to match the 8.8 fixed-point positions.
		if (Hero.request == 4) {
			target = cursor.target;

			destX = target.posX + (slotOffsets[target.slotIndex * 2] << 8);
			destY = target.posY + (slotOffsets[target.slotIndex * 2 + 1] << 8);
		} else if (Hero.request == 3 || Hero.request == 10) {
			// The first request starts waiting; a second one cancels it and clears the request.
			if (Hero.waiting) {
				if (action == 10) {
					stopMoving();
				}
				
				request = 0;
				return;
			}
			
			stopMoving();
			waiting = true;
		} else if (Hero.request == 2) {
			if (action > 5 && action != 45) {
				stopMoving();
			}

			target = null;
		} else if (Hero.request == 1) {
			// The first request 1 only stops movement and sets busy. A later one finds busy
			// already set and falls through with velocity cleared.
			velX = 0;
			velY = 0;
			
			if (!busy) {
				busy = true;
				return;
			}
			
		} else if (Hero.request == 7) {
			this.resetMotion();
			
			busy = Hero.waiting = false;
			setAnimation(25, 1);
		}
	}
	
	private final void updateActor() {
		// Death path: it switches to the death animation, releases any boarded type-7 target and
		// flags the level as ending, then returns before any request is handled.
		if (this.health <= 0) {
			if (sprite == GameCanvas.animations[15]) {
				this.attackMode = 0;

				if (animId != 0) {
					setAnimation(0, 1);
				}
			} else if (animId != 59) {
				setAnimation(59, 1);
			}
			
			if (target != null && target.type == 7) {
				target.detach();
			}
			
			if (frameIndex == 0 && frameTime == 1) {
				GameCanvas.playSound(1);
			}
			
			GameCanvas.levelEnding = true;
			target = null;
			busy = false;
			destX = posX;
			destY = posY;
			alive = false;
			return;
		}
		
		// Groups animation ids into action ids. Ids up to animRanges[2] go in blocks of five, so
		// 12 becomes 10. Ids up to animRanges[3] go in blocks of three starting at
		// animRanges[2]+1, so animRanges[2]+5 becomes animRanges[2]+4.
		if (animId <= animRanges[2]) {
			action = animId / 5 * 5;
		} else if (animId <= animRanges[3]) {
			action = animRanges[2] + 1 + (animId - animRanges[2] - 1) / 3 * 3;
		} else {
			action = animId;
		}
		
		// Requests are applied before the switch so that the dispatch sees the updated waiting,
		// busy and target.
		if (request != 0) {
			applyRequest();
		}
		
		switch (action) {
			case 0:
			case 45:
				// Phase 1 means the level-up was requested. It stores the elapsed stage time and
				// calls applyLevelSettings with phase 2, which starts animation 62.
				if (phase == 1) {
					stageTime = GameCanvas.frameTick - stageTime;
					phase = 2;
					applyLevelSettings();
					break;
				}
				if (ammo <= 0 && clips > 0 && request == 0) {
					setAnimation(53, 0);
					break;
				}
				// otherwise continue with the movement handling below
			case 5:
				// The test reads as (waiting and not request 10) or busy. A valid target within 20
				// pixels triggers the close action 15 instead of shooting.
				if (waiting && request != 10 || busy) {
					findTarget(false);
					
					if (target != null && (target.type == 2 || target.type == 5 && target.animId == 18)) {
						if (this.distanceTo(target.posX, target.posY) <= 20 * 256) {
							faceTowards(target.posX, target.posY, true);
							setAnimation(15, 0);
							break;
						}
					}
				}
				
				if (waiting) {
					if (request == 10) {
						setAnimation(25, 1);
					} else {
						setAnimation(attackMode == 1 ? 40 : 10, 1);
					}
				} else if (busy && player.ammo > 0) {
					setAnimation(10, 0);
				} else {
					// While idle with the camera following, effect 11 is spawned 12 pixels above
					// the hero every 30 frame ticks, using savedX as the timestamp. Otherwise the
					// timestamp is kept current.
					if (GameCanvas.cameraFollowing && action == 0) {
						if (GameCanvas.frameTick - savedX > 30) {
							savedX = GameCanvas.frameTick;
							interact(this, 4);
							scratch = spawn(11, 0, 0); 

							scratch.posX = posX;
							scratch.posY = posY - 12 * 256;
							scratch = null;
						}
					} else {
						savedX = GameCanvas.frameTick;
					}
					
					if (request == 2 || posX != destX || posY != destY) {
						moveTowards(destX, destY);
						setAnimation(5, 0);
						// The action is recomputed so that the water check below sees the walking
						// animation, not the old idle one.
						action = animId / 5 * 5;
					} else if (target != null && target.type == 7 && target.posX + (slotOffsets[target.slotIndex * 2] << 8) == posX && target.posY + (slotOffsets[target.slotIndex * 2 + 1] << 8) == posY) {
						target.board(this);
					} else if (action == 5 || facing != direction) {
						resetMotion();
					}
					
					if (action == 0) {
						if (inWater()) {
							setAnimation(45, 0);
							break;
						}
					}
				}
				break;
			case 40:
				tryAttack();
				break;
			case 10:
				if (waiting && attackMode == 2) {
					findTarget(false);
					
					trySummon();
					break;
				} else if (ammo <= 0) {
					target = null;
					busy = false;
					resetMotion();
					break;
				} else {
					interactWithTarget();
					break;
				}
			case 15:
				if (animDone) {
					if (target != null) {
						target.interact(this, 200);
						target = null;
					}
					busy = false;
					waiting = false;
					resetMotion();
				}
				break;
			case 20:
			case 50:
				if (animDone) {
					resetMotion();
					
					waiting = false;
					busy = false;
				}

				break;
			// The shot fires once, on the frame two before the end. A sequence stores two bytes
			// per frame, so length/2 is the frame count. (bounds[0]+bounds[2])<<7 is the bounds
			// centre in 8.8: bounds 0 and 10 give 1280, which is 5 pixels.
			case 25:
				if (frameIndex == sprite.sequences[animId].length / 2 - 2 && frameTime == 0) {
					findTarget(true);
					
					if (target != null) {
						aimX = target.posX + (target.bounds[0] + target.bounds[2] << 7);
						aimY = target.posY + (target.bounds[1] + target.bounds[3] << 7);
					}
					
					recoil(2*256);
					spawn(9, 0, 0);
					
					specials--;
					player.target = null;
				}
				
				if (animDone) {
					resetMotion();
					
					waiting = false;
					savedY = 0L;
				}
				break;
			case 30:
				// Either key bit in the mask leaves the vehicle. Otherwise the hero is pinned to
				// its seat slot and takes the vehicle's facing.
				if ((GameCanvas.keysPressed & 0x1010) != 0) {
					target.detach();
					break;
				}
				
				direction = target.facing;
				
				posX = target.posX + (slotOffsets[target.slotIndex * 2] << 8);
				posY = target.posY + (slotOffsets[target.slotIndex * 2 + 1] << 8);
				
				target.attach();
				break;
			case 35:
				// Only the four even facings push 2 pixels per tick; other facings keep the
				// current velocity.
				if (facing == 0) {
					velY = -2*256;
				} else if (facing == 2) {
					velX = 2*256;
				} else if (facing == 4) {
					velY = 2*256;
				} else if (facing == 6) {
					velX = -2*256;
				}
				
				if (animDone) {
					resetMotion();
					
					waiting = false;
					busy = false;
				}
				break;
			case 53:
				busy = true;
				
				if (!reloading) {
					spawn(13, 4, 1);
					reloading = true;
				}

				// An empty magazine refills to 30, and a clip is spent only for variant 0.
				if (ammo <= 0) {
					ammo = 30;

					if (variant == 0) {
						clips--;
					}
				}
				
				if (animDone) {
					reloading = false;
					
					busy = false;
					resetMotion();
				}
				break;
			case 62:
				// counter starts at 41, set in applyLevelSettings. At 40 the companion appears 32
				// pixels above the player. At 25, phase 3 reapplies the level stats. At 0, camera
				// and updates are restored.
				if (counter == 40) {
					effect = null;
					
					player.companion = spawn(13, 6 + level - 1, 40);
					player.companion.posX = player.posX;
					player.companion.posY = player.posY - 8 * 1024;
					player.companion.setAnimation(6 + level - 1, 0);
				} else if (counter == 25) {
					phase = 3;
					applyLevelSettings();

					player.companion.setAnimation(6 + level, 0);
				} else if (counter == 0) {
					stageTime = GameCanvas.frameTick - stageTime;
					player.companion.visible = false;

					resetMotion();
					GameCanvas.cameraStopped = false;
					GameCanvas.canUpdate = true;
					GameCanvas.cameraTarget = null;
					
					if (target != null && target.type == 7) {
						setAnimation(30, 0);
					}
				}
				
				if (counter > 25) {
					// Above 30, the camera sprite rises 4 pixels per tick; at counter 40 it sits
					// at the hero.
					if (counter > 30) {
						GameCanvas.cameraSprite.posX = posX - viewX;
						GameCanvas.cameraSprite.posY = posY - viewY - (40 - counter) * 1024;
					}
					
					GameCanvas.cameraSprite.setAnimation(11, 1);
					break;
				}
				
				if (counter >= 5) {
					// The companion slides from about goalX toward the hero. At counter 25 it sits
					// at posX+20*step, which is roughly goalX minus one pixel; at counter 5 it
					// sits at posX.
					int step = (goalX - (posX + 256)) / 20;
					player.companion.posX = posX + step * (counter - 5);
				}
				
				if (Actor.player.counter % 2 == 0) {
					GameCanvas.redrawTimer = 3;
				}
				break;
		}
		request = 0;
	}
	
	/**
	 * Fires on frame 1 and spends one round. On finishing, a held request 1 re-targets and
	 * restarts the shot; otherwise the hero returns to idle.
	 */
	private final void interactWithTarget() {
		busy = true;
		
		if (frameIndex == 1) {
			spawn(10, 0, 6);
			GameCanvas.playSound(5);
			
			// A commanded ally returns to its saved position only if both saved coordinates are at
			// least 8 and both differ from its current ones. Otherwise it turns to its anchor
			// sprite, or to the hero, and plays animation 30.
			if (null != target && 2 == target.type && ((Ally)target).commanded) {
                if (target.savedX >= 8L && target.savedY >= 8L && target.posX != target.savedX && target.posY != target.savedY) {
                    target.destX = (int) target.savedX;
                    target.destY = (int) target.savedY;
                    target.setAnimation(5, 0);
                } else {
					Actor anchor = ((Ally)target).anchorIndex > 0 ? GameCanvas.sprites[((Ally)target).anchorIndex] : null;

					if(null != anchor) {
						target.faceTowards(anchor.posX, anchor.posY, true);
					} else {
						target.faceTowards(posX, posY, true);
					}

					target.setAnimation(30, 1);
				}
			}
			finishAction();
			target = null;

			--ammo;
		}
		
		if (animDone) {
			if (request == 1) {
				findTarget(false);
				
				setAnimation(10, 0);
			} else {
				resetMotion();
				busy = false;
			}
		}
	}
	
	private final void tryAttack() {
		busy = true;
		
		// lastFireTime is shared by every Hero, and a shot needs more than 15 ticks since the last
		// one. After a shot at tick 100, the next can fire at tick 116.
		if (frameIndex == 1 && lastFireTime + 15 < GameCanvas.frameTick) {
			lastFireTime = GameCanvas.frameTick;

			recoil(2*256);
			spawn(10, 4, 6);
            GameCanvas.playSound(0);
			finishAction();
			--shots;
			
			if (shots == 0) {
				endTurn();
				return;
			}
		}
		
		if (animDone) {
			resetMotion();
			
			waiting = false;
			busy = false;
		}
	}
	
	/**
	 * Runs only while the partner has no partner of its own. It spawns up to 20 summons per run,
	 * aiming at the target or else the cursor; the second summon calls finishAction. Running out
	 * of summons ends the turn, and hitting the limit of 20 stops and resets summonCount.
	 */
	private final void trySummon() {
		setAnimation(10, 0);
		
		if (partner.partner == null) {
			if (summons != 0 && summonCount < 20) {
				if (1 == summonCount) {
					finishAction();
				}

				if (target == null) {
					aimX = cursor.posX;
					aimY = cursor.posY;
				} else {
					aimX = target.posX;
					aimY = target.posY;
				}

				spawn(10, 8, 6);
				GameCanvas.playSound(4);
				--summons;
				++summonCount;

				return;
			} else if (summons == 0) {
				endTurn();
				return;
			} else {
				stopMoving();
			}
		}
	}
	
	public final void resetMotion() {
		facing = direction;
		
		velX = 0;
		velY = 0;
		destX = posX;
		destY = posY;
		
		// Idle uses animation 45 in water and 0 on land, so the action and the animation stay
		// consistent.
		action = inWater() ? 45 : 0;
		setAnimation(action, 0);
	}
	
	final void endTurn() {
		attackMode = 0;
		stopMoving();
	}
	
	final void stopMoving() {
		waiting = false;
		busy = false;
		resetMotion();
		
		summonCount = 0;
	}
	
	/**
	 * In game state 4, phase works as a small state machine: 0 or 1 only parks the hero in phase
	 * 1, and 2 starts the level-up animation with updates frozen. Any other case, including when a
	 * controlled actor is present, resets phase and reloads the stats for the current level.
	 */
	public static final void applyLevelSettings() {
		int i;
		if (controlled != null) {
			controlled.health = controlled.maxHealth;
		} else if (GameCanvas.gameState == 4) {
			if (phase <= 1) {
				phase = 1;
				player.resetMotion();
				return;
			}
			
			if (phase == 2) {
				player.setAnimation(62, 0);
				player.counter = 41;
				GameCanvas.canUpdate = false;
				GameCanvas.cameraTarget = player;
				return;
			}
		}
		
		phase = 0;
		i = Hero.level * 5;
		
		player.health = player.maxHealth = levelConfig[i];
		// The player's clips keep the table value; only the cap maxClips drops to 5 on level
		// indices 4 and 6.
		player.clips = maxClips = levelConfig[i + 1];
		if (GameCanvas.levelIndex == 4 || GameCanvas.levelIndex == 6)
			maxClips = 5;

		player.specials = maxSpecials = levelConfig[i + 2];
		maxShots = levelConfig[i + 3];
		// A negative shot or summon count is left as it is; only non-negative counts are refilled
		// to the cap.
		if (shots >= 0) {
			shots = maxShots;
		}
		
		maxSummons = levelConfig[i + 4] * 50;
		if (summons >= 0) {
			summons = maxSummons;
		}
		
		GameCanvas.redrawTimer = 3;
	}
	
	public final void paint(int originX, int originY) {
		super.paint(originX, originY);
		
		if (partner != null) {
			// Positions are 8.8 fixed point, so >>8 gives pixels. The partner is drawn with the
			// hero's frame, 12 pixels lower.
			partner.sprite.draw(drawFrame, (posX >> 8) - (originX >> 8), (posY >> 8) - (originY >> 8) + 12, flipH, flipV);
		}
		
		if ((variant == 2 || variant == 4) && health > 0) {
			drawMarker(16, 3, 8, 20);
		}
	}
	
	/**
	 * Raises the hero and the cursor to eye height while scanning sprite groups 2 up to 5, and
	 * restores both before returning. The search range is 104 pixels when controlling another
	 * actor, 48 when hunting and 160 otherwise.
	 */
	public final void findTarget(boolean hunting) {
		target = null;
		
		int eyeRaise, cursorRaise;
		long currentClosestDist;
		
		if (controlled != null) {
			cursorRaise = 0; eyeRaise = 8 * 256;
			currentClosestDist = 26 * 1024;
		} else {
			cursorRaise = eyeRaise = inWater() ? 16 * 256 : 13 * 256;
			currentClosestDist = hunting ? 48 * 256 : 160 * 256;
		}

		posY -= eyeRaise;
		cursor.posY -= cursorRaise;
		final byte savedDirection = direction;
		final int maxDist = 256 * 45;
		// The default aim point lies along the cursor direction, scaled by range/45 pixels. A
		// cursor 45 pixels to the right with a 160-pixel range aims 160 pixels to the right.
		aimX = posX + (cursor.posX - posX) * (int) currentClosestDist / maxDist;
		aimY = posY + (cursor.posY - posY) * (int) currentClosestDist / maxDist;
		int targetIndex = 0;
		
		final int[] cornerX = new int[2];
		final int[] cornerY = new int[2];
		final int[] cornerSide = new int[2];
		
		for (int i = GameCanvas.groupStarts[2]; i < GameCanvas.groupStarts[5]; ++i) {
			scratch = GameCanvas.activeSprites[i];
			if (scratch.status == 1 || scratch.health <= 0) {
				continue;
			}

			if ((scratch.type == 2 || scratch.type == 3 && (hunting || controlled == null))
					|| scratch.type == 5 && (scratch.animId == 22 || scratch.animId == 18 && !scratch.hidden || scratch.animId == 20)
					|| hunting && (scratch.type == 8 || scratch.type == 6 && (scratch.animId == 0 || scratch.animId == 3) || scratch.type == 4 || scratch.type == 15)) {
				int tx = scratch.posX + (scratch.bounds[0] + scratch.bounds[2] << 7); //center of the target's bounds
				int ty = scratch.posY + (scratch.bounds[1] + scratch.bounds[3] << 7);
				// faceTowards changes direction only for this test; the saved direction is put
				// back at the end.
				faceTowards(tx, ty, true);

				// Accepts targets within two of the eight directions of the current facing, a
				// five-direction cone.
				if ((direction - facing + 8) % 8 <= 2 || (direction - facing + 8) % 8 >= 6) {
					long targetDist;
					// Anything closer than 16 pixels is taken at once, except when hunting without
					// a controlled actor.
					if ((targetDist = distanceTo(tx, ty)) < 256 * 16 && (!hunting || controlled != null)) {
						targetIndex = i;
						break;
					}
					
					
					// While controlling, type-3 targets also count up to 72 pixels (18432), even
					// beyond the current best range.
					if (targetDist <= currentClosestDist || controlled != null && scratch.type == 3 && targetDist <= 18432) {
						// When hunting, targets nearer than 8 pixels are ignored.
						if (!hunting || targetDist >= 8 * 256) {
							if (controlled != null && scratch.type == 3 && GameCanvas.activeSprites[targetIndex].type == 3) {
								if (targetDist > currentClosestDist) {
									continue;
								}
							}
							
							for (int k = 0; k < 2; ++k) { //pick the target's corners according to the facing
								cornerX[k] = scratch.posX + ((facingCorners[facing * 2 + k] != 0 && facingCorners[facing * 2 + k] != 3 ? scratch.bounds[2] : scratch.bounds[0]) << 8);
								cornerY[k] = scratch.posY + ((facingCorners[facing * 2 + k] != 0 && facingCorners[facing * 2 + k] != 1 ? scratch.bounds[3] : scratch.bounds[1]) << 8);
								cornerSide[k] = distanceFromLine(cornerX[k], cornerY[k], cursor.posX, cursor.posY, posX, posY);
							}
							
							int offLine;
							// If the two corners lie on opposite sides of the hero–cursor line,
							// the line crosses the target and the miss is 0. Otherwise the miss is
							// the nearer corner's distance.
							if ((cornerSide[0] >> 8) * (cornerSide[1] >> 8) <= 0) {
								offLine = 0;
							} else {
								if (cornerSide[0] < 0) {
									cornerSide[0] = -cornerSide[0];
								}
								if (cornerSide[1] < 0) {
									cornerSide[1] = -cornerSide[1];
								}
								
								offLine = cornerSide[0] < cornerSide[1] ? cornerSide[0] : cornerSide[1];
							}
							
							// On foot, the miss must be under 16 pixels. While controlling, the
							// tolerance grows with distance: offLine < 16*targetDist/45, so 32
							// pixels at 90 pixels away.
							if (controlled == null && offLine < 4096 || controlled != null && offLine * maxDist < 256 * 16 * targetDist) {
								currentClosestDist = targetDist;
								targetIndex = i;
							}
						}
					}
				}
			}
		}
		// Index 0 stands for no target found.
		if (targetIndex != 0) {
			target = GameCanvas.activeSprites[targetIndex];
			if (attackMode != 1) {
				if (15 != target.type && 3 != target.type && (6 != target.type || 3 != target.animId )) {
					aimX = target.posX + (target.bounds[0] + target.bounds[2] << 7);
					aimY = target.posY + (target.bounds[1] + target.bounds[3] << 7);
				} else {
					// For these target kinds the aim is pushed out along the facing by the range.
					// Diagonals scale both axes by 0.707: a 48-pixel range (12288) at facing 1
					// gives ox +8687 and oy -8687.
					long ox = 0L, oy = 0L;
					
					if (1 == facing || 2 == facing || 3 == facing) {
						ox = 1;
					} else if (5 == facing || 6 == facing || 7 == facing) {
						ox = -1;
					}

					if (3 == facing || 4 == facing || 5 == facing) {
						oy = 1;
					} else if (7 == facing || 0 == facing || 1 == facing) {
						oy = -1;
					}

					if (0 != ox && 0 != oy) {
						ox = ox * (7070 * currentClosestDist / 10000);
						oy = oy * (7070 * currentClosestDist / 10000);
					} else {
						ox = ox * currentClosestDist;
						oy = oy * currentClosestDist;
					}

					aimX = posX + (int)ox;
					aimY = posY + (int)oy;
				}
			}
		}

		scratch = null;
		
		posY += eyeRaise;
		cursor.posY += cursorRaise;
		
		direction = savedDirection;
		aimX = clamp(aimX, viewX, 0x8000);
		aimY = clamp(aimY, viewY, 0x6000);
	}
	
	/**
	 * Uses the line through (x1,y1) and (x2,y2) in the form i*x+j*y+k=0. distanceTo measures from
	 * the hero, so posX and posY are added to get the vector length. The signed result tells which
	 * side of the line the point lies on.
	 */
	private final int distanceFromLine(int px, int py, int x1, int y1, int x2, int y2) {
		int i = y2 - y1;
		int j = x1 - x2;
		int k = x2 * y1 - x1 * y2;
		int len = distanceTo(i + posX, j + posY);
		if (len == 0) {
			return 0;
		} else {
			return (i * px + j * py + k) / len;
		}
	}
}
