/*
 * Robolectric tests of ActivityHelp, reached from the main menu, and of fetching the user guide.
 * setUp runs an FTP server on this machine holding an English and a Hungarian guide. Pressing the
 * guide button must save the guide for the default locale's language, or English when the server
 * lacks it, in the app's external files folder. It must then start a PDF VIEW intent through the
 * app's FileProvider. Because the locale and CClass fields are static, setUp and tearDown set and
 * restore them around each test.
 */
package hu.talrato.gatemanager;

import static hu.talrato.gatemanager.TestSupport.alert;
import static hu.talrato.gatemanager.TestSupport.click;
import static hu.talrato.gatemanager.TestSupport.open;
import static hu.talrato.gatemanager.TestSupport.startMain;
import static hu.talrato.gatemanager.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: the help screen and the user guide, downloaded from a guide FTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private FakeFtpServer ftp;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // The tests change the default locale, so it is saved here and restored in tearDown.
        locale = Locale.getDefault();
        // FileProvider caches the files folder of an earlier test's application
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, read by reflection. Clearing it makes the provider
        // resolve paths against this test's application.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The server's root holds a guide per language, named by its language code, with bytes
        // read from the project's files.
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/"));
        for (String lang : new String[]{"en", "hu"}) {
            FileEntry guide = new FileEntry("/userguidegate27_" + lang + ".pdf");
            guide.setContents(Files.readAllBytes(Paths.get("stubs/guides/userguidegate27_" + lang + ".pdf")));
            files.add(guide);
        }
        ftp = new FakeFtpServer();
        // Port 21 is the standard FTP control port, where a client connects unless told otherwise.
        ftp.setServerControlPort(21);
        ftp.addUserAccount(new UserAccount("guideuser", "FTP_PASSWORD", "/"));
        ftp.setFileSystem(files);
        ftp.start();
        // Both permissions start granted; one test denies storage before opening the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The main screen sets this static flag from its grant check, so it starts false in every
        // test.
        CClass.mySDPermisson = false;
    }

    @After
    public void tearDown() {
        ftp.stop();
        Locale.setDefault(locale);
    }

    private static ActivityHelp help() throws Exception {
        // Starts the main menu, clicks Help and opens the intent it started.
        return open(click(startMain(null), R.id.btnHelp));
    }

    private static File guide(ActivityHelp help, String lang) {
        // The guide is expected in the external files folder named after the data directory path.
        return new File(help.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()), "userguidegate27_" + lang + ".pdf");
    }

    /** Waits for the VIEW intent of the guide and checks it names the provider's content URI of the file. */
    private static void assertGuideOpened(ActivityHelp help, String file) throws InterruptedException {
        // The download runs off the main thread, so the test waits. peek leaves the intent in
        // place for the get that follows.
        waitUntil(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("hu.talrato.gatemanager.provider", view.getData().getAuthority());
        assertEquals(file, view.getData().getLastPathSegment());
    }

    @Test
    public void englishPhoneDownloadsTheEnglishGuideAndOpensIt() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        ActivityHelp help = help();
        assertEquals("Gate Manager\n\nVersion 1.0.21", ((TextView) help.findViewById(R.id.tvHelp)).getText().toString());
        help.findViewById(R.id.btnHelpPdf).performClick();
        assertGuideOpened(help, "userguidegate27_en.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/guides/userguidegate27_en.pdf")),
                Files.readAllBytes(guide(help, "en").toPath()));
    }

    @Test
    public void languageTheServerLacksFallsBackToEnglish() throws Exception {
        // The server has no German guide, so the English one must be used.
        Locale.setDefault(Locale.GERMAN);
        ActivityHelp help = help();
        help.findViewById(R.id.btnHelpPdf).performClick();
        assertGuideOpened(help, "userguidegate27_en.pdf");
    }

    @Test
    public void guideOnDiskOpensWithoutADownload() throws Exception {
        Locale.setDefault(new Locale("hu"));
        // With the server stopped, only the four bytes written to disk can serve the guide.
        ftp.stop();
        ActivityHelp help = help();
        Files.write(guide(help, "hu").toPath(), new byte[]{'%', 'P', 'D', 'F'});
        help.findViewById(R.id.btnHelpPdf).performClick();
        assertGuideOpened(help, "userguidegate27_hu.pdf");
    }

    @Test
    public void noNetworkAlerts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network must give the m_nointernet alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityHelp help = help();
        help.findViewById(R.id.btnHelpPdf).performClick();
        assertEquals(help.getString(R.string.m_nointernet), alert());
    }

    @Test
    public void withoutStoragePermissionTheGuideButtonIsHidden() throws Exception {
        // Without storage permission the guide button must be invisible and m_nohelpeffect
        // alerted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityHelp help = help();
        assertEquals(View.INVISIBLE, help.findViewById(R.id.btnHelpPdf).getVisibility());
        assertEquals(help.getString(R.string.m_nohelpeffect), alert());
    }

    @Test
    public void fifthTapOnTheTextSwitchesTheServer() throws Exception {
        CClass.URL = "";
        ActivityHelp help = help();
        // Four taps leave the URL alone, the fifth changes it, and no screen is started.
        for (int i = 0; i < 4; i++) help.findViewById(R.id.tvHelp).performClick();
        assertEquals("", CClass.URL);
        help.findViewById(R.id.tvHelp).performClick();
        assertEquals("http://203.0.113.10/gate/", CClass.URL);
        assertNull(shadowOf(help).getNextStartedActivity());
        // Both statics are restored because later tests read them.
        CClass.URL = "";
        CClass.SERVER = "gate.example";
    }
}
