// Stand-in for the Nokia UI API's SoundListener: told of each state change of a Sound.
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
