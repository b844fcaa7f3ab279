package com.pelredex.arrangeescape;

import android.view.MotionEvent;

/**
 * TouchTracker handles pointer events and calculates the input delta.
 */
public final class TouchTracker {

	private int historyIndex;
	private float rawX, rawY;

	/** Current x-coordinate of the pointer. */
	public float x;

	/** Current y-coordinate of the pointer. */
	public float y;

	/** Previous x-coordinate of the pointer. */
	public float prevX;

	/** Previous y-coordinate of the pointer. */
	public float prevY;

	/** Delta x-coordinate of the pointer. */
	public float deltaX;

	/** Delta y-coordinate of the pointer. */
	public float deltaY;

	/** Velocity in x direction. */
	public float velocityX;

	/** Velocity in y direction. */
	public float velocityY;

	/** X-coordinate where the pointer was pressed. */
	public float pressX;

	/** Y-coordinate where the pointer was pressed. */
	public float pressY;

	/** X offset of the pointer from the press point. */
	public float offsetX;

	/** Y offset of the pointer from the press point. */
	public float offsetY;

	/** Number of history frames to maintain. */
	public int historySize = 4;

	/** List of past x-coordinates of pointer. */
	public float[] historyX = new float[historySize];

	/** List of past y-coordinates of pointer. */
	public float[] historyY = new float[historySize];

	/**
	 * Radius in screen pixels within which a 'click' is tolerated as occurring
	 * at the same point.
	 */
	public int clickRadius = 20;

	/**
	 * Set when a release occurs within clickRadius of the press point.
	 */
	public boolean clicked = false;

	/** Set when the pointer is first pressed. */
	public boolean pressed = false;

	/** Set for the frame in which the pointer was released. */
	public boolean released = false;

	/** Sticky flag set when the pointer goes down. */
	public boolean down = false;

	/** Sticky flag set when the pointer moves more than clickRadius. */
	public boolean dragging = false;

	/** Set when a motion event has arrived since the last update. */
	public boolean touchPending = false;

	/** Number of frames since the pointer was pressed. */
	public int framesDown = 0;

	/** Number of frames since the pointer was released. */
	public int framesUp = 0;

	/** True if a press event has arrived since the last update. */
	public boolean pressEvent = false;

	/** True if a release event has arrived since the last update. */
	public boolean releaseEvent = false;

	/**
	 * clickRadius is in screen pixels and replaces the default of 20.
	 */
	public TouchTracker(int clickRadius) {
		this.clickRadius = clickRadius;
	}

	/**
	 * Advances the tracker by one frame using the latest pointer event.
	 */
	public final void update() {
		/* update the state */
		prevX = x;
		prevY = y;
		// After the shift, historyX[k] holds the x from k+1 updates ago, and historyX[0] is the
		// previous x.
		for (historyIndex = historySize - 1; historyIndex > 0; historyIndex--) {
			historyX[historyIndex] = historyX[historyIndex - 1];
			historyY[historyIndex] = historyY[historyIndex - 1];
		}
		historyX[0] = x;
		historyY[0] = y;
		x = rawX;
		y = rawY;
		deltaX = x - prevX;
		deltaY = y - prevY;
		// Velocity is the mean displacement per frame since the press, capped at historySize
		// frames. Example: framesDown 2 gives (x - historyX[1]) / 2, the move over the last two
		// frames. From framesDown 4 on, it always spans 4 frames.
		if (framesDown > 1) {
			/* update the velocity */
			if (framesDown < historySize) {
				velocityX = (x - historyX[framesDown - 1]) / framesDown;
				velocityY = (y - historyY[framesDown - 1]) / framesDown;
			} else {
				velocityX = (x - historyX[historySize - 1]) / historySize;
				velocityY = (y - historyY[historySize - 1]) / historySize;
			}
		} else {
			velocityX = deltaX;
			velocityY = deltaY;
		}
		/* Process each event that has come in */
		clicked = false;
		// pressed, released and clicked each last for one update only.
		pressed = false;
		released = false;
		if (touchPending) {
			// The press is handled before the release. A tap that starts and ends between two
			// updates therefore still counts as pressed, released and clicked, because its offset
			// from the press point is 0.
			if (pressEvent) {
				pressed = true;
				pressX = x;
				pressY = y;
				deltaX = 0;
				deltaY = 0;
				velocityX = 0;
				velocityY = 0;
				down = true;
			}
			if (down) {
				offsetX = x - pressX;
				offsetY = y - pressY;
				// The comparisons are strict: exactly clickRadius from the press point neither
				// starts a drag here nor counts as a click on release.
				if ((float) Math.sqrt(offsetX * offsetX + offsetY * offsetY) > clickRadius) {
					dragging = true;
				}
			}
			if (releaseEvent) {
				released = true;
				if ((float) Math.sqrt(offsetX * offsetX + offsetY * offsetY) < clickRadius) {
					clicked = true;
				}
				down = false;
				dragging = false;
				framesDown = 0;
			}
		}
		/* Update the state counts */
		if (down) {
			framesDown++;
			framesUp = 0;
		} else {
			framesUp++;
			framesDown = 0;
			offsetX = 0;
			offsetY = 0;
		}
		pressEvent = false;
		releaseEvent = false;
		touchPending = false;
	}

	/**
	 * Records a motion event for the next update.
	 * 
	 * @param e
	 *            the motion event
	 */
	public final void handleEvent(MotionEvent e) {
		touchPending = true;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressEvent = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			releaseEvent = true;
			break;
		default:
		}
		// Only the last coordinates before an update are kept, so intermediate moves are dropped.
		rawX = e.getX();
		rawY = e.getY();
	}

	@Override
	public final String toString() {
		String debugStr = "x: " + x + "\n";
		debugStr += "y: " + y + "\n";
		debugStr += "ox: " + prevX + "\n";
		debugStr += "oy: " + prevY + "\n";
		debugStr += "dx: " + deltaX + "\n";
		debugStr += "dy: " + deltaY + "\n";
		debugStr += "px: " + pressX + "\n";
		debugStr += "py: " + pressY + "\n";
		debugStr += "ddx: " + offsetX + "\n";
		debugStr += "ddy: " + offsetY + "\n";
		debugStr += "clicked: " + clicked + "\n";
		debugStr += "pressed: " + pressed + "\n";
		debugStr += "released: " + released + "\n";
		debugStr += "down: " + down + "\n";
		debugStr += "dragging: " + dragging + "\n";
		debugStr += "frames down: " + framesDown + "\n";
		debugStr += "click radius: " + clickRadius + "\n";
		return debugStr;
	}
}
