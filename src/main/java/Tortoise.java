/*
 * MIDlet that shows a BattleCanvas and starts its thread when constructed, checks a launch-based
 * trial once in startApp, and stops the thread on pause or destroy.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Tortoise extends MIDlet {
	private BattleCanvas mainScreen;
	private static boolean isMasTrialStarted = false;
	protected void startApp() throws MIDletStateChangeException {
		// Only the first startApp checks the trial; if expirationOnLaunches returns true,
		// masStartApp is skipped.
		if(!isMasTrialStarted){
			isMasTrialStarted = true;
			if(TrialOnLaunches.expirationOnLaunches(this)){
				return;
			}
			TrialOnLaunches.setIsCheckedExpiration();
		}
		masStartApp();
	}

	public void exitApp() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) {
		mainScreen.stopThread();
	}
	protected void pauseApp() {
		mainScreen.stopThread();
	}

	protected void masStartApp() {
		
	}
	
	public Tortoise() {
		mainScreen = new BattleCanvas(this);
		Display.getDisplay(this).setCurrent(mainScreen);
		mainScreen.startThread();
	}
}
