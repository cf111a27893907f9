/*
 * Keeps the last depth values in a ring buffer and returns their mean on each call to average;
 * e.g. depth 3 fed 3, 6, 9 gives 6, then 12 overwrites the oldest value to give 9.
 */
package nl.welnotix.sportscoach;

public class FloatAverager {
	float[] floatArray;
	int filled;
	int size;
	int index;
	
	public FloatAverager(int depth) {
		try {
			if(depth <= 0) {
				throw new IllegalArgumentException("Depth");
			}
			floatArray = new float[depth];
			size = depth;
			filled = 0;
			index = 0;
		} catch (IllegalArgumentException e) {
			System.out.println("Illegal averager depth");
			e.printStackTrace();
		}
	}

	public float average(float newValue) {
		float ret = 0, mean = 0;
		
		if(filled < size) {
			filled++;
		}
		floatArray[index++] = newValue;
		if(index >= size) {
			index = 0;
		}
			
		for (int i=0; i<filled;i++) {
			ret += floatArray[i];
		} 
		
		mean = ret/filled;
		
		return mean; 
	}

	public void clear() {
		filled = 0;
		index = 0;
	}
	
	/**
	 * Restarts the history from this one value.
	 */
	public float set(float value) {
		filled = 1;
		index = 1 % size;
		floatArray[0] = value;
		return value;
	}
}
