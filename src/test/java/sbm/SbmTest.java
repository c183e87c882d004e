/*
 * Tests Sbm against a four-byte model file in a temporary folder. One listener records each
 * callback as a string in events and each audio piece in audio, in call order. JUnit builds a new
 * test instance per test, so both lists start empty each time. The helpers open an instance, feed
 * one piece repeatedly, and build the expected start/audio/end sequence. The tests cover segment
 * detection, reopening, a missing model, noise-reduction settings, parameter access and error
 * reporting, StopSBM and ResetSBM, and calls before open or after close.
 */
package sbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SbmTest {

    /**
     * All zeros by Java default.
     */
    private static final short[] SILENCE = new short[160];
    private static final short[] SPEECH = new short[160];

    static {
        // Alternating +2000 and -2000 keeps every sample at the same loud magnitude in every
        // frame.
        for (int i = 0; i < SPEECH.length; i++) {
            SPEECH[i] = (short) (i % 2 == 0 ? 2000 : -2000);
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final List<short[]> audio = new ArrayList<>();

    private final Sbm.OnSbmDetectListener listener = new Sbm.OnSbmDetectListener() {
        @Override
        public void onDetectStartPoint() {
            events.add("start");
        }

        @Override
        public void onDetectEndPoint(int totalBytes) {
            events.add("end " + totalBytes);
        }

        @Override
        public void onDetectAudioData(short[] data) {
            events.add("audio");
            // Keeps the array reference so tests can compare a piece's contents later.
            audio.add(data);
        }
    };

    private File model() throws Exception {
        File model = new File(dir.getRoot(), "model.bin");
        // open only succeeds once this file exists, as the missing-model test shows.
        Files.write(model.toPath(), new byte[] {1, 2, 3, 4});
        return model;
    }

    private Sbm open(boolean noiseReduction) throws Exception {
        Sbm sbm = Sbm.createInstance(model().getPath(), 0, noiseReduction, 160);
        sbm.open();
        sbm.setOnSbmDetectListener(listener);
        return sbm;
    }

    private static void feed(Sbm sbm, short[] piece, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // The same array is passed on every call.
            sbm.detect(piece);
        }
    }

    /** The start point, the given number of audio pieces of 320 bytes, then the end point. */
    private static List<String> segment(int pieces) {
        List<String> expected = new ArrayList<>();
        expected.add("start");
        expected.addAll(Collections.nCopies(pieces, "audio"));
        // Each piece is 160 samples of 2 bytes, or 320 bytes; e.g. segment(80) ends with "end
        // 25600".
        expected.add("end " + pieces * 320);
        return expected;
    }

    @Test
    public void detectsOneSegmentAndIgnoresAudioAfterIt() throws Exception {
        Sbm sbm = open(false);
        // Silence alone never produces a start point.
        feed(sbm, SILENCE, 50);
        assertEquals(List.of(), events);
        feed(sbm, SPEECH, 30);
        feed(sbm, SILENCE, 30);
        feed(sbm, SPEECH, 10);
        // 30 frames of head margin, 30 of speech, and the 20 non-speech frames that end it.
        assertEquals(segment(80), events);
        // Index 29 is the last margin frame and index 30 the first speech frame. The final ten
        // speech frames add nothing, so only one segment is reported per open.
        assertArrayEquals(SILENCE, audio.get(29));
        assertArrayEquals(SPEECH, audio.get(30));
        sbm.close();
    }

    @Test
    public void eachOpenReportsItsOwnStartPointAndTotal() throws Exception {
        Sbm sbm = open(false);
        // With no silence before the speech there is no head margin: 5 + 20 = 25 pieces. After
        // reopening, 1 + 20 = 21 pieces, and the total restarts at 6720 bytes instead of
        // accumulating.
        feed(sbm, SPEECH, 5);
        feed(sbm, SILENCE, 20);
        sbm.close();
        sbm.open();
        feed(sbm, SPEECH, 1);
        feed(sbm, SILENCE, 20);
        List<String> expected = segment(25);
        expected.addAll(segment(21));
        assertEquals(expected, events);
        sbm.close();
    }

    @Test
    public void openReportsAMissingModelAndOpensOnceItExists() throws Exception {
        File missing = new File(dir.getRoot(), "model.bin");
        // Built with the constructor so that open itself meets the absent file.
        Sbm sbm = new Sbm(missing.getPath(), 0, false, 160);
        try {
            sbm.open();
            fail();
        } catch (Exception e) {
            assertEquals("モデルファイル " + missing.getPath() + " が存在しません。", e.getMessage());
        }
        // The file is created at the same path, so a second open on the same instance succeeds
        // after the earlier failure.
        model();
        sbm.open();
        sbm.setOnSbmDetectListener(listener);
        feed(sbm, SPEECH, 1);
        // One speech frame is enough to give the start point and its piece.
        assertEquals(List.of("start", "audio"), events);
        try {
            // Opening an instance that is already open fails.
            sbm.open();
            fail();
        } catch (Exception e) {
            assertEquals("既に区間検出を開始しています。", e.getMessage());
        }
        sbm.close();
    }

    @Test
    public void noiseReductionFlagSelectsTheOutputAndNoiseScale() throws Exception {
        Sbm off = open(false);
        // A delta of 0 demands exact values: false gives OBS_WAV with scale 1.0, and true gives
        // MMSE_WAV with 0.2.
        assertEquals("OBS_WAV", off.getStringParameter("VAD:Output"));
        assertEquals(1.0, off.getRealParameter("GMMW:NScale"), 0);
        off.close();
        Sbm on = open(true);
        assertEquals("MMSE_WAV", on.getStringParameter("VAD:Output"));
        assertEquals(0.2, on.getRealParameter("GMMW:NScale"), 0);
        on.close();
    }

    @Test
    public void variablesAndParametersAreReadBackAndUnknownNamesReported() throws Exception {
        Sbm sbm = open(false);
        assertEquals(0, sbm.GetSBMLastError());
        // The setter returns the value it stored.
        assertEquals(7, sbm.SetSBMVariavle("SBM:MaxGap", 7));
        assertEquals(7, sbm.GetSBMVariable("SBM:MaxGap"));
        sbm.setIntParameter("VAD:FilLen", 9);
        sbm.setRealParameter("VAD:Threshold", 12.5);
        sbm.setStringParameter("VAD:Note", "text");
        sbm.setPointerParameter("VAD:Table", new byte[] {1, 2}, 2);
        assertEquals(9, sbm.getIntParameter("VAD:FilLen"));
        assertEquals(12.5, sbm.getRealParameter("VAD:Threshold"), 0);
        assertEquals("text", sbm.getStringParameter("VAD:Note"));
        // A pointer parameter read as an int gives 0.
        assertEquals(0, sbm.getIntParameter("VAD:Table"));
        // An unknown variable reads as 0 and leaves a nonzero error whose message names it; both
        // error getters agree.
        assertEquals(0, sbm.GetSBMVariable("SBM:Unknown"));
        assertTrue(sbm.GetSBMLastError() != 0);
        assertTrue(sbm.GetSBMLastErrorMessage().contains("SBM:Unknown"));
        assertEquals(sbm.GetSBMLastError(), sbm.getLastError());
        // Reading an int parameter as a string gives null and records an error naming the
        // parameter.
        assertNull(sbm.getStringParameter("VAD:FilLen"));
        assertTrue(sbm.getLastErrorMessage().contains("VAD:FilLen"));
        sbm.close();
    }

    @Test
    public void stopSbmEndsTheSegmentAndResetSbmWaitsForANewStart() throws Exception {
        Sbm sbm = open(false);
        feed(sbm, SPEECH, 2);
        sbm.ResetSBM();
        // After ResetSBM the five silent frames give no events, because detection waits for a new
        // start.
        feed(sbm, SILENCE, 5);
        assertEquals(List.of("start", "audio", "audio"), events);
        feed(sbm, SPEECH, 3);
        sbm.StopSBM();
        // The end point counts 10 pieces, so this silent frame adds no audio piece after StopSBM.
        feed(sbm, SILENCE, 1);
        // Two pieces before ResetSBM, then five frames of head margin and three of speech.
        assertEquals(segment(10), events);
        sbm.close();
    }

    @Test
    public void detectBeforeOpenThrowsWithTheErrorNumberAndText() throws Exception {
        // Not opened, so detect throws with error number 1 and its text.
        Sbm sbm = new Sbm(model().getPath(), 0, false, 160);
        try {
            sbm.detect(SPEECH);
            fail();
        } catch (Exception e) {
            assertEquals("区間検出に失敗しました。 DetectSBM ErrId = 1, no SBM instance", e.getMessage());
        }
    }

    @Test
    public void closeTwiceAndDetectAfterCloseAreIgnored() throws Exception {
        Sbm sbm = open(false);
        sbm.close();
        // A second close does not throw, and detect after close reports nothing.
        sbm.close();
        feed(sbm, SPEECH, 3);
        assertEquals(List.of(), events);
    }
}
