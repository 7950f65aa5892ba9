/*
 * Sprite data from the game's resources. load reads the tile rectangles, the frames built from
 * tile parts, optional eight-byte offsets per frame and the animation sequences. resolveImage
 * binds the image from GameCanvas.images by index minus 139; draw calls it lazily if the image is
 * not yet bound. draw blits each part of a frame with mirroring and clipping, and release drops
 * every reference.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public Image image;
	public byte[] tiles;

	public byte[][] frames;
	public byte[] offsets;

	public int width, height, imageIndex = -1;
	public byte[][] sequences;

	public final void release() {
		image = null;

		for (int i = 0; sequences != null && i < sequences.length; ++i) {
			sequences[i] = null;
		}
		sequences = null;

		offsets = null;
		tiles = null;

		for (int i = 0; frames != null && i < frames.length; ++i) {
			frames[i] = null;
		}
		frames = null;
	}

	public final void load(DataInputStream stream) throws Exception {
		int i;

		this.imageIndex = stream.readShort();

		this.tiles = new byte[stream.readShort() * 4];
		// Tile entries are four bytes each (source x, source y, width, height), so a count of 3
		// reads 12 bytes.
		stream.readFully(this.tiles);

		int frameCount = stream.readShort();
		// The low bit of the stored count says whether offsets are present (clear means present),
		// and the rest is the frame count. A stored 10 gives five frames with 40 offset bytes; a
		// stored 11 gives five frames without offsets.
		boolean hasOffsets = (frameCount & 0x1) == 0;
		frameCount >>= 1;

		if (hasOffsets) {
			this.offsets = new byte[frameCount * 8];
		}

		this.frames = new byte[frameCount][];

		for (i = 0; i < frameCount; ++i) {
			if (hasOffsets) {
				stream.readFully(this.offsets, i * 8, 8);
			}

			// Each frame holds four-byte parts: tile index, flip flags, signed x offset, signed
			// y offset.
			this.frames[i] = new byte[stream.readByte() * 4];
			stream.readFully(this.frames[i]);
		}

		i = stream.readUnsignedByte();
		this.sequences = new byte[i][];

		for (int j = 0; j < i; ++j) {
			// Two bytes per sequence entry; Hero divides length by 2 to get the frame count.
			this.sequences[j] = new byte[stream.readByte() * 2];
			stream.readFully(this.sequences[j]);
		}
	}

	public final void resolveImage() {
		this.image = GameCanvas.images[this.imageIndex - 139];

		if (image != null) {
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		} else if (imageIndex != 165) {
			// image 165 keeps its data even without an image
			this.tiles = null;
			this.frames = null;
		}
	}

	public final void draw(int frame, int x, int y, boolean flipH, boolean flipV) {
		if (frame < 0) {
			return;
		} else if (this.image == null) {
			// If the image has appeared since loading, it is bound now; otherwise nothing is
			// drawn.
			if (this.imageIndex - 139 >= 0 && GameCanvas.images[this.imageIndex - 139] != null) {
				this.resolveImage();
			} else {
				return;
			}
		}

		int tileSrcX = 0, tileSrcY = 0;
		byte[] data = this.frames[frame];
		
		for (int j = 0; j < data.length; j += 4) {
			int tile = (data[j] & 0xFF) * 4;
			int flags = data[j + 1] & 0xFF;
			tileSrcX = this.tiles[tile] & 0xFF;
			tileSrcY = this.tiles[tile + 1] & 0xFF;
			int tileWidth = this.tiles[tile + 2] & 0xFF;
			int tileHeight = this.tiles[tile + 3] & 0xFF;

			int x2 = x;
			int y2 = y;

			if (flipH) {
				// Mirroring negates the x offset and toggles flag bit 0x2.
				x2 -= data[j + 2];
				flags ^= 0x2;
			} else {
				x2 += data[j + 2];
			}

			if (flipV) {
				y2 -= data[j + 3];
				flags ^= 0x1;
			} else {
				y2 += data[j + 3];
			}

			// A flipped part is anchored at its far edge, so the box moves back by the tile size
			// and covers the same area mirrored.
			if ((flags & 0x2) != 0) {
				x2 -= tileWidth;
			}

			if ((flags & 0x1) != 0) {
				y2 -= tileHeight;
			}

			int srcWidth = tileWidth;
			int srcHeight = tileHeight;
			// The source rectangle is trimmed to the image edges, while srcWidth and srcHeight
			// keep the on-screen size.
			if (tileSrcX + tileWidth > this.width) {
				tileWidth = this.width - tileSrcX;
			}
			if (tileSrcY + tileHeight > this.height) {
				tileHeight = this.height - tileSrcY;
			}

			// Images 145 and 140 skip the play-area clipping.
			if (imageIndex != 145 && imageIndex != 140) {

				// clip to the play area (y 12..108, x 0..128)
				if (y2 + srcHeight < 12 || y2 >= 108 || x2 + srcWidth < 0 || x2 >= 128) {
					continue;
				}

				int offset;
				// Cutting the top of an unflipped part moves the source down. For a vertically
				// flipped part, the screen top comes from the source bottom, so only the height
				// shrinks. With y2=8, 4 rows are cut and the part is drawn at 12.
				if ((offset = 12 - y2) > 0) {

					if ((flags & 0x1) == 0) {
						tileSrcY += offset;
					}

					tileHeight -= offset;
					srcHeight -= offset;

					y2 = 12;
				} else if ((offset = y2 + srcHeight - 108) > 0) {

					if ((flags & 0x1) != 0) {
						tileSrcY += offset;
					}
					tileHeight -= offset;
					srcHeight -= offset;
				}

				if ((offset = -x2) > 0) {

					if ((flags & 0x2) == 0) {
						tileSrcX += offset;
					}
					tileWidth -= offset;
					srcWidth -= offset;

					x2 = 0;
				} else if ((offset = x2 + srcWidth - 128) > 0) {

					if ((flags & 0x2) != 0) {
						tileSrcX += offset;
					}

					tileWidth -= offset;
					srcWidth -= offset;
				}

			}

			if (tileHeight <= 0 || tileWidth <= 0 || srcHeight <= 0 || srcWidth <= 0) {
				continue;
			}

			// Flag bits 0x1 and 0x2 are already the drawRegion transforms for a vertical mirror, a
			// horizontal mirror, and both (a half turn).
			int orientation = flags <= 3 ? flags : 0;

			// The clip rectangle limits the unflipped drawImage of the whole image to this part.
			// That call is offset so the tile's source corner lands at x2,y2.
			GameCanvas.setClipRect(GameCanvas.graphics, x2, y2, srcWidth, srcHeight);
			if (orientation == 0) {
				GameCanvas.graphics.drawImage(this.image, x2 - tileSrcX, y2 - tileSrcY, Graphics.LEFT | Graphics.TOP);
			} else {
				GameCanvas.graphics.drawRegion(this.image, tileSrcX, tileSrcY, tileWidth, tileHeight, orientation, x2, y2, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
