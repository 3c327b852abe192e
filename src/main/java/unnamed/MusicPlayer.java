/*
 * Wraps one Nokia tone sound per instance, built from the frame an ImageLoader is positioned at.
 * Static current names the last instance started, and playingSound is the sound the listener last
 * saw playing. play stops that sound before starting its own. replayCurrent restarts current only
 * while playingSound is null.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

//=====================================================================
// MusicPlayer — 音频播放器
//
// 同一时刻只播放一个音频。
// play() 时自动停止上一个正在播放的音频。
//=====================================================================
public class MusicPlayer implements SoundListener {
    /** 当前播放的实例 */
    public static MusicPlayer current = null;

    //=====================================================================
    // 成员
    //=====================================================================
    private Sound _sound;
    private static Sound playingSound = null;
    /**
     * Shared gain for every instance. play lowers values above 255 to 255 and skips playback at 0
     * or below.
     */
    public static int volume = 255;

    /** 从资源加载音频流并创建 Sound 实例 */
    public MusicPlayer(ImageLoader stream) {
        try {
            // Must come before nextStream, which moves the loader's frame index past this frame.
            int len = stream.frameSize();

            byte[] buf = new byte[len];
            stream.nextStream().readFully(buf);

            _sound = new Sound(buf, Sound.FORMAT_TONE);
            _sound.setSoundListener(this);
        } catch (Exception e) {
            _sound = null;
        }
    }

    //=====================================================================
    // 静态管理
    //=====================================================================

    /** 没有音频在播放时重新播放当前音频 */
    public static void replayCurrent() {
        if (current != null && playingSound == null)
            current.play();
    }

    /** 停止正在播放的音频 */
    public static void stop() {
        if (playingSound == null)
            return;
        // Nothing changes, current included, unless the sound is in the playing state.
        if (playingSound.getState() == Sound.SOUND_PLAYING) {
            try {
                // With current cleared, replayCurrent will not restart this sound.
                current = null;
                playingSound.stop();
            } catch (Exception ee) {
                playingSound = null;
            }
        }
    }

    //=====================================================================
    // 实例方法
    //=====================================================================

    /** 准备播放前的公共检查：限制音量、停止正在播放的音频、设置音量 */
    private boolean prepareGain() {
        if (_sound == null)
            return false;
        if (volume > 255)
            volume = 255;
        if (volume <= 0)
            return false;
        // Stops the previously playing sound before the gain change and playback.
        stop();
        _sound.setGain(volume);
        return true;
    }

    /** 播放音频，播放状态由 soundStateChanged 回调记录 */
    public void play() {
        if (!prepareGain())
            return;
        try {
            current = this;
            _sound.play(0);
        } catch (Exception ee) {
        }
    }

    //=====================================================================
    // SoundListener 回调
    //=====================================================================
    public void soundStateChanged(Sound sound, int event) {
        switch (event) {
            case Sound.SOUND_PLAYING:
                // playingSound is shared by all instances, so it follows whichever sound last
                // reported playing. A stop clears it unless the sound it holds plays on, as
                // when an earlier sound's stop arrives late.
                playingSound = sound;
                break;
            case Sound.SOUND_STOPPED:
                if (playingSound != null && playingSound.getState() != Sound.SOUND_PLAYING)
                    playingSound = null;
                break;
        }
    }

}
