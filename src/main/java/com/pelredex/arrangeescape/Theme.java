/*
 * Shared colors, shape coordinates and label arrays used for drawing and menus.
 */
package com.pelredex.arrangeescape;

import android.graphics.Color;

public final class Theme {

	public static final int black = Color.argb(255, 0, 0, 0);
	public static final int blackBorder = Color.argb(255, 0, 0, 0);
	public static final int blackText = Color.argb(255, 0, 0, 0);
	/**
	 * Alpha 163 of 255 is about 64% opacity; the other translucent colors use 163 as well.
	 */
	public static final int blackTranslucent = Color.argb(163, 0, 0, 0);
	public static final int blackAlt = Color.argb(255, 0, 0, 0);
	public static final int solidBlack = Color.argb(255, 0, 0, 0);
	public static final int shadowTint = Color.argb(110, 0, 0, 0);
	public static final int gray = Color.argb(255, 128, 128, 128);
	public static final int grayTranslucent = Color.argb(163, 70, 70, 70);
	public static final int darkGray = Color.argb(255, 60, 60, 60);
	public static final int glowWhite = Color.argb(128, 255, 255, 255);
	public static final int slateTint = Color.argb(163, 45, 72, 88);
	public static final int navyTranslucent = Color.argb(163, 40, 40, 100);
	public static final int blueTint = Color.argb(163, 0, 34, 130);
	public static final int blueTintA = Color.argb(163, 0, 34, 130);
	public static final int blueTintB = Color.argb(163, 0, 34, 130);
	public static final int blueTintC = Color.argb(163, 0, 34, 130);
	public static final int tealTint = Color.argb(163, 0, 120, 116);
	public static final int rustTint = Color.argb(163, 184, 65, 0);
	public static final int white = Color.argb(255, 255, 255, 255);
	public static final int pureWhite = Color.argb(255, 255, 255, 255);
	public static final int greenOverlay = Color.argb(100, 0, 255, 0);

	/**
	 * black is opaque with zero RGB, so OR-ing in shifted RGB parts gives an opaque color. For
	 * steelBlue that is red 42, green 97, blue 127.
	 */
	public static final int steelBlue = black | ((42 << 16) | (97 << 8) | 127), darkSteel = black
			| ((27 << 16) | (63 << 8) | 82);

	/**
	 * Five opaque block colors, each built the same way.
	 */
	public static final int[] blockPalette = { black | ((38 << 16) | (83 << 8) | 127),
			black | ((162 << 16) | (117 << 8) | 59), black | ((42 << 16) | (107 << 8) | 152),
			black | ((30 << 16) | (30 << 8) | 30), black | ((63 << 16) | (89 << 8) | 59) };

	/**
	 * Aliases of the steel colors and the black border.
	 */
	public static final int primaryBlue = steelBlue, primaryDark = darkSteel, primaryBlack = blackBorder;
	public static final int secondaryBlue = steelBlue, secondaryDark = darkSteel, secondaryBlack = blackBorder;

	/**
	 * Corner points as fractions of a box, with x and y paired by index. The first and last points
	 * are equal, so the outline is closed.
	 */
	public static final float[] teleportShapeX = { 0.20f, 0.46f, 0.38f, 0.80f, 0.54f, 0.62f, 0.20f };
	public static final float[] teleportShapeY = { 0.80f, 0.58f, 0.38f, 0.20f, 0.42f, 0.62f, 0.80f };

	/**
	 * The three pause menus differ only in their last item.
	 */
	public static final String[] pauseMenuLevel = { "Resume", "Restart", "Settings", "Quit Level" };
	public static final String[] pauseMenuReplay = { "Resume", "Restart", "Settings", "End Replay" };
	public static final String[] pauseMenuVideo = { "Resume", "Restart", "Settings", "End Video" };

	/**
	 * One symbol per key, matched to keyLabels by index.
	 */
	public static final String[] moveSymbols = { "l", "r", "u", "d", "t", "p", "c", "a", "u" };
	public static final String[] keyLabels = { "Left", "Right", "Up", "Pick Up", "Teleport", "Portable", "Confirm",
			"Pause", "Undo" };

	/**
	 * Sixteen category names in display order.
	 */
	public static final String[] categoryNames = { "General Gameplay", "Progress and Leaderboards", "Regular Blocks",
			"Regular Blocks Advanced", "Float Blocks", "Float Blocks Advanced", "Bridge Blocks",
			"Bridge Blocks Advanced", "Portable Block", "Portable Block Advanced", "Move Blocks",
			"Move Blocks Advanced", "Multiply Blocks", "Teleport Blocks", "Teleport Blocks Advanced", "Switch Blocks" };

}
