public final class Ally extends Actor {

	public boolean commanded;
	public int anchorIndex;

	public final void updateState() {
		super.updateState();

		// Set walking (block 5), the ally goes to its destination and stands there.
		if (animId / 5 == 1) {
			moveTowards(destX, destY);
			// Arriving switches to block 0, which ends this branch until walking is set again.
			setAnimation(posX == destX && posY == destY ? 0 : 5, 0);
		}
	}
}
