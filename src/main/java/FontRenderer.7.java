import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer extends GameState {
	public byte lineGap;
	public byte rowSpacing;
	private Image backgroundImage;
	private Image emblemImage;
	private int lineCount;
	public int blinkCounter;
	private int margin;
	private int headerHeight;
	private int leftMargin;
	private int cursorIndex;
	private boolean scrollRequested;

	/**
	 * Draws the title / keys screen.
	 *
	 * @param graphics Graphics to draw with.
	 * @param text String to use.
	 * @param showEmblem Whether to show the emblem on-screen.
	 */
	private void drawTitleScreen(final Graphics graphics, final String text, final boolean showEmblem) {
		// Set clipping region to full screen and fill with black background
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Draw background image if set
		if (backgroundImage != null) {
			// Subtraction binds tighter than >>, so this is (screenWidth - width) / 2, e.g. (240 -
			// 200) >> 1 = 20.
			graphics.drawImage(
				backgroundImage,
				screenWidth - backgroundImage.getWidth() >> 1,
				screenHeight - backgroundImage.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT
			);
		}
		// Draw emblem if set to show it
		if ((emblemImage != null) && (showEmblem != false)) {
			int emblemY;
			if (screenHeight < 240) {
				emblemY = emblemImage.getHeight() >> 3;
			} else {
				emblemY = emblemImage.getHeight() >> 2;
			}
			graphics.drawImage(
				emblemImage,
				screenWidth - emblemImage.getWidth() >> 1,
				emblemY,
				Graphics.TOP | Graphics.LEFT
			);
		}
		// Draw text
		if (text == "") return;
		int textY;
		if (showEmblem != false) {
			textY = 5 + headerHeight;
		} else if ((currentState == 34) || (currentState == 9) || (currentState == 15) || (currentState == 40) || (currentState == 41) || (currentState == 42) || (currentState == 13)) {
			// One-sixteenth of the screen height, e.g. 320 gives 40 - 20 = 20.
			textY = (screenHeight >> 3) - (screenHeight >> 4);
		} else {
			textY = 5;
		}
		this.drawText(
			graphics,
			text,
			screenWidth - measureText(text, 0, true) >> 1,
			textY,
			0, 0, 0, 0
		);
		return;
	}

	/**
	 * Draw items onto the screen.
	 *
	 * <p>Draws a header, scroll markers and the numbered item rows with their prices.</p>
	 *
	 * @param graphics Graphics to draw with.
	 * @param scrollOffset Unused.
	 */
	private void drawItemList(final Graphics graphics, final int scrollOffset) {
		graphics.setClip(0, 0, this.screenWidth, screenHeight);

		// Top of the list, scaled from a 320 pixel high layout
		int descOffset = (((headerHeight + margin) * (screenHeight - margin)) / 320);
		String text = "";
		final int descOffsetYTarget = headerHeight + rowSpacing;
		// Minimum offset to prevent overlap with header
		if (descOffset < descOffsetYTarget + rowSpacing) {
			descOffset = descOffsetYTarget + rowSpacing + 4;
		}
		final int descRowHeight = 4 + lineGap;
		// Space left free below the item list
		final byte payShopItemOffsetY = 60;
		// Maximum y (exclusive) for the item rows
		final int payShopItemMaxY = screenHeight - payShopItemOffsetY;
		// Minimum right overflow x value
		final int rightOverflowX = this.screenWidth - (leftMargin >> 1);
		// Get header string
		text = this.getString(9);
		// Width of header string
		final int payShopStringWidth = measureText(text, 0, true);
		this.drawText(
			graphics,
			text,
			0,
			descOffsetYTarget,
			0, 0, 1,
			// Centre the text using available width
			this.screenWidth - payShopStringWidth
		);
		// Offset of the numbered rows below the header
		descOffset += rowSpacing;
		graphics.setClip(0, 30, this.screenWidth, screenHeight);
		// Horizontal padding of the rows
		int minutePadding = this.screenWidth - rightOverflowX >> 1;
		// If the scroll offset is more than 0
		if (this.lineCount > 0) {
			// If this is a single item scroll, move up 1 item
			if (scrollUpRequested != false) {
				// The flag is cleared so that one key press moves the list one row only once.
				scrollUpRequested = false;
				--lineCount;
			}
			// Render "{" marker to indicate more rows above
			this.drawText(
				graphics,
				"{",
				0,
				descOffset,
				0, Graphics.TOP | Graphics.LEFT, 1,
				this.screenWidth - measureText("{", 0, false)
			);
		}
		descOffset += descRowHeight;
		minutePadding += 4;
		// If the scroll offset is more than 0 and a page scroll was requested
		if (this.lineCount > 0) {
			if (scrollRequested != false) {
				scrollRequested = false;
				// Number of rows that fit on-screen
				final int scrollRowCount = (payShopItemMaxY - descOffset) / descRowHeight;
				// Move the list up by one page
				lineCount -= scrollRowCount;
				// A page scroll near the top stops at the first item rather than going negative.
				if (lineCount < 0) {
					lineCount = 0;
				}
			}
		}
		// Build item text string
		String itemString = null;
		// Draw up to 5 item rows
		int drawnItems = this.lineCount;
		while (drawnItems < 5) {
			// Stop drawing rows if an item has no price
			if (getItemPrice(drawnItems, 0) == 0) {
				// Setting 5 here makes the count 6 after the increment below, so the "}" marker is
				// not drawn past the list's end.
				drawnItems = 5;
				break;
			}
			// Row number
			itemString = new StringBuffer().append(Integer.toString(drawnItems + 1)).append(".").toString();
			text = itemString;
			this.drawText(
				graphics,
				text,
				minutePadding + 10 - measureText(text, 0, false),
				descOffset,
				0, Graphics.TOP, 0, 0
			);
			// If the cursor index is on the item row
			if (cursorIndex == drawnItems) {
				// Blink the selected row name using the low 3 bits of the counter
				if ((blinkCounter & 7) < 3) {
					itemString = getItemName(drawnItems, 0);
					text = itemString;
					this.drawText(
						graphics,
						text,
						minutePadding + 12,
						descOffset,
						0, Graphics.TOP | Graphics.LEFT, 0, 0
					);
				}
			// Cursor not selected on this row
			} else {
				// Get item name
				itemString = getItemName(drawnItems, 0);
				text = itemString;
				this.drawText(
					graphics,
					text,
					minutePadding + 12,
					descOffset,
					0, Graphics.TOP, 0, 0
				);
			}
			// Get item price string
			itemString = new StringBuffer().append("$").append(Integer.toString(getItemPrice(drawnItems, 0))).toString();
			text = itemString;
			this.drawText(
				graphics,
				text,
				this.screenWidth - minutePadding - measureText(text, 0, false),
				descOffset,
				0, Graphics.TOP, 0, 0
			);
			// Increase drawn item offset and check if passed last row
			if ((descOffset += descRowHeight) >= payShopItemMaxY) {
				break;
			}
			drawnItems++;
		}
		// If more of the list is available to scroll
		++drawnItems;
		// This is reached with a count below 5 only when the bottom bound cut the list short.
		if (drawnItems < 5) {
			// If this is a single item scroll, move down 1 item
			if (scrollDownRequested != false) {
				scrollDownRequested = false;
				++lineCount;
			}
			// Render "}" marker to indicate more rows below
			this.drawText(
				graphics,
				"}",
				0,
				descOffset,
				0, Graphics.TOP | Graphics.LEFT, 1,
				this.screenWidth - measureText("}", 0, false)
			);
		}
	}

	/**
	 * Fills a gradient rectangle interpolated from 1 RGB value to another.
	 * @param graphics Graphics to draw with.
	 * @param top The y position of the start of the rectangle.
	 * @param yHeight The y position at which the rectangle ends.
	 * @param fromRGB RGB value to start from.
	 * @param toRGB RGB value to interpolate and end at.
	 * @param invertedLoop Unused.
	 */
	public final void fillGradient(final Graphics graphics, final int top, final int yHeight, final int fromRGB, final int toRGB, final boolean invertedLoop) {
		// Starting RGB values in 8.8 fixed point
		final int startR = (fromRGB & 0xFF0000) >> 8;
		final int startG = fromRGB & 0x00FF00;
		final int startB = (fromRGB & 0x0000FF) << 8;
		// Ending RGB values in 8.8 fixed point
		final int endR = (toRGB & 0xFF0000) >> 8;
		final int endG = toRGB & 0x00FF00;
		final int endB = (toRGB & 0x0000FF) << 8;
		// Difference between end and start RGB values
		final int stepR = endR - startR;
		final int stepG = endG - startG;
		final int stepB = endB - startB;
		// Number of steps for the gradient interpolation, one per 2px row
		final int gradientSteps = yHeight >> 1;
		// Determine value to increase RGB values each row interpolation step
		final int stepIncR = stepR / gradientSteps;
		final int stepIncG = stepG / gradientSteps;
		final int stepIncB = stepB / gradientSteps;
		// Filled space index
		int drawnSpace = 0;
		// Start RGB interpolation values
		int interpR = startR;
		int interpG = startG;
		int interpB = startB;
		// Draw 2px rows with the next RGB value
		final int maxDrawHeight = yHeight;
		for (drawnSpace = top; drawnSpace < maxDrawHeight; drawnSpace += 2) {
			// Shifting back by 8 yields each channel in 0-255 as setColor expects.
			graphics.setColor(interpR >> 8, interpG >> 8, interpB >> 8);
			graphics.fillRect(0, drawnSpace, screenWidth, 2);
			// Add to the interpolated RGB values the steps for next row
			interpR += stepIncR;
			interpG += stepIncG;
			interpB += stepIncB;
		}
		// Fill the last single row
		if (drawnSpace == maxDrawHeight) {
			graphics.setColor(interpR >> 8, interpG >> 8, interpB >> 8);
			graphics.fillRect(0, drawnSpace, screenWidth, 1);
		}
	}
}
