/*
 * Plays the device's mp3 files in random order through one MediaPlayer and reports state changes
 * and titles to a listener. A background task queries the media store, shuffles the results and
 * publishes them as a static queue. Each new song is taken from the front of that queue, and when
 * the queue empties the loader runs again. toggle and next drive a small stopped, started and
 * paused state machine, and a finished song starts the next one.
 */
package nl.welnotix.sportscoach;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class Music {
	interface MusicListener{
		void OnMusicState(int musicState);
		void OnMusicTitle(String title);
	}
	
	private Context context;
	
	private MediaPlayer mMediaPlayer;
	private MusicListener musicListener;
	
	/**
	 * Static, so the queue is shared by all instances; each song is consumed by remove(0). The
	 * loader fills a list of its own and sets it here only when it is complete.
	 */
	private static volatile ArrayList<genericSongClass> songs = null;
	
	private class genericSongClass{
		String songTitle = "";
		String songArtist = "";
		String songData = "";
	}
	
	/**
	 * State values reported to the listener through OnMusicState.
	 */
	static final int MUSIC_STOPPED = 0, MUSIC_STARTED = 1, MUSIC_PAUSED = 2;
	private int musicState;
	
	public Music(Context context, MusicListener listener){
		this.context = context;
		
		musicListener = listener;
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mMediaPlayer) {
				mMediaPlayer.start();
			}
		});

		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reset returns the player to the idle state that setDataSource requires before
				// the next song is loaded.
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				MusicNewSong();
			}
		});

		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				System.out.println("=======In on Error======Media Player====" + mp + "====="
						+ "what====" + what + "====extra====" + extra);
				return false;
			}
		});
		
		SongsLoaderTask loader = new SongsLoaderTask();
		loader.execute();
	}
	
	public boolean isPlaying(){
		return mMediaPlayer.isPlaying();
	}
	
	/**
	 * Pauses a playing song, resumes a paused one, and otherwise starts a fresh song; in the
	 * started state with nothing playing the player is reset first.
	 */
	public void toggle(){
		switch(musicState){
			case MUSIC_STOPPED:
				MusicNewSong();
				break;
				
			case MUSIC_STARTED:
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.pause();
					musicState = MUSIC_PAUSED;
					musicListener.OnMusicState(musicState);
				}else{
					mMediaPlayer.reset();
					MusicNewSong();
				}
				break;
				
			case MUSIC_PAUSED:
				mMediaPlayer.start();
				musicState = MUSIC_STARTED;
				musicListener.OnMusicState(musicState);
				break;
		
		}
	}
	
	/**
	 * Lowers the volume to 30% instead of pausing; silentResume restores full volume.
	 */
	public void silentPause(){
		mMediaPlayer.setVolume(0.3f, 0.3f);
	}
	
	public void silentResume(){
		mMediaPlayer.setVolume(1.0f, 1.0f);
	}
	
	/**
	 * Skips to a new song; in the started and paused states the player is reset first so that a
	 * new data source can be set.
	 */
	public void next(){
		switch(musicState){
			case MUSIC_STOPPED:
				MusicNewSong();
				break;

			case MUSIC_STARTED:
				mMediaPlayer.reset();
				MusicNewSong();
				break;
				
			case MUSIC_PAUSED:
				mMediaPlayer.reset();
				MusicNewSong();
				break;
		}
	}

	public void close(){
		if(mMediaPlayer != null){
			mMediaPlayer.release();
		}
	}
	
	/**
	 * Takes the next song off the shared queue and prepares it synchronously, and the prepared
	 * listener starts playback. With an empty or still-loading queue it reports stopped and a
	 * no-songs title instead. Errors while loading a song are only printed, and the state is still
	 * reported as started.
	 */
	private void MusicNewSong(){
		if(songs == null || songs.isEmpty()){
			musicState = MUSIC_STOPPED;
			musicListener.OnMusicState(musicState);
			musicListener.OnMusicTitle(context.getString(R.string.nosongsfound));
		}else{
			genericSongClass song = songs.remove(0);
			try{
				mMediaPlayer.setDataSource(song.songData);
				mMediaPlayer.prepare();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(SecurityException se){
				se.printStackTrace();
			}catch(IllegalStateException se){
				se.printStackTrace();
			}catch(IOException se){
				se.printStackTrace();
			}

			// The shown title is the display name up to its first dot, e.g. "Song.mp3" shows
			// "Song".
			String[] songNameSplit = song.songTitle.split("\\.");
		
			musicState = MUSIC_STARTED;
			musicListener.OnMusicState(musicState);
			musicListener.OnMusicTitle(songNameSplit[0]);
			
			// Refills the queue once its last song is taken.
			if(songs.isEmpty()){
				SongsLoaderTask loader = new SongsLoaderTask();
				loader.execute();
			}
		}
	}
	
	class SongsLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Clearing the queue here makes MusicNewSong report no songs until loading finishes.
			songs = null;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Cursor cursor = null;

			// Get All the songs
			try {
				Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				final String[] projection = {
						MediaStore.Audio.AudioColumns.DISPLAY_NAME,
						MediaStore.Audio.AudioColumns.ARTIST,
						MediaStore.Audio.AudioColumns.DATA };
				String selection = MediaStore.Audio.AudioColumns.IS_MUSIC
						+ " != 0";

				cursor = context.getContentResolver().query(musicUri,
						projection, selection, null,
						MediaStore.Audio.AudioColumns.TITLE + " COLLATE LOCALIZED ASC");

				if (cursor != null) {
					ArrayList<genericSongClass> loaded = new ArrayList<genericSongClass>(cursor.getCount());
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// A song without a display name has no mp3 extension either.
						String[] songTitleSplit = cursor.isNull(0) ? new String[0] : cursor.getString(0).split("\\.");
						// Keeps names whose second dot-separated part is exactly mp3, e.g.
						// "track.mp3"; "a.b.mp3" splits into a, b, mp3 and is skipped.
						if(songTitleSplit.length > 1){
							if(songTitleSplit[1].compareTo("mp3") == 0){
								genericSongClass song = new genericSongClass();
								song.songTitle = cursor.getString(0);
								song.songArtist = cursor.getString(1);
								song.songData = cursor.getString(2);
								loaded.add(song);
							}
						}
						cursor.moveToNext();
					}
					Collections.shuffle(loaded);
					// Published only after shuffling, so readers see either null or the complete
					// list.
					songs = loaded;
				}
			} catch (Exception e) {
				// On any query failure songs stays null, and playing then reports no songs.
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
}
