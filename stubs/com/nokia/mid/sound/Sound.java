// Stand-in for the Nokia UI API's Sound, the phone's sound device, which the emulator does not
// have: it plays nothing, but keeps its state and gain and tells its listener of each change.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    private int state = SOUND_STOPPED;
    private int gain;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return state;
    }

    /**
     * Ignores loop and never stops by itself, unlike Nokia's Sound.
     */
    public void play(int loop) {
        changeState(SOUND_PLAYING);
    }

    public void stop() {
        changeState(SOUND_STOPPED);
    }

    private void changeState(int state) {
        this.state = state;
        if (listener != null) {
            listener.soundStateChanged(this, state);
        }
    }
}
