/*
 * Runs scripted cinematics for a canvas-based game from parallel static arrays indexed by
 * cinematic number. icineEventId maps event ids to cinematics, iCineTrackCount gives each
 * cinematic's track count, and tracks are stored back to back, so a cinematic's first track is the
 * sum of the counts before it. startCinematic finds a cinematic by event id and enterCinematic
 * resets units, switches screen state and starts its tracks, saving the range in iTrkTolStart and
 * iCinematicTrackStart. endCinematic stops that saved range, so it must follow enterCinematic;
 * background cinematics start tracks without saving it.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Actor, Runnable
{
    private static int[] iCineTriggerXPos;

    private static int[] _CINEID;

    private static String sCutSceneName;

    private static int[] iCineTriggerYPos;

    private static int[] iCineTriggerSegment;

    private static short[] icineEventId;

    private static int _nCinematicsCount;

    private static byte[] iCineTrackCount;

    private static int[] iCineTriggerData;

    private static byte[] cinematicTrigger;

    private static int iTrkTolStart;

    public static Actor2 player;

    private static int iCinematicTrackStart;

    private static boolean backgroundPlay;

    private static Actor2 bossActor;

    private static int cinematicTimer;

    // Clears bit 2 on every track of the cinematic bound to the given event id.
    private static boolean clearTrackFlags(final int trackID)
    {
        int currentTrackIndex = 0;
        boolean trackCleared = false;
        // Linear search that stops at the first cinematic with a matching event id; returns false
        // if none matches.
        while (currentTrackIndex < _nCinematicsCount)
        {
            if (icineEventId[currentTrackIndex] == trackID)
            {
                // Despite its name, this holds the matched cinematic's index, which is also the
                // number of earlier cinematics to sum. With counts {2,3,4} and index 2, the offset
                // is 2+3=5.
                final int trackCount = currentTrackIndex;
                int trackOffset = 0;
                int trackIndex = 0;
                while (trackIndex < trackCount)
                {
                    trackOffset += iCineTrackCount[trackIndex];
                    ++trackIndex;
                }
                trackIndex = 0;
                while (trackIndex < iCineTrackCount[trackCount])
                {
                    // The mask keeps every bit except the value 2, so a trigger of 7 becomes 5 and
                    // a trigger of 5 stays 5.
                    cinematicTrigger[trackOffset + trackIndex] &= 0xFFFFFFFD;
                    ++trackIndex;
                }
                trackCleared = true;
                break;
            }
            ++currentTrackIndex;
        }
        return trackCleared;
    }

    private static boolean startCinematic(final int nCineID, final boolean bool)
    {
        // backgroundPlay and the view change are applied before the lookup, so they stick even
        // when no cinematic matches and false is returned.
        backgroundPlay = bool;
        if (bool)
        {
            setView(-2, 5, false);
        }
        int iCurCineID = 0;
        while (iCurCineID < _nCinematicsCount)
        {
            if (icineEventId[iCurCineID] == nCineID)
            {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(nCineID);
                enterCinematic(iCurCineID);
                return true;
            }
            ++iCurCineID;
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(nCineID);
        return false;
    }

    private static void enterCinematic(final int iCineID)
    {
        // Walks the unit list starting at slot 1, clearing each unit's target and counter so none
        // carries an action into the cinematic.
        Actor2 unit = Actor2.slots[1];
        while (unit != null)
        {
            unit.target = -1;
            unit.counter = 0;
            unit = unit.next;
        }
        setScreenState(2);
        // Counts how many cinematics have been entered.
        ++cinematicTimer;
        new StringBuffer().append("Set Game State to Cinematic ").append(cinematicTimer);
        bossActor = null;
        // The player may be absent; changeState is only called when it has a state.
        if (player != null)
        {
            player.movestate = true;
            if (player.state != null)
            {
                player.changeState(0);
            }
        }
        // First track of this cinematic is the sum of track counts of all earlier ones.
        int trackIndex = 0;
        int tempCurCine = 0;
        while (tempCurCine < iCineID)
        {
            trackIndex += iCineTrackCount[tempCurCine];
            ++tempCurCine;
        }
        iTrkTolStart = trackIndex;
        // Holds this cinematic's track count, not a track index; endCinematic reads it as the
        // number of tracks to stop.
        iCinematicTrackStart = iCineTrackCount[iCineID];
        tempCurCine = 0;
        while (tempCurCine < iCinematicTrackStart)
        {
            startTrack(iTrkTolStart + tempCurCine, false);
            ++tempCurCine;
        }
    }

    private static void startBackgroundCinematic(final int iEventID, final boolean bool)
    {
        new StringBuffer().append("_nCinematicsCount = ").append(_nCinematicsCount);

        int tempCineID = 0;
        while (tempCineID < _nCinematicsCount)
        {
            if (icineEventId[tempCineID] == iEventID)
            {
                new StringBuffer().append("StartBackGroundCinematicID ").append(iEventID);
                // Unlike startCinematic, this leaves screen state and the saved track range
                // unchanged, and does nothing if no cinematic matches.
                playCinematicTracks(tempCineID, bool);
                return;
            }
            ++tempCineID;
        }
    }

    private static void playCinematicTracks(final int nCineNum, final boolean bool)
    {
        int tempCurCine = 0;
        int n = 0;
        while (n < nCineNum)
        {
            tempCurCine += iCineTrackCount[n];
            ++n;
        }
        // With counts {2,3,4} and nCineNum 1, tracks 2 through 4 are started.
        new StringBuffer().append("Num of tracks in : ").append(nCineNum).append(" = ").append(iCineTrackCount[nCineNum]);
        n = 0;
        while (n < iCineTrackCount[nCineNum])
        {
            startTrack(tempCurCine + n, bool);
            ++n;
        }
    }

    private static void endCinematic()
    {
        // player must be non-null here, unlike in enterCinematic.
        player.onEvent(23, -1);
        int nCurTrack = 0;
        while (nCurTrack < iCinematicTrackStart)
        {
            stopTrack(iTrkTolStart + nCurTrack);
            ++nCurTrack;
        }
        // Moves the screen from the cinematic state 2 set in enterCinematic to state 3.
        setScreenState(3);
    }
}
