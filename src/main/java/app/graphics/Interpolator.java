/*
 * Moves an integer value at a signed rate per 1024 ms of accumulated time, clamping to min and max
 * unless wrap is set. Callers add elapsed milliseconds, then call update.
 */
package app.graphics;

public class Interpolator {
	
	int last = -1;
	int value;
	int min,max;
	public int speed;
	int delta, shift = 10;
	private boolean wrap = false, paused = false, fixedStep = true;
	private int elapsed = 0;
	
	// sets the interpolator max
	public final void setMax(int maximum) {
		max = maximum;
	}
	// enables/disables wrap (default=false)
	public final void setWrap(boolean enabled) {
		wrap = enabled;
	}
	public Interpolator(int start, int speed,
    int minimum, int maximum) {
		value = start;
		this.speed = speed;
		max = maximum;
		min = minimum;
	}
	// sets interpolation speed
	public final void setSpeed(int newSpeed) {
		speed = newSpeed;
	}
	// adds Elapsed time (ms)
	public final void addElapsed(int ms) {
		elapsed += ms;
	}
	// updates interpolator based on Elapsed time
	public final int update() {
		if(!paused) {
		if(last == -1 || speed == 0) 
			last = getElapsed();
		else {
			
			int dt = getElapsed()-last;
			// Example: speed 3 and 400 ms give delta 1200>>10 = 1, and last advances by 1024/3 =
			// 341 ms, carrying 59 ms to the next update; with 100 ms delta is 0 and no time is
			// consumed.
			delta = (dt*speed)>>shift;
			int value2 = value;
			value += delta;
			
			if(value > max) {
				
				if(wrap) {
					if(max != min) value = ((value-min)%(max-min))+min-1;
				}
				else if(value2 > max) value = value2; 
				else value = max; 
				
			}
				
			if(value < min) {
				
				if(value2 < min)value = value2;
				else value = min;
			
			}
				

			if(fixedStep) 
				last += ((delta<<shift)/speed);
			else 
				last += dt;
			
	
		}}
		return value;
			
	}
	private int getElapsed() {
		return elapsed;
	}
	public final int getValue() {
		return value;
	}
	public final void setValue(int value) {
		this.value = value;
	}
	
}
