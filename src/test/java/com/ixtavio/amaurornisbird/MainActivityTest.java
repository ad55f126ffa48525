/*
 * Exercises MainActivity under Robolectric through what a user can do: choose a sound, play it
 * once or on repeat, stop it, change the volume, leave with the back key and save a sound as the
 * ringtone. Each test begins from an activity that start() has taken to the resumed state. The
 * tests act through click and answer, which drain the main looper so that posted work and dialog
 * callbacks have run before any assertion. They then check views, the recorded media players,
 * toasts, content-resolver inserts and system settings.
 */
package com.ixtavio.amaurornisbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /**
    * Filled by the create listener registered in start(), so tests reach a sound's player by its
    * position in this list.
    */
   private final List<MediaPlayer> players = new ArrayList<>();
   private ActivityController<MainActivity> controller;
   private MainActivity activity;

   @Before
   public void start() {
      // Robolectric decodes no media: each sound lasts a second, and each player is kept in
      // creation order (nok1, nok2, nok3, mix).
      ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
      // The media hooks must be registered before setup(), so that every player the activity
      // creates from here on lasts one second and is recorded.
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
   }

   private View view(int id) {
      return activity.findViewById(id);
   }

   private void click(int id) {
      view(id).performClick();
      // Runs everything queued on the main looper, so changes the click posted are visible before
      // the caller asserts.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void answer(int button) {
      // Acts on the most recently shown dialog, so it must follow the action that opened one; with
      // no such dialog, getButton cannot be reached and the test fails.
      ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * The resting state that tests expect at launch, after stop and after a single play ends: play
    * and the repeat box enabled, stop and ringtone disabled, no volume controls, every sound
    * selectable.
    */
   private void assertFirstScreen() {
      assertTrue(view(R.id.button1).isEnabled());
      assertFalse(view(R.id.button2).isEnabled());
      assertFalse(view(R.id.btnRingtone).isEnabled());
      assertTrue(view(R.id.chkRepeat).isEnabled());
      assertEquals(View.GONE, view(R.id.seekbarVolume).getVisibility());
      assertEquals(View.GONE, view(R.id.imageVolume).getVisibility());
      for (int id : new int[] { R.id.nok1, R.id.nok2, R.id.nok3, R.id.nok4 }) {
         assertTrue(view(id).isEnabled());
      }
   }

   @Test
   public void startsOnTheFirstScreenWithTheAssetFonts() {
      assertNotNull(view(R.id.DreamAdView));
      for (int id : new int[] { R.id.txtHeader, R.id.txtNok1, R.id.txtNok2, R.id.txtNok3, R.id.txtNok4 }) {
         assertNotNull(view(id));
      }
      assertFirstScreen();
      Typeface header = ((TextView) view(R.id.txtHeader)).getTypeface();
      // Robolectric's typeface shadow keeps the family name it was built from, which shows that
      // the header uses the font file from assets.
      assertEquals("FONTNONGNAM.TTF", shadowOf(header).getFontDescription().getFamilyName());
   }

   @Test
   public void optionsMenuHoldsSettingsAndConsumesIt() {
      RoboMenu menu = new RoboMenu(activity);
      assertTrue(activity.onCreateOptionsMenu(menu));
      assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
   }

   @Test
   public void backAsksBeforeExiting() {
      // A sound is played first so that a live player exists for destroy() to release.
      click(R.id.nok1);
      click(R.id.button1);
      activity.onBackPressed();
      answer(AlertDialog.BUTTON_NEGATIVE);
      // The negative answer only closes the dialog, so the activity keeps running.
      assertFalse(activity.isFinishing());
      activity.onBackPressed();
      answer(AlertDialog.BUTTON_POSITIVE);
      assertTrue(activity.isFinishing());
      // A real player refuses stop() once released; this one is told to do the same.
      shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
      // With ASSERT set, calling stop() on the released player would fail the test, so reaching
      // END shows that destroy releases the player without that call.
      controller.destroy();
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
   }

   @Test
   public void choosingASoundClearsTheOthers() {
      // After three picks only the last one stays checked, so the four choices behave like a radio
      // group.
      click(R.id.nok1);
      click(R.id.nok4);
      click(R.id.nok3);
      assertTrue(((CompoundButton) view(R.id.nok3)).isChecked());
      for (int id : new int[] { R.id.nok1, R.id.nok2, R.id.nok4 }) {
         assertFalse(((CompoundButton) view(id)).isChecked());
      }
   }

   @Test
   public void playingOnceLocksTheControlsUntilTheSoundEnds() {
      click(R.id.nok2);
      click(R.id.button1);
      assertTrue(players.get(1).isPlaying());
      assertTrue(view(R.id.button2).isEnabled());
      assertTrue(view(R.id.btnRingtone).isEnabled());
      assertFalse(view(R.id.button1).isEnabled());
      assertFalse(view(R.id.chkRepeat).isEnabled());
      assertTrue(view(R.id.nok2).isEnabled());
      // While a sound plays, only the chosen sound stays enabled and the others are locked.
      assertFalse(view(R.id.nok1).isEnabled() || view(R.id.nok3).isEnabled() || view(R.id.nok4).isEnabled());
      assertTrue(view(R.id.seekbarVolume).isShown());
      assertTrue(view(R.id.imageVolume).isShown());
      // Two seconds is past the one-second length set in start(), so the completion callback has
      // fired and restored the resting state.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertFirstScreen();
   }

   @Test
   public void playingOnRepeatLoopsUntilStopped() {
      click(R.id.chkRepeat);
      click(R.id.nok4);
      click(R.id.button1);
      // Five seconds covers five lengths of the sound, so it can only still be playing because it
      // loops.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      assertTrue(players.get(3).isLooping());
      assertTrue(players.get(3).isPlaying());
      assertTrue(view(R.id.button2).isEnabled());
      // Leaving the screen any other way, as a rotation does, releases the players too.
      controller.destroy();
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
   }

   @Test
   public void playWithNoSoundChosenOnlyAsks() {
      // Play is pressed twice with nothing chosen. Each press only raises the prompt toast, and
      // every player ends up released.
      click(R.id.button1);
      click(R.id.button1);
      assertEquals("กรุณาเลือกแบบเสียงด้วยค่ะ!", ShadowToast.getTextOfLatestToast());
      for (MediaPlayer player : players) {
         assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      }
      assertFirstScreen();
   }

   @Test
   public void stopResetsTheScreenAndReleasesThePlayers() {
      click(R.id.nok1);
      click(R.id.button1);
      click(R.id.button2);
      assertFirstScreen();
      // One play creates exactly four players, and stop leaves all of them in END, not just the
      // one that played.
      assertEquals(4, players.size());
      for (MediaPlayer player : players) {
         assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      }
   }

   @Test
   public void volumeBarSetsTheMusicVolume() {
      AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      SeekBar bar = (SeekBar) view(R.id.seekbarVolume);
      // The bar's range equals the music stream's steps, so a progress value of n sets volume n
      // directly.
      assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
      bar.setProgress(bar.getMax());
      assertEquals(bar.getProgress(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
   }

   // The ringtone tests play the second sound, press the ringtone button and answer the dialog,
   // with blocks of 4096 bytes: 1280 of them are exactly 5 MiB.
   private File setRingtone(int availableBlocks, int answer) {
      // Registering the stats before the clicks makes the free-space check in the ringtone path
      // see exactly availableBlocks free blocks.
      ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, availableBlocks, availableBlocks);
      click(R.id.nok2);
      click(R.id.button1);
      click(R.id.btnRingtone);
      answer(answer);
      // The path where a successful export leaves the copy; it exists only if the copy actually
      // ran.
      return new File(Environment.getExternalStorageDirectory(), "MyRingtone/Bird_style2.mp3");
   }

   @Test
   public void ringtoneIsCopiedRegisteredAndSetWithFiveMegabytesFree() throws Exception {
      shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(42);
      File file = setRingtone(1280, AlertDialog.BUTTON_POSITIVE);
      // The copy must match the raw nok2 resource byte for byte, which shows that the sound
      // chosen, not another, was written.
      assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/nok2.mp3")), Files.readAllBytes(file.toPath()));
      InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
      ContentValues values = insert.getContentValues();
      assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
      assertEquals(file.length(), (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
      assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
      // Robolectric's resolver hands back the row after the id set above.
      assertEquals(insert.getUri() + "/43",
            Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
      assertEquals("ตั้งเป็นเสียงริงโทนเรียบร้อยแล้วค่ะ!", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void ringtoneIsRefusedWithLessThanFiveMegabytesFree() {
      // 1279 blocks is 5,238,784 bytes, one block short of 5 MiB, so the save is refused before
      // anything is written or inserted.
      File file = setRingtone(1279, AlertDialog.BUTTON_POSITIVE);
      assertEquals("พื้นที่ไม่เพียงพอสำหรับเก็บไฟล์ริงโทนค่ะ", ShadowToast.getTextOfLatestToast());
      assertFalse(file.exists());
      assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
   }

   @Test
   public void ringtoneIsNotSetWhenItsFolderCannotBeMade() throws Exception {
      // A plain file named MyRingtone blocks creating the folder of that name; the export then
      // stops with no file, no insert and no toast.
      new File(Environment.getExternalStorageDirectory(), "MyRingtone").createNewFile();
      File file = setRingtone(1280, AlertDialog.BUTTON_POSITIVE);
      assertFalse(file.exists());
      assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
      assertNull(ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void answeringNoLeavesTheRingtoneAlone() {
      // Answering no copies nothing, inserts nothing and leaves the system ringtone setting unset.
      File file = setRingtone(1280, AlertDialog.BUTTON_NEGATIVE);
      assertFalse(file.exists());
      assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
      assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
   }
}
