/*
 * Plays alert sounds with MediaPlayer on a chosen audio stream while holding transient audio
 * focus, and can also raise the stream volume, vibrate and watch the stream volumes for changes. A
 * play call requests focus and starts a one-shot player. Its completion listener replays the sound
 * until the shared repeat counter runs out, then restores the volume, abandons focus and
 * broadcasts a completion intent. stopAlert ends the same state early; it is called by the owner,
 * on a permanent focus loss, or by the volume monitor. Saved volume and ringer mode are only put
 * back if setStreamVolume ran first.
 */
package com.wellelio.nutapp.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;

public class AlertManager implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Fractions of the stream's maximum volume used by setStreamMaxVolume: 0.4 while a headset is
     * plugged in, 1.0 otherwise.
     */
    public static final double ALERT_VOLUME_MAX = 1.0;
    public static final double ALERT_VOLUME_MIN = 0.4;
    public static final int ALERT_SOUND_VIBRATE = 0;
    public static final int ALERT_ONLY_VIBRATE = 1;

    /**
     * These are public static and not final, so an assignment anywhere changes them for every
     * instance; DEFAULT_STREAM_TYPE is also the stream of the reconnect sound.
     */
    public static int DEFAULT_STREAM_TYPE = AudioManager.STREAM_RING;
    public static int STREAM_TYPE_ALARM = AudioManager.STREAM_ALARM;
    public static int STREAM_TYPE_MUSIC = AudioManager.STREAM_MUSIC;

    private MediaPlayer mMPAlert;
    private MediaPlayer mMPReconnectAlert;
    private AudioManager mAudioManager;
    private Vibrator mVibratorManager;
    private Context mContext;
    private int mCurrentRingerMode;
    private int mCurrentVolume;
    /**
     * Remaining plays of the current alert; above zero means an alert is in progress and blocks a
     * new one. The PlayCompletionListener constructor sets it, each completion lowers it, and
     * stopAlert zeroes it.
     */
    private int mRepeatCount;
    private int mStreamType;
    /**
     * Not assigned in this class; setStreamMaxVolume reads it to choose the quieter level.
     */
    public static boolean isHeadSetPlug;
    /**
     * True from setStreamVolume until restoreVolume, so the end paths only restore a volume that
     * was actually saved.
     */
    private boolean isAdjustVolume = false;
    /**
     * False until the monitor's first tick has stored the baseline volumes below.
     */
    private boolean isGotStreamVolume;
    private int mLatestStreamRingVolume;
    private int mLatestStreamAlarmVolume;
    private int mLatestStreamMusicVolume;

    // Stops the alert as soon as the user changes any of the watched stream volumes.
    CountDownTimer mMonitorVolumeCountDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long l) {

            // The first tick after startMonitorVolume only stores the three volumes as a baseline.
            // Each later tick, once a second for up to 60 seconds, stops the alert if any volume
            // differs. A volume this class sets after the baseline, for example through
            // setStreamVolume, also counts as a change, so raise the volume before starting the
            // monitor.
            int vol = mAudioManager.getStreamVolume(DEFAULT_STREAM_TYPE);
            int alarmVol = mAudioManager.getStreamVolume(STREAM_TYPE_ALARM);
            int musicVol = mAudioManager.getStreamVolume(STREAM_TYPE_MUSIC);

            if (isGotStreamVolume) {
                if (mLatestStreamRingVolume != vol
                        || mLatestStreamAlarmVolume != alarmVol
                        || mLatestStreamMusicVolume != musicVol) {
                    stopAlert();
                }
            } else {
                mLatestStreamRingVolume = vol;
                mLatestStreamAlarmVolume = alarmVol;
                mLatestStreamMusicVolume = musicVol;
                isGotStreamVolume = true;
            }
        }

        @Override
        public void onFinish() {
        }
    };


    @Override
    public void onAudioFocusChange(int focusChange) {

        try {
            // A transient loss only pauses the alert and regained focus resumes it with start(); a
            // permanent loss ends it. IllegalStateException is caught because the player may be in
            // a state where pause or start is not allowed, for example after release.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mMPAlert != null && mMPAlert.isPlaying()) {
                        mMPAlert.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    abandonFocus();

                    stopAlert();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    if (mMPAlert != null) {
                        mMPAlert.start();
                    }
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests transient focus for mStreamType, so that field must already hold the alert's
     * stream. playDefaultAlert and playFindPhoneAlert set it before calling playAlertWithId, which
     * only assigns it after this request.
     */
    public boolean requestFocus() {
        return mAudioManager.requestAudioFocus(
                this, mStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == mAudioManager.abandonAudioFocus(this);
    }

    public AlertManager(Context context) {
        mContext = context;
        mRepeatCount = 0;
        mStreamType = DEFAULT_STREAM_TYPE;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibratorManager = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

    }


    /**
     * Saves the ringer mode and the stream's current volume, then sets the stream to its maximum
     * times percentage, truncated: with a maximum of 7 and 0.4 that is 2 (from 2.8). Each call
     * overwrites the saved values, so a second call before restoring saves the already raised
     * volume.
     */
    public void setStreamVolume(double percentage) {
        try {
            isAdjustVolume = true;
            mCurrentRingerMode = mAudioManager.getRingerMode();
            mCurrentVolume = mAudioManager.getStreamVolume(mStreamType);

            int setVol = (int) (mAudioManager.getStreamMaxVolume(mStreamType) * percentage);
            mAudioManager.setStreamVolume(mStreamType, setVol, AudioManager.FLAG_VIBRATE);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Restores the saved volume, then silent mode too if the ringer was silent when the volume was
     * raised; other ringer modes are not restored.
     */
    private void restoreVolume() {
        try {
            isAdjustVolume = false;
            mAudioManager.setStreamVolume(mStreamType, mCurrentVolume, AudioManager.FLAG_VIBRATE);
            if (mCurrentRingerMode == AudioManager.RINGER_MODE_SILENT) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Uses ALERT_VOLUME_MIN (40 percent) while isHeadSetPlug is set and the full maximum
     * otherwise.
     */
    public void setStreamMaxVolume(){
        if (isHeadSetPlug){
            setStreamVolume(ALERT_VOLUME_MIN);
        }else {
            setStreamVolume(ALERT_VOLUME_MAX);
        }
    }

    public void startVibrator() {
        if (mVibratorManager.hasVibrator()) {

            // Alternating off and on durations in milliseconds, starting with a wait: four 300 ms
            // pulses over 1800 ms in total. The -1 plays the pattern once without repeating;
            // Android O and later use the waveform API, earlier versions the older overload.
            long[] pattern = {100, 300, 200, 300, 100, 300, 200, 300};

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                mVibratorManager.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }else{
                mVibratorManager.vibrate(pattern,-1);
            }

        }
    }

    private MediaPlayer startMediaPlayer(Context context, int resId, int streamType, PlayCompletionListener listener) {

        try {
            // An android.resource URI lets the raw resource be loaded through setDataSource on the
            // requested stream.
            String path = "android.resource://" + context.getPackageName() + "/" + resId;
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setDataSource(context, Uri.parse(path));
            mediaPlayer.setVolume(1, 1);

            mediaPlayer.setLooping(false);
            if (listener != null) {
                mediaPlayer.setOnCompletionListener(listener);
            }
            // A partial wake lock keeps the CPU running while the sound plays with the screen off.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // prepare() loads synchronously on the caller's thread. Any failure returns null,
            // which callers treat as not started.
            mediaPlayer.prepare();
            mediaPlayer.start();
            return mediaPlayer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plays the reconnect sound once on DEFAULT_STREAM_TYPE after stopping and releasing any
     * previous one. It takes no audio focus and has no completion listener, so its player is kept
     * until the next call.
     */
    public void playReconnectAlert() {
        stopReconnectAlert();
        mMPReconnectAlert = startMediaPlayer(mContext, R.raw.reconnect, DEFAULT_STREAM_TYPE, null);
    }

    private void stopReconnectAlert() {
        try {
            if (mMPReconnectAlert != null) {
                if (mMPReconnectAlert.isPlaying()) {
                    mMPReconnectAlert.stop();
                }
                mMPReconnectAlert.release();
                mMPReconnectAlert = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean playDefaultAlert(int repeatCount, int streamType) {
        this.mStreamType = streamType;
        return playAlertWithId(repeatCount, R.raw.alert_defualt_1s, streamType);
    }

    /**
     * A repeat count of 0 plays once and leaves mRepeatCount at 0. A later play call is therefore
     * not blocked and replaces this sound.
     */
    public boolean playFindPhoneAlert(int streamType) {
        this.mStreamType = streamType;
        return playAlertWithId(0, R.raw.find_phone, streamType);
    }

    public boolean playAlertWithId(int repeatCount, int resId, int streamType) {
        // An alert is already playing: only extend its remaining repeats.
        if (mRepeatCount > 0) {
            // The count becomes repeatCount + 1: with 2 plays left and a request for 5, 2 + (5 - 2
            // + 1) = 6. A smaller or equal request changes nothing, and in both cases false is
            // returned and no new sound starts.
            if (repeatCount > mRepeatCount) {
                mRepeatCount += (repeatCount - mRepeatCount + 1);
            }
            return false;
        }

        // If focus is refused, nothing plays.
        if (!requestFocus()) {
            return false;
        }

        mStreamType = streamType;
        if (mMPAlert != null) {
            mMPAlert.release();
            mMPAlert = null;
        }
        // Creating the listener sets mRepeatCount before the player starts, so a failed start must
        // reset it to 0 below and give focus back.
        mMPAlert = startMediaPlayer(mContext, resId, streamType, new PlayCompletionListener(repeatCount));
        if (mMPAlert == null) {
            mRepeatCount = 0;
            abandonFocus();
            return false;
        }

        return true;
    }

    /**
     * Cancels the monitor, clears the count, stops and releases the player, restores a raised
     * volume and abandons focus; exceptions are logged and swallowed.
     */
    public void stopAlert() {
        try {
            stopMonitorVolume();
            mRepeatCount = 0;
            if (mMPAlert != null) {

                if (mMPAlert.isPlaying()) {
                    mMPAlert.stop();
                }
                mMPAlert.release();
                mMPAlert = null;
            }
            if (isAdjustVolume) restoreVolume();
            abandonFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class PlayCompletionListener implements MediaPlayer.OnCompletionListener {

        public PlayCompletionListener(int repeatCount) {
            mRepeatCount = repeatCount;
        }


        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            // Each completion uses one play: repeatCount 3 plays three times, while 0 or 1 play
            // once because the count drops to -1 or 0. On the last play the player is released,
            // the volume restored, focus abandoned and the broadcast sent; otherwise the prepared
            // player restarts.
            mRepeatCount--;
            if (mRepeatCount <= 0) {
                mediaPlayer.stop();
                mediaPlayer.release();
                if (isAdjustVolume) {
                    restoreVolume();
                }
                abandonFocus();
                sendPlayCompletion();
            } else {
                mediaPlayer.start();
            }
        }
    }


    private void sendPlayCompletion() {
        if (mContext != null) {
            // Sent through LocalBroadcastManager, so only receivers registered in this app's
            // process get the completion action.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.wellelio.action.play.alert.completion"));
        }
    }

    public void startMonitorVolume() {
        if (mMonitorVolumeCountDownTimer != null) {
            // Clearing the flag makes the first tick take a fresh baseline.
            isGotStreamVolume = false;
            mMonitorVolumeCountDownTimer.start();
        }
    }

    public void stopMonitorVolume() {
        if (mMonitorVolumeCountDownTimer != null) {
            mMonitorVolumeCountDownTimer.cancel();
            isGotStreamVolume = false;
        }
    }

}
