/*
 * Checks the text Helpers builds to share a verse for each target, and the switches it reads back
 * from the server config that the splash activity stores. Both tests use the
 * Helpers.hsantuarioHubieres instance with the Robolectric application.
 */
package biblia.reina.valera.gratis.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Helpers helper = Helpers.hsantuarioHubieres;

    @Test
    public void shareTextPerTarget() {
        // The link ends with the app's own package name, so the expected text matches whatever
        // package the test build uses.
        String link = "Biblia Reina Valera: https://play.google.com/store/apps/details?id=" + app.getPackageName();
        String text = "Porque de tal manera <b>amó</b> Dios al mundo";
        // Tags are stripped in every form: "FB" quotes the text and adds the reference, "WA" puts
        // the reference between asterisks on its own line and adds the link, and any other target
        // gets the same layout without asterisks.
        assertEquals("\"Porque de tal manera amó Dios al mundo\" Juan 3:16",
                helper.getShareText(app, "FB", "Juan", "3", "16", text));
        assertEquals("*Juan 3:16*\nPorque de tal manera amó Dios al mundo\n\n" + link,
                helper.getShareText(app, "WA", "Juan", "3", "16", text));
        assertEquals("Juan 3:16\nPorque de tal manera amó Dios al mundo\n\n" + link,
                helper.getShareText(app, "Other", "Juan", "3", "16", text));
    }

    @Test
    public void adAndPageSwitchesReadTheConfigTheSplashStores() {
        LevantaLlevadlo splash = Robolectric.buildActivity(LevantaLlevadlo.class).create().get();
        // All config values arrive as JSON strings; after saving, the helper reports ads provider
        // 3, format 0, page "str" on and "vid" off, and the shortcut offered.
        splash.saveServerConfig("{\"run\":\"0\",\"natives\":\"3\",\"inters\":\"3\",\"exits\":\"0\",\"find\":\"0\","
                + "\"toolbar\":\"0\",\"nat\":\"0\",\"state\":\"0\",\"store\":\"1\",\"video\":\"0\",\"shortcut\":\"1\","
                + "\"tool_prompt\":\"0\",\"call_prompt\":\"0\"}");
        assertEquals(3, helper.getAdsProvider(splash));
        assertEquals(0, helper.getAdmobFormat(app));
        assertTrue(helper.isPageEnabled(app, "str"));
        assertFalse(helper.isPageEnabled(app, "vid"));
        assertTrue(helper.isShortcutOffered(app));
    }
}
