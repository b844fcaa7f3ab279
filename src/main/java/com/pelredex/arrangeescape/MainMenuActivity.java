package com.pelredex.arrangeescape;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.game.GameSurfaceView;
import app.game.LevelSelectThread;
import app.game.LevelSelectView;
import app.game.MainMenuView;
import app.game.MenuSurfaceView;
import app.game.MenuView;
import app.game.MenuView2;
import app.sync.ProgressStore;
import app.sync.SaveManager;
import com.pelredex.billing.BillingHelper;
import game.core.Chapter;
import game.core.Piece;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The launcher. It shows the loading screen, then the login dialog or the main menu, and drives
 * the menu screens: main menu, level packs and level select. Back steps out one screen at a time.
 */
public class MainMenuActivity extends Activity {
	/** Size of the loading screen's surface; the later screens are laid out for it. */
	public int surfaceWidth, surfaceHeight;
	/** The level packs, in list order. Also the lock the level select copies a pack under. */
	public ArrayList<Chapter> chapters = new ArrayList<Chapter>();
	/** The pack the level select shows. */
	public int chapterIndex;
	/** The stored or logged-in player; "" when nobody has logged in. Also the progress's key. */
	public String username = "", password = "";
	/** Text of the menus' status bar; the bar shows only while it is not empty. */
	public String statusText = "";
	/** The background offset handed on from screen to screen. */
	public float bgScrollX, bgScrollY;

	MainMenuView menuView;
	MenuView2 packMenuView;
	LevelSelectView levelSelectView;
	ListView helpView;
	Context context;

	Dialog loginDialog, createAccountDialog;
	EditText usernameField, passwordField;
	String enteredUser, enteredPassword;
	ServerRequestThread request;
	/** Set by a login this session; a purchase needs it. */
	Account account;
	boolean playOffline = false;

	BillingHelper billingHelper;
	boolean billingReady = false;
	PackListener packListener;
	/** True once the main pack is bought: every level and pack is open. */
	boolean mainPackUnlocked = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		context = this;

		packListener = new PackListener(this);
		billingHelper = new BillingHelper();
		billingHelper.startSetup(new AccountListener(this));

		request = new ServerRequestThread(this, new MainMenuHandler(this));
		request.start();

		loginDialog = new Dialog(this);
		loginDialog.setTitle("Arrange Escape");
		loginDialog.setContentView(R.layout.login);
		usernameField = (EditText) loginDialog.findViewById(R.id.username);
		passwordField = (EditText) loginDialog.findViewById(R.id.password);
		loginDialog.findViewById(R.id.submit).setOnClickListener(new SettingsConfirmListener(this));
		loginDialog.findViewById(R.id.create).setOnClickListener(new ShowDialogListener(this));
		loginDialog.findViewById(R.id.offline).setOnClickListener(new StartClickListener(this));

		Button createButton = new Button(this);
		createButton.setText("Create an account on the website");
		createButton.setOnClickListener(new ButtonClickListener(this));
		createAccountDialog = new Dialog(this);
		createAccountDialog.setTitle("Create Account");
		createAccountDialog.setContentView(createButton);
		createAccountDialog.setOnCancelListener(new ReshowDialogListener(this));

		// The loading screen; its first surfaceChanged starts caching the images.
		setContentView(new MenuView(this));
	}

	/**
	 * Back in front, after Settings or a game: Change User may have stored another login, and the
	 * old player's account does not carry over to the new one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String previous = username;
		loadCredentials();
		if (!username.equals(previous)) {
			account = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Every screen's thread sleeps until interrupted, so each is flagged and then interrupted.
		if (menuView != null) {
			menuView.thread.finished = true;
			menuView.thread.interrupt();
		}
		if (packMenuView != null) {
			packMenuView.thread.stopRequested = true;
			packMenuView.thread.interrupt();
		}
		if (levelSelectView != null) {
			levelSelectView.thread.stopped = true;
			levelSelectView.thread.interrupt();
		}
		request.stopped = true;
		request.interrupt();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps out one screen: level select -> level packs -> main menu -> the app ends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (levelSelectView != null) {
				bgScrollX = levelSelectView.thread.scrollX;
				bgScrollY = levelSelectView.thread.scrollY;
				levelSelectView.thread.stopped = true;
				levelSelectView.thread.interrupt();
				levelSelectView = null;
				openPackMenu(surfaceWidth, surfaceHeight);
				return true;
			} else if (packMenuView != null) {
				packMenuView.thread.stopRequested = true;
				packMenuView.thread.interrupt();
				packMenuView = null;
				startMenu(surfaceWidth, surfaceHeight);
				return true;
			} else if (helpView != null) {
				helpView = null;
				setContentView(menuView);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads an image scaled to the given width, from the cache the loading screen filled.
	 */
	private Bitmap loadBitmap(String path, float width, String group) {
		try {
			return SaveManager.loadScaledBitmap(path, (int) width, -1, group, this);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Width of the largest 16:9 area on the screen, which ImagePreloader sizes the images by.
	 */
	private int fullWidth() {
		int w = Math.max(surfaceWidth, surfaceHeight), h = Math.min(surfaceWidth, surfaceHeight);
		return 16 * (w * 9 / 16 > h ? h : w * 9 / 16) / 9;
	}

	// ---- Loading ----

	/**
	 * The images are cached: load the packs and the stored player in the background.
	 */
	public void onLoadingFinished() {
		new MainMenuLoadTask(this, (byte) 0).execute();
	}

	void loadData() {
		chapters.addAll(SaveManager.loadAllLevels(this));
	}

	void loadCredentials() {
		String credentials = SaveManager.loadCredentials(this);
		if (!credentials.equals("")) {
			username = credentials.substring(0, credentials.indexOf("'"));
			password = credentials.substring(credentials.indexOf("'") + 1);
		}
	}

	/**
	 * Without a stored player the login dialog asks for one; else the main menu opens.
	 */
	void onLoaded() {
		if (username.equals("") && !playOffline) {
			showLogin("");
		} else {
			startOffline();
		}
	}

	// ---- Login ----

	private void showLogin(String message) {
		((TextView) loginDialog.findViewById(R.id.message)).setText(message);
		loginDialog.show();
	}

	void submitLogin() {
		request.submit("https://games.example/android/apps/ArrangeEscape/login.php", "user=" + Uri.encode(enteredUser)
				+ "&pass=" + Uri.encode(enteredPassword) + "&installid=" + SaveManager.getInstallId(this) + "&syncId=0"
				+ "&version=" + SaveManager.getVersionCode(this));
	}

	/**
	 * The login reply ("status:rest", status > 0 is the player's id) is followed by the progress
	 * sync through the same request thread; the sync's reply then opens the menu.
	 */
	void handleResponse(String response) {
		int status = -98;
		try {
			status = Integer.parseInt(response.substring(0, response.indexOf(':')));
		} catch (Exception e) {
		}
		ProgressStore store = new ProgressStore(this);
		if (account != null) {
			store.load(username);
			if (response.startsWith("1:")) {
				SaveManager.restoreMoves(response, store);
			}
			if (menuView == null) {
				setContentView(new MenuSurfaceView(this));
			}
		} else if (status > 0) {
			account = new Account(status);
			SaveManager.saveCredentials(this, enteredUser, enteredPassword);
			username = enteredUser;
			password = enteredPassword;
			store.load(username);
			String syncPayload = SaveManager.buildSyncPayload(this, response, store, username, password);
			store.save();
			request.submit("https://games.example/android/apps/ArrangeEscape/sync.php", syncPayload);
		} else {
			showLogin(response.substring(response.indexOf(':') + 1));
		}
	}

	void handleRequestFailed() {
		account = null;
		showLogin("The server could not be reached. Please try again, or play offline.");
	}

	void createAccount() {
		startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse("http://www.games.example/profile/userSettings.php")));
	}

	/**
	 * Goes on to the main menu without an account; the menu starts once its surface has a size.
	 */
	void startOffline() {
		setContentView(new MenuSurfaceView(this));
	}

	// ---- Main menu ----

	public void startMenu(int w, int h) {
		menuView = new MainMenuView(this);
		menuView.thread.backgroundTile = loadBitmap("levels/bg/clouds0.jpg", fullWidth() * 1.0f, "shared");
		menuView.thread.logoBitmap = loadBitmap("menus/ae.png", fullWidth() * 0.45f, "m01");
		menuView.thread.cornerBitmap = loadBitmap("menus/blocks01.png", fullWidth() * 0.27f, "m01");
		menuView.thread.buttonBitmap = loadBitmap("menus/btn01.png", fullWidth() * 0.37f, "shared");
		menuView.thread.layout(w, h);
		setContentView(menuView);
	}

	/**
	 * "Play": opens the level pack menu.
	 */
	public void openPackMenu(int w, int h) {
		packMenuView = new MenuView2(this);
		packMenuView.thread.tileBitmap = loadBitmap("menus/btn01.png", fullWidth() * 0.37f, "shared");
		packMenuView.thread.leftButtonBitmap = loadBitmap("menus/blocks02.png", fullWidth() * 0.216f, "m02");
		packMenuView.thread.rightButtonBitmap = loadBitmap("menus/blocks03.png", fullWidth() * 0.216f, "m02");
		packMenuView.thread.backgroundBitmap = loadBitmap("levels/bg/clouds0.jpg", fullWidth() * 1.0f, "shared");
		packMenuView.thread.allUnlocked = mainPackUnlocked;
		packMenuView.thread.setupLayout(w, h);
		setContentView(packMenuView);
	}

	/**
	 * The pack menu goes on with the main menu's background scroll, and the main menu's thread ends.
	 */
	public void startTransition(float bgX, float bgY, int kind) {
		packMenuView.thread.bgScrollX = bgX;
		packMenuView.thread.bgScrollY = bgY;
		menuView.thread.finished = true;
		menuView.thread.interrupt();
	}

	public void showHelp() {
		helpView = new ListView(this);
		helpView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Theme.categoryNames));
		helpView.setOnItemClickListener(new MenuItemClickListener(this));
		setContentView(helpView);
	}

	/**
	 * Plays the help video of a topic. The first two topics have none: their help is a short text.
	 */
	void selectMenuItem(int position) {
		if (position < 2) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(Theme.categoryNames[position]);
			dialog.setMessage(position == 0
					? "Walk left and right, climb onto blocks one step high, and pick up, carry and put down"
							+ " blocks to build your way to the door. Undo takes back a move."
					: "Finish 3 levels of a pack to open the next pack. Your best number of moves is kept"
							+ " for each level; at or under par earns a star. Log in to keep your progress on"
							+ " the server and to see the leaderboards.");
			dialog.setPositiveButton("Ok", null);
			dialog.show();
		} else {
			startGame("levels/helplevels", position, true, true);
		}
	}

	public void showSettings() {
		startActivity(new Intent(this, PreferencesActivity.class));
	}

	public void showAbout() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Arrange Escape");
		dialog.setMessage("Arrange Escape: move, carry and stack the blocks to reach the door of each level.\nVersion "
				+ SaveManager.getVersionCode(this));
		dialog.setPositiveButton("Ok", new MainMenuOkListener(this));
		dialog.setOnCancelListener(new MainMenuCancelListener(this));
		dialog.show();
	}

	void onDialogOk() {
		menuView.thread.selectedIndex = -1;
	}

	public void stopMusic() {
		// The game plays no music: there is nothing to stop.
	}

	public void startLiveEdit() {
		startGame("liveEdit", 0, false, false);
	}

	// ---- Level packs and level select ----

	/**
	 * An open pack was picked: its level select replaces the pack menu, whose thread ends.
	 */
	public void handleMenuSelection(int screen, int index, int kind) {
		chapterIndex = index;
		bgScrollX = packMenuView.thread.bgScrollX;
		bgScrollY = packMenuView.thread.bgScrollY;
		packMenuView.thread.stopRequested = true;
		packMenuView.thread.interrupt();
		packMenuView = null;

		levelSelectView = new LevelSelectView(this);
		LevelSelectThread thread = levelSelectView.thread;
		thread.levelTile = loadBitmap("menus/btn01.png", fullWidth() * 0.37f, "shared");
		thread.buttonBar = loadBitmap("menus/btn02.png", fullWidth() * 0.6f, "m03");
		thread.lockIcon = loadBitmap("menus/lock.png", fullWidth() * 0.15f, "m03");
		thread.background = loadBitmap("levels/bg/clouds0.jpg", fullWidth() * 1.0f, "shared");
		thread.starIcon = loadBitmap("menus/star.png", fullWidth() * 0.04f, "m03");
		thread.completedIcon = loadBitmap("menus/completed.png", fullWidth() * 0.04f, "m03");
		thread.allUnlockedFlag = mainPackUnlocked;
		thread.initLayout(surfaceWidth, surfaceHeight);
		// The board's images are drawn at the tile size initLayout has computed.
		thread.cursorOn = loadBitmap("blocks/53/player.png", thread.tileSize, "m03");
		thread.cursorOff = thread.cursorOn;
		thread.tileBitmaps = new Bitmap[Piece.TYPE_NAMES.length];
		for (int i = 0; i < Piece.TYPE_NAMES.length; i++) {
			if (!Piece.TYPE_NAMES[i].equals("")) {
				thread.tileBitmaps[i] = loadBitmap("blocks/53/" + Piece.TYPE_NAMES[i] + ".png", thread.tileSize, "m03");
			}
		}
		thread.loadLevels();
		thread.selectLevel(1);
		setContentView(levelSelectView);
	}

	public void playLevel(String path, int index) {
		startGame(path, index, false, false);
	}

	/**
	 * Replays the player's best run of a completed level.
	 */
	public void playReplay(String path, int index) {
		startGame(path, index, true, false);
	}

	/**
	 * The leaderboard of a level, in a window of its own: when Back closes it, the level select
	 * regains focus and re-arms its buttons. The records' levelId is the level's number.
	 */
	public void showLeaderboard(Chapter chapter, int index) {
		GameSurfaceView view = new GameSurfaceView(this);
		view.game.chapter = chapter;
		view.game.currentLevel = index;
		view.game.level = chapter.getLevel(index);
		view.game.layout(surfaceWidth, surfaceHeight);
		Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Opens the game screen. The username is always the same one, since a saved game is kept only
	 * for the user it was saved for.
	 */
	private void startGame(String path, int level, boolean isReplay, boolean isHelp) {
		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("level", level);
		intent.putExtra("isReplay", isReplay);
		intent.putExtra("isHelp", isHelp);
		intent.putExtra("username", username);
		startActivity(intent);
	}

	// ---- The main pack purchase ----

	/**
	 * A locked level was tapped: buy the main pack. The purchase is tied to the account, so
	 * without a login this session the login dialog comes first.
	 */
	public void loadPack(String sku) {
		if (account == null) {
			showLogin("Please log in to purchase the levels.");
		} else if (billingReady) {
			billingHelper.launchPurchaseFlow(this, sku, new MainMenuInventoryListener(this),
					Integer.toString(account.getUserId()));
		}
	}

	/**
	 * Go To Market on a pack the purchase gates.
	 */
	public void goToMarket(String sku) {
		loadPack(sku);
	}

	void unlockMainPack() {
		mainPackUnlocked = true;
		if (packMenuView != null) {
			packMenuView.thread.allUnlocked = true;
		}
		if (levelSelectView != null) {
			levelSelectView.thread.allUnlockedFlag = true;
		}
	}
}
