/*
 * Draws an interval scheme as a horizontal bar with one equal-width cell per minute, coloring
 * active blocks by their length and rest blocks in one fixed color. Cells before the progress
 * count are drawn darker; setProgress stores the count and asks for a redraw. Cell width is the
 * view width divided by numBlocks, so the cells span the width when numBlocks equals the scheme's
 * total minutes.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class IntervalBar extends View {
	private Paint paint;
	private int numBlocks, maxBlockSize, progress;
	private int[] intervals;

	public IntervalBar(Context context, int numBlocks, int maxBlockSize,
			int[] intervals) {
		super(context);

		paint = new Paint();
		this.numBlocks = numBlocks;
		this.maxBlockSize = maxBlockSize;
		this.intervals = intervals;
		this.progress = 0;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = 0, darkercolor = 0;
		int height = getHeight() - 1, width = getWidth() - 1;
		float currentlength = 0;
		float block_width = (float) width / (float) numBlocks;
		int blockLen = 0, subTimer = 0;
		boolean active = true;

		paint.setStrokeWidth(2);
		paint.setTextAlign(Paint.Align.RIGHT);

		for (int i = 0; i < intervals.length; i++) {
			blockLen = intervals[i];

			// Determine color
			color = 0xffbbbbbb;
			int r, g, b;
			if (active) {
				// Longer active blocks get more red and less green; e.g. length 5 with
				// maxBlockSize 20 gives r=63, g=191, b=159.
				r = (int) (255 * blockLen / maxBlockSize);
				g = (int) (255 * (maxBlockSize - blockLen) / maxBlockSize);
				b = (int) (128 * blockLen / maxBlockSize + 127);
				color = 0xff000000 + (r << 16) + (g << 8) + (b);
			}

			// Change to active/non-active
			if (active)
				active = false;
			else
				active = true;

			for (int j = 0; j < blockLen; j++) {
				if (subTimer < this.progress) {
					// Passed time (darken block)
					darkercolor = color & 0xfefefe;
					darkercolor = (darkercolor >> 1) | 0xff000000;
					paint.setColor(darkercolor);
				} else {
					// Remaining Time
					paint.setColor(color);
				}

				// Block is 1 block_width and 1 height long
				canvas.drawRect(currentlength, 0, currentlength + block_width
						- 1, height, paint);
				currentlength = currentlength + block_width;
				subTimer++;
			}
		}
	}
}
