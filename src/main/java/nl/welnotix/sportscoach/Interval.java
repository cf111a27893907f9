/*
 * Holds fixed interval training schemes, each a list of minutes alternating active and rest
 * blocks, and finds which block a given elapsed minute falls in. Scheme 0 is empty, so its total
 * time is 0 and it never yields a block.
 */
package nl.welnotix.sportscoach;

public class Interval {
	public final int maxTotalTime = 40;
	public final int maxBlockSize = 20;
	int[][] schemes;

	public class IntervalBlock {
		int number;
		int timeLeftInBlock;
		boolean active;
	}

	public int getNumberOfSchemes(){
		return schemes.length;
	}
	
	public int getSchemeTime(int index){
		int t = 0;
		
		int[] scheme = schemes[index];
		for(int i=0;i < scheme.length;i++){
			t += scheme[i];
		}
		return t;
	}
	
	/**
	 * Largest total over all schemes, found by summing each one through getSchemeTime.
	 */
	public int getMaxSchemeTime(){
		int t = 0;
		
		int nrSchemes = schemes.length; 
		for(int i=0;i < nrSchemes;i++){
			int st = getSchemeTime(i);
			if(st > t)
				t = st;
		}
		return t;
	}
	
	/**
	 * Unlike getSchemeTime, this returns null instead of throwing for an index out of range.
	 */
	public int[] getScheme(int index){
		if(index >= 0 && index < schemes.length)
			return schemes[index];
		else
			return null;
	}

	public Interval() {
		// Each scheme alternates active and rest block lengths in minutes
		schemes = new int[][] { 
				{},									// Dont care
				{1,1,1,1,2,2,2,2,3,2},
				{1,1,1,1,2,2,3,3,3,2},
				{1,1,2,2,2,2,3,3,3,2},
				{1,1,2,2,3,3,3,3,3,2},
				{2,1,2,1,2,1,2,1,2,1,2,1,2,1,2,1},
 				{1,1,2,2,3,3,4,3,5,2},
 				{2,2,3,2,4,2,5,3,5,2},		
 				{2,2,3,2,5,2,6,2,6,2},
 				{2,2,4,2,5,2,6,2,7,2},
 				{5,2,6,2,7,2,8,2},
 				{7,1,7,1,8,2,8,2},
				{10,2,12,2,10,2},
				{10,2,12,2,12,2},
				{15,2,15,2},
				{12,2,20,2},
				{16,2,20,2},
				};
	}

	/**
	 * Walks the running total until it passes minute; e.g. scheme 1 at minute 4 sums 1,1,1,1,2 to
	 * 6, giving block 4 with 2 minutes left, active. Returns null once minute reaches the scheme's
	 * total.
	 */
	public IntervalBlock getCurrentSchemeBlock(int schemeNr, int minute) {
		int totalTijd = 0;
		IntervalBlock currentIntervalBlock = null;
		int[] scheme = schemes[schemeNr];

		int i = 0;
		while (i < scheme.length && totalTijd <= minute) {
			totalTijd += scheme[i];
			i++;
		}

		if (totalTijd > minute && i > 0) {
			currentIntervalBlock = new IntervalBlock();
			currentIntervalBlock.number = i - 1;
			currentIntervalBlock.timeLeftInBlock = totalTijd - minute;

			// Blocks at even positions are the active ones
			currentIntervalBlock.active = (i % 2) != 0;
		}
		return currentIntervalBlock;
	}

	public void print(){
		System.out.println("Num schemes = " + schemes.length);
		for(int j = 0; j < schemes.length;j++){
    		int[] myIntervals = schemes[j];
    		int totalTime = 0;
    		for(int i=0;i<myIntervals.length;i++){totalTime += myIntervals[i];}
    		System.out.println("Scheme " + j + " = " + myIntervals.length + ", length = " + totalTime);	
    	}			
	}
}
