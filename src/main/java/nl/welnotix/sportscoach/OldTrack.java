/*
 * Reads a track saved in an older format: a Base64 string that decodes to a gzip stream holding a
 * Java-serialized list of TrackPoint objects. A null string, or any of the caught failures, leaves
 * the point list empty, and each failure is printed.
 */
package nl.welnotix.sportscoach;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class OldTrack {

	private ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

	@SuppressWarnings("unchecked")
	public OldTrack(String trackString) {

		if (trackString == null) {
			trackPoints.clear();
		}
		else {
			try {
				byte[] data = Base64.decode(trackString);

				ByteArrayInputStream is = new ByteArrayInputStream(data);
				// The second argument is the gzip read buffer size in bytes.
				GZIPInputStream gis = new GZIPInputStream(is, 32);
				ObjectInputStream ois = new ObjectInputStream(gis);

				// The cast is unchecked; element types are not verified here.
				trackPoints = (ArrayList<TrackPoint>) ois.readObject();

				ois.close();
				gis.close();
				is.close();

			} catch (Base64DecoderException e) {
				System.out.println("Base64 decoder exception");
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				System.out.println("Stream corrupted exception");
				e.printStackTrace();
			}
			catch (IOException e) {
				System.out.println("IO exception");
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				System.out.println("ClassNotFound exception");
				e.printStackTrace();
			}
		}

	}

	public ArrayList<TrackPoint> getTrackPoints() {
		return trackPoints;
	}

}
