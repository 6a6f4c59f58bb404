/*
 * Places an outgoing SIP audio call to the number passed in the launching intent and shows an
 * in-call screen with a running mm:ss counter and mute, speaker and hang-up buttons. onCreate
 * binds the views, prepares audio routing and hands the number to call(), which builds a listener
 * and asks the shared SIP helper to dial. The listener loops a ringtone while calling; once the
 * call is established it starts audio and the per-second counter. On error, end, busy or hold it
 * closes the screen through closeActivity, which ends the call before finishing; onDestroy then
 * releases the profile, the timer and the player. Both the mute and speaker buttons flip the
 * shared isMuteHp flag.
 */
package com.app.fap.activities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fap.R;
import com.app.fap.component.SipHelperSingleton;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.models.IPBXInfo;

import java.util.Timer;
import java.util.TimerTask;

public class ContactActivity extends Activity implements View.OnClickListener {
    /**
     * Set by makeAudioCall; it stays null if dialing throws, which closeActivity checks before
     * ending the call.
     */
    private SipAudioCall _currentCall;
    private TextView nameView, phoneNumber, time;
    private ImageButton loudSpeaker, mute;
    private ImageView hangUp, avatar;
    private String telephone, name;
    /**
     * Elapsed call time, advanced only by setTimer; seconds wraps into minutes at 60.
     */
    private int seconds = 0;
    private int minutes = 0;
    /**
     * isCall turns true only in onCallEstablished and guards every use of _currentCall in onClick.
     */
    private boolean isMuteHp = false, isCall = false, isHangup = false;
    /**
     * Ringtone player, created lazily the first time onCalling fires.
     */
    MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Created in timer() once the call connects, so it is null before that and onDestroy checks
     * it.
     */
    private Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        nameView = findViewById(R.id.name);
        phoneNumber = findViewById(R.id.phone_number);
        time = findViewById(R.id.time);
        loudSpeaker = findViewById(R.id.hp);
        mute = findViewById(R.id.mute);
        hangUp = findViewById(R.id.hang_up);
        avatar = findViewById(R.id.avatar);
        // Only hang-up listens from the start; mute and speaker get their listeners in
        // setListenerHpandMicro once the call is established.
        hangUp.setOnClickListener(this);


        // Initial look matches the state set just below: mute shown off, speaker button shown with
        // the muted-speaker icon while speakerphone is off.
        mute.setBackground(getResources().getDrawable(R.drawable.circle_selector_off));
        loudSpeaker.setBackground(getResources().getDrawable(R.drawable.circle_selector_on));
        loudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.hp_mute_icon));
        audioManager = (AudioManager) ContactActivity.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);

        // Hidden until the first counter tick after the call connects.
        time.setVisibility(View.GONE);

        // Without extras, name and telephone stay null and the number check below ends the screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            telephone = extras.getString("telephone");
        }

        phoneNumber.setText(telephone);
        nameView.setText(name);

        if (!GenericTools.isNullOrEmpty(telephone)) {
            call(telephone);
        } else {
            finish();
        }


    }

    private void setListenerHpandMicro() {
        loudSpeaker.setOnClickListener(this);
        mute.setOnClickListener(this);
    }


    /**
     * A second ring phase reuses the existing player; the first one looks up the raw resource
     * named "ring" by identifier and loops it.
     */
    public void startMusic() {
        if (player != null) {
            player.start();
        } else {
            player = MediaPlayer.create(this, getResources()
                    .getIdentifier("ring", "raw", getPackageName()));
            player.setLooping(true);
            player.setVolume(50, 50);
            player.start();

        }
    }

    private void call(String phoneNumber) {
        try {

            SipAudioCall.Listener listener = new SipAudioCall.Listener() {

                @Override
                public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                    closeActivity();
                    Log.e("CALLSIP", "onError " + errorCode + " " + errorMessage);
                }

                @Override
                public void onCallEstablished(SipAudioCall call) {

                    Log.e("CALLSIP", "START onCallEstablished");
                    // Stops the ringing tone that onCalling started.
                    player.stop();

                    setListenerHpandMicro();
                    isCall = true;
                    call.setSpeakerMode(true);
                    // Starts the call unmuted, consistent with the mute button shown off.
                    if (call.isMuted()) {
                        call.toggleMute();//we toggle here
                    }
                    call.startAudio();
                    // The counter starts only after connection, so ringing time is not counted.
                    timer();
                    // Turns the system speakerphone off after audio starts, so the call begins in
                    // the state the speaker button shows and isMuteHp is false.
                    audioManager.setSpeakerphoneOn(false);
                }

                @Override
                public void onCalling(SipAudioCall call) {
                    Log.e("CALLSIP", "onCalling ");
                    startMusic();
                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    closeActivity();
                }

                @Override
                public void onCallBusy(SipAudioCall call) {
                    super.onCallBusy(call);
                    closeActivity();
                }

                @Override
                public void onCallHeld(SipAudioCall call) {
                    closeActivity();
                }


                @Override
                public void onChanged(SipAudioCall call) {
                    super.onChanged(call);
                }
            };


            // The SIP profile is set from the stored IPBX settings before each call; the helper's
            // manager then dials from that profile to the number in SIP format, with a 10-second
            // timeout.
            IPBXInfo info = FapTools.getIpbxInfo(ContactActivity.this);
            SipHelperSingleton.getInstance(ContactActivity.this).setSipProfile(info);

            _currentCall = SipHelperSingleton.getInstance(ContactActivity.this).getSipManager().makeAudioCall(
                    SipHelperSingleton.getInstance(ContactActivity.this).getSipProfileString(),
                    SipHelperSingleton.getInstance(ContactActivity.this).getPhoneNumberToSipFormat(phoneNumber), listener, 10);

        } catch (Exception e) {

            Log.e("CALLSIP", "Exceptin call " + e.getMessage());
            // Without a call the screen closes, as it does when there is no number.
            closeActivity();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Back also ends the call, not just leaving the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    @Override
    protected void onDestroy() {
        // Releases the local SIP profile, the call timer and the ringtone player before the
        // activity is torn down.
        SipHelperSingleton.getInstance(this).closeLocalProfile();
        if (timer != null) {
            timer.cancel();
        }
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Mute flips isMuteHp and, during a call, also toggles the SIP call's own mute, so the
            // system microphone and the call mute change together. Example: a first press mutes
            // the mic, sets isMuteHp from false to true and mutes the call.
            case R.id.mute:
                mute.setBackground(getResources().getDrawable(R.drawable.circle_selector_on));
                loudSpeaker.setBackground(getResources().getDrawable(R.drawable.circle_selector_off));
                if (!audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(true);
                } else {
                    // A second press unmutes and resets both buttons.
                    audioManager.setMicrophoneMute(false);
                    mute.setBackground(getResources().getDrawable(R.drawable.circle_selector_off));
                    loudSpeaker.setBackground(getResources().getDrawable(R.drawable.circle_selector_on));
                }
                if (isMuteHp) {
                    isMuteHp = false;
                } else {
                    isMuteHp = true;
                }
                if (isCall) {
                    _currentCall.toggleMute();
                }
                break;
            // Speaker toggles speakerphone by isMuteHp and always cancels mute. Example continuing
            // the mute press: isMuteHp is true, so the speaker turns off and the flag returns to
            // false. The mic is then unmuted, and because the call is muted it is toggled back.
            case R.id.hp:
                loudSpeaker.setBackground(getResources().getDrawable(R.drawable.circle_selector_on));
                if (!isMuteHp) {
                    loudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.hp_icon));
                    audioManager.setSpeakerphoneOn(true);
                    isMuteHp = true;
                } else if (isMuteHp) {
                    loudSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.hp_mute_icon));
                    audioManager.setSpeakerphoneOn(false);
                    isMuteHp = false;
                }
                mute.setBackground(getResources().getDrawable(R.drawable.circle_selector_off));
                if (audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(false);
                }
                // isCall is checked first, so _currentCall is never touched before the call
                // connects.
                if (isCall && _currentCall.isMuted()) {
                    _currentCall.toggleMute();
                }
                break;
            case R.id.hang_up:
                isHangup = true;
                closeActivity();
                break;

        }
    }

    /**
     * Runs for every ending path: error, remote end, busy, hold, back and hang-up. The call is
     * ended, then closed, then the ringtone stopped; if endCall or close throws SipException the
     * remaining steps are skipped, but finish still runs.
     */
    private void closeActivity() {
        if (_currentCall != null) {
            try {
                _currentCall.endCall();
                _currentCall.close();
                // the ringtone only exists once the call started ringing
                if (player != null) {
                    player.stop();
                }

            } catch (SipException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Schedules setTimer every 1000 ms with no initial delay; any exception while scheduling is
     * only logged and the counter stays hidden.
     */
    private void timer() {
        try {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    setTimer();
                }
            };
            timer.schedule(timerTask, 0, 1000);
            timerTask.run();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }

    }

    /**
     * The Timer calls this on its own background thread, so the view update is posted to the UI
     * thread. Each tick shows the current value and then increments it. Example: minutes=1,
     * seconds=5 shows "01:05"; after "01:59" seconds reaches 60 and becomes 0 with minutes=2.
     */
    private void setTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                time.setVisibility(View.VISIBLE);
                String secondApp = "";
                String minApp;
                if (seconds < 10) {
                    secondApp = "0" + String.valueOf(seconds);
                } else {
                    secondApp = String.valueOf(seconds);
                }
                if (minutes < 10) {
                    minApp = "0" + String.valueOf(minutes);
                } else {
                    minApp = String.valueOf(minutes);
                }
                time.setText(minApp + ":" + secondApp);
                seconds++;
                if (seconds == 60) {
                    minutes++;
                    seconds = 0;
                }
            }
        });


    }

    /**
     * Closes the screen after a 10-second countdown whose 1-second ticks do nothing. The countdown
     * is created on the UI thread, which provides the Looper CountDownTimer needs.
     */
    private void setTimerCallEnded() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CountDownTimer(10000, 1000) {

                        public void onTick(long millisUntilFinished) {


                        }

                        public void onFinish() {
                            closeActivity();

                        }

                    }.start();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
