import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Navigation history. Each entry is the screen that was showing before a navigateTo call.
 */
public class DisplayManager extends Stack {

    private Display display;
    private Displayable homeScreen;
    private Alert errorAlert;

    public DisplayManager(Display disp, Displayable home) {
        display = disp;
        homeScreen = home;
        errorAlert = new Alert("Error", "Stack overflow in DisplayManager", null, null);
        errorAlert.setTimeout(Alert.FOREVER);
    }

    // Go ahead and to a new screen.
    public void navigateTo(Displayable screen) {
        // getCurrent may be null before any screen has been shown, and that null is pushed like
        // any other entry.
        push(display.getCurrent());
        display.setCurrent(screen);
    }

    // Go back to home screen as quickly as possible.
    public void goHome() {
        // Drop all but the bottom entry of the stack
        while (elementCount > 1) {
            // The bottom entry stays on the stack, so a later goBack still has a screen to return
            // to.
            pop();
        }
        display.setCurrent(homeScreen);
    }
    
    // Back one level in navigation
    public void goBack() {
        if (!empty()) {
            display.setCurrent((Displayable)pop());
        } else {
            // With an empty history, the alert is shown and the home screen follows once it is
            // dismissed. Because the alert uses FOREVER, the user has to dismiss it.
            display.setCurrent(errorAlert, homeScreen);
        }
    }

}
