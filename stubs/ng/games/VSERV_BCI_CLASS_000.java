package ng.games;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad service's class, which is not part of this project: it shows no ad and
 * hands control straight back to the MIDlet, at its start and at its end.
 */
public class VSERV_BCI_CLASS_000 {

	private MIDlet midlet;

	public VSERV_BCI_CLASS_000(MIDlet p_midlet, Hashtable p_config) {
		midlet = p_midlet;
	}

	public void showAtStart() {
		((MainMIDlet) midlet).VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
