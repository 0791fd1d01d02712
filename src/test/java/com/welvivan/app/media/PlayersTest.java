/*
 * Plays audio, video and live streams by tapping through the app, then checks the players' state.
 * That state is the static MediaPlayer in ActAudioPlayer.urlMediaPlayer, ServerAudioInfo's current
 * URL and playing flag, VideoView shadows and which controls show. Robolectric's ShadowMediaPlayer
 * simulates playback, so tests register media info or exceptions for a DataSource before the
 * screen that prepares it opens. TestServer.clock sets the time of day for the tests that depend
 * on the schedule, and tidy clears it after every test. Waits go through host.until with a limit
 * in milliseconds.
 */
package com.welvivan.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvivan.app.R;
import com.welvivan.test.Host;
import com.welvivan.test.TestServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The players, opened by tapping through the app on the stand-in's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	/**
	 * Both URLs name the same file and differ only in the stream query, which is how the app's
	 * choice of stream is told apart.
	 */
	private static final String SONG = "http://www.mediahub.example/files/tone.wav?stream=song";
	private static final String FM = "http://www.mediahub.example/files/tone.wav?stream=fm";

	@After
	public void tidy() {
		// Clears the clock with null after every test, so a time set by one test never reaches the
		// next.
		TestServer.clock(null);
	}

	/** Whether a thread of the video player runs (its cue ticks). */
	private static boolean cueThread() {
		// Scans every live thread's stack for a frame of ActVideoPlayer. startsWith also matches
		// its inner classes, whose names add a $ suffix.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith(ActVideoPlayer.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(Host host, int id) {
		// Reads from the screen on top at the call, so the lambdas polling it follow screen
		// changes.
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void audioPlayerPausesResumesSeeksInItsBufferAndKeepsPlayingBehindTheScreens() {
		Host host = Host.start().tap("Music").tap("Music Box").tap("Sea shanty").tap(R.id.left_playButton);
		host.top(ActAudioPlayer.class);
		// urlMediaPlayer is static, so the same player can still be checked after its screen
		// closes.
		MediaPlayer player = ActAudioPlayer.urlMediaPlayer;
		assertTrue(host.texts().contains("Sea shanty"));
		assertEquals(SONG, ServerAudioInfo.getInstance().getContentUrl());
		assertTrue(player.isPlaying());
		// btnPlayStop toggles: the first tap pauses and the second resumes the same player.
		host.tap(R.id.btnPlayStop);
		assertFalse(player.isPlaying());
		host.tap(R.id.btnPlayStop);
		assertTrue(player.isPlaying());

		// the seek bar hides itself, a tap shows it; half of the stream is buffered at once
		final SeekBar bar = (SeekBar) host.top().findViewById(R.id.seekBar);
		// A slide to 0.25 of the 60 s stream lands at 15 s, inside the buffered half.
		host.until(() -> !bar.isShown(), 5000).tap(R.id.audio_layout).slide(bar, 0.25f);
		// The 2 s tolerance covers playback between the slide and the read.
		assertEquals(15000, player.getCurrentPosition(), 2000);
		host.slide(bar, 0.75f);
		// 0.75 would be 45 s, past the 30 s buffered, so the position must stay under 20 s instead
		// of reaching 45 s.
		assertTrue(player.getCurrentPosition() < 20000);

		AudioManager audio = (AudioManager) host.top().getSystemService(Context.AUDIO_SERVICE);
		host.slide(host.top().findViewById(R.id.seekBarVolume), 0.8f);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(volume > 0);
		// The first tap mutes to 0. The second restores the level left by the slide, so the player
		// has to keep that level while muted.
		host.tap(R.id.btnVolume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.tap(R.id.btnVolume);
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the closed screen's bar is left alone while the player plays on
		host.back();
		assertTrue(player.isPlaying());
		// After back, the bar belongs to a closed screen. Its progress is taken once and must not
		// move while the player advances more than 2 s.
		int left = bar.getProgress();
		host.until(() -> player.getCurrentPosition() > left + 2000, 5000);
		assertEquals(left, bar.getProgress());
		host.menu("Now Playing").top(ActAudioPlayer.class);
		// Now Playing reopens the screen on the same player object rather than a new one.
		assertSame(player, ActAudioPlayer.urlMediaPlayer);
		assertTrue(host.texts().contains("Sea shanty"));
	}

	@Test
	public void storedAudioPlaysOnWithoutSeekingAndSeeksWhereTheUserSlides() {
		// The download button, confirmed with OK, stores the song under download/tone.wav in
		// external storage, the path registered below.
		Host host = Host.start().tap("Music").tap("Music Box").tap("Sea shanty").tap(R.id.left_downloadButton).tap("OK");
		// the decoder plays the downloaded file as it plays the stream
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/download/tone.wav"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Downloads lists the stored file as item 0, and that file is what plays, not SONG.
		host.back().tap("More").tap("Downloads").item(0).tap(R.id.left_playButton).top(ActAudioPlayer.class);
		MediaPlayer player = ActAudioPlayer.urlMediaPlayer;
		final SeekBar bar = (SeekBar) host.top().findViewById(R.id.seekBar);
		// Half of the 60 s file is 30 s. The whole file can be sought, unlike the half-buffered
		// stream.
		host.until(() -> !bar.isShown(), 5000).tap(R.id.audio_layout).slide(bar, 0.5f);
		assertEquals(30000, player.getCurrentPosition(), 2000);

		// the bar follows the playing file without seeking it
		int[] seeks = {0};
		// The one-element array lets the lambda count seek completions; any seek issued while the
		// bar updates would raise it.
		player.setOnSeekCompleteListener(mp -> seeks[0]++);
		// Waits for more than 3 s of playback past the seek, so the bar has updated several times.
		host.until(() -> player.getCurrentPosition() > 33000, 6000);
		assertEquals(0, seeks[0]);
	}

	@Test
	public void videoPlayerDownloadsTheSubtitlesAndShowsEachCueAtItsTime() {
		Host host = Host.start().tap("News").tap("Daily Brief").tap("Harbour report").tap(R.id.left_playButton);
		// The subtitle question appears as a dialog before the player.
		assertEquals("Download the subtitles?", host.texts().get(0));
		// the cue ticks never let the screen settle: wait for what is awaited instead
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final VideoView video = (VideoView) host.top(ActVideoPlayer.class).findViewById(R.id.videoplayer);
		// The playing state and the first cue must hold together. The 10 s limit covers the
		// download and the prepare.
		host.until(() -> video.isPlaying() && "Welcome to the harbour report.".equals(text(host, R.id.subtitle)), 10000);
		assertEquals(Host.MEDIA_URL, shadowOf(video).getVideoURIString());

		video.seekTo(2000);	// the user moves the player's bar to 0:02
		host.until(() -> "Ships come in at dawn.".equals(text(host, R.id.subtitle)), 2000);
		video.seekTo(5000);	// past the last cue, which clears the line
		// The cleared line holds a single no-break space rather than an empty string.
		host.until(() -> "\u00a0".equals(text(host, R.id.subtitle)), 2000);

		// closing the player ends its cue ticks
		host.back().until(() -> !cueThread(), 2000);
	}

	@Test
	public void videoPlayerStopsTheServerAudioWhenTheStreamTellsItsSizeOnlyOnceItPlays() throws IOException {
		Host.start().tap("Music").tap("Music Box").tap("Sea shanty").tap(R.id.left_playButton).top(ActAudioPlayer.class);
		// The song must be playing first, so the test can see the video player stop it.
		assertTrue(ServerAudioInfo.isPlaying());
		// the host's decoder knows every video's size at once: this stream is prepared at 0x0
		ActVideoPlayer player = Robolectric.buildActivity(ActVideoPlayer.class, new Intent().putExtra(ActVideoPlayer.URL, Host.MEDIA_URL)).setup().get();
		MediaPlayer stream = new MediaPlayer();
		stream.setDataSource(Host.MEDIA_URL);
		stream.prepare();
		// The calls follow playback order: prepared first at 0x0, then a size of 320x240, after
		// which ServerAudioInfo must no longer be playing.
		player.onPrepared(stream);
		player.onVideoSizeChanged(stream, 320, 240);
		assertFalse(ServerAudioInfo.isPlaying());
	}

	@Test
	public void videoPlayerShowsTheCopyrightImageForAProgrammeBlockedOnMobile() {
		// Two scrolls bring the Stadium camera row into view.
		Host host = Host.start().scroll().scroll().tap("Stadium camera").tap(R.id.center_playButton);
		ActVideoPlayer player = host.top(ActVideoPlayer.class);
		assertTrue(player.findViewById(R.id.copyright_image).isShown());
		assertFalse(player.findViewById(R.id.videoplayer).isShown());
	}

	@Test
	public void videoPlayerAlertsWhenTheStreamFails() {
		Host host = Host.start().tap("Music").tap("Music Box").tap("Studio session");
		// Registered before the tap, so the prepare that the tap starts fails with this exception.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Host.MEDIA_URL), new IOException("stream gone"));
		host.tap(R.id.left_playButton).top(ActVideoPlayer.class);
		assertEquals("This video cannot be played.", host.texts().get(0));
		// OK closes the player and returns to the video's detail screen.
		host.tap("OK").top(com.welvivan.app.content.ActDetailVideo.class);
	}

	@Test
	public void liveAudioComesFromEachSenderAndMovesToTheNextProgrammeAtNoon() {
		// Three seconds before noon, so the programme on air changes during the test.
		TestServer.clock("11:59:57");
		Host host = Host.start();
		// the FM stream stalls for half a second at 0:01
		ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// The stall starts 1 s into the stream and lasts 0.5 s.
		stalling.scheduleBufferUnderrunAtOffset(1000, 500);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FM), stalling);
		host.tap("Live").tap("Harbour FM");
		host.top(ActLiveAudioPlayer.class);
		assertEquals(FM, ServerAudioInfo.getInstance().getContentUrl());
		assertTrue(ServerAudioInfo.isPlaying());
		assertTrue(host.texts().contains("Harbour FM studio"));
		// the detail panel shows the programme on air, then the next one when it ends
		host.until(() -> "FM Day".equals(text(host, R.id.textCtName)), 5000);
		assertTrue(host.top().findViewById(R.id.imgSchedule).isShown());
		assertEquals("08:00 ~ 12:00", text(host, R.id.textDate));
		host.until(() -> "FM Noon".equals(text(host, R.id.textCtName)), 5000);
		assertEquals("12:00 ~ 16:00", text(host, R.id.textDate));
		// after the stall it played on
		host.until(() -> ActAudioPlayer.urlMediaPlayer.getCurrentPosition() > 3000, 5000);

		// back behind the screens, "Now Playing" returns to it
		host.back().menu("Now Playing").top(ActLiveAudioPlayer.class);
		assertTrue(host.texts().contains("Harbour FM studio"));
		assertTrue(ServerAudioInfo.isPlaying());

		// Radio switches the live player to another sender, and the screen on top is still
		// ActLiveAudioPlayer.
		host.tap("Radio").top(ActLiveAudioPlayer.class);
		assertTrue(host.texts().contains("Alveto Radio live"));
		// Reopening Harbour FM from the timeline switches the stream back to FM.
		host.tap("Timeline").tap("Harbour FM studio").top(ActLiveAudioPlayer.class);
		assertTrue(host.texts().contains("Harbour FM studio"));
		assertEquals(FM, ServerAudioInfo.getInstance().getContentUrl());
	}

	@Test
	public void liveVideoPlaysOnAirWithItsControlsAndScheduleAndFillsTheScreenInLandscape() {
		Host host = Host.start().tap("Live").tap("Alveto TV");
		final ActLiveVideoPlayer player = host.top(ActLiveVideoPlayer.class);
		final VideoView video = (VideoView) player.findViewById(R.id.videoplayer);
		assertTrue(video.isPlaying());
		assertEquals(Host.MEDIA_URL, shadowOf(video).getVideoURIString());
		View control = player.findViewById(R.id.layoutControl);
		// The controls hide on their own, and a tap on the video area brings them back.
		host.until(() -> !control.isShown(), 5000).tap(R.id.layoutVideo);
		assertTrue(control.isShown());
		host.tap(R.id.btnPlayStop);
		assertFalse(video.isPlaying());
		host.tap(R.id.btnPlayStop);
		assertTrue(video.isPlaying());
		// btnSchedule is not shown at once, so the test waits for it.
		host.until(() -> player.findViewById(R.id.btnSchedule).isShown(), 5000);

		host.rotate(Configuration.ORIENTATION_LANDSCAPE);
		// Landscape sets FLAG_FULLSCREEN on the window and hides both the schedule button and the
		// detail fragment. Portrait brings the button back.
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(player.findViewById(R.id.btnSchedule).isShown());
		assertFalse(player.findViewById(R.id.fragment_detail_contents).isShown());
		host.rotate(Configuration.ORIENTATION_PORTRAIT);
		assertTrue(player.findViewById(R.id.btnSchedule).isShown());

		// Cup final live is off air, so its screen shows the thumbnail and leaves the video
		// stopped.
		host.tap("Timeline").tap("Cup final live");
		ActLiveVideoPlayer offAir = host.top(ActLiveVideoPlayer.class);
		assertTrue(offAir.findViewById(R.id.imgThumbnail).isShown());
		assertFalse(((VideoView) offAir.findViewById(R.id.videoplayer)).isPlaying());
	}

	@Test
	public void schedulePopupListsTheDayWithTheOnAirProgrammeFirstAndStepsDays() {
		// 09:00 falls within the 07:00 to 12:00 programme.
		TestServer.clock("09:00:00");
		Host host = Host.start().tap("Live").tap("Alveto TV");
		host.until(() -> host.top().findViewById(R.id.btnSchedule).isShown(), 5000).tap(R.id.btnSchedule);
		host.top(TransparentScheduleDialog.class);
		SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
		// 24 * 3600 * 1000 is 86,400,000, small enough to fit in int before it widens to long.
		long now = System.currentTimeMillis(), oneDay = 24 * 3600 * 1000;
		// The first nine texts are the date, the programme on air repeated at the top, and then
		// the day's list from midnight.
		assertEquals(Arrays.asList(day.format(new Date(now)), "07:00 ~ 12:00", "Good Morning Alveto", "00:00 ~ 07:00", "Night Loop",
				"07:00 ~ 12:00", "Good Morning Alveto", "12:00 ~ 18:00", "Afternoon Films"), host.texts().subList(0, 9));
		// The list is the first child of the layout_sheduleList container.
		ListView list = (ListView) ((ViewGroup) host.top().findViewById(R.id.layout_sheduleList)).getChildAt(0);
		// Rows 0 and 2, the top entry and the same programme in its place, show imgNow. The 00:00
		// row 1 does not.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgNow).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imgNow).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imgNow).getVisibility());

		// another day lists its own programmes only
		host.tap(R.id.SbtnRight);
		assertEquals(Arrays.asList(day.format(new Date(now + oneDay)), "00:00 ~ 07:00", "Night Loop"), host.texts().subList(0, 3));
		assertTrue(host.texts().contains("Evening News and Talk"));
		// Two taps left go from tomorrow, past today, to yesterday.
		host.tap(R.id.SbtnLeft).tap(R.id.SbtnLeft);
		assertEquals(Arrays.asList(day.format(new Date(now - oneDay)), "00:00 ~ 07:00", "Night Loop"), host.texts().subList(0, 3));
		assertTrue(host.texts().contains("Evening News and Talk"));
		host.tap(R.id.popupClose).top(ActLiveVideoPlayer.class);
	}
}
