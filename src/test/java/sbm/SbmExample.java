/*
 * Converts the WAV file named by the "wav" property to 16 kHz, 16-bit signed little-endian mono
 * samples and feeds them, 160 at a time, to an Sbm opened with the model named by "model". The
 * listener counts audio pieces and prints the start and end points. The fields pieces and ended
 * carry what the callbacks saw back to run.
 */
package sbm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Finds the speech segment in a WAV file of 16 kHz, 16-bit, mono PCM:
 * mvn -B test -Dtest=SbmExample -Dwav=FILE -Dmodel=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class SbmExample {

    private int pieces;
    private boolean ended;

    @Test
    public void run() throws Exception {
        // Arguments are 16000 Hz, 16 bits, 1 channel, signed, little-endian; the outer
        // getAudioInputStream converts the file into this format.
        AudioFormat pcm = new AudioFormat(16000, 16, 1, true, false);
        byte[] bytes;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm,
                AudioSystem.getAudioInputStream(new File(System.getProperty("wav"))))) {
            bytes = in.readAllBytes();
        }
        // Two bytes make one sample; an odd trailing byte is dropped.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

        Sbm sbm = Sbm.createInstance(System.getProperty("model"), 0, false, 160);
        sbm.open();
        sbm.setOnSbmDetectListener(new Sbm.OnSbmDetectListener() {
            @Override
            public void onDetectStartPoint() {
                System.out.println("start point");
            }

            @Override
            public void onDetectAudioData(short[] data) {
                pieces++;
            }

            @Override
            public void onDetectEndPoint(int totalBytes) {
                ended = true;
                // totalBytes / 2 is integer division, giving samples, which are then divided by
                // 16000.0; e.g. 25600 bytes give 12800 samples and 0.80 s.
                System.out.printf("audio pieces: %d%nend point: %d bytes, %.2f s%n",
                        pieces, totalBytes, totalBytes / 2 / 16000.0);
            }
        });
        // 160 samples a read, as AudioRecord#read() would give them.
        for (int i = 0; i + 160 <= samples.length; i += 160) {
            // A last remainder shorter than 160 samples is never fed; e.g. 16050 samples give 100
            // pieces and drop 50.
            short[] piece = new short[160];
            System.arraycopy(samples, i, piece, 0, 160);
            sbm.detect(piece);
        }
        // ended stays false when no end point was reported, so the count is printed here instead.
        if (!ended) {
            System.out.printf("audio pieces: %d%nthe file ends before an end point%n", pieces);
        }
        sbm.close();
    }
}
