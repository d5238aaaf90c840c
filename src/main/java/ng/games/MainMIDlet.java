/*
 * Runs the game's MIDlet lifecycle: startApp hands a configuration table to VSERV_BCI_CLASS_000 to
 * show a start ad, while VSERV_BCI_orgApp_Start_001 builds the shared Display and RaceCanvas.
 * pauseApp stops the game, destroyApp saves it, and showEndAd saves before showing an end ad.
 */
package ng.games;

import app.anim.RaceCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet
  extends MIDlet
{
  public static Display display;
  private static RaceCanvas raceCanvas;
  static Hashtable vservConfigHashTable;
  
  protected final void pauseApp()
  {
    if (raceCanvas != null) {
      raceCanvas.stopGame();
    }
  }
  
  protected final void destroyApp(boolean unconditional)
  {
    if (raceCanvas != null) {
      raceCanvas.saveAll();
    }
  } 
  
  public final void showEndAd()
  {
    destroyApp(true);
    vservConfigHashTable = new Hashtable();
    vservConfigHashTable.put("showAt", "both");
    vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
    vservConfigHashTable.put("categoryId", "22");
    vservConfigHashTable.put("viewMandatory_end", "true");
    VSERV_BCI_CLASS_000 ad = new VSERV_BCI_CLASS_000(this, vservConfigHashTable);
    ad.showAtEnd();
  }
  
  protected final void VSERV_BCI_orgApp_Start_001()
  {
    System.out.println("MainMIDlet.startApp");
    try
    {
      // The static fields are filled only when null, so repeated starts reuse the existing display
      // and canvas rather than starting a second game thread.
      if (display == null) {
        display = Display.getDisplay(this);
      }
      if (raceCanvas == null) {
    	raceCanvas = new RaceCanvas(this);
        new Thread(raceCanvas).start();
      }
    }
    catch (Throwable e)
    {
      // Any startup failure falls through to the end ad, which also saves through destroyApp.
      e.printStackTrace();
      showEndAd();
    }
  }
  
  public void VSERV_BCI_orgApp_Start_000() {}
  
  protected void startApp() {
	  
	  vservConfigHashTable = new Hashtable();
	    vservConfigHashTable.put("showAt", "both");
	    vservConfigHashTable.put("appId_start", "YOUR_APP_ID");
	    vservConfigHashTable.put("categoryId", "22");
	    vservConfigHashTable.put("viewMandatory_start", "true");
	    VSERV_BCI_CLASS_000 ad = new VSERV_BCI_CLASS_000(this, vservConfigHashTable);
	    ad.showAtStart();
  }
}
