/*
 * Handles message 100 from the main menu by acting on the label the menu thread last selected: the
 * pack menu with a transition, help, settings, about, live edit or exit. The menu thread's fields
 * serve as shared state here. Its screen size and background offset feed openPackMenu and
 * startTransition. Its alpha and fadingIn are reset before the settings, about and live edit
 * screens are shown.
 */
package app.game;

import android.os.Handler;
import android.os.Message;

import com.pelredex.arrangeescape.MainMenuActivity;

final class MainMenuHandler extends Handler {
    final MainMenuView view;

    MainMenuHandler(MainMenuView view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 100:
                if (this.view.thread.selectedLabel == "Play") {
                    ((MainMenuActivity)this.view.context).openPackMenu(this.view.thread.screenWidth, this.view.thread.screenHeight);
                    ((MainMenuActivity)this.view.context).startTransition(this.view.thread.bgOffsetX, this.view.thread.bgOffsetY, 0);
                } else if (this.view.thread.selectedLabel == "Help") {
                    ((MainMenuActivity)this.view.context).showHelp();
                } else if (this.view.thread.selectedLabel == "Settings") {
                    // Before Settings, About and Live Edit, alpha is zeroed and fadingIn cleared
                    // on the menu thread, so it is not left mid-fade when the other screen opens.
                    this.view.thread.fadingIn = false;
                    this.view.thread.alpha = 0;
                    ((MainMenuActivity)this.view.context).showSettings();
                } else if (this.view.thread.selectedLabel == "About") {
                    this.view.thread.fadingIn = false;
                    this.view.thread.alpha = 0;
                    ((MainMenuActivity)this.view.context).showAbout();
                } else if (this.view.thread.selectedLabel == "Exit") {
                    ((MainMenuActivity)this.view.context).stopMusic();
                    // Waits for the fade to black, which only a visible menu's thread draws.
                    while (this.view.thread.alpha != 255 && this.view.thread.visible);
                    ((MainMenuActivity)this.view.context).finish();
                } else if (this.view.thread.selectedLabel == "Live Edit") {
                    this.view.thread.fadingIn = false;
                    this.view.thread.alpha = 0;
                    ((MainMenuActivity)this.view.context).stopMusic();
                    ((MainMenuActivity)this.view.context).startLiveEdit();
                }
                break;
        }
    }
}
