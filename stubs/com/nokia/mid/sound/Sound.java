// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound): the tone player is a device and
// is not rebuilt, so this one takes the game's calls and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    /**
     * Data and type go unchecked here, unlike Nokia's Sound, which rejects an unsupported type.
     */
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
