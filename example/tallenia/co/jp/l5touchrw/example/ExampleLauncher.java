package tallenia.co.jp.l5touchrw.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tallenia.co.jp.l5touchrw.stubs.StandInReader;

/** The host's part: starts the example activity, then the stand-in reader advertises and a tag comes and goes. */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() {
        byte[] tag = HexFormat.of().parseHex(System.getProperty("tag", "04A1B2C3D4E5F6"));
        StandInReader reader = new StandInReader("L5-READER", "00:11:22:33:44:55", HexFormat.of().parseHex("0102030405060A"));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        reader.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        reader.placeTag(tag);
        reader.removeTag();
    }
}
