/*
 * Keeps up to three MIDI players in a fixed pool, with each slot paired to the resource key it was
 * loaded for in the parallel names array. playSound stops everything, finds the key with findSlot,
 * loads it through loadSound when absent, then sets looping and starts it. loadSound fills the
 * first empty slot; when all are full it closes slot 0, shifts the rest down one place and reuses
 * the last slot. All state is static, so every caller shares one pool.
 */
package app.audio;

import app.display.DomUtil;

/** Loads, starts and stops a small pool of MIDI players. */
public final class SoundPlayer {
    /**
     * Level passed to VolumeControl.setLevel on its 0 to 100 scale; at 100 the control is left
     * untouched.
     */
    private static int volume = 40;
    private static int nextSlot = 0;
    private static int maxSounds = 3;
    /**
     * players and names are indexed together: names[i] is the key players[i] was loaded from, and
     * a null player marks a free slot.
     */
    private static javax.microedition.media.Player[] players = new javax.microedition.media.Player[maxSounds];
    private static String[] names = new String[maxSounds];
    private static String currentName = "";

    /** Loads a sound resource into the first free or recycled sound slot. */
    public static void loadSound(final String filename) {
        int slotIndex = -1;

        try {
            String resolvedName;
            // The key is resolved through DomUtil.getString into a resource path; a key with no
            // path loads nothing.
            if ((resolvedName = DomUtil.getString(filename)) == null) {
                return;
            }

            for (int i = 0; i < players.length; i++) {
                if (players[i] == null) {
                    slotIndex = i;
                    break;
                }
            }

            // Pool full: slot 0 is stopped, deallocated and closed, each step in its own try so
            // one failure does not skip the rest, then every entry shifts down one place. With
            // keys A, B, C loaded, the pool becomes B, C, null and the new sound goes into slot 2.
            if (slotIndex == -1) {
                System.out.println("POP SOUND");
                if (players[0] != null) {
                    try {
                        players[0].stop();
                    } catch (Exception e) {
                    }
                    try {
                        players[0].deallocate();
                    } catch (Exception e) {
                    }
                    try {
                        players[0].close();
                    } catch (Exception e) {
                    }
                    for (int k = 1; k < players.length; k++) {
                        players[k - 1] = players[k];
                        names[k - 1] = names[k];
                    }
                    players[players.length - 1] = null;
                    names[players.length - 1] = null;
                }
                slotIndex = players.length - 1;
            }

            System.out.println("LOADING SOUND: " + slotIndex);

            // The player is realized so that its controls can be queried.
            players[slotIndex] = javax.microedition.media.Manager.createPlayer(DomUtil.midlet.getClass()
                    .getResourceAsStream(resolvedName), "audio/midi");
            players[slotIndex].realize();

            javax.microedition.media.control.VolumeControl volumeControl;

            // A player that offers no VolumeControl keeps its default level.
            if (volume != 100) {
                if ((volumeControl = (javax.microedition.media.control.VolumeControl) players[slotIndex]
                        .getControl("VolumeControl")) != null) {
                    volumeControl.setLevel(volume);
                }
            }

            try {
                // A prefetch failure is ignored; start prefetches on its own when needed.
                players[slotIndex].prefetch();
            } catch (Exception e) {
            }

            // The name is recorded last, so findSlot only finds a slot once its player has been
            // set up.
            names[slotIndex] = filename;
        } catch (Exception e) {
            // A player that failed to load is closed, so it releases what it holds.
            try {
                players[slotIndex].close();
            } catch (Exception e2) {
            }
            players[slotIndex] = null;
            names[slotIndex] = null;
        }
    }

    /** Stops every loaded sound. */
    public static void stopAll() {
        if (players == null) {
            return;
        }

        // Players are only stopped here, not closed, so they stay loaded for reuse.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Plays a sound resource, loading it first if needed and optionally looping it. */
    public static void playSound(final String filename, boolean isMusic) {
        boolean needsRewind;

        // Checked before stopAll, so while muted any sound already playing keeps going.
        if (DomUtil.isMuted() || !DomUtil.isSoundOn()) {
            return;
        }

        // Only one sound plays at a time: every loaded player is stopped first.
        stopAll();

        String resolvedName;

        if ((resolvedName = DomUtil.getString(filename)) == null) {
            return;
        }

        // A freshly loaded sound already starts at time zero, so only an already loaded one can
        // need a rewind, and only when its key differs from currentName.
        needsRewind = true;

        if (findSlot(filename) == -1) {
            needsRewind = false;
            loadSound(filename);
        }
        if (needsRewind) {
            needsRewind = filename.compareTo(currentName) != 0;
        }

        int slotIndex;

        // Looked up again because loadSound may have failed or shifted the pool.
        if ((slotIndex = findSlot(filename)) > -1) {
            try {
                if (DomUtil.isMuted() || !DomUtil.isSoundOn()) {
                    return; // checked again after loading
                }

                System.out.println("PLAYING SOUND: " + slotIndex);

                // A loop count of -1 repeats music until stopped; 1 plays an effect once.
                if (isMusic) {
                    players[slotIndex].setLoopCount(-1);
                } else {
                    players[slotIndex].setLoopCount(1);
                }
                try {
                    if (needsRewind) {
                        players[slotIndex].setMediaTime(0);
                    }
                } catch (Exception e) {
                }

                players[slotIndex].start();
            } catch (Exception e) {
            }
        }
    }

    /** Finds the slot currently associated with a resource name. */
    private static int findSlot(final String filename) {
        // A null key never matches; names are compared as exact strings.
        if (filename == null) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && names[i].compareTo(filename) == 0) {
                return i;
            }
        }
        return -1;
    }
}
