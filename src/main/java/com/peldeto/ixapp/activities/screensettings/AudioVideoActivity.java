/*
 * Shows the audio and video RTP port ranges, the audio codec and the RTP idle notice timer as
 * values. Each number is read from the configuration manager and set as text. The codec number is
 * first turned into its display name by matching it against two parallel string array resources.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.CompoundTextView;
import com.peldeto.ixapp.settings.Settings;

public class AudioVideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video);
        showMenuBackButton(true);

        mAudioCodec = (CompoundTextView)findViewById(R.id.ctvAudioCodec);
        mAudioStartPort = (CompoundTextView)findViewById(R.id.ctvAudioStartPort);
        mAudioEndPort = (CompoundTextView)findViewById(R.id.ctvAudioEndPort);
        mVideoStartPort = (CompoundTextView)findViewById(R.id.ctvVideoStartPort);
        mVideoEndPort = (CompoundTextView)findViewById(R.id.ctvVideoEndPort);
        mRtpIdleTimer = (CompoundTextView)findViewById(R.id.ctvRtpIdleDetectionTimer);

        // All values are read once, when the screen is created.
        int audio_start = Settings.getConfManager().getAudioRtpStartPort();
        int audio_end = Settings.getConfManager().getAudioRtpEndPort();
        int video_start = Settings.getConfManager().getVideoRtpStartPort();
        int video_end = Settings.getConfManager().getVideoRtpEndPort();
        int audio_codec = Settings.getConfManager().getAudioEncoder();
        int rtp_idle_timer = Settings.getConfManager().getRtpIdleNoticeTimer();

        mAudioCodec.setValue(getAudioEncoderString(audio_codec));
        mAudioStartPort.setValue(String.valueOf(audio_start));
        mAudioEndPort.setValue(String.valueOf(audio_end));
        mVideoStartPort.setValue(String.valueOf(video_start));
        mVideoEndPort.setValue(String.valueOf(video_end));
        mRtpIdleTimer.setValue(String.valueOf(rtp_idle_timer));
    }

    /**
     * Finds the index i at which the codec values array holds the given number and returns the
     * element at that same index of the entries array. If values were ["0","8"] and entries
     * ["A","B"], value 8 gives "B". A number that matches nothing, or a match beyond the end of
     * the entries array, yields the empty string.
     */
    private String getAudioEncoderString(int value) {
        String rv = "";
        String values[] = getResources().getStringArray(R.array.audio_codec_values);
        String entries[] = getResources().getStringArray(R.array.audio_codec_entries);
        for(int i = 0; i < values.length; ++i) {

            if(Integer.valueOf(values[i]).equals(value)) {

                if(entries.length > i) {

                    rv = entries[i];
                    break;
                }
            }
        }
        return rv;
    }

    private CompoundTextView mAudioCodec;
    private CompoundTextView mAudioStartPort;
    private CompoundTextView mAudioEndPort;
    private CompoundTextView mVideoStartPort;
    private CompoundTextView mVideoEndPort;
    private CompoundTextView mRtpIdleTimer;
}
