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
	private int pauseTimer = -1, holdTimer = -1;
	private Sprite possession = null;
	private int carryTimer, passTimer;
	private boolean shooting = false;
	private int nextDecisionTime = -1;
	private int[] attributes = new int[] {
		0,0,0
	}; // attrib array
	private boolean tracking = false;
	private TileSheet drawer;
	
	public final int getFrameIndex() {
		return (getAngle() + 18) /
		frameSpan;
	}
	
	public Player(TileSheet animation,
	int rows, int[] attributes) {
		frameSpan = 36 / (rows - 1);
		this.animation = animation;
		this.attributes = attributes;
		speedTween = new Interpolator(0,
		0,0,getRunSpeed());
		angleTween = new Interpolator(0,
		0,-18,18);
		xTween = new Interpolator(0,
		0,0,Integer.MAX_VALUE);
		yTween = new Interpolator(0,
		0,0,110000 - (getHeight()*1000));
		nextDecisionTime = -1;
	}
	public final void setAnimation(TileSheet
	animation) {
		this.animation = animation;
	}
	public final void update(int ms) {
		if(pauseTimer > 0) pauseTimer -= ms;
		if(holdTimer > 0) {
			holdTimer -= ms;
			if(holdTimer <= 0) {
				speedTween.setSpeed(
				getWalkSpeed());
				speedTween.setMax(
				getRunSpeed());
			}
		}
		if(pauseTimer > 0) { }
		else {
		speedTween.addElapsed(ms);
		speedTween.update();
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
		if(angleTween.getValue() * angleOld < 0)
		angleTween.setValue(0);
		if(possession == null) {
		xTween.setSpeed(speedTween.getValue()
		* RaceView.speedTable[getAngle()+
		18]);yTween.setSpeed(
		speedTween.getValue()*RaceView.sineTable[
		getAngle()+18]);
		}
		else {
			if(passTimer > 0) {
			xTween.setSpeed(speedTween.getValue()
			* RaceView.speedTable[getAngle()+
			18]);yTween.setSpeed(
			speedTween.getValue()*RaceView.sineTable[
			getAngle()+18]);
			passTimer -= ms;
			if(passTimer <= 0)
			setSpeed(getSpeed()/2);
			}
			else {
			xTween.setSpeed(-speedTween.getValue()
			* RaceView.speedTable[getAngle()+
			18]);yTween.setSpeed(
			-speedTween.getValue()*RaceView.sineTable[
			getAngle()+18]);
			carryTimer -= ms;
			if(carryTimer <= 0) releaseBall();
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
		if(possession != null) {
			possession.setY(getY());
			possession.setX(getX());
		}
	}
	public final void turn(int direction) {
		angleTween.setSpeed(getTurnRate()*direction);
	}
	public final void stopTurning() {
		angleTween.setSpeed(0);
	}
	public final void applySpeed() {
		speedTween.setSpeed( holdTimer > 0 ?
		getSprintSpeed() : getWalkSpeed() );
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
	public final void setDrawer(TileSheet
	drawer) {
		this.drawer = drawer;
	}
	public final void draw(Graphics g, int
	x,int y) {
		if(getSpeed() > 0) {
			int frame= (int)((System.currentTimeMillis()/100)%2);
			drawer.drawTile(g,frame,x,
			y+30+animation.getTileHeight()/2);
		}
		animation.drawTile(g,getFrameIndex(),
		x+animation.getTileWidth()/3,y+30);
	}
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
	players) {
		int teamId = 1;
		if(ranges == null) {
			ranges = new int[5][2];
			scratchRanges = new int[5][2];
		}
		int clock = RaceView.getInstance().
		getClock();
		// check if time to decide again
		if(clock > nextDecisionTime) {
			shooting = RaceView.nextRandom(
			100) < RaceView.rewardPercents[
			RaceCanvas.settingB];
			if(shooting) {
				minY = RaceView.nextRandom(35);
				maxY = minY+36;
				nextDecisionTime = clock + 
				RaceView.nextRandom(RaceView.baseRewards[
				RaceCanvas.settingB]);
			}
			else
				nextDecisionTime = clock +
				RaceView.nextRandom(RaceView.rewardCaps[
				RaceCanvas.settingB]);
		}
			// if not shooting, then look
			// for an open gap
			if(!shooting) {
			int result = findOpenGap(
			players,teamId);
			if( result == -1 ) {
				minY = 0;
				maxY = 58;
			}
			else if( (ranges[0][0]
			< ( getBottom()+15) &&
			( ranges[0][1] >
			(getX()-15) )) ||
			bestX < getRight() ) {
				minY = ranges[0][0];
				maxY = ranges[0][1];
				bestX = result;
			}
		}
		// turn up or down
		if(getX() < minY) {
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
	(AnimationSet players, int teamId) {
		rangeCount = 1;
		ranges[rangeCount-1][0] = 0;
		// reset top and bottom
		ranges[rangeCount-1][1] = 110;
		int cursor = players.getCursor(
		teamId);
		Sprite player = players.getFrame(
		cursor);
		while( (player != null) &&
		( player.getRight() >= getY()) ) {
			player = players.getFrame(
			--cursor);
		}
		if(cursor < 0)
		player = players.getFrame( ++cursor );
		if(cursor >= players.getSize() ) {
			// no player left to check
			ranges[rangeCount-1][0] = minY;
			ranges[rangeCount-1][1] = maxY;
			return bestX;
		}
		int currentX = getY();
		do {
			if( (player != null) &&
				( (player.getType() ==
				0)
				|| (player.getType() ==
				1) ) ) {
				if(player.getRight() >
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
						player,oldBot,oldTop,
						rangeCount2);
					}
					if(rangeCount2 <= 0)
						return currentX;
					// compare new ranges..
					// ..to current position
					int[][] temp = scratchRanges;
					scratchRanges = ranges;
					ranges = temp;
					rangeCount = rangeCount2;
					currentX = player.getRight();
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
			player = players.getFrame(
			++ cursor);
		} while( cursor < players.getSize() );
		ranges[rangeCount-1][0] = minY;
		ranges[rangeCount-1][1] = maxY;
		return currentX;
	}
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
		if( (top < oldBot) &&
			( bot > oldTop) ) {
			// player is blocking gap, so..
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
	public final void restorePosition() {
		setY(savedX);
		setX(savedY);
		if(possession != null) {
			possession.setY(savedX);
			possession.setX(savedY);
		}
	}
	public final void reset() {
		setSpeed(0);
		setAngle(0);
		pauseTimer = 1000;
	}
	public final boolean isPaused() {
		return pauseTimer > 0;
	}
	public final void startHold() {
		holdTimer = 5000;
		speedTween.setMax(getShotPower());
		speedTween.setSpeed( getSprintSpeed());
	}
	public final boolean isHoldTimerActive() {
		return (holdTimer > 0);
	}
	public final void takePossession(Sprite
	ball, int passDelay) {
		carryTimer = passDelay;
		passTimer = passDelay;
		if(possession != ball) {
			setY( ball.getY() );
			setX( ball.getX() );
		}
		possession = ball;
	}
	public final void releaseBall() {
		possession = null;
	}
	public final Sprite getPossession() {
		return possession;
	}
	public final int getRunSpeed() {
		return RaceView.speedLevels[
		attributes[0]];
	}
	public final int getTurnRate() {
		return RaceView.turnLevels[
		attributes[2]];
	}
	public final int getDeceleration() {
		return RaceView.gripLevels[
		attributes[0]];
	}
	public final int getShotPower() {
		return RaceView.maxSpeedLevels[
		attributes[0]];
	}
	public final int getWalkSpeed() {
		return RaceView.accelerationLevels[
		attributes[1]];
	}
	public final int getSprintSpeed() {
		return RaceView.boostLevels[
		attributes[1]];
	}
	public final int getSpeed() {
		return speedTween.getValue();
	}
	public final void setShooting(
	boolean shooting) {
		this.shooting = shooting;
	}
	public final void applyCommand
	(int command) {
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
		switch(RaceCanvas.toGameAction(command,true)) {
		case 0:
			disableTracking();
			if( RaceCanvas.settingA ==
			0)
			stopMoving();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if( RaceCanvas.settingA ==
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
