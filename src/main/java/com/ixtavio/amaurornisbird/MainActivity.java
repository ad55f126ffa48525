/*
 * Plays one of four bundled bird-call recordings, picked with radio buttons, and can install the
 * picked one as the device ringtone. onCreate binds the views, loads an ad and fonts, and wires
 * the listeners. Play builds the MediaPlayers and starts the checked sound. resetPlaybackControls
 * is reached by stop, by natural completion, by an empty selection and by onDestroy; it releases
 * every player and restores the idle button states. The ringtone button runs setAsRingtone, which
 * checks free space and copies the raw resource out through saveResourceToStorage and
 * copyRawResource; registerRingtoneInMediaStore then records the file and makes it the default
 * ringtone.
 */
package com.ixtavio.amaurornisbird;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The index 0 to 3 of the checked radio button selects the same sound in rawResourceIds, fileNames
 * and the player fields, so these must stay in the same order.
 */
public class MainActivity extends AppCompatActivity {
   //Media player for each sequence play and stop
   private MediaPlayer mediaPlayerNok1, mediaPlayerNok2, mediaPlayerNok3, mediaPlayerNokMix;
   //Button for play, stop and ringtone and radio button for each sequence selected
   private Button playButton, stopButton, ringtoneButton;
   /**
    * At most one of these stays checked, because each click listener unchecks the other three.
    * While a sound plays, only the playing one stays enabled.
    */
   private RadioButton radioNok1, radioNok2, radioNok3, radioNok4;
   //seekbar for volume control for music
   private SeekBar volumeSeekBar = null;
   //system audio service, driven by the volume seekbar
   private AudioManager audioManager = null;
   /**
    * The checkbox is disabled during playback, so a change only takes effect at the next press of
    * play.
    */
   private CheckBox repeatCheckBox ;
   /**
    * Read when play is pressed: true makes the player loop, false installs a completion listener
    * that resets the controls.
    */
   private Boolean repeatEnabled = false ;
  
   /**
    * Parallel to fileNames: index 3, for example, pairs R.raw.nokmix with Bird_mix.mp3.
    */
   int rawResourceIds[] = { R.raw.nok1, R.raw.nok2, R.raw.nok3, R.raw.nokmix };
   /**
    * The bare names of the copies written under the MyRingtone folder of external storage.
    */
   String fileNames[] = { "Bird_style1.mp3", "Bird_style2.mp3", "Bird_style3.mp3", "Bird_mix.mp3" };
   /**
    * Shown together with volumeSeekBar during playback and hidden by resetPlaybackControls.
    */
   private ImageView volumeImage ;
  
   /**
    * The output file is created or truncated before the raw resource is opened.
    */
   private void copyRawResource(int resourceId, String targetFilePath) throws IOException {
      FileOutputStream outputStream = new FileOutputStream(targetFilePath);
      InputStream inputStream = getResources().openRawResource(resourceId);
      byte[] buffer = new byte[1024];
      int length;
      try {
         // read returns -1 at end of stream, which ends the loop. Each pass writes only the length
         // bytes actually read, so the last, shorter chunk is not padded out to 1024.
         while ((length = inputStream.read(buffer)) > 0) {
             outputStream.write(buffer, 0, length);
         }
     } finally {
         // The finally block closes both streams even when a read or write throws. The exception
         // still reaches saveResourceToStorage.
         inputStream.close();
         outputStream.close();
     }
   }
  
  
   private void setAsRingtone(int choice) {
      // Measures the volume that holds the MyRingtone folder, since that is where the copy will be
      // written.
      StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      //Free space in sd card storage
      long freeSpace = ((long) stat.getBlockSize() * stat.getAvailableBlocks()) / 1048576 ;
      // The free space is in whole mebibytes. For example, 4096-byte blocks × 2560 free blocks =
      // 10485760 bytes, which divided by 1048576 gives 10, so the copy goes ahead. Casting to long
      // before multiplying matters: 4096 × 1000000 blocks would overflow an int.
      if (freeSpace < 5) {
         Toast.makeText(getApplicationContext(), "พื้นที่ไม่เพียงพอสำหรับเก็บไฟล์ริงโทนค่ะ", Toast.LENGTH_SHORT).show();
      }
      else {
         String ringtonePath = Environment.getExternalStorageDirectory() + "/MyRingtone/" + fileNames[choice];
         File file = new File(ringtonePath);
         // An existing copy is reused, and the raw resource is only written when the file is
         // absent. Registration below runs whenever the file is there, so each confirmation
         // registers it again; a copy that failed leaves no file and registers nothing.
         if (file.exists() == false) {
            saveResourceToStorage(choice);
         }
         if (file.exists()) {
            registerRingtoneInMediaStore(choice) ;
         }
      }
   }
  
   /**
    * The path here must match the one built in setAsRingtone and saveResourceToStorage, because
    * the delete below matches rows by that exact path.
    */
   private void registerRingtoneInMediaStore(int choice) {
      String ringtonePath = Environment.getExternalStorageDirectory() + "/MyRingtone/" + fileNames[choice];
      File file = new File(ringtonePath);

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, file.getName());
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
      values.put(MediaStore.Audio.Media.ARTIST, "Bird Sound");
      // DURATION is stored as this fixed value, whatever the length of the chosen recording.
      values.put(MediaStore.Audio.Media.DURATION, 230);
      values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
      values.put(MediaStore.Audio.Media.IS_ALARM, false);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);

      Uri externalAudioContentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
     
      // Any earlier row for the same path is deleted before the insert. This leaves a single
      // MediaStore entry per file when the same sound is set more than once.
      getContentResolver().delete(externalAudioContentUri,
          MediaStore.MediaColumns.DATA + "=?",
             new String[] { file.getAbsolutePath() });
      // The Uri returned by insert names the new row, and that Uri, not the file path, is what
      // becomes the default ringtone.
      externalAudioContentUri = getContentResolver().insert(externalAudioContentUri, values);
      RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, externalAudioContentUri);
      
      Toast.makeText(getApplicationContext(), "ตั้งเป็นเสียงริงโทนเรียบร้อยแล้วค่ะ!", Toast.LENGTH_SHORT).show();
   }
   private void saveResourceToStorage(int choice) {
      try {
    	 String ringtoneDir = Environment.getExternalStorageDirectory() + "/MyRingtone";
         File folder = new File(ringtoneDir);
             // mkdirs is true when it creates the folder, and isDirectory is true when the folder
             // already exists. If neither holds, nothing is copied, no file exists, and
             // setAsRingtone skips registration.
             if (folder.mkdirs() || folder.isDirectory()) {
                copyRawResource(rawResourceIds[choice], ringtoneDir + File.separator + fileNames[choice]);
             }
      } catch (IOException e) {
         // A failed copy is printed and its partial file removed, so setAsRingtone registers
         // nothing.
         e.printStackTrace();
         new File(Environment.getExternalStorageDirectory() + "/MyRingtone/" + fileNames[choice]).delete();
      }
   }
    
  
   //Stop Bird playing and show play button
   private void resetPlaybackControls() {
      // Restores the idle state: play, the radios and the repeat box are enabled; stop and
      // ringtone are disabled. Ringtone is therefore only available while a sound is playing.
      volumeSeekBar.setVisibility(View.GONE);
      volumeImage.setVisibility(View.GONE);
      radioNok1.setEnabled(true);
      radioNok2.setEnabled(true);
      radioNok3.setEnabled(true);
      radioNok4.setEnabled(true);
      ringtoneButton.setEnabled(false);
      repeatCheckBox.setEnabled(true);
      stopButton.setEnabled(false);
      playButton.setEnabled(true);
      // Each player is stopped, released and nulled only when present. Calling this method twice,
      // for example from a completion listener and then from onDestroy, does nothing the second
      // time.
      if (mediaPlayerNok1 != null) {
         mediaPlayerNok1.stop();
         mediaPlayerNok1.release();
         mediaPlayerNok1 = null;
      }
      if (mediaPlayerNok2 != null) {
         mediaPlayerNok2.stop();
         mediaPlayerNok2.release();
         mediaPlayerNok2 = null;
      }
      if (mediaPlayerNok3 != null) {
         mediaPlayerNok3.stop();
         mediaPlayerNok3.release();
         mediaPlayerNok3 = null;
      }
      if (mediaPlayerNokMix != null) {
         mediaPlayerNokMix.stop();
         mediaPlayerNokMix.release();
         mediaPlayerNokMix = null;
      }
   }
   //Volume setting and playing with seekbar
   private void setupVolumeControls() {
      // Starts in the same idle button state that resetPlaybackControls restores.
      stopButton.setEnabled(false);
      playButton.setEnabled(true);
      repeatCheckBox.setEnabled(true);
      ringtoneButton.setEnabled(false);
      
      try {
         volumeImage = findViewById(R.id.imageVolume);
         volumeImage.setVisibility(View.GONE);
         volumeSeekBar = findViewById(R.id.seekbarVolume);
         volumeSeekBar.setVisibility(View.GONE);
         audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         // The seekbar range mirrors the music stream. For example, with a maximum of 15 and a
         // current volume of 7, the thumb starts near the middle, and each step sets one volume
         // level.
         volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
         volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
         volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // The flags value 0 changes the volume without showing the system volume panel. The
               // same stream is the one the hardware keys control, set in onCreate.
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
         });
      } catch (Exception e) {
         // A failure here is only printed. The rest of onCreate still runs, and the volume
         // controls stay hidden.
         e.printStackTrace();
      }
   }
   
   @Override
   public void onBackPressed() {
      // Back does not call the superclass. The activity closes only through the positive button,
      // and the negative button just dismisses the dialog.
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // finish() only marks the activity to close once this callback returns, so the
                  // releases below still run. The fields are nulled, so onDestroy does not release
                  // them again.
                  finish();
                  if (mediaPlayerNok1 != null) {
                     mediaPlayerNok1.stop();
                     mediaPlayerNok1.release();
                     mediaPlayerNok1 = null;
                  }
                  if (mediaPlayerNok2 != null) {
                     mediaPlayerNok2.stop();
                     mediaPlayerNok2.release();
                     mediaPlayerNok2 = null;
                  }
                  if (mediaPlayerNok3 != null) {
                     mediaPlayerNok3.stop();
                     mediaPlayerNok3.release();
                     mediaPlayerNok3 = null;
                  }
                  if (mediaPlayerNokMix != null) {
                     mediaPlayerNokMix.stop();
                     mediaPlayerNokMix.release();
                     mediaPlayerNokMix = null;
                  }
                  break;   
               case DialogInterface.BUTTON_NEGATIVE:
                   break;
            }
         }
      };
   
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.confirm_exit_message).setPositiveButton(R.string.confirm_exit_yes, dialogClickListener)
    		  .setNegativeButton(R.string.confirm_exit_no, dialogClickListener).show();
   }
   
   @Override
   protected void onDestroy() {
      // A rotation or any other end of the screen stops the sound and releases the players.
      resetPlaybackControls();
      super.onDestroy();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      //Hardware volume keys control the music stream
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      setContentView(R.layout.activity_main);
      
      
      // Gives the ad request a fixed location, built from these coordinates rather than from the
      // device.
      Location myLocation = new Location("AdMobProvider");
      myLocation.setLatitude(13.543296);
      myLocation.setLongitude(100.924562);
      AdRequest.Builder builder = new AdRequest.Builder();
      builder.setLocation(myLocation);
      AdRequest adRequest = builder.build();
      
      // setContentView must already have run, or this view and every lookup below would be null.
      AdView adView = findViewById(R.id.DreamAdView);
      adView.loadAd(adRequest);
      
      playButton = findViewById(R.id.button1);
      stopButton = findViewById(R.id.button2);
      ringtoneButton = findViewById(R.id.btnRingtone);
      radioNok1 = findViewById(R.id.nok1);
      radioNok2 = findViewById(R.id.nok2);
      radioNok3 = findViewById(R.id.nok3);
      radioNok4 = findViewById(R.id.nok4);
      repeatCheckBox = findViewById(R.id.chkRepeat);
    
      TextView txtHeader = findViewById(R.id.txtHeader) ;
      TextView txtNok1 = findViewById(R.id.txtNok1) ;
      TextView txtNok2 = findViewById(R.id.txtNok2) ;
      TextView txtNok3 = findViewById(R.id.txtNok3) ;
      TextView txtNok4 = findViewById(R.id.txtNok4) ;
      
      Typeface fontProg = Typeface.createFromAsset(getAssets(), "TH Chakra Petch Bold.ttf");
      Typeface fontHeader = Typeface.createFromAsset(getAssets(), "FONTNONGNAM.TTF");
    
      txtHeader.setTypeface(fontHeader);
      txtNok1.setTypeface(fontProg);
      txtNok2.setTypeface(fontProg);
      txtNok3.setTypeface(fontProg);
      txtNok4.setTypeface(fontProg);
      // COMPLEX_UNIT_PT sizes are in points of 1/72 inch, so the header is 12.5 pt and each sound
      // label is 10.5 pt on every screen density.
      txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_PT,12.5f);
      txtNok1.setTextSize(TypedValue.COMPLEX_UNIT_PT,10.5f);
      txtNok2.setTextSize(TypedValue.COMPLEX_UNIT_PT,10.5f);
      txtNok3.setTextSize(TypedValue.COMPLEX_UNIT_PT,10.5f);
      txtNok4.setTextSize(TypedValue.COMPLEX_UNIT_PT,10.5f);

      // Must run before any click listener can fire, because those listeners use volumeSeekBar and
      // volumeImage, which it looks up.
      setupVolumeControls();
      ringtoneButton.setOnClickListener(new View.OnClickListener() {       
         @Override
         public void onClick(View v) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The first checked radio decides the index passed to setAsRingtone. With
                        // none checked, confirming does nothing.
                        if (radioNok1.isChecked()) {
                           setAsRingtone(0);
                        }
                        else if (radioNok2.isChecked()) {
                           setAsRingtone(1);
                        }
                        else if (radioNok3.isChecked()) {
                           setAsRingtone(2);
                        }
                        else if (radioNok4.isChecked()) {
                           setAsRingtone(3);
                        }                                   
                        break;
                        
                     case DialogInterface.BUTTON_NEGATIVE:
                        break;
                  }
               }
            };
   
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.confirm_ringtone_message).setPositiveButton(R.string.confirm_ringtone_yes, dialogClickListener)
                  .setNegativeButton(R.string.confirm_ringtone_no, dialogClickListener).show();
         }
      });
   
      //######### repeat checkbox logic here ##############
      repeatCheckBox.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
            repeatEnabled = repeatCheckBox.isChecked();
         }
      });
   
      //######### radio button logic here ##############
      radioNok1.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
            radioNok2.setChecked(false);
            radioNok3.setChecked(false);
            radioNok4.setChecked(false);
         }
      }); 
      radioNok2.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
            radioNok1.setChecked(false);
            radioNok3.setChecked(false);
            radioNok4.setChecked(false);
         }
      }); 
      radioNok3.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
            radioNok2.setChecked(false);
            radioNok1.setChecked(false);
            radioNok4.setChecked(false);
         }
      }); 
      radioNok4.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {
            radioNok2.setChecked(false);
            radioNok1.setChecked(false);
            radioNok3.setChecked(false);
         }
      });  
      
      //Play button clicking event
      playButton.setOnClickListener(new View.OnClickListener() {       
         @Override
         public void onClick(View v) {
            // Becomes true only in the branch where no sound is chosen, and it then skips the
            // playing-state setup at the end.
            Boolean isNotSelected = false ;
            // All four players are rebuilt on every press, and resetPlaybackControls releases all
            // four, at the end of playback or at once when no sound is chosen. The play button is
            // disabled while a sound runs, so this happens once per playback.
            mediaPlayerNok1 = MediaPlayer.create(v.getContext(), R.raw.nok1);
            mediaPlayerNok2 = MediaPlayer.create(v.getContext(), R.raw.nok2);
            mediaPlayerNok3 = MediaPlayer.create(v.getContext(), R.raw.nok3);
            mediaPlayerNokMix = MediaPlayer.create(v.getContext(), R.raw.nokmix);
            if (radioNok1.isChecked()) {
               if (repeatEnabled) {
                  // A looping player never completes, so it runs until stop, back confirmation or
                  // onDestroy resets the controls.
                  mediaPlayerNok1.setLooping(true);
               }
               else {
                  mediaPlayerNok1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                      @Override
                      public void onCompletion(MediaPlayer mp) {
                         resetPlaybackControls();
                      }
                  });
              }
              
               // Only the playing sound's radio stays enabled, so the selection cannot change in
               // the middle of playback.
               mediaPlayerNok1.start();
               radioNok1.setEnabled(true);
               radioNok2.setEnabled(false);
               radioNok3.setEnabled(false);
               radioNok4.setEnabled(false);
            }
            else if (radioNok2.isChecked()) {
               if (repeatEnabled) {
                  mediaPlayerNok2.setLooping(true);
               }
               else {
                  mediaPlayerNok2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                     @Override
                     public void onCompletion(MediaPlayer mp) {
                         resetPlaybackControls();
                     }
                  });
              }
               mediaPlayerNok2.start();
               radioNok1.setEnabled(false);
               radioNok2.setEnabled(true);
               radioNok3.setEnabled(false);
               radioNok4.setEnabled(false);
            }
            else if (radioNok3.isChecked()) {
               if (repeatEnabled) {
                  mediaPlayerNok3.setLooping(true);
               }
               else {
                  mediaPlayerNok3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                     @Override
                     public void onCompletion(MediaPlayer mp) {
                        resetPlaybackControls();
                     }
                  });
              }
               mediaPlayerNok3.start();
               radioNok1.setEnabled(false);
               radioNok2.setEnabled(false);
               radioNok3.setEnabled(true);
               radioNok4.setEnabled(false);
            }
            else if (radioNok4.isChecked()) {
               if (repeatEnabled) {
                  mediaPlayerNokMix.setLooping(true);
               }
               else {
                  mediaPlayerNokMix.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                     @Override
                     public void onCompletion(MediaPlayer mp) {
                         resetPlaybackControls();
                     }
                  });
              }

               mediaPlayerNokMix.start();
               radioNok1.setEnabled(false);
               radioNok2.setEnabled(false);
               radioNok3.setEnabled(false);
               radioNok4.setEnabled(true);
            }
            else {
               // Here resetPlaybackControls releases the four players just created, and a toast
               // asks the user to choose a sound.
               isNotSelected = true ;
               resetPlaybackControls();
               // These calls repeat what resetPlaybackControls has just set, so the radios stay
               // enabled for a new choice.
               radioNok1.setEnabled(true);
               radioNok2.setEnabled(true);
               radioNok3.setEnabled(true);
               radioNok4.setEnabled(true);
                  Toast.makeText(getApplicationContext(), 
                     "กรุณาเลือกแบบเสียงด้วยค่ะ!", Toast.LENGTH_SHORT).show();
            }
            // Shows the volume controls, enables stop and ringtone, and disables play and repeat,
            // the reverse of the idle state.
            if (isNotSelected == false) {      
               volumeSeekBar.setVisibility(View.VISIBLE);
               volumeImage.setVisibility(View.VISIBLE);
               stopButton.setEnabled(true);
               playButton.setEnabled(false);
               ringtoneButton.setEnabled(true) ;
               repeatCheckBox.setEnabled(false);
            }
         }
      });
   
      //Stop button clicking event
      stopButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {    
        	//resetPlaybackControls stops the sound, frees the players and hides the volume seekbar.   
            resetPlaybackControls();
         }                   
      });
   }
   
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_main, menu);
      // Returning true makes the inflated menu appear.
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle action bar item clicks here.
      int id = item.getItemId();
      // The settings item is reported as handled but performs no action. Any other item is passed
      // on to the superclass.
      if (id == R.id.action_settings) {
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
