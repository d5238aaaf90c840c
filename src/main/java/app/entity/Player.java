/*
 * Moves and steers one racer on a scrolling track. Key handling through applyCommand and
 * applyRelease, or the decide routine, only sets the rates of four Interpolator tweens for speed,
 * heading angle and the two position axes. update then advances those tweens by elapsed
 * milliseconds, turning speed and angle into per-axis rates through RaceView lookup tables. Stall,
 * boost and carry timers, all counted down in update, override that motion for a while. decide
 * keeps its target band in minY and maxY and reuses two range buffers between calls.
 */
package app.entity;

import app.anim.AnimationSet;
import app.anim.RaceCanvas;
import app.anim.RaceView;
import app.graphics.Interpolator;
import app.graphics2.TileSheet;

import javax.microedition.lcdui.Graphics;

public class Player extends Sprite {
	
	private TileSheet animation;
	private int frameSpan;
	private Interpolator speedTween, angleTween,
	xTween, yTween;
	private Sprite target = null;
	private int[][] ranges = null, scratchRanges = null;
	private int rangeCount;
	private int bestX = -1;
	private int minY, maxY, savedX, savedY;
	private int stallTimer = -1, boostTimer = -1;
	private Sprite carriedItem = null;
	private int carryTimer, pushTimer;
	private boolean randomLane = false;
	private int nextDecisionTime = -1;
	private int[] attributes = new int[] {
		0,0,0
	}; // attrib array
	private boolean tracking = false;
	private TileSheet wakeSheet;
	
	/**
	 * Angle runs from -18 to 18, so adding 18 gives 0..36, and dividing by frameSpan picks the
	 * sheet tile.
	 */
	public final int getFrameIndex() {
		return (getAngle() + 18) /
		frameSpan;
	}
	
	public Player(TileSheet animation,
	int rows, int[] attributes) {
		// Spreads the 37 angle steps over the sheet's rows: with rows 7, frameSpan is 6, so angle
		// -18 shows tile 0 and angle 18 shows tile 6.
		frameSpan = 36 / (rows - 1);
		this.animation = animation;
		this.attributes = attributes;
		// Speed is clamped to 0..top speed; startBoost and boost expiry later move that ceiling.
		speedTween = new Interpolator(0,
		0,0,getTopSpeed());
		angleTween = new Interpolator(0,
		0,-18,18);
		xTween = new Interpolator(0,
		0,0,Integer.MAX_VALUE);
		// Positions are held times 1000, so the cross axis stops at 110000 minus the 23-unit
		// height, letting getX reach at most 87.
		yTween = new Interpolator(0,
		0,0,110000 - (getHeight()*1000));
		nextDecisionTime = -1;
	}
	public final void setAnimation(TileSheet
	animation) {
		this.animation = animation;
	}
	public final void update(int ms) {
		// While stallTimer is positive the whole motion block below is skipped, so the racer stays
		// in place.
		if(stallTimer > 0) stallTimer -= ms;
		if(boostTimer > 0) {
			boostTimer -= ms;
			// Boost end restores normal acceleration and top speed; a speed already above the new
			// ceiling is held by the tween clamp rather than cut.
			if(boostTimer <= 0) {
				speedTween.setSpeed(
				getAcceleration());
				speedTween.setMax(
				getTopSpeed());
			}
		}
		if(stallTimer <= 0) {
		speedTween.addElapsed(ms);
		speedTween.update();
		// Tracking steers the angle back toward 0, turning against its sign and stopping once it
		// is 0.
		if(tracking) {
			if(angleTween.getValue() > 0)
			turn(-1);
			else if(angleTween.getValue() < 0)
			turn(1);
			else stopTurning();
		}
		int angleOld = angleTween.getValue();
		angleTween.addElapsed(ms);
		angleTween.update();
		// A sign change in one step means the angle passed 0; snapping to 0 keeps tracking from
		// swinging into the opposite turn.
		if(angleTween.getValue() * angleOld < 0)
		angleTween.setValue(0);
		// Per-axis rates are speed times the speedTable and sineTable entries at angle+18; xTween
		// is the forward axis that getY reads.
		if(carriedItem == null) {
		xTween.setSpeed(speedTween.getValue()
		* RaceView.speedTable[getAngle()+
		18]);yTween.setSpeed(
		speedTween.getValue()*RaceView.sineTable[
		getAngle()+18]);
		}
		else {
			// carry sets both timers to the same duration: pushTimer runs down first while moving
			// forward and halves speed when it ends, then carryTimer runs the same length again
			// with both rates negated before the item is dropped.
			if(pushTimer > 0) {
			xTween.setSpeed(speedTween.getValue()
			* RaceView.speedTable[getAngle()+
			18]);yTween.setSpeed(
			speedTween.getValue()*RaceView.sineTable[
			getAngle()+18]);
			pushTimer -= ms;
			if(pushTimer <= 0)
			setSpeed(getSpeed()/2);
			}
			else {
			xTween.setSpeed(-speedTween.getValue()
			* RaceView.speedTable[getAngle()+
			18]);yTween.setSpeed(
			-speedTween.getValue()*RaceView.sineTable[
			getAngle()+18]);
			carryTimer -= ms;
			if(carryTimer <= 0) dropItem();
			}
		}
		int xOld = xTween.getValue();
		xTween.addElapsed(ms);
		xTween.update();
		// advance at least one whole unit while moving
		if((xTween.getValue()-xOld)<1000
		&&(xTween.speed>0))xTween.
		setValue(xOld+1000);
		// snap to whole units
		xTween.setValue((xTween.getValue()/1000)
		*1000);
		yTween.addElapsed(ms);
		yTween.update();
		}
		// The carried item is pinned to the racer's coordinates on every update, even while
		// stalled.
		if(carriedItem != null) {
			carriedItem.setY(getY());
			carriedItem.setX(getX());
		}
	}
	public final void turn(int direction) {
		angleTween.setSpeed(getTurnRate()*direction);
	}
	public final void stopTurning() {
		angleTween.setSpeed(0);
	}
	public final void applySpeed() {
		// Only sets the rate of speed change; speed itself climbs in update toward the tween's
		// max, faster during a boost.
		speedTween.setSpeed( boostTimer > 0 ?
		getBoostAcceleration() : getAcceleration() );
	}
	public final void stopMoving() {
		speedTween.setSpeed(0);
	}
	public final void runBackward() {
		speedTween.setSpeed(-getDeceleration());
	}
	public final void enableTracking() {
		tracking = true;
	}
	public final void disableTracking() {
		tracking = false;
	}
	public final void setWakeSheet(TileSheet
	wakeSheet) {
		this.wakeSheet = wakeSheet;
	}
	public final void draw(Graphics g, int
	x,int y) {
		// The wake alternates tiles 0 and 1 every 100 ms of wall-clock time and is drawn only
		// while speed is positive.
		if(getSpeed() > 0) {
			int frame= (int)((System.currentTimeMillis()/100)%2);
			wakeSheet.drawTile(g,frame,x,
			y+30+animation.getTileHeight()/2);
		}
		animation.drawTile(g,getFrameIndex(),
		x+animation.getTileWidth()/3,y+30);
	}
	/**
	 * getY and setY go through xTween, getX and setX through yTween, dividing or multiplying by
	 * 1000 since the tweens hold thousandths.
	 */
	public final int getY() {
		return xTween.getValue()/1000;
	}
	public final int getX() {
		return yTween.getValue()/1000;
	}
	public final void setSpeed(int speed) {
		speedTween.setValue(speed);
	}
	public final void setY(int y) {
		xTween.setValue(y*1000);
	}
	public final void setX(int x) {
		yTween.setValue(x*1000);
	}
	public final int getWidth() {
		return 40;
	}
	public final int getHeight() {
		return 23;
	}
	public final int getAngle() {
		return angleTween.getValue();
	}
	public final void setAngle(int angle) {
		angleTween.setValue(angle);
	}
	public final void decide(AnimationSet
	track) {
		int slot = 1;
		if(ranges == null) {
			ranges = new int[5][2];
			scratchRanges = new int[5][2];
		}
		int clock = RaceView.getInstance().
		getClock();
		// check if time to decide again
		if(clock > nextDecisionTime) {
			// A new plan is drawn only after nextDecisionTime; both the chance and the hold time
			// come from tables indexed by difficulty.
			randomLane = RaceView.nextRandom(
			100) < RaceView.randomLaneChances[
			RaceCanvas.difficultySetting];
			if(randomLane) {
				// A random lane is a 36-unit band whose top comes from nextRandom(35).
				minY = RaceView.nextRandom(35);
				maxY = minY+36;
				nextDecisionTime = clock + 
				RaceView.nextRandom(RaceView.randomLaneTimes[
				RaceCanvas.difficultySetting]);
			}
			else
				nextDecisionTime = clock +
				RaceView.nextRandom(RaceView.decisionTimes[
				RaceCanvas.difficultySetting]);
		}
			// if not on a random lane, then look
			// for an open gap
			if(!randomLane) {
			int result = findOpenGap(
			track,slot);
			// findOpenGap yields -1 only by returning bestX while it still holds its initial -1,
			// and then the whole 0..58 band is allowed.
			if( result == -1 ) {
				minY = 0;
				maxY = 58;
			}
			else if( (ranges[0][0]
			< ( getBottom()+15) &&
			( ranges[0][1] >
			(getX()-15) )) ||
			bestX < getRight() ) {
				// The found gap is adopted if it overlaps the racer's vertical span widened by 15
				// on each side, or if the previous target point lies behind the racer's right
				// edge.
				minY = ranges[0][0];
				maxY = ranges[0][1];
				bestX = result;
			}
		}
		// turn up or down
		if(getX() < minY) {
			// Outside the band the racer turns toward it with tracking off; inside it, tracking
			// straightens the heading.
			disableTracking();
			turn(1);
		}
		else if(getBottom() > maxY) {
			disableTracking();
			turn(-1);
		}
		// turn face forward
		else if(getAngle() != 0) {
			enableTracking();
		}
	}
	private int findOpenGap
	(AnimationSet track, int slot) {
		// Starts from one free range, 0..110, covering the whole cross axis.
		rangeCount = 1;
		ranges[rangeCount-1][0] = 0;
		// reset top and bottom
		ranges[rangeCount-1][1] = 110;
		int cursor = track.getCursor(
		slot);
		Sprite item = track.getItem(
		cursor);
		// Walks the cursor back to the last item whose right edge lies before the racer's getY, so
		// every item reaching the racer is examined.
		while( (item != null) &&
		( item.getRight() >= getY()) ) {
			item = track.getItem(
			--cursor);
		}
		if(cursor < 0)
		item = track.getItem( ++cursor );
		// With nothing to scan, the current band is kept and the previous bestX returned.
		if(cursor >= track.getSize() ) {
			// no item left to check
			ranges[rangeCount-1][0] = minY;
			ranges[rangeCount-1][1] = maxY;
			return bestX;
		}
		int currentX = getY();
		// Each type 0 or 1 item ahead of the racer is cut out of every free range, narrowing the
		// candidates item by item along the track.
		do {
			if( (item != null) &&
				( (item.getType() ==
				0)
				|| (item.getType() ==
				1) ) ) {
				if(item.getRight() >
				getY()) {
					// add free ranges..
					// ..using old ranges
					int rangeCount2 = 0;
					for(int i=0;
					i<rangeCount;i++) {
						int oldTop = ranges[i][0];
						int oldBot = ranges[i][1];
						rangeCount2 =
						addFreeRanges(
						item,oldBot,oldTop,
						rangeCount2);
					}
					// No surviving range means this item closes every gap, so the point reached so
					// far is returned.
					if(rangeCount2 <= 0)
						return currentX;
					// compare new ranges..
					// ..to current position
					int[][] temp = scratchRanges;
					scratchRanges = ranges;
					ranges = temp;
					rangeCount = rangeCount2;
					currentX = item.getRight();
					// Once past the earlier target, the first remaining range within 15 of the
					// racer's span is copied to slot 0 for decide and the scan stops.
					if(currentX > bestX) {
						for(int i=0;
						i<rangeCount;i++) {
							int r[] =
							ranges[i];
							if( r[0] <
							( getBottom()+15)
							&& ( r[1] >
							(getX()-15) )) {
								ranges[0][0] =
									r[0];
								ranges[0][1] =
									r[1];
									return currentX;
							}
						}
					}
				}
			}
			item = track.getItem(
			++ cursor);
		} while( cursor < track.getSize() );
		// After the last item the final range is overwritten with the current band before
		// returning the last item's right edge.
		ranges[rangeCount-1][0] = minY;
		ranges[rangeCount-1][1] = maxY;
		return currentX;
	}
	/**
	 * Removes the intruder's vertical span from one free range and appends the leftover pieces
	 * taller than the racer's 23 height to scratchRanges at outputIndex, returning the new count.
	 */
	private int addFreeRanges(Sprite
	intruder, int oldBot, int oldTop,
	int outputIndex) {
		// set top and bottom
		int top = intruder.getX();
		int bot = intruder.getBottom();
		// type 1 gets a wider margin
		if( intruder.getType() ==
		1 ) {
			top -= 10;
			bot += 10;
		}
		// Example: range 0..110 and a type 1 item spanning 40..60, widened to 30..70, leaves 0..30
		// and 70..110, both taller than 23; a range not overlapped is copied unchanged.
		if( (top < oldBot) &&
			( bot > oldTop) ) {
			// item is blocking gap, so..
			// ..see if gap above is still..
			// ..free
			if( (top-oldTop)
			> getHeight()) {
				scratchRanges[outputIndex][0] =
				oldTop;
				scratchRanges[outputIndex++][1] =
				top;
			}
			// see if gap below is still free
			if( (oldBot-bot)
			> getHeight() ) {
					scratchRanges[outputIndex][0] =
					bot;
					scratchRanges[outputIndex++][1] =
					oldBot;
			}
		}
		else {
			scratchRanges[outputIndex][0] = oldTop;
			scratchRanges[outputIndex++][1] = oldBot;
		}
		return outputIndex;
	}
	public final void savePosition() {
		savedX = getY();
		savedY = getX();
	}
	/**
	 * Restores both saved coordinates and moves any carried item along with the racer.
	 */
	public final void restorePosition() {
		setY(savedX);
		setX(savedY);
		if(carriedItem != null) {
			carriedItem.setY(savedX);
			carriedItem.setX(savedY);
		}
	}
	/**
	 * Zeroes speed and heading and freezes motion for 1000 ms of update time.
	 */
	public final void stall() {
		setSpeed(0);
		setAngle(0);
		stallTimer = 1000;
	}
	public final boolean isStalled() {
		return stallTimer > 0;
	}
	/**
	 * For 5000 ms the speed ceiling and acceleration switch to the boost tables; update restores
	 * them when the timer ends.
	 */
	public final void startBoost() {
		boostTimer = 5000;
		speedTween.setMax(getBoostTopSpeed());
		speedTween.setSpeed( getBoostAcceleration());
	}
	public final boolean isBoosting() {
		return (boostTimer > 0);
	}
	/**
	 * Jumps to the item's position only when picking up a different item; repeat calls just
	 * restart both timers.
	 */
	public final void carry(Sprite
	item, int duration) {
		carryTimer = duration;
		pushTimer = duration;
		if(carriedItem != item) {
			setY( item.getY() );
			setX( item.getX() );
		}
		carriedItem = item;
	}
	public final void dropItem() {
		carriedItem = null;
	}
	public final Sprite getCarriedItem() {
		return carriedItem;
	}
	/**
	 * Attribute 0 selects top speed, deceleration and boost speed, attribute 1 both accelerations,
	 * and attribute 2 the turn rate.
	 */
	public final int getTopSpeed() {
		return RaceView.speedLevels[
		attributes[0]];
	}
	public final int getTurnRate() {
		return RaceView.turnLevels[
		attributes[2]];
	}
	public final int getDeceleration() {
		return RaceView.decelerationLevels[
		attributes[0]];
	}
	public final int getBoostTopSpeed() {
		return RaceView.boostSpeedLevels[
		attributes[0]];
	}
	public final int getAcceleration() {
		return RaceView.accelerationLevels[
		attributes[1]];
	}
	public final int getBoostAcceleration() {
		return RaceView.boostAccelerationLevels[
		attributes[1]];
	}
	public final int getSpeed() {
		return speedTween.getValue();
	}
	public final void setRandomLane(
	boolean randomLane) {
		this.randomLane = randomLane;
	}
	public final void applyCommand
	(int command) {
	// Actions 0 to 2 accelerate, 3 and 4 only turn, 5 to 7 reverse; any turn disables tracking,
	// only action 0 enables it, and unmatched codes change nothing.
	switch(RaceCanvas.toGameAction(command,true)) {
		case 0: {
			applySpeed();
			enableTracking();
			break;
		}
		case 1: {
			turn(-1);
			applySpeed();
			disableTracking();
			break;
		}
		case 2: {
			turn(1);
			applySpeed();
			disableTracking();
			break;
		}
		case 3: {
			turn(-1);
			disableTracking();
			break;
		}
		case 4: {
			turn(1);
			disableTracking();
			break;
		} 
		case 5: {
			runBackward();
			disableTracking();
			break;
		}
		case 6: {
			turn(-1);
			runBackward();
			disableTracking();
			break;
		}
		case 7: {
			turn(1);
			runBackward();
			disableTracking();
			break;
		}
	}
}
	public final void applyRelease
	(int command) {
		// With controlSetting 0, releasing accelerate or turn keys also stops acceleration;
		// releasing reverse always does, and a zero rate leaves the current speed where it is.
		switch(RaceCanvas.toGameAction(command,true)) {
		case 0:
			disableTracking();
			if( RaceCanvas.controlSetting ==
			0)
			stopMoving();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if( RaceCanvas.controlSetting ==
			0)
			stopMoving();
			stopTurning();
			break;
		case 5:
			stopMoving();
			break;
		case 6:
		case 7:
			stopTurning();
			stopMoving();
			break;
		}
	}
}
